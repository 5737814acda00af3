package net.taldano.satellitemaps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.agconnect.auth.AGConnectAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetFragmentTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ListView menu;

    @Before
    public void start() {
        AGConnectAuth.getInstance().signOut();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.findViewById(R.id.tabMine).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        menu = activity.findViewById(R.id.listView);
    }

    private void tap(int position) {
        menu.performItemClick(null, position, position);
    }

    private String nickName() {
        return ((TextView) activity.findViewById(R.id.tv_nick_name)).getText().toString();
    }

    @Test
    public void headerShowsTheUserAndOpensSignInOrTheUserPage() {
        assertEquals("注册/登录", nickName());
        activity.findViewById(R.id.topView).performClick();
        TestSupport.nextStarted(activity, LoginActivity.class);

        AGConnectAuth.getInstance().signIn("13800001234", "secret");
        controller.pause().resume();
        assertEquals("0001234", nickName());
        activity.findViewById(R.id.topView).performClick();
        TestSupport.nextStarted(activity, UserActivity.class);
    }

    @Test
    public void vipEntryNeedsSignInAndIsRenamedByTheConfig() throws InterruptedException {
        TestSupport.waitFor(() -> "开通VIP会员".equals(((TextView) menu.getAdapter().getView(0, null, menu)
                .findViewById(R.id.tv_name)).getText().toString()));
        tap(0);
        assertEquals("请先登录.", ShadowToast.getTextOfLatestToast());
        TestSupport.nextStarted(activity, LoginActivity.class);

        TestSupport.signIn();
        controller.pause().resume();
        tap(0);
        TestSupport.nextStarted(activity, PayActivity.class);
    }

    @Test
    public void pageEntriesOpenTheirPages() {
        String[] urls = {AppConfig.HELP_PAGE_URL, AppConfig.PRIVACY_PAGE_URL, AppConfig.PROTOCOL_PAGE_URL};
        String[] names = {"使用帮助", "隐私政策", "用户协议"};
        Intent intent = null;
        for (int i = 0; i < 3; i++) {
            tap(i + 2);
            intent = TestSupport.nextStarted(activity, WebViewActivity.class);
            assertEquals(urls[i], intent.getStringExtra("url"));
            assertEquals(names[i], intent.getStringExtra("name"));
        }
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals("用户协议", ((TextView) page.findViewById(R.id.navigation_title)).getText().toString());
        assertEquals(AppConfig.PROTOCOL_PAGE_URL, shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void aboutShowsVersionAndChannelAndTheIcpLinkOpensTheBrowser() {
        tap(5);
        Dialog about = ShadowDialog.getLatestDialog();
        assertEquals("1.0.local", ((TextView) about.findViewById(R.id.version)).getText().toString());
        TextView icp = about.findViewById(R.id.icp);
        assertEquals(AppConfig.ICP_CODE, icp.getText().toString());
        icp.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://beian.miit.gov.cn/#/home"), intent.getData());
    }

    @Test
    public void shareReachesWeChat() {
        ShadowLog.clear();
        tap(1);
        TestSupport.assertSentToWeChat();
    }
}
