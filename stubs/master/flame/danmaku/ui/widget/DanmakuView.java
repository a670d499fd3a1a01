// Stand-in for master.flame.danmaku.ui.widget.DanmakuView of DanmakuFlameMaster 0.5.x (the library
// is not served). No drawing engine: it keeps the danmakus added to it on a play clock, reports each as
// shown when its time comes and, once the last one has had its screen time, that drawing has finished.
package master.flame.danmaku.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.controller.IDanmakuView;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

public class DanmakuView extends View implements IDanmakuView {

    /**
     * How long one danmaku stays on screen, in ms (the library's default scroll duration).
     */
    private static final long DURATION = 3800;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Token of the shown and finished reports, so that start can drop the pending ones.
     */
    private final Object scheduleToken = new Object();
    private final Danmakus danmakus = new Danmakus();
    private DrawHandler.Callback callback;
    private BaseDanmaku lastDanmaku;
    private boolean prepared;
    private boolean started;
    private boolean paused;
    private boolean drawingCacheEnabled;
    /**
     * Uptime at play time 0 while playing; pausedTime is the play time held while paused.
     */
    private long baseTime;
    private long pausedTime;

    public DanmakuView(Context context) {
        super(context);
    }

    public DanmakuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DanmakuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isPrepared() {
        return prepared;
    }

    @Override
    public void enableDanmakuDrawingCache(boolean enable) {
        drawingCacheEnabled = enable;
    }

    /**
     * May be called from any thread.
     */
    @Override
    public void addDanmaku(BaseDanmaku item) {
        if (item == null) {
            return;
        }
        synchronized (danmakus) {
            danmakus.addItem(item);
        }
        schedule(item, getCurrentTime());
    }

    @Override
    public void removeAllDanmakus(boolean isClearDanmakusOnScreen) {
        synchronized (danmakus) {
            danmakus.clear();
            lastDanmaku = null;
        }
    }

    /**
     * Every danmaku added since the last removeAllDanmakus or release, in the order added.
     */
    @Override
    public IDanmakus getCurrentVisibleDanmakus() {
        Danmakus copy = new Danmakus();
        synchronized (danmakus) {
            copy.items.addAll(danmakus.items);
        }
        return copy;
    }

    @Override
    public void setCallback(DrawHandler.Callback callback) {
        this.callback = callback;
    }

    @Override
    public long getCurrentTime() {
        if (!started) {
            return 0;
        }
        return paused ? pausedTime : SystemClock.uptimeMillis() - baseTime;
    }

    @Override
    public void prepare(BaseDanmakuParser parser, DanmakuContext config) {
        IDanmakus initial = parser.getDanmakus();
        if (initial instanceof Danmakus) {
            for (BaseDanmaku item : ((Danmakus) initial).items) {
                addDanmaku(item);
            }
        }
        prepared = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (prepared && callback != null) {
                    callback.prepared();
                }
            }
        });
    }

    @Override
    public void start() {
        start(0);
    }

    /**
     * Plays from position: the danmakus kept with a time from there on are shown again.
     */
    @Override
    public void start(long position) {
        handler.removeCallbacksAndMessages(scheduleToken);
        started = true;
        paused = false;
        baseTime = SystemClock.uptimeMillis() - position;
        ArrayList<BaseDanmaku> replay = new ArrayList<>();
        synchronized (danmakus) {
            for (BaseDanmaku item : danmakus.items) {
                if (item.getTime() >= position) {
                    replay.add(item);
                }
            }
        }
        for (BaseDanmaku item : replay) {
            schedule(item, position);
        }
    }

    @Override
    public void pause() {
        if (started && !paused) {
            pausedTime = getCurrentTime();
            paused = true;
        }
    }

    @Override
    public void resume() {
        if (started && paused) {
            baseTime = SystemClock.uptimeMillis() - pausedTime;
            paused = false;
        }
    }

    @Override
    public void release() {
        handler.removeCallbacksAndMessages(null);
        removeAllDanmakus(true);
        prepared = false;
        started = false;
        paused = false;
        callback = null;
    }

    /**
     * Reports item as shown when the clock reaches its time, and drawing as finished DURATION later
     * if no danmaku was scheduled after it.
     */
    private void schedule(final BaseDanmaku item, long now) {
        synchronized (danmakus) {
            lastDanmaku = item;
        }
        long at = SystemClock.uptimeMillis() + Math.max(0, item.getTime() - now);
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                boolean kept;
                synchronized (danmakus) {
                    kept = danmakus.items.contains(item);
                }
                if (kept && prepared && callback != null) {
                    callback.danmakuShown(item);
                }
            }
        }, scheduleToken, at);
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                boolean last;
                synchronized (danmakus) {
                    last = lastDanmaku == item;
                    if (last) {
                        lastDanmaku = null;
                    }
                }
                if (last && prepared && callback != null) {
                    callback.drawingFinished();
                }
            }
        }, scheduleToken, at + DURATION);
    }
}
