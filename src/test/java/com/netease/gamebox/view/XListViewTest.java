/*
 * PagedListActivity builds an XListView with both pulls enabled, a three-item adapter and itself
 * as listener, and counts the onRefresh and onLoadMore calls. drag sends one synthetic gesture
 * straight into the list: a down, ten evenly spaced moves and an up. Tests check the counters
 * after each drag. A running refresh or load only ends with stopRefresh or stopLoadMore, and after
 * showNoMoreData only resetFooter lets a pull up count again.
 */
package com.netease.gamebox.view;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;

import com.netease.gamebox.R;
import com.netease.gamebox.ui.BaseActivity3;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Drives the list the way a paged screen does: pull down to refresh, pull up to load more, stop
 * both when the page arrives, and stop offering more after the last page.
 */
@RunWith(RobolectricTestRunner.class)
public class XListViewTest {

    /**
     * A screen like the paged lists: the activity is the list's listener and counts the calls.
     */
    public static class PagedListActivity extends BaseActivity3 implements XListView.OnXListViewListener {
        XListView listView;
        int refreshCount;
        int loadMoreCount;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            listView = new XListView(this);
            setContentView(listView);
            listView.setPullRefreshEnable(true);
            listView.setPullLoadEnable(true);
            listView.setXListViewListener(this);
            // With only three rows, the tests can pull up without scrolling first and still get
            // onLoadMore.
            listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                    new String[]{"one", "two", "three"}));
        }

        @Override
        public void onRefresh() {
            refreshCount++;
        }

        @Override
        public void onLoadMore() {
            loadMoreCount++;
        }
    }

    private PagedListActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(PagedListActivity.class).setup().get();
    }

    /**
     * All events share one down time: move i comes at time + 10i ms with y = fromY + i(toY -
     * fromY)/10, so drag(10, 450) moves 44 px per step and the up follows at 120 ms. Events go to
     * dispatchTouchEvent directly, with no looper idling between them.
     */
    private void drag(float fromY, float toY) {
        long time = SystemClock.uptimeMillis();
        XListView list = activity.listView;
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50, fromY, 0));
        float step = (toY - fromY) / 10;
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, 50,
                    fromY + step * i, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 120, MotionEvent.ACTION_UP, 50, toY, 0));
    }

    @Test
    public void pullDownRefreshesOnceUntilStopped() {
        // A 440 px pull down from near the top of the list.
        drag(10, 450);
        assertEquals(1, activity.refreshCount);
        // A second pull while the first refresh runs does not start another.
        drag(10, 450);
        assertEquals(1, activity.refreshCount);

        // Until stopRefresh runs, further pulls down are ignored.
        activity.listView.stopRefresh();
        // The header's pulse ends at its normal width.
        View header = (View) activity.listView.findViewById(R.id.refresh_view).getParent();
        // The delta is 0, so the scale must be exactly 1.
        assertEquals(1f, header.getScaleX(), 0f);
        drag(10, 450);
        assertEquals(2, activity.refreshCount);
    }

    @Test
    public void shortPullDoesNotRefresh() {
        // Only 30 px of pull, which is too short to start a refresh.
        drag(10, 40);
        assertEquals(0, activity.refreshCount);
    }

    @Test
    public void pullUpLoadsMoreUntilNoMoreData() {
        // Pulls the list up by 350 px past its end.
        drag(400, 50);
        assertEquals(1, activity.loadMoreCount);

        activity.listView.stopLoadMore();
        drag(400, 50);
        assertEquals(2, activity.loadMoreCount);

        activity.listView.stopLoadMore();
        // With no more data, a pull up calls no listener until resetFooter.
        activity.listView.showNoMoreData();
        drag(400, 50);
        assertEquals(2, activity.loadMoreCount);

        activity.listView.resetFooter();
        drag(400, 50);
        assertEquals(3, activity.loadMoreCount);
    }

    @Test
    public void startRefreshCallsTheListener() {
        // startRefresh calls onRefresh without any drag, before it returns.
        activity.listView.startRefresh();
        assertEquals(1, activity.refreshCount);
    }
}
