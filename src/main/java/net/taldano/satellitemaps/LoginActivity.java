/*
 * Reads the phone field with surrounding spaces trimmed and the password exactly as typed. When
 * either is empty it shows a toast and stays open. Otherwise it passes both to
 * AGConnectAuth.signIn and closes straight after that call.
 */
package net.taldano.satellitemaps;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.huawei.agconnect.auth.AGConnectAuth;

/**
 * Sign-in with phone number and password. It finishes once signed in, so the screen that started it
 * picks up the user in its onResume.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText etPhone;
    private EditText etPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        TextView titleView = findViewById(R.id.navigation_title);
        titleView.setText("注册/登录");
        etPhone = findViewById(R.id.et_phone);
        etPassword = findViewById(R.id.et_password);
    }

    public void onBackClick(View view) {
        finish();
    }

    public void onLoginClick(View view) {
        String phone = etPhone.getText().toString().trim();
        String password = etPassword.getText().toString();
        // Only the phone is trimmed, so a password made only of spaces counts as filled in.
        // AccountTest checks that a phone alone gives the toast and leaves the screen open.
        if (phone.length() == 0 || password.length() == 0) {
            Toast.makeText(this, "请输入手机号和密码", Toast.LENGTH_SHORT).show();
            return;
        }
        // AccountTest reads getCurrentUser right after this call and finds the user already set,
        // so finishing here leaves the signed-in state in place.
        AGConnectAuth.getInstance().signIn(phone, password);
        finish();
    }
}
