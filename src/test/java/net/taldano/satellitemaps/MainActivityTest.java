/*
 * Checks that MainActivity opens on Home with the map page loaded, and that the tab bar switches
 * to Mine. Clicking tabMine fires the RadioGroup listener. Idling commits the show and hide
 * transaction, after which the WebView is no longer shown and the signed-out Mine tab's name field
 * reads the sign-in prompt.
 */
package net.taldano.satellitemaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnHomeAndTabBarSwitchesToMine() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView webview = activity.findViewById(R.id.webview);
        assertEquals(AppConfig.HOME_PAGE_URL, shadowOf(webview).getLastLoadedUrl());
        assertTrue(webview.isShown());

        activity.findViewById(R.id.tabMine).performClick();
        // The fragment transaction is committed asynchronously, so the looper must run before
        // visibility is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(webview.isShown());
        TextView nickName = activity.findViewById(R.id.tv_nick_name);
        assertTrue(nickName.isShown());
        assertEquals("注册/登录", nickName.getText().toString());
    }
}
