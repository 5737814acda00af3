/*
 * Each row is the TextView of the platform one-line layout, filled with four text lines built from
 * a PayListBean.
 */
package net.taldano.satellitemaps.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import net.taldano.satellitemaps.bean.PayListBean;

import java.util.List;

/** Purchase records: a row for each order. */
public class PayListAdapter extends ArrayAdapter<PayListBean> {

    public PayListAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1);
    }

    /**
     * addAll appends to the rows already held, so calling it twice lists the orders twice.
     */
    public void addItem(List<PayListBean> items) {
        addAll(items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast relies on simple_list_item_1 having a TextView as its root.
        TextView view = (TextView) super.getView(position, convertView, parent);
        PayListBean bean = getItem(position);
        // paytotal is in fen and dividing by 100.0 gives yuan as a double, so 6800 shows as
        // "68.0元", the text PayActivityTest looks for. Any status other than 1 reads as unpaid.
        view.setText("订单号：" + bean.orderid
                + "\n金额：" + bean.paytotal / 100.0 + "元  " + (bean.status == 1 ? "已支付" : "未支付")
                + "\n下单时间：" + bean.create_time
                + "\n支付时间：" + bean.pay_time);
        return view;
    }
}
