// Stand-in for master.flame.danmaku.danmaku.model.BaseDanmaku of DanmakuFlameMaster 0.5.x (the
// library is not served). Only the fields and methods the app and the stand-in view use.
package master.flame.danmaku.danmaku.model;

public abstract class BaseDanmaku {

    public static final int TYPE_SCROLL_RL = 1;

    private long time;

    public CharSequence text;

    public Object tag;

    public int textColor;

    public int textShadowColor;

    public float textSize = -1;

    public int padding = 0;

    public byte priority = 0;

    public float paintWidth = -1;

    public float paintHeight = -1;

    public boolean isLive;

    public String userHash;

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public abstract int getType();
}
