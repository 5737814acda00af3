/*
 * Gson shape of the purchase-record reply read by the tests' orders helper.
 */
package net.taldano.satellitemaps.model;

import net.taldano.satellitemaps.bean.PayListBean;

import java.util.List;

public class PayListResp {
    public List<PayListBean> payList;
}
