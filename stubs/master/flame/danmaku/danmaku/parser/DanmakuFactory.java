// Stand-in for master.flame.danmaku.danmaku.parser.DanmakuFactory of DanmakuFlameMaster 0.5.x (the
// library is not served). Creates danmakus by type; only the right-to-left type is made.
package master.flame.danmaku.danmaku.parser;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.R2LDanmaku;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;

public class DanmakuFactory {

    /**
     * Returns null for a type this stand-in does not make, as the library does for unknown types.
     */
    public BaseDanmaku createDanmaku(int type, DanmakuContext context) {
        if (type == BaseDanmaku.TYPE_SCROLL_RL) {
            return new R2LDanmaku();
        }
        return null;
    }
}
