/*
 * Reads the current AGConnect user once in onCreate, so it must only be started while someone is
 * signed in; a null user would fail on getDisplayName.
 */
package net.taldano.satellitemaps;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.agconnect.auth.AGConnectUser;

/**
 * The signed-in user's page: the name, else the phone number, and signing out.
 */
public class UserActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);
        TextView titleView = findViewById(R.id.navigation_title);
        titleView.setText("我的账号");
        AGConnectUser user = AGConnectAuth.getInstance().getCurrentUser();
        TextView nameView = findViewById(R.id.tv_nick_name);
        // The name field falls back to the phone only when the display name is null. AccountTest
        // signs in by phone and expects the phone here.
        nameView.setText(user.getDisplayName() != null ? user.getDisplayName() : user.getPhone());
    }

    public void onBackClick(View view) {
        finish();
    }

    public void onLogoutClick(View view) {
        // After this call getCurrentUser returns null, as AccountTest checks.
        AGConnectAuth.getInstance().signOut();
        finish();
    }
}
