/*
 * Runs the "me" tab: a header that leads to the user page or to login, plus a six-entry menu.
 * Signed-in state comes from the AGConnect auth user, which is read again on creation, on header
 * taps and in onResume. getData builds the menu, and toNewActivity dispatches a tap by its
 * position. requestConfig fetches remote config after the list exists and renames the first entry.
 * onResume also sets the nickname and reports the page to the analytics agent, which onPause
 * closes.
 */
package net.taldano.satellitemaps;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.agconnect.auth.AGConnectUser;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import net.taldano.satellitemaps.adapter.SetAdapter;
import net.taldano.satellitemaps.api.ApiService;
import net.taldano.satellitemaps.bean.SetBean;
import net.taldano.satellitemaps.model.ConfigResp;
import net.taldano.satellitemaps.utils.CommonUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SetFragment extends Fragment {

    private View topView;
    private ListView listView;
    TextView mtvNickName;
    SetAdapter adapter;
    /**
     * Same list the adapter shows; requestConfig edits its first entry in place, so the positions
     * must stay as getData builds them.
     */
    List list;
    /**
     * Null when no user is signed in; this gates the first menu entry and decides which screen the
     * header opens.
     */
    private AGConnectUser userInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.fragment_set, container, false);
        topView = view.findViewById(R.id.topView);
        if (AGConnectAuth.getInstance() != null) {
            userInfo = AGConnectAuth.getInstance().getCurrentUser();
        }
        topView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user is read again on each tap because sign-in can change after the view was
                // created.
                if (AGConnectAuth.getInstance() != null) {
                    userInfo = AGConnectAuth.getInstance().getCurrentUser();
                }
                if (userInfo != null) {
                    Intent intent = new Intent(v.getContext(), UserActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(v.getContext(), LoginActivity.class);
                    startActivity(intent);
                }
            }
        });

        listView = view.findViewById(R.id.listView);
        TextView textView = view.findViewById(R.id.navigation_title);
        textView.setText("我的");
        mtvNickName = view.findViewById(R.id.tv_nick_name);
        // getData assigns list here, before requestConfig is called below, so the callback's
        // list.get(0) has an entry to read.
        adapter = new SetAdapter(getActivity(), R.layout.set_item, getData());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                toNewActivity(position);
            }
        });
        requestConfig();
        return view;

    }

    /**
     * Sends the uid of the signed-in user, or an empty uid otherwise, together with the app
     * version and channel. Retrofit on Android delivers the callback on the main thread, so the
     * adapter can be refreshed directly. A failure is only logged.
     */
    public void requestConfig(){
        String version = CommonUtils.getVersion();
        String channel = CommonUtils.getChannelName();
        String uid = "";
        if(userInfo != null){
            uid = userInfo.getUid();
        }
        ApiService.getInstance().getConfig(uid, version, channel).enqueue(new Callback<ConfigResp>() {
            @Override
            public void onResponse(Call<ConfigResp> call, Response<ConfigResp> response) {
                // error responses carry no body
                if (response.body() == null) {
                    return;
                }
                // Stores the config app-wide and replaces the first menu title with its menu text.
                BaseApplication.config = response.body().config;
                SetBean setBean1 = (SetBean) list.get(0);
                setBean1.menuName = BaseApplication.config.menu;
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<ConfigResp> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    /**
     * The order sets the positions: 0 VIP, 1 share, 2 help, 3 privacy, 4 agreement, 5 about.
     * toNewActivity and requestConfig rely on these indices.
     */
    private List<SetBean> getData() {
        list = new ArrayList<SetBean>();

        SetBean setBean1 = new SetBean();
        setBean1.iconId = R.drawable.menu_vip;
        setBean1.menuName = "VIP会员中心";
        list.add(setBean1);

        SetBean setBean2 = new SetBean();
        setBean2.iconId = R.drawable.menu_share;
        setBean2.menuName = "分享给好友";
        list.add(setBean2);

        SetBean setBean3 = new SetBean();
        setBean3.iconId = R.drawable.menu_help;
        setBean3.menuName = "使用帮助";
        list.add(setBean3);

        SetBean setBean4 = new SetBean();
        setBean4.iconId = R.drawable.menu_privacy;
        setBean4.menuName = "隐私政策";
        list.add(setBean4);

        SetBean setBean5 = new SetBean();
        setBean5.iconId = R.drawable.menu_protol;
        setBean5.menuName = "用户协议";
        list.add(setBean5);

        SetBean setBean6 = new SetBean();
        setBean6.iconId = R.drawable.menu_about;
        setBean6.menuName = "关于";
        list.add(setBean6);

        return list;
    }

    /**
     * Position 0 opens payment only for a signed-in user; otherwise it shows a toast and opens
     * login. Positions 2 to 4 open WebViewActivity with a page address and title. Position 5, and
     * any index not handled above, shows the about dialog.
     */
    private void toNewActivity(int position) {
        if (position == 0) {
            if(userInfo != null) {
                Intent intent = new Intent(getContext(), PayActivity.class);
                startActivity(intent);
            } else {
                Toast.makeText(getActivity(), "请先登录.", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(getContext(), LoginActivity.class);
                startActivity(intent);
            }
        } else if (position == 1) {
            shareToWeChat();
        } else if (position == 2) {
            Intent intent = new Intent(getContext(), WebViewActivity.class);
            intent.putExtra("url", AppConfig.HELP_PAGE_URL);
            intent.putExtra("name", "使用帮助");
            startActivity(intent);
        } else if (position == 3) {
            Intent intent = new Intent(getContext(), WebViewActivity.class);
            intent.putExtra("url", AppConfig.PRIVACY_PAGE_URL);
            intent.putExtra("name", "隐私政策");
            startActivity(intent);
        } else if (position == 4) {
            Intent intent = new Intent(getContext(), WebViewActivity.class);
            intent.putExtra("url", AppConfig.PROTOCOL_PAGE_URL);
            intent.putExtra("name", "用户协议");
            startActivity(intent);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            View content = LayoutInflater.from(getContext()).inflate(R.layout.layout_about, null);
            TextView versionTxt = content.findViewById(R.id.version);
            // Shows the app's version name, a dot, then the channel reported by the analytics
            // config.
            versionTxt.setText(getAppVersionName(getContext()) + "." + AnalyticsConfig.getChannel(getActivity().getApplicationContext()));
            TextView icpTxt = content.findViewById(R.id.icp);
            icpTxt.setText(AppConfig.ICP_CODE);
            icpTxt.setTextColor(Color.BLUE);
            // The filing code text is colored blue and tapping it opens a fixed web page through
            // ACTION_VIEW.
            icpTxt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://beian.miit.gov.cn/#/home"));
                    startActivity(intent);
                }
            });
            builder.setView(content);
            builder.show();
        }
    }

    /**
     * Builds a web-page share message with the share address, title, description and the app icon
     * as thumbnail. It then sends it to a single chat through the WeChat SDK.
     */
    public void shareToWeChat(){
        final IWXAPI wxApi = WXAPIFactory.createWXAPI(getContext(), "YOUR_WECHAT_APP_ID", true);
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = AppConfig.SHARE_URL;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = "百斗星图";
        msg.description = "一款查看全球卫星影像和街景的软件";

        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
        msg.thumbData = CommonUtils.bmpToByteArray(thumb, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = CommonUtils.buildTransaction("webpage");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        wxApi.sendReq(req);
    }

    /**
     * Returns an empty string when the version name is null or empty, or when the package lookup
     * throws. The exception is only logged.
     */
    public static String getAppVersionName(Context context) {
        String versionName = "";
        try {
            // ---get the package info---
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
            if (versionName == null || versionName.length() <= 0) {
                return "";
            }
        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }
        return versionName;
    }


    private void showToast(String msg){
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(getActivity());
        if (AGConnectAuth.getInstance() != null) {
            userInfo = AGConnectAuth.getInstance().getCurrentUser();
        }
        // Shows the display name if there is one. Otherwise it shows the phone string from its
        // fifth character on, so a 15-character phone string shows its last 11 characters. With no
        // user it shows the sign-up/login text.
        if (userInfo != null) {
            String phone = userInfo.getPhone();
            String name = userInfo.getDisplayName();
            if (name != null) {
                mtvNickName.setText(name);
            } else {
                mtvNickName.setText(phone.substring(4));
            }
        } else {
            mtvNickName.setText("注册/登录");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(getActivity());
    }
}
