// Stand-in for AMap's POI search: instead of AMap's servers, a keyword search over the places
// in the class path resource /amap-pois.csv (name,address,latitude,longitude,cityName,cityCode).
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.SuggestionCity;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class PoiSearch {
    private static List<String[]> places;
    private final Query query;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) throws AMapException {
        this.query = query;
    }

    /** The data rows of amap-pois.csv, loaded once; the location stand-in uses them too. */
    public static synchronized List<String[]> places() {
        if (places == null) {
            List<String[]> rows = new ArrayList<>();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(
                    PoiSearch.class.getResourceAsStream("/amap-pois.csv"), StandardCharsets.UTF_8))) {
                in.readLine();
                for (String line; (line = in.readLine()) != null; ) {
                    rows.add(line.split(","));
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            places = rows;
        }
        return places;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void searchPOIAsyn() {
        final PoiResult result = search();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // 1901: invalid parameter (empty keyword)
                listener.onPoiSearched(result, result == null ? 1901 : AMapException.CODE_AMAP_SUCCESS);
            }
        });
    }

    private PoiResult search() {
        String key = query.keyword == null ? "" : query.keyword.trim();
        String city = query.city == null ? "" : query.city;
        if (key.isEmpty()) {
            return null;
        }
        ArrayList<PoiItem> pois = new ArrayList<>();
        List<SuggestionCity> cities = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        for (String[] p : places()) {
            if (!p[0].contains(key) && !p[1].contains(key)) {
                continue;
            }
            if (city.isEmpty() || city.equals(p[4]) || city.equals(p[5])) {
                pois.add(new PoiItem(new LatLonPoint(Double.parseDouble(p[2]), Double.parseDouble(p[3])), p[0], p[1]));
            } else if (!seen.contains(p[4])) {
                seen.add(p[4]);
                cities.add(new SuggestionCity(p[4], p[5]));
            }
        }
        return new PoiResult(query, pois, pois.isEmpty() ? cities : new ArrayList<SuggestionCity>());
    }

    public static class Query {
        final String keyword;
        final String city;

        public Query(String keyword, String category, String city) {
            this.keyword = keyword;
            this.city = city;
        }
    }

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int resultCode);

        void onPoiItemSearched(PoiItem item, int resultCode);
    }
}
