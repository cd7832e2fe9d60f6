/*
 * Two callbacks: a failure with OkHttp Request and IOException, or a result string.
 */
package com.utils;

import com.squareup.okhttp.Request;

import java.io.IOException;

public interface HttpResultCallback {
    void onError(Request request, IOException e);
    void onGetResult(String result);
}
