// Stand-in for Tencent's QQ SDK (a sign-in and share service): callback for sign-in, profile and share answers.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError e);

    void onCancel();
}
