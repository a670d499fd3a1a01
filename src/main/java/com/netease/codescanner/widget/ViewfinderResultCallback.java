package com.netease.codescanner.widget;

import com.b.b.p;
import com.b.b.q;

/**
 * Forwards point callbacks to the viewfinder, which scales them by density and queues them for the
 * next draw.
 */
public class ViewfinderResultCallback implements q {
    private final ViewfinderView viewfinderView;

    public ViewfinderResultCallback(ViewfinderView viewfinderView) {
        this.viewfinderView = viewfinderView;
    }

    @Override
    public void a(p point) {
        viewfinderView.addPossibleResultPoint(point);
    }
}
