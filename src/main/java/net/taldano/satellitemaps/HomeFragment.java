/*
 * Hosts a web-page map in a WebView and drives it by injecting JavaScript calls for zoom, map type
 * and the user's position. Position fixes come from the AMap location client, which is started in
 * onResume and torn down in onPause; each fix is stored in the coordinate fields and pushed to the
 * page only once onPageFinished has set webViewLoadFinished. The search, locate and map-type
 * buttons share one gate: a signed-in AGConnect user, then a VIP flag from the config fetched in
 * onResume, then a free-use count below 3. Otherwise they lead to the login dialog or the pay
 * screen.
 */
package net.taldano.satellitemaps;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.agconnect.auth.AGConnectUser;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.taldano.satellitemaps.api.ApiService;
import net.taldano.satellitemaps.model.ConfigResp;
import net.taldano.satellitemaps.utils.CommonUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the AMap location listener itself, so initLocation registers this fragment and fixes
 * arrive in onLocationChanged.
 */
public class HomeFragment extends Fragment implements AMapLocationListener {
    public static final String TAG = "XDY";

    /**
     * Both coordinates start at 0.0, and onPageFinished treats a longitude of 0 as no fix stored
     * yet.
     */
    private double mCurrentLat = 0.0;
    private double mCurrentLon = 0.0;
    /**
     * Stays true until the first fix reaches a loaded page; that fix centres and zooms the map,
     * and later fixes only move the marker.
     */
    boolean isFirstLoc = true;
    public String mCurCityName;


    /**
     * Set only in onPageFinished and never reset; onLocationChanged drops every fix while it is
     * false.
     */
    boolean webViewLoadFinished = false;

    private WebView webview;





    /**
     * Created lazily by initLocation, then destroyed and set to null in onPause, so each onResume
     * builds a new client.
     */
    public AMapLocationClient mlocationClient = null;
    AMapLocationClientOption mLocationOption = null;

    private AGConnectUser userInfo;

    private static final int REQUEST_PERMISSIONS = 1000;

    String[] sPermissions = new String[]{
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_FINE_LOCATION
    };
    /**
     * Rebuilt on every checkPermission call to hold only the permissions from sPermissions not yet
     * granted.
     */
    List<String> mPermissionList = new ArrayList<>();



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, parent, false);

        // A null user means nobody is signed in; the button handlers test this first and show the
        // login dialog.
        if (AGConnectAuth.getInstance() != null) {
            this.userInfo = AGConnectAuth.getInstance().getCurrentUser();
        }
        //地图隐私声明 请在调用定位sdk前,先自行添加隐私声明提示弹框让用户同意后再设置为true
        AMapLocationClient.updatePrivacyShow(getContext(),true,true);
        //地图隐私声明 请在调用定位sdk前,务必预先设置用户是否同意定位隐私协议,true表示已经同意隐私协议,
        AMapLocationClient.updatePrivacyAgree(getContext(),true);

        webview = view.findViewById(R.id.webview);
        webview.getSettings().setJavaScriptEnabled(true);

        webview.getSettings().setGeolocationEnabled(true);
        webview.getSettings().setDatabaseEnabled(true);

        // Gives the WebView's geolocation database a directory inside the app's private storage.
        String dir = getActivity().getApplicationContext().getDir("home_database", Context.MODE_PRIVATE).getPath();

        webview.getSettings().setGeolocationDatabasePath(dir);
        webview.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { //支持android 21 的系统运行h5网页
            webview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        webview.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Grants page geolocation only when the requesting origin matches the home page's
                // scheme, host and port; the false argument stops the WebView from remembering the
                // decision.
                callback.invoke(origin, isHomePageOrigin(origin), false);
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }
        });


        webview.loadUrl(AppConfig.HOME_PAGE_URL);

        // Gate order: no user shows the login dialog; vip == 1 opens search; otherwise a free-use
        // count of 0, 1 or 2 shows the trial toast and opens search, and 3 or more opens the pay
        // screen.
        view.findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (userInfo == null){
                    showLoginAlert();
                }
                else{
                    int freeCount = CommonUtils.getFreeCount();

                    if (BaseApplication.config.vip == 1){
                        Intent searchIntent = new Intent(v.getContext(), SearchActivity.class);
                        startActivity(searchIntent);
                    }
                    else{
                        if (freeCount < 3){
                            //使用免费版
                            showToast("免费试用");
                            Intent searchIntent = new Intent(v.getContext(), SearchActivity.class);
                            startActivity(searchIntent);
                        }
                        else{
                            goPayActivity();
                        }
                    }
                }
            }
        });

        Button btnZoomIn = view.findViewById(R.id.btnZoomIn);
        btnZoomIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls a zoom function defined by the loaded page; these buttons are not gated on
                // login or payment.
                webview.loadUrl("javascript:zoomIn()");
            }
        });

        Button btnZoomOut = view.findViewById(R.id.btnZoomOut);
        btnZoomOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webview.loadUrl("javascript:zoomOut()");
            }
        });

        Button btnLocation = view.findViewById(R.id.btnLocation);
        btnLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (userInfo == null){
                    showLoginAlert();
                }
                else{
                    // On Android 6 and later, the permission check runs only on the first tap of
                    // each calendar day; other taps start location directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (CanCheckedPermission()) {
                            checkPermission();
                        }
                        else{
                            initLocation();
                        }
                    }
                    else{
                        initLocation();
                    }

                    int freeCount = CommonUtils.getFreeCount();

                    if (BaseApplication.config.vip == 1){
                        // The coordinates are read at tap time, and the fix requested just above
                        // arrives later through onLocationChanged. With lon 116.4 and lat 39.9
                        // this loads
                        // "javascript:setMapCenterAndZoom(116.4,39.9,17);updateUserMarker(116.4,39.9);",
                        // longitude first.
                        String jsString = "javascript:setMapCenterAndZoom(" + mCurrentLon + "," + mCurrentLat + ",17);updateUserMarker(" + mCurrentLon + "," + mCurrentLat + ");";
                        webview.loadUrl(jsString);
                    }
                    else{
                        if (freeCount < 3){
                            //使用免费版
                            showToast("免费试用");
                            String jsString = "javascript:setMapCenterAndZoom(" + mCurrentLon + "," + mCurrentLat + ",17);updateUserMarker(" + mCurrentLon + "," + mCurrentLat + ");";
                            webview.loadUrl(jsString);
                        }
                        else{
                            goPayActivity();
                        }
                    }
                }
            }
        });

        Button btnMapType = view.findViewById(R.id.btnMapType);
        btnMapType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (userInfo == null){
                    showLoginAlert();
                }
                else{
                    int freeCount = CommonUtils.getFreeCount();

                    if (BaseApplication.config.vip == 1){
                        webview.loadUrl("javascript:setMapType()");
                    }
                    else{
                        if (freeCount < 3){
                            //使用免费版
                            showToast("免费试用");
                            webview.loadUrl("javascript:setMapType()");
                        }
                        else{
                            goPayActivity();
                        }
                    }
                }
            }
        });

        webview.setWebViewClient(new MapWebViewClient());

        return view;
    }

    /**
     * Compares the scheme case-insensitively, the host in lower case, and the port after filling
     * in defaults. An https origin with no port therefore matches an https home URL that states
     * port 443. A null origin, or a home URL without a scheme, never matches.
     */
    static boolean isHomePageOrigin(String origin) {
        if (origin == null) {
            return false;
        }
        Uri home = Uri.parse(AppConfig.HOME_PAGE_URL);
        Uri requester = Uri.parse(origin);
        String scheme = home.getScheme();
        if (scheme == null || !scheme.equalsIgnoreCase(requester.getScheme())) {
            return false;
        }
        String homeHost = home.getHost() == null ? "" : home.getHost().toLowerCase();
        String requesterHost = requester.getHost() == null ? "" : requester.getHost().toLowerCase();
        return TextUtils.equals(homeHost, requesterHost)
                && effectivePort(home) == effectivePort(requester);
    }

    /**
     * Uri.getPort returns -1 when no port is written. Only https and http get their default ports
     * (443 and 80); any other scheme keeps -1, so two such URIs without ports compare equal.
     */
    private static int effectivePort(Uri uri) {
        int port = uri.getPort();
        if (port == -1) {
            if ("https".equalsIgnoreCase(uri.getScheme())) {
                return 443;
            }
            if ("http".equalsIgnoreCase(uri.getScheme())) {
                return 80;
            }
        }
        return port;
    }

    /**
     * Sends the user id (empty when signed out), the app version and the channel. On success a
     * non-null body replaces the shared BaseApplication.config; an empty body or a failure leaves
     * the previous config in place. The call is asynchronous, so buttons tapped before it returns
     * read the older VIP flag.
     */
    public void requestConfig(){
        String v = CommonUtils.getVersion();
        String channel = CommonUtils.getChannelName();
        String userid = "";
        if (this.userInfo != null){
            userid = this.userInfo.getUid();
        }
        Call<ConfigResp> call = ApiService.getInstance().getConfig(userid, v, channel);
        call.enqueue(new Callback<ConfigResp>() {
            @Override
            public void onResponse(Call<ConfigResp> call, Response<ConfigResp> response) {
                ConfigResp r = response.body();
                if (r != null) {
                    BaseApplication.config = r.config;
                }

            }

            @Override
            public void onFailure(Call<ConfigResp> call, Throwable t) {
                t.printStackTrace();
                Log.d(TAG, "接口报错");
            }
        });
    }

    /**
     * The only button leads to login; closing the dialog any other way leaves the user signed out.
     */
    public void showLoginAlert(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("登录提示");
        builder.setMessage("登录以后使用APP全部功能。");
        builder.setPositiveButton(("确定"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                goLoginActivity();
            }
        });
        builder.show();
    }

    public void goLoginActivity(){
        Intent intent = new Intent(getContext(), LoginActivity.class);
        startActivity(intent);
    }

    public void goPayActivity(){
        Intent intent = new Intent(getContext(), PayActivity.class);
        startActivity(intent);
    }

    /**
     * Stores the current time to the minute on every call and returns true when it differs from
     * the stored value. Two calls within the same minute return true and then false. On the first
     * run the stored default "" never matches, so it returns true.
     */
    public boolean canCheckPayStatus(){
        SharedPreferences sp =getActivity().getSharedPreferences("data", Context.MODE_PRIVATE);
        String canCheckStatus =  sp.getString("can_checked_pay_status", "");

        Date   curDate   =   new   Date(System.currentTimeMillis());//获取当前时间
        SimpleDateFormat formatter   =   new   SimpleDateFormat("yyyy年MM月dd日HH时mm分");
        String   currentTime   =   formatter.format(   curDate);
        Log.d(TAG, "canCheckPayStatus:" + currentTime);

        SharedPreferences.Editor editor = sp.edit();
        editor.putString("can_checked_pay_status", currentTime);
        editor.apply();

        return (!canCheckStatus.equals(currentTime));

    }

    /**
     * Works like canCheckPayStatus but to the day: the first call on a date returns true, and
     * later calls that day return false because each call overwrites the stored date.
     */
    public boolean CanCheckedPermission() {
        SharedPreferences sp =getActivity().getSharedPreferences("data", Context.MODE_PRIVATE);

        String canCheckedPermission =  sp.getString("can_checked_permission", "");

        Date   curDate   =   new   Date(System.currentTimeMillis());//获取当前时间
        SimpleDateFormat formatter   =   new   SimpleDateFormat("yyyy年MM月dd日");
        String   currentDate = formatter.format(   curDate);
        Log.d(TAG, "CanCheckedPermission:" + currentDate);

        SharedPreferences.Editor editor = sp.edit();
        editor.putString("can_checked_permission", currentDate);
        editor.apply();

        return (!canCheckedPermission.equals(currentDate));

    }

    private class MapWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Dial links open the system dialer, where the device has one, with the number filled
            // in. The WebView does not navigate to them.
            if (url.startsWith("tel:")) {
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

            // The page signals the chosen map type through this pseudo-URL; each type name gets
            // its own toast, and returning true keeps the WebView from trying to load the scheme.
            if (url.startsWith("beido://mapType=")){
                if (url.contains("TMAP_NORMAL_MAP"))
                {
                    showToast("普通街道视图");
                }
                if (url.contains("TMAP_SATELLITE_MAP")){
                    showToast("卫星视图");
                }
                if (url.contains("TMAP_HYBRID_MAP")){
                    showToast("卫星和路网的混合视图");
                }
                if (url.contains("TMAP_TERRAIN_MAP")){
                    showToast("地形视图");
                }
                if (url.contains("TMAP_TERRAIN_HYBRID_MAP")){
                    showToast("地形和路网的混合视图");
                }
                return true;
            }

            // Loading the URL by hand and returning true keeps every other link inside the WebView
            // instead of handing it to an external browser.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url){
            super.onPageFinished(view, url);

            Log.d(TAG, "onPageFinished");

            // After the flag is set, a fix stored before this page load re-centres the map at
            // once. This covers reloads, such as the one after a dial link, because the page's map
            // state is lost on reload.
            webViewLoadFinished = true;
            if (mCurrentLon != 0){
                String jsString = "javascript:setMapCenterAndZoom(" + mCurrentLon + "," + mCurrentLat + ",17);updateUserMarker(" + mCurrentLon + "," + mCurrentLat + ");";
                view.loadUrl(jsString);
            }
        }

    }

    /**
     * Reuses the existing client and option when present; onPause nulls only the client, so the
     * option object survives across pauses.
     */
    protected void initLocation(){
        if (null == mlocationClient) {
            try {
                mlocationClient = new AMapLocationClient(getContext());
            }
            catch (Exception e){e.printStackTrace();}
        }

        if (null == mLocationOption){
            mLocationOption = new AMapLocationClientOption();
        }

        //设置定位监听
        mlocationClient.setLocationListener(this);

        //设置定位模式为AMapLocationMode.Hight_Accuracy，高精度模式。
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);

        //设置定位参数
        mlocationClient.setLocationOption(mLocationOption);
        //启动定位
        mlocationClient.startLocation();
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // Fixes that arrive before the page has loaded are dropped, because the JavaScript
        // functions they call are not defined yet. Their coordinates are not stored either, nor
        // those of a missing or failed fix (error code set, no position).
        if (webViewLoadFinished && aMapLocation != null && aMapLocation.getErrorCode() == 0){
            mCurrentLat = aMapLocation.getLatitude();
            mCurrentLon = aMapLocation.getLongitude();
            mCurCityName = aMapLocation.getCity();//城市信息

            Log.d(TAG, "mCurCityName=" + mCurCityName+"," + mCurrentLat + "," + mCurrentLon);

            if (webViewLoadFinished){
                // With lon 116.4 and lat 39.9, the first fix loads the centre-and-zoom-17 call
                // plus the marker update; later fixes load only
                // "javascript:updateUserMarker(116.4,39.9)", so the user's own panning is kept.
                if (isFirstLoc) {
                    isFirstLoc = false;
                    //设定中心点坐标
                    String jsString = "javascript:setMapCenterAndZoom(" + mCurrentLon + "," + mCurrentLat + ",17);updateUserMarker(" + mCurrentLon + "," + mCurrentLat + ");";
                    Log.d(TAG, "jsString=" + jsString);
                    webview.loadUrl(jsString);
                }
                else{
                    String jsString = "javascript:updateUserMarker(" + mCurrentLon + "," + mCurrentLat + ")";
                    webview.loadUrl(jsString);
                }
            }
        }
    }

    /**
     * Starts location at once only when both location permissions are already granted. Otherwise
     * it shows the tips banner and asks the system for the missing ones under request code 1000,
     * without starting location here.
     */
    private void checkPermission() {

        mPermissionList.clear();

        //判断哪些权限未授予
        for (int i = 0; i < sPermissions.length; i++) {
            if (ContextCompat.checkSelfPermission(getContext(),sPermissions[i]) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(sPermissions[i]);
            }
        }
        /**
         * 判断是否为空
         */
        if (mPermissionList.isEmpty()) {//未授予的权限为空，表示都授予了
           initLocation();
        } else {//请求权限方法
            showAlert();
            String[] permissions = mPermissionList.toArray(new String[mPermissionList.size()]);//将List转为数组
            ActivityCompat.requestPermissions(getActivity(), permissions, REQUEST_PERMISSIONS);
        }
    }



    /**
     * Adds a 119-pixel overlay 30 pixels from the top, which cannot take focus or touches, and
     * removes it after 5000 ms. The one-element array lets the delayed Runnable clear the shared
     * manager reference so removal happens once.
     */
    public void showAlert(){
        final View contentView = LayoutInflater.from(getContext()).inflate(R.layout.layout_tips, null);
        final WindowManager[] windowManager = {(WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)};
        if (windowManager[0] != null) {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            params.format = PixelFormat.TRANSLUCENT;
            params.gravity = Gravity.TOP;
            params.y = 30;
            params.height = 119;
            params.windowAnimations = R.style.popwindowAnimStyle;
            windowManager[0].addView(contentView, params);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (windowManager[0] != null) {
                        windowManager[0].removeViewImmediate(contentView);
                        windowManager[0] = null;
                    }
                }
            }, 5000);
        }
    }

    /**
     * Any failure to read the package info returns the fixed fallback "1.1".
     */
    public String getVersion() {
        try {
            PackageManager manager = getActivity().getPackageManager();
            PackageInfo info = manager.getPackageInfo(getActivity().getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return "1.1";
        }
    }


    public void showToast(String msg){
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onStart() {
        super.onStart();
    }



    /**
     * Re-reads the signed-in user so a login finished in LoginActivity takes effect on return. It
     * then restarts location, pairing with onPause, and refreshes the config.
     */
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(getActivity());
        if (AGConnectAuth.getInstance() != null) {
            this.userInfo = AGConnectAuth.getInstance().getCurrentUser();
        }

        initLocation();
        requestConfig();
    }



    /**
     * Stops and destroys the location client and nulls it, so no fixes arrive while paused and the
     * next initLocation builds a fresh client.
     */
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(getActivity());
        if(null != mlocationClient){
            mlocationClient.stopLocation();
            mLocationOption.setNoLocReqCgiEnable(false);
            mlocationClient.onDestroy();
        }
        mlocationClient = null;

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    //根据传入参数paramName找到对应的参数值。
//如果传入了new URL之后的结果，请先使用.toString()转换为字符串之后再调用本函数。
    public static String readValueFromUrlStrByParamName(String srcUrlStr, String objParamName) {
        // Returns null for a null or empty URL.
        if ((srcUrlStr == null) || (srcUrlStr.length() <= 0)) {
            return null;
        }
        String tagetParamValue = null;
        String urlParamStr = "";
        int paramStartLocation = srcUrlStr.indexOf("?");
        // Without a "?" the whole string is treated as the query, so "a=1&b=2" also works.
        if (paramStartLocation >= 0) {
            urlParamStr = srcUrlStr.substring(paramStartLocation+1);
        } else {
            urlParamStr = srcUrlStr;
        }
        String[] jspParamsStr = urlParamStr.split("&");
        for (String tmpParamStr: jspParamsStr) {
            // A pair matches only when it starts with name plus "=": for "x?y=2&yy=3" and name "y"
            // the result is "2", and "yy=3" never matches "y". The first match wins, a missing
            // name returns null, and the value is returned without URL decoding.
            if (tmpParamStr.indexOf(objParamName + "=")==0) {
                tagetParamValue = tmpParamStr.substring(objParamName.length() + 1);
                break;
            }
        }
        return tagetParamValue;
    }
}
