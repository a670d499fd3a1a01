// Stand-in for master.flame.danmaku.danmaku.model.R2LDanmaku of DanmakuFlameMaster 0.5.x (the
// library is not served). A danmaku scrolling from right to left, as DanmakuFactory makes for type 1.
package master.flame.danmaku.danmaku.model;

public class R2LDanmaku extends BaseDanmaku {

    @Override
    public int getType() {
        return TYPE_SCROLL_RL;
    }
}
