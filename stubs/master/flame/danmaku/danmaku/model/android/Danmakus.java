// Stand-in for master.flame.danmaku.danmaku.model.android.Danmakus of DanmakuFlameMaster 0.5.x (the
// library is not served). Keeps the danmakus in the order they are added, in items.
package master.flame.danmaku.danmaku.model.android;

import java.util.ArrayList;
import java.util.Collection;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.IDanmakus;

public class Danmakus implements IDanmakus {

    public Collection<BaseDanmaku> items = new ArrayList<>();

    @Override
    public boolean addItem(BaseDanmaku item) {
        return item != null && items.add(item);
    }

    @Override
    public void clear() {
        items.clear();
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public boolean isEmpty() {
        return items.isEmpty();
    }
}
