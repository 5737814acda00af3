/*
 * Robolectric tests of keyword search and of the map page opened from a hit. TestSupport grants
 * location and feeds fixes, and the search box is driven through its IME search action. Rows are
 * read by building views from the list adapter. The looper is idled after each step, because fixes
 * and results arrive as posted work.
 */
package net.taldano.satellitemaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    private ActivityController<SearchActivity> controller;
    private SearchActivity activity;
    private ListView list;

    /** Opens the search screen with a fix in Hangzhou. */
    private void startInHangzhou() {
        // Permission and fix are set before the activity is built, so it starts locating straight
        // away.
        TestSupport.grantLocation();
        TestSupport.giveFix(30.25, 120.15, 1000);
        controller = Robolectric.buildActivity(SearchActivity.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.listView);
        // Lets the fix arrive and set the city.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void search(String keyword) {
        EditText editText = activity.findViewById(R.id.editText);
        editText.setText(keyword);
        // Fires the keyboard's search action, which is what starts the search.
        editText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String row(int position, int textId) {
        // Builds a new row view from the adapter rather than reading the one on screen.
        View view = list.getAdapter().getView(position, null, list);
        return ((TextView) view.findViewById(textId)).getText().toString();
    }

    @Test
    public void keywordListsPoisInTheCityOfTheFix() {
        startInHangzhou();
        search("博物馆");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("浙江省博物馆", row(0, android.R.id.text1));
        // A hit shows its name in text1 and its address in text2.
        assertEquals("杭州市西湖区孤山路25号", row(0, android.R.id.text2));

        search("");
        // An empty keyword ends in an error toast carrying the search's error code.
        assertEquals("错误码：1901", ShadowToast.getTextOfLatestToast());

        // leaving the screen stops its location updates
        controller.pause().stop().destroy();
        TestSupport.giveFix(31.24, 121.49, 2000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // A Shanghai fix given after destroy leaves the city code set by the Hangzhou fix.
        assertEquals("0571", activity.mCityCode);
    }

    @Test
    public void noHitInTheCitySuggestsCitiesAndTappingOneSearchesThere() {
        startInHangzhou();
        search("外滩");
        assertEquals(1, list.getAdapter().getCount());
        // With no hit in the current city, the list offers one row to search in another city.
        assertEquals("在 上海市搜索 外滩", row(0, android.R.id.text1));

        // Tapping the suggestion searches in that city, and its hits replace the list.
        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("外滩", row(0, android.R.id.text1));
        assertEquals("上海市黄浦区中山东一路", row(0, android.R.id.text2));

        search("不存在的地名");
        assertEquals(0, list.getCount());
        // A keyword with no hits anywhere empties the list and shows a toast.
        assertEquals("抱歉，没查到任何内容，请换个关键字试试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openingAHitShowsItOnTheMap() {
        startInHangzhou();
        search("浙江省博物馆");
        list.performItemClick(null, 0, 0);
        Intent intent = TestSupport.nextStarted(activity, MapActivity.class);
        // The hit's position goes to the map page as lat and lng query parameters with zoom 15.
        String url = AppConfig.HOME_PAGE_URL + "?lat=30.2544&lng=120.1468&zoom=15";
        assertEquals(url, intent.getStringExtra("url"));

        MapActivity map = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        assertEquals("浙江省博物馆", ((TextView) map.findViewById(R.id.navigation_title)).getText().toString());
        WebView webview = map.findViewById(R.id.webview);
        // MapActivity loads the url extra and takes its title from the hit's name.
        assertEquals(url, shadowOf(webview).getLastLoadedUrl());
        assertTrue(TestSupport.geolocationAllowed(webview, "http://localhost:8360"));
        // Geolocation is allowed for the backend origin and refused for any other.
        assertFalse(TestSupport.geolocationAllowed(webview, "http://example.com"));
        shadowOf(webview).getWebViewClient().onPageFinished(webview, url);
        // On page finished, lat and lng are read back from the URL and passed longitude first to
        // centre the map and add a marker.
        assertEquals("javascript:setMapCenterAndZoom(120.1468,30.2544,15);addMarker(120.1468,30.2544);",
                shadowOf(webview).getLastLoadedUrl());
        shadowOf(webview).getWebViewClient().onPageFinished(webview, AppConfig.HOME_PAGE_URL + "?lat=x");
        // With lat=x and no lng, both coordinates come out as null while the zoom stays 15.
        assertEquals("javascript:setMapCenterAndZoom(null,null,15);addMarker(null,null);",
                shadowOf(webview).getLastLoadedUrl());

        map.onBtnZoomInClick(null);
        assertEquals("javascript:zoomIn()", shadowOf(webview).getLastLoadedUrl());
        map.onBtnZoomOutClick(null);
        assertEquals("javascript:zoomOut()", shadowOf(webview).getLastLoadedUrl());
        map.onBackClick(null);
        assertTrue(map.isFinishing());
    }

    @Test
    public void withoutPermissionAsksOnceADayAndLocatesAfterTheAnswer() {
        activity = Robolectric.setupActivity(SearchActivity.class);
        // Without permission the screen first shows a dialog; confirming it requests two
        // permissions.
        TestSupport.confirm();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(2, asked.length);

        TestSupport.grantLocation();
        TestSupport.giveFix(30.25, 120.15, 1000);
        // Hands back both permissions as granted, using the request code the activity is expected
        // to have used. The activity then starts locating.
        activity.onRequestPermissionsResult(1000, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        // The Hangzhou fix sets city code 0571.
        assertEquals("0571", activity.mCityCode);

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Once fine location is denied, fixes fail and the city code stays as it was.
        assertEquals("0571", activity.mCityCode);
        int dialogs = ShadowDialog.getShownDialogs().size();
        Robolectric.setupActivity(SearchActivity.class);
        // A second search screen shows no new dialog, because the test expects the permission ask
        // only once a day.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }
}
