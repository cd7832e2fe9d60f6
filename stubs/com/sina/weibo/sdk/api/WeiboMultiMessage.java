// Stand-in for the Weibo SDK (a sign-in and share service): the message handed to WbShareHandler.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public WebpageObject mediaObject;
}
