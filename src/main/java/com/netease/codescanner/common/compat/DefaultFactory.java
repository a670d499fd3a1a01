/*
 * Selects a Component implementation: ApiLevel11Component on Honeycomb (API 11) and later,
 * BaseComponent on anything older.
 */
package com.netease.codescanner.common.compat;

import android.os.Build;

import com.netease.codescanner.common.VersionedFactory;

public final class DefaultFactory extends VersionedFactory<Component> {

    public DefaultFactory() {
        super(Component.class, BaseComponent.class);

        register(Build.VERSION_CODES.HONEYCOMB, ApiLevel11Component.class);

    }
}
