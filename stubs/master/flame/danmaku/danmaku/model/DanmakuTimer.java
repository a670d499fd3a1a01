// Stand-in for master.flame.danmaku.danmaku.model.DanmakuTimer of DanmakuFlameMaster 0.5.x (the
// library is not served). The playback clock; the app only names the type.
package master.flame.danmaku.danmaku.model;

public class DanmakuTimer {

    public long currMillisecond;
}
