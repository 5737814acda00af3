/*
 * Searches points of interest by keyword and lists them, then opens a map page for the row the
 * user taps. A keyword typed into the search box goes to an asynchronous PoiSearch limited to
 * mCityCode, and onPoiSearched fills mPoiList, which the list adapter shows. When a search finds
 * no POIs, the list holds suggested cities instead, and tapping one repeats the same keyword in
 * that city. mCityCode comes from the launching Intent and is then replaced by each successful
 * location fix. On API 23 and up, location starts only after the permission prompts run, or at
 * once if every permission is already granted.
 */
package net.taldano.satellitemaps;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.SuggestionCity;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchActivity extends AppCompatActivity implements
        PoiSearch.OnPoiSearchListener, AMapLocationListener {

    /**
     * The query last sent; onPoiSearched drops any result whose query does not equal this one, so
     * a reply to an older search cannot overwrite the list.
     */
    private PoiSearch.Query mQuery;
    private PoiSearch mPoiSearch;
    private EditText mEditText;

    private double mCurLat = 0;
    private double mCurLng = 0;
    private double mCenterLat = 0;
    private double mCenterLon = 0;
    /**
     * Backing list shared with the adapter. POI rows hold "tittle", "subtittle", "lat" and "lng".
     * City rows hold "tittle", "subtittle", "cityCode" and "cityName".
     */
    List<Map<String, Object>> mPoiList;

    /**
     * City that poiSearch passes to each query. It starts as the Intent extra and is overwritten
     * by every successful fix in onLocationChanged.
     */
    public String mCityCode = null;
    public String mCurCityName;

    SimpleAdapter adapter;

    boolean isFirstLoc = true;
    public AMapLocationClient mlocationClient = null;
    AMapLocationClientOption mLocationOption = null;
    /**
     * True while mPoiList holds suggested cities rather than POIs; openListItem uses it to pick
     * the branch for a tap.
     */
    boolean isCityList = false;

    /**
     * Keyword of the last typed search, reused for the suggested-city titles and for the repeat
     * search in a tapped city.
     */
    public String mSearchKey = "";
    String[] sPermissions = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Permissions from sPermissions that are not yet granted; checkPermission fills it, and the
     * dialog's confirm button requests exactly these.
     */
    List<String> mPermissionList = new ArrayList<>();
    /**
     * Request code sent with requestPermissions; onRequestPermissionsResult handles every result
     * without checking it.
     */
    private static final int REQUEST_PERMISSIONS = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        TextView titleView = findViewById(R.id.navigation_title);
        titleView.setText("搜索");
        Intent intent = getIntent();
        if(intent != null){
            mCityCode = intent.getStringExtra("cityCode");
            mCurLat = intent.getDoubleExtra("curLat", 0);
            mCurLng = intent.getDoubleExtra("curLng", 0);
        }
        initEditText();
        initListView();

        // Runtime permissions only exist from API 23; below that the install-time grant covers
        // location, so tracking can start directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermission();
        } else {
            startLocation();
        }
    }

    /**
     * Rebuilds the missing-permission list on each call. With nothing missing it starts location.
     * Otherwise it shows the banner and dialog only if CanCheckedPermission allows it today; when
     * it does not, location is not started from here.
     */
    private void checkPermission() {
        mPermissionList.clear();

        for (int i = 0; i < sPermissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this, sPermissions[i])
                    != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(sPermissions[i]);
            }
        }

        if (mPermissionList.isEmpty()) {
            startLocation();
        } else {
            if (CanCheckedPermission()) {
                showAlert();
                showPermissionAlert();
            }
        }
    }

    /**
     * Allows the permission prompt at most once per calendar day. It compares the stored date
     * string with today's formatted date and then always saves today's date. The first call ever
     * gets the empty default, which never equals a formatted date, so it returns true. A second
     * call on the same day reads back the value just written and returns false.
     */
    public boolean CanCheckedPermission() {
        SharedPreferences sp = getSharedPreferences("data", Context.MODE_PRIVATE);
        String checkedDate = sp.getString("can_checked_permission", "");
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy年MM月dd日");
        String currentData = simpleDateFormat.format(new Date(System.currentTimeMillis()));
        Log.d("XDY", "CanCheckedPermission:" + currentData);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("can_checked_permission", currentData);
        editor.apply();
        if (!checkedDate.equals(currentData)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The cancel button does nothing, so refusing here leaves location unstarted until the next
     * allowed prompt. The confirm button needs mPermissionList to be filled first, which
     * checkPermission does before it calls this method.
     */
    public void showPermissionAlert() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("提示");
        dialog.setMessage("请允许定位权限获取您当前城市");
        dialog.setCancelable(false);
        dialog.setPositiveButton("同意", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String[] permissions = mPermissionList.toArray(new
                        String[mPermissionList.size()]);
                ActivityCompat.requestPermissions(SearchActivity.this,
                        permissions, REQUEST_PERMISSIONS);
            }
        });
        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dialog.show();
    }

    /**
     * Adds a banner straight to the window manager, 30 px below the top and 119 px tall. It cannot
     * take focus or touches, so the dialog shown next stays usable. After 5000 ms a Handler on the
     * calling thread removes the banner.
     */
    public void showAlert() {
        View contentView = LayoutInflater.from(this).inflate(R.layout.layout_tips, null);
        // A one-element array lets the delayed Runnable set the captured reference to null, which
        // a plain final local would not allow. The null check then stops a second removal.
        final WindowManager windowManager[] = {(WindowManager) getSystemService(Context.WINDOW_SERVICE)};
        if (windowManager[0] != null) {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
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
     * The toast appears only for a denied permission where the system would still show a
     * rationale. A permission denied with "don't ask again" gets no toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                    showToast("请允许定位存储等权限，否则无法使用");
                }
            }
        }
        // Location is started whatever the grants were; without a grant, fixes are expected to
        // carry error codes, which onLocationChanged ignores.
        startLocation();
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Starts continuous high-accuracy tracking that reports every 1000 ms until onDestroy releases
     * the client. If the constructor throws, mlocationClient stays null and nothing is tracked.
     */
    private void startLocation() {
        try {
            mlocationClient = new AMapLocationClient(this);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        mLocationOption = new AMapLocationClientOption();
        mLocationOption.setSensorEnable(true);
        mlocationClient.setLocationListener(this);
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        mLocationOption.setInterval(1000);
        mlocationClient.setLocationOption(mLocationOption);
        mlocationClient.startLocation();
    }

    public void onBackClick(View v){
        finish();
    }

    /**
     * The keys "tittle" and "subtittle" bind to the two text views of the platform two-line row.
     * They must match the keys written in onPoiSearched and read in openListItem.
     */
    private void initListView() {
        mPoiList = new ArrayList<Map<String, Object>>();
        ListView poiListView = findViewById(R.id.listView);
        String[] keys = new String[]{"tittle", "subtittle"};
        adapter = new SimpleAdapter(this, mPoiList,
                android.R.layout.two_line_list_item,
                keys,
                new int[]{android.R.id.text1, android.R.id.text2});
        poiListView.setAdapter(adapter);
        poiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openListItem(position);
            }
        });
    }

    /**
     * A city row sends a new search for the stored keyword in that city's name, and assigns mQuery
     * so the reply passes the equality check in onPoiSearched. A POI row opens MapActivity
     * instead.
     */
    public void openListItem(int position){
        if(isCityList){
            String searchCityCode = (String) mPoiList.get(position).get("cityCode");
            String searchCityName = (String) mPoiList.get(position).get("cityName");
            mQuery = new PoiSearch.Query(mSearchKey, "", searchCityName);
            try {
                mPoiSearch = new PoiSearch(this, mQuery);
            } catch (AMapException e) {
                e.printStackTrace();
                showToast(e.getMessage());
                return;
            }
            mPoiSearch.setOnPoiSearchListener(this);
            mPoiSearch.searchPOIAsyn();
        } else {
            String name = (String) mPoiList.get(position).get("tittle");
            String cellname = (String) mPoiList.get(position).get("subtittle");
            // The cast unboxes the Double that onPoiSearched stored with map.put.
            double lat = (double) mPoiList.get(position).get("lat");
            double lng = (double) mPoiList.get(position).get("lng");
            String latStr = String.valueOf(lat);
            String lngStr = String.valueOf(lng);
            // Example: lat 39.9 and lng 116.4 give HOME_PAGE_URL followed by
            // "?lat=39.9&lng=116.4&zoom=15".
            String url = AppConfig.HOME_PAGE_URL + "?lat="+ latStr +"&lng=" + lngStr + "&zoom=15";
            Intent intent = new Intent(this, MapActivity.class);
            intent.putExtra("name", name);
            intent.putExtra("url", url);
            startActivity(intent);
        }
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Saves the keyword before searching so the suggested-city rows and city re-searches use it.
     * The result arrives later in onPoiSearched.
     */
    private void poiSearch(String key){
        mSearchKey = key;
        mQuery = new PoiSearch.Query(key, "", mCityCode);
        try {
            mPoiSearch = new PoiSearch(this, mQuery);
        } catch (AMapException e) {
            e.printStackTrace();
            showToast(e.getMessage());
            return;
        }
        mPoiSearch.setOnPoiSearchListener(this);
        mPoiSearch.searchPOIAsyn();
    }

    @Override
    public void onPoiSearched(PoiResult result, int resultCode) {

        // A non-success code shows the code in a toast and keeps the current list. A matching
        // success always clears the list before refilling it.
        if (resultCode == AMapException.CODE_AMAP_SUCCESS) {
            if (result != null && result.getQuery() != null) {// 搜索poi的结果
                // A result for a query other than mQuery is ignored without any message. For
                // example, if a second search is sent before the first one answers, the first
                // answer is dropped.
                if (result.getQuery().equals(mQuery)) {// 是否是同一条
                    ArrayList<PoiItem> poiItems = result.getPois();// 取得poiitem数据
                    mPoiList.clear();
                    if (poiItems != null && poiItems.size() > 0) {
                        // isCityList decides what a tap means in openListItem, so it must
                        // always match the rows just built.
                        isCityList = false;
                        for (PoiItem item : poiItems) {
                            LatLonPoint point = item.getLatLonPoint();
                            String tittle = item.getTitle();
                            String subtitle = item.getSnippet();
                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("tittle", tittle);
                            map.put("subtittle", subtitle);
                            map.put("lat", point.getLatitude());
                            map.put("lng", point.getLongitude());
                            mPoiList.add(map);
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        // With no POIs the list becomes city suggestions. If there are no
                        // suggestions either, the list is shown empty with a message.
                        isCityList = true;
                        List<SuggestionCity> suggestionCities = result.getSearchSuggestionCitys();//搜索POI的建议城市
                        if (suggestionCities != null && suggestionCities.size() > 0) {
                            for (SuggestionCity suggestionCity : suggestionCities) {
                                String tittle = "在 " + suggestionCity.getCityName() + "搜索 " + mSearchKey;
                                Map<String, Object> map = new HashMap<String, Object>();
                                map.put("tittle", tittle);
                                map.put("subtittle", "");
                                map.put("cityCode", suggestionCity.getCityCode());
                                map.put("cityName", suggestionCity.getCityName());
                                mPoiList.add(map);
                            }
                        } else {
                            showToast("抱歉，没查到任何内容，请换个关键字试试");
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
            } else {
                // A successful code with no result or query shows the nothing-found toast and
                // leaves the list as it was.
                showToast("抱歉，没查到任何内容，请换个关键字试试");
            }
        } else {
            showToast("错误码：" + resultCode);
        }
    }

    /**
     * Single-item lookups are never started here, so this callback has no work.
     */
    @Override
    public void onPoiItemSearched(PoiItem poiItem, int i) {

    }

    /**
     * The search key on the keyboard starts poiSearch with the current text. The listener returns
     * false for that action and true for any other action, and true marks the event as consumed.
     */
    public void initEditText(){
        mEditText = findViewById(R.id.editText);
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean isOk  = true;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    poiSearch(mEditText.getText().toString());
                    isOk = false;
                }
                return isOk;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The client is null if startLocation never ran or its constructor threw.
        if (mlocationClient != null) {
            mlocationClient.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(AMapLocation amapLoc) {
        // Each fix overwrites the city code from the Intent, so later searches use the city of the
        // latest fix. A failed fix (error code set, no position) keeps the last city.
        if (amapLoc == null || amapLoc.getErrorCode() != 0) {
            return;
        }
        mCityCode = amapLoc.getCityCode();
        mCurLat = amapLoc.getLatitude();
        mCurLng = amapLoc.getLongitude();
    }
}
