/*
 * Both extras come from the starting intent; PayActivityTest shows the VIP agreement link starting
 * it with AppConfig.VIP_PROTOCOL_PAGE_URL as "url".
 */
package net.taldano.satellitemaps;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A web page (help, agreements) under a title bar: the "url" extra, titled with the "name" extra.
 */
public class WebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        TextView titleView = findViewById(R.id.navigation_title);
        titleView.setText(getIntent().getStringExtra("name"));
        WebView webview = findViewById(R.id.webview);
        webview.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps links followed inside this WebView instead of handing them
        // to another app.
        webview.setWebViewClient(new WebViewClient());
        webview.loadUrl(getIntent().getStringExtra("url"));
    }

    public void onBackClick(View view) {
        finish();
    }
}
