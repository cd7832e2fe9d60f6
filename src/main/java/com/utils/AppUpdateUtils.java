/*
 * Downloads an APK into the public Downloads directory with a static OkHttpClient and reports
 * through AppUpdateEvent on EventBus. It sends progress events while bytes arrive, then either one
 * event with progress 100 and complete set, or one event carrying error text. After a complete
 * download it opens the system installer through a FileProvider URI. All of this runs on OkHttp's
 * background thread, so subscribers receive events off the main thread unless their subscription
 * sets a thread mode.
 */
package com.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.greenrobot.eventbus.EventBus;

/**
 * 下载新版本安装包，发送进度，完成后打开安装界面
 */
public class AppUpdateUtils {
    private static OkHttpClient client = new OkHttpClient();
    private Context _context_;

    public AppUpdateUtils(Context context) {
        _context_ = context;
    }

    /**
     * fileName is used as given under Downloads. FileOutputStream truncates any existing file with
     * that name.
     */
    public void downloadAppWithUrl(String url, final String fileName) {
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                postError(e.getMessage());
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // A non-success status reports "code message", for example "404 Not Found", and
                // writes no file.
                if (!response.isSuccessful()) {
                    postError(response.code() + " " + response.message());
                    return;
                }
                File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
                dir.mkdirs();
                File file = new File(dir, fileName);
                // contentLength is -1 when the server sends no length. Then total is not positive,
                // percent stays 0, and no progress event is sent before completion.
                long total = response.body().contentLength();
                int progress = 0;
                try (InputStream is = response.body().byteStream(); FileOutputStream os = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    long sum = 0;
                    int len;
                    while ((len = is.read(buffer)) != -1) {
                        os.write(buffer, 0, len);
                        sum += len;
                        // 整数百分比增加时发送进度
                        int percent = total > 0 ? (int) (sum * 100 / total) : 0;
                        // Keeping percent below 100 here leaves 100 for the completion event
                        // alone, so subscribers see 100 exactly once.
                        if (percent > progress && percent < 100) {
                            progress = percent;
                            AppUpdateEvent event = new AppUpdateEvent();
                            event.progress = progress;
                            EventBus.getDefault().post(event);
                        }
                    }
                } catch (IOException e) {
                    postError(e.getMessage());
                    return;
                }
                AppUpdateEvent event = new AppUpdateEvent();
                event.progress = 100;
                event.complete = true;
                EventBus.getDefault().post(event);
                installApk(file);
            }
        });
    }

    private void postError(String message) {
        AppUpdateEvent event = new AppUpdateEvent();
        // An IOException with no message falls back to the default text.
        event.error = message == null ? "下载失败" : message;
        EventBus.getDefault().post(event);
    }

    private void installApk(File file) {
        // The authority must match a provider declared as package name plus ".fileprovider". The
        // file must lie in a path that provider shares, or getUriForFile throws
        // IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(_context_, _context_.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK allows starting from a non-activity context. The read grant lets the installer
        // open the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        _context_.startActivity(intent);
    }
}
