package com.netease.codescanner.common.compat;

/**
 * The part used before Honeycomb.
 */
public class BaseComponent implements Component {
    public BaseComponent() {
    }
}
