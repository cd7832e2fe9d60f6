// Stand-in for Tencent's QQ SDK (a sign-in and share service): keys of a share-to-Qzone Bundle.
package com.tencent.connect.share;

public class QzoneShare {
    public static final String SHARE_TO_QZONE_KEY_TYPE = "req_type";
    public static final int SHARE_TO_QZONE_TYPE_IMAGE_TEXT = 1;
    public static final String SHARE_TO_QQ_TITLE = "title";
    public static final String SHARE_TO_QQ_SUMMARY = "summary";
    public static final String SHARE_TO_QQ_TARGET_URL = "targetUrl";
    /** Value: an ArrayList&lt;String&gt; of image paths. */
    public static final String SHARE_TO_QQ_IMAGE_URL = "imageUrl";
}
