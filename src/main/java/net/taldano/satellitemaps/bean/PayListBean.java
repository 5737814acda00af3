package net.taldano.satellitemaps.bean;

/** An order: status 1 is paid; paytotal in fen. */
public class PayListBean {
    public String uid;
    public String orderid;
    public int status;
    public int paytotal;
    public String create_time;
    public String pay_time;
}
