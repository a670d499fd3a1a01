package com.netease.gamebox.net;

import java.io.Serializable;

/**
 * Immutable pair; the name is never null, but the value may be.
 */
public class BasicNameValuePair implements NameValuePair2, Serializable {

        private final String name;
        private final String value;

        /**
         * Default Constructor taking a name and a value. The value may be null.
         * 
         * @param name
         *            The name.
         * @param value
         *            The value.
         */
        public BasicNameValuePair(final String name, final String value) {
            super();
            // Rejecting a null name here means callers of getName never need a null check.
            if (name == null) {
                throw new IllegalArgumentException("Name may not be null");
            }
            this.name = name;
            this.value = value;
        }

        @Override
        public String getName() { return this.name; }

        @Override
        public String getValue() { return this.value; }
}
