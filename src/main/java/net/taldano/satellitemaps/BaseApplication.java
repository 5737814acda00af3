package net.taldano.satellitemaps;

import android.app.Application;

import com.umeng.commonsdk.UMConfigure;

import net.taldano.satellitemaps.model.ConfigResp;
import net.taldano.satellitemaps.utils.CommonUtils;

public class BaseApplication extends Application {

    /**
     * The remote config, replaced by the screens whenever the backend answers. Until then it is
     * empty (vip 0).
     */
    public static ConfigResp.Config config = new ConfigResp.Config();

    @Override
    public void onCreate() {
        super.onCreate();
        CommonUtils.init(this);
        // A null channel takes the manifest's UMENG_CHANNEL.
        UMConfigure.init(this, "YOUR_UMENG_APP_KEY", null, UMConfigure.DEVICE_TYPE_PHONE, null);
    }
}
