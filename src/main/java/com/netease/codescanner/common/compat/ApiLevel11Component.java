package com.netease.codescanner.common.compat;

/**
 * The part used from Honeycomb on.
 */
public class ApiLevel11Component implements Component {
    public ApiLevel11Component() {
    }
}
