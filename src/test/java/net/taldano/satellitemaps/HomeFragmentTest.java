/*
 * Robolectric tests of the Home tab inside MainActivity. Map buttons turn into javascript: URLs
 * loaded into the WebView. Searching is gated by sign-in, the free count and vip. Location needs a
 * permission and a fix. The page reports the map type through a custom link scheme, and
 * geolocation is limited to one origin. setUp resets the shared sign-in and
 * BaseApplication.config, since both are static and outlive a test. lastUrl and client read the
 * WebView's shadow to see what the fragment loaded or installed.
 */
package net.taldano.satellitemaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.huawei.agconnect.auth.AGConnectAuth;

import net.taldano.satellitemaps.model.ConfigResp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webview;

    @Before
    public void setUp() {
        AGConnectAuth.getInstance().signOut();
        BaseApplication.config = new ConfigResp.Config();
    }

    private void start() {
        // setup runs create through resume; the controller is kept so a test can pause and resume
        // the activity later.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // findViewById on the activity finds the home WebView because its fragment is attached in
        // MainActivity.onCreate.
        webview = activity.findViewById(R.id.webview);
    }

    private String lastUrl() {
        return shadowOf(webview).getLastLoadedUrl();
    }

    private WebViewClient client() {
        return shadowOf(webview).getWebViewClient();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void zoomButtonsCallThePage() {
        start();
        click(R.id.btnZoomIn);
        // Each zoom button calls a page function by loading a javascript: URL instead of going
        // through a JavaScript bridge.
        assertEquals("javascript:zoomIn()", lastUrl());
        click(R.id.btnZoomOut);
        assertEquals("javascript:zoomOut()", lastUrl());
    }

    @Test
    public void searchAsksForSignInThenGivesThreeFreeUsesThenThePayScreen() {
        start();
        // Signed out, search first shows a confirm dialog, and confirming it opens LoginActivity.
        click(R.id.btnSearch);
        TestSupport.confirm();
        TestSupport.nextStarted(activity, LoginActivity.class);

        TestSupport.signIn();
        // Signing in directly skips the login screen; pausing and resuming lets the fragment pick
        // up the user in onResume.
        controller.pause().resume();
        // A fresh test app's free count starts at 0, so these three searches get the free-trial
        // toast and open SearchActivity.
        for (int i = 0; i < 3; i++) {
            click(R.id.btnSearch);
            TestSupport.nextStarted(activity, SearchActivity.class);
            assertEquals("免费试用", ShadowToast.getTextOfLatestToast());
        }
        // The fourth search finds three uses already counted and opens PayActivity instead.
        click(R.id.btnSearch);
        TestSupport.nextStarted(activity, PayActivity.class);

        // With vip 1 the search goes through whatever the free count is.
        BaseApplication.config.vip = 1;
        click(R.id.btnSearch);
        TestSupport.nextStarted(activity, SearchActivity.class);
    }

    @Test
    public void locateMeChecksPermissionOnceADayThenCentresOnTheLastFix() {
        TestSupport.signIn();
        start();
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl windows = Shadow.extract(windowManager);
        // Counts the windows already shown so the assertions below only see the one the click
        // adds.
        int shown = windows.getViews().size();
        click(R.id.btnLocation);
        // Without permission the click adds a window and requests two permissions. That window is
        // gone within five seconds.
        assertEquals(shown + 1, windows.getViews().size());
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(shown, windows.getViews().size());

        TestSupport.grantLocation();
        TestSupport.giveFix(30.25, 120.15, 1000);
        // Marks the home page as loaded, so a fix can now move the map.
        client().onPageFinished(webview, AppConfig.HOME_PAGE_URL);
        click(R.id.btnLocation);
        // With permission granted, the click adds no window.
        assertEquals(shown, windows.getViews().size());
        shadowOf(Looper.getMainLooper()).idle();
        click(R.id.btnLocation);
        // Longitude comes before latitude in both page calls, and the map is centred at zoom 17.
        assertEquals("javascript:setMapCenterAndZoom(120.15,30.25,17);updateUserMarker(120.15,30.25);", lastUrl());
    }

    @Test
    public void mapTypeIsReportedByThePage() {
        TestSupport.signIn();
        start();
        click(R.id.btnMapType);
        assertEquals("javascript:setMapType()", lastUrl());
        assertTrue(client().shouldOverrideUrlLoading(webview, "beido://mapType=TMAP_SATELLITE_MAP"));
        assertEquals("卫星视图", ShadowToast.getTextOfLatestToast());

        int toasts = ShadowToast.shownToastCount();
        client().shouldOverrideUrlLoading(webview, "beido://mapType=TMAP_TERRAIN_HYBRID_MAP");
        assertEquals("地形和路网的混合视图", ShadowToast.getTextOfLatestToast());
        // Each report shows exactly one toast.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        // Handling a report loads nothing new into the WebView; the last URL is still the button's
        // call.
        assertEquals("javascript:setMapType()", lastUrl());
    }

    @Test
    public void fixesCentreTheMapOnceThePageHasLoadedThenMoveTheMarker() {
        TestSupport.grantLocation();
        // The fix is given before the screen starts, so it is ready when locating begins.
        TestSupport.giveFix(30.25, 120.15, 1000);
        start();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AppConfig.HOME_PAGE_URL, lastUrl());

        client().onPageFinished(webview, AppConfig.HOME_PAGE_URL);
        // The page-finished callback does not load anything straight away.
        assertEquals(AppConfig.HOME_PAGE_URL, lastUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After two seconds of looper time the first fix centres the map at zoom 17 and places the
        // marker.
        assertEquals("javascript:setMapCenterAndZoom(120.15,30.25,17);updateUserMarker(120.15,30.25);", lastUrl());

        TestSupport.giveFix(30.26, 120.16, 2000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Later fixes only move the marker and leave the centre and zoom as they are.
        assertEquals("javascript:updateUserMarker(120.16,30.26)", lastUrl());
        // failed fixes (no permission) move nothing
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("javascript:updateUserMarker(120.16,30.26)", lastUrl());
        // Index 0 is homeFragment because MainActivity adds it first.
        HomeFragment home = (HomeFragment) activity.getSupportFragmentManager().getFragments().get(0);
        // The fix at 30.25, 120.15 sets the fragment's city name, and the failed fixes after it
        // leave that name in place.
        assertEquals("杭州市", home.mCurCityName);
    }

    @Test
    public void dialLinksOpenTheDialerAndOtherLinksStayInTheWebView() {
        start();
        // A tel: link is taken over and turned into an ACTION_DIAL intent with the same URI.
        assertTrue(client().shouldOverrideUrlLoading(webview, "tel:10086"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:10086"), dial.getData());

        // Other links also return true, but they load in the same WebView and start no activity.
        assertTrue(client().shouldOverrideUrlLoading(webview, AppConfig.HELP_PAGE_URL));
        assertEquals(AppConfig.HELP_PAGE_URL, lastUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void geolocationOnlyForTheHomePageOrigin() {
        start();
        // Only the home page's scheme, host and port pass, with the host matched
        // case-insensitively; another port, https, another host or a null origin are refused.
        assertTrue(TestSupport.geolocationAllowed(webview, "http://localhost:8360"));
        assertTrue(TestSupport.geolocationAllowed(webview, "HTTP://LocalHost:8360"));
        assertFalse(TestSupport.geolocationAllowed(webview, "http://localhost:8361"));
        assertFalse(TestSupport.geolocationAllowed(webview, "https://localhost:8360"));
        assertFalse(TestSupport.geolocationAllowed(webview, "http://example.com:8360"));
        assertFalse(TestSupport.geolocationAllowed(webview, null));
    }

    @Test
    public void configComesFromTheBackend() throws InterruptedException {
        start();
        // Needs the backend at AppConfig.BASE_URL to be running; polls until the asynchronous
        // config reply has set pay.
        TestSupport.waitFor(() -> BaseApplication.config.pay != null);
        // pay[1] is the half-year price in yuan.
        assertEquals(68, BaseApplication.config.pay[1]);
        assertEquals(0, BaseApplication.config.vip);
    }
}
