/*
 * Drives the ShareAndPayByThirdParty plugin's pay, login and share actions through exec, with the
 * test playing the third-party clients. It installs their packages into Robolectric's package
 * manager, builds intents shaped like the ones the WeChat client sends, and runs local HTTP
 * servers that answer the WeChat and Weibo API calls once the app's API base fields point at them.
 * Each test calls startApp first and then checks the Call that exec returns. Where the answer
 * arrives only later, the test waits for it with await. Tencent.signOut runs after every test, so
 * a QQ sign-in made by one test cannot carry into the next.
 */
package com.evrera.uaandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;

import com.evrera.uaandroid.AliPay.AliAvoidResultActivity;
import com.evrera.uaandroid.wxapi.WXEntryActivity;
import com.evrera.uaandroid.wxapi.WXPayEntryActivity;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sun.net.httpserver.HttpServer;
import com.tencent.connect.share.QzoneShare;
import com.tencent.mm.opensdk.channel.a.b;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ThirdPartyTest extends AppTestBase {
    /**
     * PluginResult.getStatus() returns the status as its enum ordinal (an int), so the expected
     * statuses are kept as ordinals too.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();
    private static final int ERROR = PluginResult.Status.ERROR.ordinal();

    /**
     * Tencent.signInAccount and signOut are static, so a sign-in would outlast its test. Clearing
     * it here keeps QQChatLogin unanswered at the start of every test.
     */
    @After
    public void signOut() {
        Tencent.signOut();
    }

    /**
     * Registers a package with Robolectric's shadow package manager, so a check for whether a
     * client app is installed finds it. A single signature is attached, so the signatures array is
     * never null.
     */
    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = new Signature[]{new Signature("0a0b")};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** WeChat hands its answer to the app's wxapi screen, as the WeChat client does. */
    private static void weChatAnswers(Class<? extends android.app.Activity> screen, BaseResp resp) {
        Bundle extras = new Bundle();
        // Writes the response fields into the extras in the WeChat SDK's own format, so the screen
        // can rebuild the same BaseResp from the intent.
        resp.toBundle(extras);
        String content = "weixin://sendresp";
        int sdkVersion = 620823808;
        // The _mmessage_checksum extra is b.a applied to the same content, SDK version and package
        // as the extras beside it. These three values must therefore stay equal in both places.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", sdkVersion)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", b.a(content, sdkVersion, "com.tencent.mm"));
        // setup() takes the screen through create, start and resume with this intent, the way a
        // launch from outside the app would.
        Robolectric.buildActivity(screen, intent).setup();
        idle();
    }

    @Test
    public void weChatPayNeedsTheClientThenAnswersWeChatsResult() throws Exception {
        startApp();
        // The signature argument is a JSON string nested inside the JSON argument array, and it
        // holds the fields of a WeChat pay request.
        String signature = new JSONObject().put("appid", "wx1").put("partnerid", "p").put("prepayid", "pp")
                .put("package", "Sign=WXPay").put("noncestr", "n").put("timestamp", "1").put("sign", "s").toString();
        String args = "[" + new JSONObject().put("signature", signature) + "]";

        // Before com.tencent.mm is installed, the action fails at once with an ERROR and the
        // not-installed message.
        Call call = exec("ShareAndPayByThirdParty", "weiChatPay", args);
        assertEquals(ERROR, call.last().getStatus());
        assertEquals("未安装微信客户端", call.lastMessage());

        install("com.tencent.mm");
        // With the client installed, the call stays unanswered until the pay screen receives
        // WeChat's result. An errCode of 0 then gives OK, and any other code (here the user
        // cancel) gives ERROR; both come with an empty message.
        for (int errCode : new int[]{BaseResp.ErrCode.ERR_OK, BaseResp.ErrCode.ERR_USER_CANCEL}) {
            call = exec("ShareAndPayByThirdParty", "weiChatPay", args);
            assertTrue(call.results.isEmpty());
            PayResp resp = new PayResp();
            resp.errCode = errCode;
            weChatAnswers(WXPayEntryActivity.class, resp);
            assertEquals(errCode == 0 ? OK : ERROR, call.last().getStatus());
            assertEquals("", call.lastMessage());
        }
    }

    /** A local server playing a sign-in provider's HTTP API: each request answered from its URI. */
    private static HttpServer serve(Function<URI, String> answer) throws Exception {
        // Port 0 lets the operating system choose a free port, which address() reads back, so
        // tests never clash over a fixed port. A backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The body is sent as UTF-8 with its exact byte length. This matters for the Chinese
            // nicknames: 小王 is 2 characters but 6 bytes.
            byte[] bytes = answer.apply(exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        });
        server.start();
        return server;
    }

    private static String address(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    public void weChatLoginExchangesTheCodeForTheProfile() throws Exception {
        // The token request is answered only for code CODE7, and the profile request only for
        // token AT7 with openid OID7. Everything else gets an error body, so a profile comes back
        // only if the app chains code to token to userinfo with the right values.
        HttpServer server = serve(uri -> uri.getPath().equals("/sns/oauth2/access_token") && uri.getQuery().contains("code=CODE7")
                ? "{\"access_token\":\"AT7\",\"openid\":\"OID7\",\"expires_in\":7200}"
                : uri.getPath().equals("/sns/userinfo") && uri.getQuery().contains("access_token=AT7&openid=OID7")
                ? "{\"nickname\":\"小王\",\"sex\":1,\"headimgurl\":\"http://img/1.png\",\"unionid\":\"U7\"}"
                : "{\"errcode\":40029}");
        try {
            startApp();
            ((MApplication) MApplication.getAppContext()).WX_API_URL = address(server);
            // weiChatLogin gives no answer by itself. The answer comes only after WXEntryActivity
            // receives the SendAuth response with CODE7 and the two HTTP round trips finish, which
            // is why the test awaits it.
            Call call = exec("ShareAndPayByThirdParty", "weiChatLogin", "[]");
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.errCode = BaseResp.ErrCode.ERR_OK;
            resp.code = "CODE7";
            weChatAnswers(WXEntryActivity.class, resp);
            await(() -> !call.results.isEmpty());

            // The answer maps openid to openId, access_token to accessToken and nickname to
            // displayName, and adds a fixed accountTypeId.
            JSONObject profile = new JSONObject(call.lastMessage());
            assertEquals("weixinKey", profile.getString("accountTypeId"));
            assertEquals("OID7", profile.getString("openId"));
            assertEquals("AT7", profile.getString("accessToken"));
            assertEquals("小王", profile.getString("displayName"));
        } finally {
            // Stopped in finally so the port is released even when an assertion fails. A delay of
            // 0 means the server stops at once.
            server.stop(0);
        }
    }

    @Test
    public void weiboLoginAnswersTheSignedInUsersProfile() throws Exception {
        // The query is compared with equals, so the app must send exactly the token WBT and uid
        // 5001 signed in below, in this order.
        HttpServer server = serve(uri -> uri.getPath().equals("/2/users/show.json") && uri.getQuery().equals("access_token=WBT&uid=5001")
                ? "{\"id\":5001,\"name\":\"小张\",\"gender\":\"m\",\"avatar_large\":\"http://wb/5001.jpg\"}"
                : "{\"error_code\":21332}");
        try {
            startApp();
            ((MApplication) MApplication.getAppContext()).WB_API_URL = address(server);
            // Sets the SDK's signed-in account before the call. signOut in finally keeps that
            // sign-in from leaking into other tests.
            SsoHandler.signInAccount("5001", "WBT");
            Call call = exec("ShareAndPayByThirdParty", "sinaLogin", "[]");
            await(() -> !call.results.isEmpty());

            // The numeric id 5001 comes back as the string identification, and avatar_large comes
            // back as avator.
            JSONObject profile = new JSONObject(call.lastMessage());
            assertEquals("weiboKey", profile.getString("accountTypeId"));
            assertEquals("5001", profile.getString("identification"));
            assertEquals("小张", profile.getString("displayName"));
            assertEquals("http://wb/5001.jpg", profile.getString("avator"));
        } finally {
            SsoHandler.signOut();
            server.stop(0);
        }
    }

    @Test
    public void qqLoginAnswersTheSignedInProfileOnly() throws Exception {
        startApp();
        // With no QQ sign-in, the action answers nothing at all, neither success nor error.
        assertTrue(exec("ShareAndPayByThirdParty", "QQChatLogin", "[]").results.isEmpty());

        Tencent.signInAccount("QQOPEN", "QQTOKEN", new JSONObject().put("nickname", "小李").put("gender", "男")
                .put("figureurl_qq_2", "http://q/2.png"));
        // The answer is already present when exec returns, so no await is needed here, unlike the
        // WeChat and Weibo logins. nickname becomes displayName, figureurl_qq_2 becomes avator and
        // the open id becomes openId.
        Call call = exec("ShareAndPayByThirdParty", "QQChatLogin", "[]");
        JSONObject profile = new JSONObject(call.lastMessage());
        assertEquals("qqKey", profile.getString("accountTypeId"));
        assertEquals("QQOPEN", profile.getString("openId"));
        assertEquals("小李", profile.getString("displayName"));
        assertEquals("http://q/2.png", profile.getString("avator"));
    }

    @Test
    public void webPageIsSharedWithTheAppIcon() throws Exception {
        startApp();
        // One web page share argument (type 1 with webUrl, title and des) is sent to all three
        // services in turn.
        String share = "[{\"type\":1,\"data\":{\"webUrl\":\"https://p.example/1\",\"title\":\"停车券\",\"des\":\"送你一张\"}}]";
        assertTrue(exec("ShareAndPayByThirdParty", "weiChatShare", share).handled);
        assertTrue(exec("ShareAndPayByThirdParty", "QQChatShare", share).handled);
        // QQChatShare goes to Qzone. The first entry of the image list must be a path to an
        // existing, non-empty file.
        assertEquals("qzone", Tencent.lastShareTarget());
        Bundle sent = Tencent.lastShare();
        assertEquals("https://p.example/1", sent.getString(QzoneShare.SHARE_TO_QQ_TARGET_URL));
        assertEquals("停车券", sent.getString(QzoneShare.SHARE_TO_QQ_TITLE));
        assertTrue(new File(sent.getStringArrayList(QzoneShare.SHARE_TO_QQ_IMAGE_URL).get(0)).length() > 0);

        assertTrue(exec("ShareAndPayByThirdParty", "sinaShare", share).handled);
        com.sina.weibo.sdk.api.WebpageObject page = com.sina.weibo.sdk.share.WbShareHandler.lastShared().mediaObject;
        assertEquals("https://p.example/1", page.actionUrl);
        // The Weibo thumbnail must be exactly 96 pixels wide.
        assertEquals(96, page.getThumbImage().getWidth());
    }

    @Test
    public void aliPayAnswersUnpaidFromTheSdk() throws Exception {
        startApp();
        // Here the SDK ends the pay call unpaid: an ERROR with an empty message that arrives
        // later, which is why the test awaits it.
        Call call = exec("ShareAndPayByThirdParty", "aliPay", "[{\"signature\":\"app_id=1&biz_content=x&sign=y\"}]");
        await(() -> !call.results.isEmpty());
        assertEquals(ERROR, call.last().getStatus());
        assertEquals("", call.lastMessage());
    }

    @Test
    public void avoidCloseToPayOpensAlipayAndAnswersItsReturn() throws Exception {
        startApp();
        // Without com.eg.android.AlipayGphone installed, the action answers NO_ALI_APP at once.
        assertEquals("NO_ALI_APP", exec("ShareAndPayByThirdParty", "avoidCloseToPay", "[\"https%3A%2F%2Fsign\"]").lastMessage());

        install("com.eg.android.AlipayGphone");
        Call call = exec("ShareAndPayByThirdParty", "avoidCloseToPay", "[\"https%3A%2F%2Fsign\"]");
        // With Alipay installed, the action starts it through an alipays URI with the fixed appId
        // shown. The argument is passed on unchanged, still percent-encoded.
        Intent alipay = shadowOf(activity).getNextStartedActivity();
        assertEquals("alipays://platformapi/startapp?appId=20000067&url=https%3A%2F%2Fsign", alipay.getDataString());

        // Alipay's return is played as a VIEW intent on the app's alipay/avoid URI. Resolving it
        // first shows that the manifest routes this URI to AliAvoidResultActivity.
        Intent back = new Intent(Intent.ACTION_VIEW,
                Uri.parse("uaandroid://alipay/avoid?is_success=T&agreement_no=20185&alipay_user_id=2088"));
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(back, 0);
        assertNotNull(target);
        assertEquals(AliAvoidResultActivity.class.getName(), target.activityInfo.name);
        Robolectric.buildActivity(AliAvoidResultActivity.class, back).setup();
        idle();

        // is_success=T becomes isSucc 1, agreement_no becomes signNo and alipay_user_id becomes
        // bankId in the answer to the original call.
        JSONObject result = new JSONObject(call.lastMessage());
        assertEquals(1, result.getInt("isSucc"));
        assertEquals("20185", result.getString("signNo"));
        assertEquals("2088", result.getString("bankId"));
    }
}
