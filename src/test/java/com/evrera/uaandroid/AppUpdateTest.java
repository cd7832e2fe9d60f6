/*
 * Tests the AppUpdate plugin's updateApp action against a local HTTP server that serves a known
 * APK body. The success path waits until an activity has been started. It then checks the run of
 * progress reports and that the installer intent points at a downloaded file identical to the
 * served bytes. The failure path points at an address with no listener and expects the last answer
 * to be an error.
 */
package com.evrera.uaandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AppUpdateTest extends AppTestBase {
    private HttpServer server;
    /**
     * The body is 300 KiB, and one download of it must give more than two progress reports.
     */
    private final byte[] apk = new byte[300 * 1024];

    @Before
    public void serveApk() throws Exception {
        // A fixed seed means every run serves the same bytes.
        new Random(7).nextBytes(apk);
        // Port 0 lets the system pick a free port, and url reads the port that was actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", exchange -> {
            exchange.sendResponseHeaders(200, apk.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(apk);
            }
        });
        server.start();
        // Storage permissions are granted before each test, so the plugin finds them already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void downloadReportsProgressThenOpensTheInstaller() throws Exception {
        startApp();
        Call call = exec("AppUpdate", "updateApp", "[\"" + url("/app.apk") + "\"]");
        // The installer is started only once the download is done, so the test polls the
        // application until an activity start shows up.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertTrue(call.lastMessage().contains("\"carryOut\":true"));

        int previous = -1;
        // Every report keeps the callback open and carries a strictly rising schedule. Because
        // previous starts at -1, a first report of 0 still passes, and the loop ends holding the
        // final value, which must be 100.
        for (PluginResult r : call.results) {
            assertTrue(r.getKeepCallback());
            int schedule = new JSONObject(r.getMessage()).getInt("schedule");
            assertTrue(schedule > previous);
            previous = schedule;
        }
        assertTrue(call.results.size() > 2);
        assertEquals(100, previous);

        Intent installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(installer);
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        String name = installer.getData().getLastPathSegment();
        // The file is found by the URI's last segment in the external Downloads directory, and its
        // bytes must match the served array exactly.
        File file = new File(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS), name);
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void failedDownloadAnswersItsError() throws Exception {
        startApp();
        // Port 1 on the loopback address, where nothing is expected to listen, so the connection
        // fails.
        String closed = "http://127.0.0.1:1/app.apk";
        Call call = exec("AppUpdate", "updateApp", "[\"" + closed + "\"]");
        // Waits for any answer to arrive, then requires the last one to be an error.
        await(() -> !call.results.isEmpty());
        assertEquals(PluginResult.Status.ERROR.ordinal(), call.last().getStatus());
    }
}
