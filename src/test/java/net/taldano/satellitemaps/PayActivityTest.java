/*
 * Robolectric tests of the pay screen and the purchase records, run against the backend at
 * AppConfig.BASE_URL. orders reads a user's orders with a blocking call on the test thread,
 * separate from the screens' own requests. chosen tells which plan button is selected: only the
 * selected one has a plain background in the accent colour.
 */
package net.taldano.satellitemaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.huawei.agconnect.auth.AGConnectAuth;

import net.taldano.satellitemaps.api.ApiService;
import net.taldano.satellitemaps.bean.PayListBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PayActivityTest {

    @Before
    public void signedOut() {
        AGConnectAuth.getInstance().signOut();
    }

    private static List<PayListBean> orders(String uid) throws Exception {
        // execute blocks the test thread until the backend answers.
        return ApiService.getInstance().getPayList(uid).execute().body().payList;
    }

    private static boolean chosen(Button button) {
        int accent = button.getResources().getColor(R.color.colorAccent);
        // A button counts as chosen only if its background is a ColorDrawable of exactly
        // colorAccent.
        return button.getBackground() instanceof ColorDrawable
                && ((ColorDrawable) button.getBackground()).getColor() == accent;
    }

    @Test
    public void plansComeFromTheConfigAndPayingAsksForTheAgreementFirst() throws Exception {
        TestSupport.signIn();
        String uid = AGConnectAuth.getInstance().getCurrentUser().getUid();
        PayActivity activity = Robolectric.setupActivity(PayActivity.class);
        Button first = activity.findViewById(R.id.firstPay);
        Button second = activity.findViewById(R.id.secondPay);
        Button third = activity.findViewById(R.id.thirdPay);
        EditText price = activity.findViewById(R.id.et_pay_price);
        // The plan labels fill in asynchronously once the config reply arrives, so the test waits
        // for the price field to be filled.
        TestSupport.waitFor(() -> price.getText().length() > 0);
        assertEquals("15元/月", first.getText().toString());
        assertEquals("68元/半年", second.getText().toString());
        // The config's pay array holds 15, 68 and 98 yuan for month, half year and year.
        assertEquals("98元/年", third.getText().toString());
        assertEquals(BaseApplication.config.tips, ((TextView) activity.findViewById(R.id.tipsView)).getText().toString());
        assertEquals("68", price.getText().toString());
        // The half-year plan is preselected and its price fills the field.
        assertTrue(chosen(second));

        first.performClick();
        assertEquals("15", price.getText().toString());
        // Clicking a plan moves the accent to it alone and puts its yuan price in the field.
        assertTrue(chosen(first) && !chosen(second) && !chosen(third));

        // Clears the log so the WeChat SDK entry waited for below can only come from this payment.
        ShadowLog.clear();
        activity.onPayClick(null);
        TestSupport.confirm();
        // With the agreement unchecked, paying first shows a dialog; confirming it ticks
        // agreeRadio.
        assertTrue(((RadioButton) activity.findViewById(R.id.agreeRadio)).isChecked());
        // The WeChat SDK logging under its tag shows that the pay request reached it.
        TestSupport.waitFor(() -> ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").size() > 0);
        TestSupport.assertSentToWeChat();
        // The order is stored in fen: 15 yuan becomes 1500. Status 0 means not yet paid.
        assertEquals(1500, orders(uid).get(0).paytotal);
        assertEquals(0, orders(uid).get(0).status);

        int dialogs = ShadowDialog.getShownDialogs().size();
        activity.onPayClick(null);
        // The agreement is already ticked, so the second payment shows no dialog and goes straight
        // to a second order.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        TestSupport.waitFor(() -> {
            try {
                return orders(uid).size() == 2;
            } catch (Exception e) {
                return false;
            }
        });

        activity.onBtnVipProtolClick(null);
        // The agreement link opens WebViewActivity with the VIP protocol page as its url extra.
        Intent intent = TestSupport.nextStarted(activity, WebViewActivity.class);
        assertEquals(AppConfig.VIP_PROTOCOL_PAGE_URL, intent.getStringExtra("url"));
    }

    @Test
    public void purchaseRecordsListTheUsersOrders() throws Exception {
        TestSupport.signIn();
        String uid = AGConnectAuth.getInstance().getCurrentUser().getUid();
        // Creates a 6800 fen order directly through the API before the screen opens.
        ApiService.getInstance().createOrder(uid, 6800).execute();
        PayListActivity activity = Robolectric.setupActivity(PayListActivity.class);
        ListView list = activity.findViewById(R.id.listView);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
        String row = ((TextView) list.getAdapter().getView(0, null, list)).getText().toString();
        // 6800 fen shows as "68.0元" and status 0 as unpaid.
        assertTrue(row, row.contains(orders(uid).get(0).orderid) && row.contains("68.0元  未支付"));
    }

    @Test
    public void purchaseRecordsAskForSignIn() {
        PayListActivity activity = Robolectric.setupActivity(PayListActivity.class);
        // Signed out, the records screen sends the user to LoginActivity.
        TestSupport.nextStarted(activity, LoginActivity.class);
    }
}
