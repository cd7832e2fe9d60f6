package com.cydevel.ShareAndPayByThirdParty;

/**
 * Fields left null are omitted from the login JSON, since JSONObject.put drops a key whose value
 * is null.
 */
public class ThirdLoginEvent {

    public String accountTypeId;//第三方登录标识 weixinKey  qqKey
    public String identification;//第三方登录名称
    public String accessToken;//第三方访问令牌

    public String endDate = "";             //	到期时间
    public String displayName = "";         //	呢称
    public String avator = "";              //	头像地址
    public String sex = "0";                //	性别
    public String address = "";             //	地址
    public String loginSource = "2";        //	登录来源
    public String openId;                   //	第三方用户标识
    public boolean cancel = false;
}
