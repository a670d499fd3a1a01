package com.netease.codescanner;

public final class ResourceIds {
    public static final class Styleable {
        // The build's attr ids (aapt gives attrs type 0x01, so the former 0x7f02... ids cannot be kept).
        public static final int[] ViewfinderView = com.netease.gamebox.R.styleable.ViewfinderView;
        public static final int ViewfinderView_mask_color = 0;
        public static final int ViewfinderView_scanner_corner_padding = 1;
        public static final int ViewfinderView_scanner_corner_width = 2;
        public static final int ViewfinderView_scanner_line = 3;
        public static final int ViewfinderView_scanner_result_point_color = 4;
        public static final int ViewfinderView_scanner_result_view_color = 5;
    }
}
