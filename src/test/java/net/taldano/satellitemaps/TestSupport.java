package net.taldano.satellitemaps;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;

import com.huawei.agconnect.auth.AGConnectAuth;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.function.BooleanSupplier;

final class TestSupport {

    /** Idles the main looper until the backend's answer has been handled. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** The device's fix, as the location stand-in reads it from LocationManager. */
    static void giveFix(double lat, double lng, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(time);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** Taps the positive button of the latest AlertDialog. */
    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in with a phone number of its own, so the backend holds no orders for it yet. */
    static String signIn() {
        String phone = "139" + (System.nanoTime() % 100000000);
        AGConnectAuth.getInstance().signIn(phone, "secret");
        return phone;
    }

    /** No WeChat app is installed here, so the SDK logs that sendReq failed. */
    static void assertSentToWeChat() {
        boolean sent = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10")) {
            sent |= item.msg.startsWith("sendReq");
        }
        assertTrue(sent);
    }

    static Intent nextStarted(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertTrue(intent != null && intent.getComponent().getClassName().equals(expected.getName()));
        return intent;
    }

    static boolean geolocationAllowed(WebView webview, String origin) {
        final boolean[] allowed = new boolean[1];
        shadowOf(webview).getWebChromeClient().onGeolocationPermissionsShowPrompt(origin,
                new GeolocationPermissions.Callback() {
                    @Override
                    public void invoke(String o, boolean allow, boolean retain) {
                        allowed[0] = allow;
                    }
                });
        return allowed[0];
    }
}
