/*
 * Shows a web map page in a WebView and drives it from native code. onCreate turns on JavaScript,
 * geolocation and DOM storage, loads the page named by the "url" extra and fetches the remote
 * config into BaseApplication.config. Each finished page load goes through MapWebViewClient, which
 * reads lng and lat from the page URL's query string, turns them into numbers with toJsNumber, and
 * calls the page's setMapCenterAndZoom and addMarker functions. The zoom buttons call the page's
 * zoomIn and zoomOut the same way, so the loaded page must define all four functions.
 */
package net.taldano.satellitemaps;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.agconnect.auth.AGConnectUser;

import net.taldano.satellitemaps.api.ApiService;
import net.taldano.satellitemaps.model.ConfigResp;
import net.taldano.satellitemaps.utils.CommonUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MapActivity extends AppCompatActivity  {

    private WebView webview;//定义WebView

    /**
     * Log tag shared by this screen's log calls.
     */
    public static final String TAG = "XDY";

    /**
     * Signed-in user, or null when none; read in onCreate and again in onResume, and used by
     * requestConfig for the uid.
     */
    private  AGConnectUser userInfo ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        if (AGConnectAuth.getInstance()!= null){
            userInfo = AGConnectAuth.getInstance().getCurrentUser();
        }

        TextView titleView = findViewById(R.id.navigation_title) ;
        titleView.setText("地图") ;
        webview = findViewById(R.id.webview);//实例化WebView对象
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setGeolocationEnabled(true);
        webview.getSettings().setDatabaseEnabled(true);
        // Geolocation data goes under an app-private directory named map_database, so WebView
        // keeps its location state out of other apps' reach.
        String dir = this.getApplicationContext().getDir("map_database", Context.MODE_PRIVATE).getPath();
        webview.getSettings().setGeolocationDatabasePath(dir) ;
        webview.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The branch is needed because setMixedContentMode exists only from Lollipop on.
            webview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        webview.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // The decision comes from HomeFragment.isHomePageOrigin; passing false as the
                // third argument means WebView does not remember it, so every later location
                // request from that origin asks again.
                callback.invoke(origin, HomeFragment.isHomePageOrigin(origin), false);
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }
        });
        Intent intent = getIntent();
        if (intent!= null){
            String url = intent.getStringExtra("url");
            webview.loadUrl(url);
            String title = intent.getStringExtra("name");
            // Without a "name" extra the title stays at the default set above.
            if (title!= null) titleView.setText(title);
        }
        requestConfig() ;

        webview.setWebViewClient(new MapWebViewClient());

    }

    public void onBackClick(View view){
        finish();
    }


    public void onBtnZoomInClick(View view){
        webview.loadUrl("javascript:zoomIn()");
    }

    public void onBtnZoomOutClick(View view){
        webview.loadUrl("javascript:zoomOut()");
    }


    /**
     * Sends an empty uid when nobody is signed in. A null body leaves BaseApplication.config
     * unchanged, and a failure is only logged, so callers must cope with the config being unset or
     * stale.
     */
    public void requestConfig(){
        String version = CommonUtils.getVersion() ;
        String channel = CommonUtils.getChannelName();
        String uid ="";
        if (userInfo!= null) uid = userInfo.getUid() ;
        ApiService.getInstance().getConfig(uid,version,channel).enqueue(new Callback<ConfigResp>() {
            @Override
            public void onResponse(Call<ConfigResp> call, Response<ConfigResp> response) {
                ConfigResp resp = response.body();
                if (resp != null) BaseApplication.config = resp.config ;
            }

            @Override
            public void onFailure(Call<ConfigResp> call, Throwable t) {
                t.printStackTrace();
                Log.d(TAG,"接口报错");
            }
        });
    }

    /**
     * Returns the package's versionName, or "1.0" when the package lookup throws.
     */
    public String getVersion(){
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "1.0";
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the user so that a sign-in or sign-out on another screen is seen when this one
        // comes back.
        if (AGConnectAuth.getInstance()!= null){
            userInfo = AGConnectAuth.getInstance().getCurrentUser();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    private class MapWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A tel: link opens the dialer with the number instead of navigating the WebView. If
            // no app can dial, the exception is printed and the page simply reloads.
            if (url.startsWith("tel:")){
                Intent intent = new Intent(Intent.ACTION_DIAL,
                        Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                view.reload();
                return true;
            }
            // Every other link loads in this same WebView, and returning true tells WebView the
            // app has handled the navigation itself.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.d(TAG,"onPageFinished") ;
            // For example, ".../map?lat=30.5&lng=114.3" gives lon "114.3" and lat "30.5", so the
            // script sent is
            // "javascript:setMapCenterAndZoom(114.3,30.5,15);addMarker(114.3,30.5);". A missing
            // parameter becomes the literal null.
            String lon =readValueFromUrlStrByParamName(url,"lng") ;
            String lat =readValueFromUrlStrByParamName(url,"lat") ;
            Log.d(TAG,"onPageFinished,lon="+lon+"lat="+lat) ;
            String jsLon = toJsNumber(lon) ;
            String jsLat = toJsNumber(lat) ;
            view.loadUrl("javascript:setMapCenterAndZoom("+jsLon+","+jsLat+",15);addMarker("+jsLon+","+jsLat+");");
        }
    }

    /**
     * Only a finite double passes through, written back by Double.toString, so "  114.30 " becomes
     * "114.3" and "1e2" becomes "100.0". Null, non-numeric text, NaN and Infinity all become
     * "null", so no raw query text ever reaches the script.
     */
    private static String toJsNumber(String value) {
        if (value != null) {
            try {
                double d = Double.parseDouble(value.trim());
                if (!Double.isNaN(d) && !Double.isInfinite(d)) {
                    return Double.toString(d);
                }
            } catch (NumberFormatException e) {
                // not a number
            }
        }
        return "null";
    }

    /**
     * 从url的地址串中读取参数的值
     */
    public static String readValueFromUrlStrByParamName(String url, String paramName) {
        String paramVal = null;
        if (url != null && url.length() > 0) {
            // Text up to the first '?' is dropped; with no '?' the whole string is split as
            // parameters.
            int pos = url.indexOf("?");
            if (pos >= 0) {
                url = url.substring(pos + 1);
            }
            String[] urlItemArr = url.split("&");
            String paramNameCond = paramName+"=";
            for (String tmpUrlItem : urlItemArr) {
                // The item must start with "name=", so asking for "lat" does not match "flat=1" or
                // "latx=1". The first match wins, and the value is not URL-decoded. A trailing '#'
                // fragment stays on the last value, for example "30#x", which toJsNumber then
                // turns into null.
                if (tmpUrlItem.indexOf(paramNameCond) == 0) {
                    paramVal = tmpUrlItem.substring(paramNameCond.length());
                    break;
                }
            }
        }
        return paramVal;
    }


}
