// Stand-in for the QQ share SDK, which no registry serves: the listener a share reports to.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
