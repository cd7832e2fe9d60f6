// Stand-in for the Weibo SDK (a sign-in and share service): the uid and token of a sign-in.
package com.sina.weibo.sdk.auth;

public class Oauth2AccessToken {
    private final String uid;
    private final String token;

    public Oauth2AccessToken(String uid, String token) {
        this.uid = uid;
        this.token = token;
    }

    public boolean isSessionValid() {
        return token != null && !token.isEmpty();
    }

    public String getToken() {
        return token;
    }

    public String getUid() {
        return uid;
    }
}
