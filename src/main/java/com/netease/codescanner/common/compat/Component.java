package com.netease.codescanner.common.compat;

/**
 * Marker for the API-level-specific parts that DefaultFactory creates.
 */
public interface Component {
}
