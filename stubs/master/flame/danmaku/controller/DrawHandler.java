// Stand-in for master.flame.danmaku.controller.DrawHandler of DanmakuFlameMaster 0.5.x (the library
// is not served). Only its Callback interface is used: the stand-in DanmakuView drives it.
package master.flame.danmaku.controller;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;

public class DrawHandler {

    public interface Callback {
        void prepared();

        void updateTimer(DanmakuTimer timer);

        void danmakuShown(BaseDanmaku danmaku);

        void drawingFinished();
    }
}
