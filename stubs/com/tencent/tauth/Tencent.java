// Stand-in for the QQ share SDK, which no registry serves. Without the SDK nothing is shared:
// each share call tells its listener that the share did not happen.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Tencent {
    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        notShared(listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        notShared(listener);
    }

    private void notShared(IUiListener listener) {
        if (listener != null) {
            listener.onError(new UiError(-1, "QQ分享不可用", null));
        }
    }
}
