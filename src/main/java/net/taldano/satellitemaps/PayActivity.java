/*
 * Membership purchase screen that ends in a WeChat payment. onCreate fetches the remote config,
 * which labels the three plan buttons from config.pay[0..2], shows config.tips, and preselects the
 * second plan's price in a read-only field. The plan buttons copy their price from
 * BaseApplication.config into that field and move the highlight. onPayClick first makes sure the
 * user has agreed to the VIP protocol, then createOrder sends the uid and amount, stores the
 * response in weChatData, and weChatPay turns it into a PayReq for the WeChat SDK. The plan
 * handlers and the price field depend on BaseApplication.config having been filled by a config
 * response.
 */
package net.taldano.satellitemaps;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.agconnect.auth.AGConnectUser;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import net.taldano.satellitemaps.api.ApiService;
import net.taldano.satellitemaps.model.ConfigResp;
import net.taldano.satellitemaps.model.WXCodeResp;
import net.taldano.satellitemaps.utils.CommonUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PayActivity extends AppCompatActivity {

    Button firstPay ;
    Button secondPay ;
    Button thirdPay ;
    TextView tipsView ;
    private EditText etPayPrice ;
    private RadioGroup radGroup;
    /**
     * Becomes true on any change in the radio group or on the dialog's agree button; no code here
     * sets it back to false.
     */
    private boolean hasAgreed = false ;

    private  AGConnectUser userInfo ;
    /**
     * Latest order response. It is set only by createOrder's callback, which calls weChatPay only
     * when it is non-null.
     */
    private  WXCodeResp weChatData ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);

        TextView titleView = findViewById(R.id.navigation_title) ;
        titleView.setText("会员中心") ;

        if (AGConnectAuth.getInstance()!= null){
            userInfo = AGConnectAuth.getInstance().getCurrentUser();
        }

        firstPay = this.findViewById(R.id.firstPay) ;
        secondPay = this.findViewById(R.id.secondPay) ;
        thirdPay = this.findViewById(R.id.thirdPay) ;

        tipsView = this.findViewById(R.id.tipsView) ;

        etPayPrice = findViewById(R.id.et_pay_price) ;
        // The field is disabled so the price can only come from the config and the plan buttons;
        // black text keeps the disabled value readable.
        etPayPrice.setEnabled(false);
        etPayPrice.setTextColor(Color.BLACK) ;

        String versionName = CommonUtils.getVersion() ;
        String channelName =  CommonUtils.getChannelName() ;

        ApiService.getInstance().getConfig(userInfo.getUid(),versionName,channelName).enqueue(new Callback<ConfigResp>() {
            @Override
            public void onResponse(Call<ConfigResp> call, Response<ConfigResp> response) {
                ConfigResp resp =response.body();
                if (resp == null) return;
                BaseApplication.config = resp.config ;
                System.out.println(resp) ;
                // Assumes config.pay has at least three entries: index 0 is monthly, 1 half-yearly
                // and 2 yearly.
                firstPay.setText(""+BaseApplication.config.pay[0]+"元/月");
                secondPay.setText(""+BaseApplication.config.pay[1]+"元/半年");
                thirdPay.setText(""+BaseApplication.config.pay[2]+"元/年");
                tipsView.setText(BaseApplication.config.tips);
                //默认是半年的钱
                etPayPrice.setText(""+BaseApplication.config.pay[1]);
                // Highlights the second button to match the half-year price preset just above.
                secondPay.setBackgroundColor(getResources().getColor(R.color.colorAccent));
            }

            @Override
            public void onFailure(Call<ConfigResp> call, Throwable t) {
                t.printStackTrace();
            }
        });

        radGroup = this.findViewById(R.id.radioGroup);
        radGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // checkedId is ignored, so checking any radio in the group counts as agreement.
                hasAgreed = true;
            }
        });
    }

    public void onBackClick(View view){
        finish();
    }


    public void onBtnVipProtolClick(View view){
        showWebView(AppConfig.VIP_PROTOCOL_PAGE_URL,"VIP会员协议");
    }

    public void showWebView(String url,String title){
        Intent intent = new Intent(this,WebViewActivity.class);
        intent.putExtra("url",url);
        intent.putExtra("name",title);
        startActivity(intent);

    }




    public void onPayListClick(View view){
        startActivity(new Intent(view.getContext(),PayListActivity.class));
    }

    public void onFirstPayClick(View view){

        // Each plan handler highlights its own button and resets the other two to shape_button, so
        // only one plan looks selected at a time.
        etPayPrice.setText(""+BaseApplication.config.pay[0]);
        firstPay.setBackgroundColor(getResources().getColor(R.color.colorAccent));
        secondPay.setBackgroundResource(R.drawable.shape_button);
        thirdPay.setBackgroundResource(R.drawable.shape_button);

    }

    public void onSecondPayClick(View view){

        etPayPrice.setText(""+BaseApplication.config.pay[1]);
        firstPay.setBackgroundResource(R.drawable.shape_button);
        secondPay.setBackgroundColor(getResources().getColor(R.color.colorAccent));
        thirdPay.setBackgroundResource(R.drawable.shape_button);
    }

    public void onThirdPayClick(View view){

        etPayPrice.setText(""+BaseApplication.config.pay[2]);
        firstPay.setBackgroundResource(R.drawable.shape_button);
        secondPay.setBackgroundResource(R.drawable.shape_button);
        thirdPay.setBackgroundColor(getResources().getColor(R.color.colorAccent));
    }


    public void onPayClick(View view) {
        String price = etPayPrice.getText().toString().trim();
        if (price == null || price.length() == 0) {
            Toast.makeText(this, "请输入支付金额.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The text must be a whole number. It is multiplied by 100 for the order, so "30" is sent
        // as 3000.
        final int nPrice = Integer.parseInt(price);
        //如果选中了同意，则直接支付
        if (hasAgreed){
            createOrder(userInfo.getUid(),nPrice*100);
        }else{
            //如果没选中同意，则给出提示，按确认同意后请求支付
            AlertDialog.Builder prompt = new AlertDialog.Builder(this);
            prompt.setTitle("提示");
            prompt.setMessage("为了更好地保护您的合法权益，请您阅读并同意页面下方的VIP会员协议。");
            prompt.setPositiveButton("同意", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int i) {
                    // Checking agreeRadio also fires the group listener; hasAgreed is set here
                    // too, so createOrder below always runs with it true.
                    radGroup.check(R.id.agreeRadio);
                    hasAgreed = true;
                    createOrder(userInfo.getUid(),nPrice*100);
                }
            });
            // Cancel only closes the dialog; no order is created.
            prompt.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            prompt.show();
        }
    }


    private void createOrder(String uid,int amount){
        ApiService.getInstance().createOrder(uid,amount).enqueue(new Callback<WXCodeResp>() {
            @Override
            public void onResponse(Call<WXCodeResp> call, Response<WXCodeResp> response) {
                weChatData = response.body() ;
                if (weChatData == null) return;
                weChatPay() ;
            }

            @Override
            public void onFailure(Call<WXCodeResp> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }


    private void weChatPay() {
        // The true argument turns on signature checking in the SDK; the request fields below are
        // copied one-for-one from the order response.
        IWXAPI api = WXAPIFactory.createWXAPI(PayActivity.this, "YOUR_WECHAT_APP_ID",true);
        PayReq request = new PayReq();
        request.appId = weChatData.appId;
        request.partnerId = weChatData.partnerId;
        request.prepayId = weChatData.prepayId;
        request.packageValue = weChatData.packageValue;
        request.nonceStr = weChatData.nonceStr;
        request.timeStamp = weChatData.timeStamp;
        request.sign = weChatData.sign;
        api.sendReq(request);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the user so that onPayClick uses whoever is signed in when the screen returns.
        if (AGConnectAuth.getInstance() != null) {
            userInfo = AGConnectAuth.getInstance().getCurrentUser();
        }
    }


}
