// Stand-in for master.flame.danmaku.danmaku.model.android.SpannedCacheStuffer of DanmakuFlameMaster
// 0.5.x (the library is not served). Measures spanned text; the hooks a subclass draws with.
package master.flame.danmaku.danmaku.model.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import master.flame.danmaku.danmaku.model.BaseDanmaku;

public class SpannedCacheStuffer extends BaseCacheStuffer {

    @Override
    public void measure(BaseDanmaku danmaku, TextPaint paint, boolean fromWorkerThread) {
        if (danmaku.text == null) {
            danmaku.paintWidth = 0;
            danmaku.paintHeight = 0;
            return;
        }
        StaticLayout layout = new StaticLayout(danmaku.text, paint,
                (int) Math.ceil(StaticLayout.getDesiredWidth(danmaku.text, paint)),
                Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
        danmaku.paintWidth = layout.getWidth() + 2 * danmaku.padding;
        danmaku.paintHeight = layout.getHeight() + 2 * danmaku.padding;
    }

    /**
     * A null lineText draws nothing in this stub, unlike the library, which then draws the
     * danmaku's whole text with the given paint.
     */
    protected void drawStroke(BaseDanmaku danmaku, String lineText, Canvas canvas, float left, float top, Paint paint) {
        if (lineText != null) {
            canvas.drawText(lineText, left, top, paint);
        }
    }

    protected void drawBackground(BaseDanmaku danmaku, Canvas canvas, float left, float top) {
    }
}
