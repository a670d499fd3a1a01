package com.netease.codescanner;

public final class ResourceIds {
    public static final class Styleable {
        public static final int[] ViewfinderView = {
                2130837704,
                2130837742,
                2130837743,
                2130837744,
                2130837745,
                2130837746
        };
        public static final int ViewfinderView_mask_color = 0;
        public static final int ViewfinderView_scanner_corner_padding = 1;
        public static final int ViewfinderView_scanner_corner_width = 2;
        public static final int ViewfinderView_scanner_line = 3;
        public static final int ViewfinderView_scanner_result_point_color = 4;
        public static final int ViewfinderView_scanner_result_view_color = 5;
    }
}
