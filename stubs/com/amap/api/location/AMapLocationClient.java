// Stand-in for AMap's location SDK: reports the device's own LocationManager fixes every
// interval ms on the main thread, with the city of the nearest place in PoiSearch.places(), and
// a failed fix when there is no permission or no fix.
package com.amap.api.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import com.amap.api.services.poisearch.PoiSearch;

public class AMapLocationClient {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            report();
            handler.postDelayed(this, option.interval);
        }
    };

    public AMapLocationClient(Context context) throws Exception {
        this.context = context;
    }

    public static void updatePrivacyShow(Context context, boolean contains, boolean show) {
    }

    public static void updatePrivacyAgree(Context context, boolean agree) {
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void startLocation() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stopLocation() {
        handler.removeCallbacks(tick);
    }

    public void onDestroy() {
        stopLocation();
    }

    private boolean granted(String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    private void report() {
        // The GPS provider needs fine location; coarse alone only gets the network provider.
        boolean fine = granted(Manifest.permission.ACCESS_FINE_LOCATION);
        if (listener == null) {
            return;
        }
        if (!fine && !granted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            listener.onLocationChanged(new AMapLocation(12)); // 12: no location permission
            return;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : fine ? new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}
                : new String[] {LocationManager.NETWORK_PROVIDER}) {
            Location l = manager.getLastKnownLocation(provider);
            if (l != null && (best == null || l.getTime() > best.getTime())) {
                best = l;
            }
        }
        if (best == null) {
            listener.onLocationChanged(new AMapLocation(13)); // 13: no fix could be had
            return;
        }
        String[] near = null;
        double min = Double.MAX_VALUE;
        for (String[] p : PoiSearch.places()) {
            double dLat = Double.parseDouble(p[2]) - best.getLatitude();
            double dLon = Double.parseDouble(p[3]) - best.getLongitude();
            if (dLat * dLat + dLon * dLon < min) {
                min = dLat * dLat + dLon * dLon;
                near = p;
            }
        }
        listener.onLocationChanged(new AMapLocation(best.getLatitude(), best.getLongitude(), near[4], near[5]));
    }
}
