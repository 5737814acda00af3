package net.taldano.satellitemaps.model;

/** WeChat pay parameters of an order. */
public class WXCodeResp {
    public String appId;
    public String partnerId;
    public String prepayId;
    public String packageValue;
    public String nonceStr;
    public String timeStamp;
    public String sign;
}
