/*
 * Static helpers that all use the one context stored by init, so every call before init fails on a
 * null context.
 */
package net.taldano.satellitemaps.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.umeng.analytics.AnalyticsConfig;

import net.taldano.satellitemaps.SetFragment;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

public class CommonUtils {

    private static Context context;

    /** Called by BaseApplication with the application context. */
    public static void init(Context appContext) {
        context = appContext;
    }

    public static String getVersion() {
        return SetFragment.getAppVersionName(context);
    }

    public static String getChannelName() {
        return AnalyticsConfig.getChannel(context);
    }

    /**
     * The free trial: returns how many free uses came before this call, and counts this one.
     */
    public static int getFreeCount() {
        SharedPreferences sp = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        // The count lives in the "data" preferences and starts at 0. The first call returns 0 and
        // stores 1, and the fourth returns 3. HomeFragmentTest sees three free searches and then
        // the pay screen.
        int count = sp.getInt("free_count", 0);
        // apply updates the in-memory preferences at once and writes to disk later, so a following
        // call already sees the new count.
        sp.edit().putInt("free_count", count + 1).apply();
        return count;
    }

    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 does not change the output.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        if (needRecycle) {
            // Recycling comes only after compress, so the bytes are already in out.
            bmp.recycle();
        }
        return out.toByteArray();
    }

    public static String buildTransaction(String type) {
        // Appends a random UUID's text to the type, so each call gives a different id, for example
        // "img" followed by 36 characters.
        return type + UUID.randomUUID();
    }
}
