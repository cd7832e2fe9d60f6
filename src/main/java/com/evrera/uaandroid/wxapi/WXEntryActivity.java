/*
 * Receives WeChat login and share results. Each intent is passed to the shared IWXAPI from
 * WeiChatUtil, which calls back onResp. After a successful login, onResp exchanges the code for an
 * access token over HTTP, then fetches the user profile and posts a ThirdLoginEvent. Both requests
 * go through get on a static OkHttpClient, and their callbacks run on OkHttp threads, so the event
 * is posted from a background thread. The activity has no UI and finishes right after handing the
 * intent over.
 */
package com.evrera.uaandroid.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cydevel.ShareAndPayByThirdParty.ThirdLoginEvent;
import com.evrera.uaandroid.MApplication;
import com.evrera.uaandroid.WeiChat.WeiChatUtil;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.utils.HttpResultCallback;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信登录、分享回调
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    /**
     * The client is static, so it is shared by every instance and by the static helpers, and it
     * outlives the finished activity.
     */
    private static OkHttpClient client = new OkHttpClient();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires WeiChatUtil.register to have run in this process; otherwise getApi returns
        // null. The HTTP requests started from onResp keep running after finish because they use
        // no activity state.
        WeiChatUtil.getInstance().getApi().handleIntent(getIntent(), this);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the newest intent.
        setIntent(intent);
        WeiChatUtil.getInstance().getApi().handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // 登录成功后用code换取access_token，再获取用户信息
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            final MApplication application = (MApplication) MApplication.getAppContext();
            // The authorization code from the response goes into the query string unchanged,
            // together with the app ID and secret. grant_type is fixed to authorization_code.
            String url = application.WX_API_URL + "/sns/oauth2/access_token?appid=" + application.WX_APP_ID
                    + "&secret=" + application.WX_APP_SECRET + "&code=" + ((SendAuth.Resp) resp).code
                    + "&grant_type=authorization_code";
            get(url, new HttpResultCallback() {
                @Override
                public void onError(Request request, IOException e) {
                    e.printStackTrace();
                }

                @Override
                public void onGetResult(String result) {
                    try {
                        JSONObject token = new JSONObject(result);
                        // If the reply has no access_token or openid, for example a server error
                        // object, getString throws. The catch prints the exception and no profile
                        // request follows.
                        getUserInfo(application.WX_API_URL, token.getString("access_token"), token.getString("openid"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Fetches the profile with the token and openid from the previous step.
     */
    private static void getUserInfo(String apiUrl, final String accessToken, final String openId) {
        get(apiUrl + "/sns/userinfo?access_token=" + accessToken + "&openid=" + openId, new HttpResultCallback() {
            @Override
            public void onError(Request request, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onGetResult(String result) {
                try {
                    JSONObject user = new JSONObject(result);
                    ThirdLoginEvent thirdLoginEvent = new ThirdLoginEvent();
                    thirdLoginEvent.accountTypeId = "weixinKey";
                    thirdLoginEvent.accessToken = accessToken;
                    thirdLoginEvent.openId = openId;
                    // Unlike the QQ flow, identification here is the unionid. optString leaves it
                    // empty when the profile has no unionid.
                    thirdLoginEvent.identification = user.optString("unionid");
                    thirdLoginEvent.displayName = user.optString("nickname");
                    thirdLoginEvent.sex = user.optString("sex");
                    thirdLoginEvent.avator = user.optString("headimgurl");
                    EventBus.getDefault().post(thirdLoginEvent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends an asynchronous GET. Transport failures go to onError. Every HTTP response, including
     * error statuses, goes to onGetResult with its body text.
     */
    private static void get(String url, final HttpResultCallback callback) {
        final Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                callback.onError(request, e);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // string() reads the whole body into memory.
                callback.onGetResult(response.body().string());
            }
        });
    }
}
