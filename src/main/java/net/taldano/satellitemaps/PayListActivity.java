/*
 * Lists the signed-in user's purchase records. onCreate binds a PayListAdapter to the ListView,
 * then either fetches records for the current uid or opens LoginActivity when nobody is signed in.
 * getPayList copies each response entry into a PayListBean, adds it to the shared payList, and
 * hands that list to the adapter.
 */
package net.taldano.satellitemaps;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.agconnect.auth.AGConnectUser;

import java.util.ArrayList;
import java.util.List;

import net.taldano.satellitemaps.adapter.PayListAdapter;
import net.taldano.satellitemaps.api.ApiService;
import net.taldano.satellitemaps.bean.PayListBean;
import net.taldano.satellitemaps.model.PayListResp;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PayListActivity extends AppCompatActivity {

    private AGConnectUser userInfo;
    private ListView listView;
    /**
     * Created on the first non-empty response and kept afterwards, so a second getPayList call
     * appends to the records already held.
     */
    private List<PayListBean> payList;
    PayListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_list);

        TextView titleView = findViewById(R.id.navigation_title) ;
        titleView.setText("购买记录") ;

        listView = findViewById(R.id.listView);
        mAdapter = new PayListAdapter(this);
        listView.setAdapter(mAdapter);
        // Tapping a row does nothing.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });

        if (AGConnectAuth.getInstance()!= null){
            this.userInfo = AGConnectAuth.getInstance().getCurrentUser();
        }
        if (userInfo != null){
            getPayList(userInfo.getUid()) ;
        }else{
            // This screen is not finished, so backing out of login returns to it. The list is
            // fetched only in onCreate, so it stays empty after that return.
            Intent intent = new Intent(this,LoginActivity.class);
            startActivity(intent);
        }

    }
    
    public void getPayList(String uid){
        ApiService.getInstance().getPayList(uid).enqueue(new Callback<PayListResp>() {
            @Override
            public void onResponse(Call<PayListResp> call, Response<PayListResp> response) {
                PayListResp resp =response.body();
                if (resp == null) return;
                // A null body, a null list or an empty list leaves the adapter untouched.
                if (resp.payList != null && resp.payList.size()>0){
                    if (payList == null){
                        payList = new ArrayList<>();
                    }
                    for (int i=0;i<resp.payList.size();i++){
                        PayListBean bean = new PayListBean();
                        bean.uid=resp.payList.get(i).uid;
                        bean.orderid=resp.payList.get(i).orderid;
                        bean.status=resp.payList.get(i).status;
                        bean.paytotal=resp.payList.get(i).paytotal;
                        bean.create_time=resp.payList.get(i).create_time;
                        bean.pay_time=resp.payList.get(i).pay_time;
                        payList.add(bean);
                    }
                    // The whole accumulated list is passed, not just the entries from this
                    // response.
                    mAdapter.addItem(payList);
                }
                Log.d("XDY","") ;
            }

            @Override
            public void onFailure(Call<PayListResp> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    public void onBackClick(View view){
        finish();
    }
}
