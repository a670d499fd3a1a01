// Stand-in for master.flame.danmaku.danmaku.model.IDanmakus of DanmakuFlameMaster 0.5.x (the
// library is not served). A collection of danmakus.
package master.flame.danmaku.danmaku.model;

public interface IDanmakus {

    boolean addItem(BaseDanmaku item);

    void clear();

    int size();

    boolean isEmpty();
}
