/*
 * Shows the page named by the "url" intent extra, passed through EdynRestClient.toServer, in a
 * WebView. The view keeps link navigation inside itself, and handleBack walks back through its
 * history before closing the screen.
 */
package com.normefen.apps.edyn.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.common.EdynRestClient;
import com.normefen.apps.edyn.common.Log;

/**
 * Shows the page of the "url" extra; links open inside the same view.
 */
public class WebViewActivity extends Activity {

    private static final String TAG = WebViewActivity.class.getSimpleName() + " [EDYN] ";

    private WebView mWebView;

    public void handleBack(View v) {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("url");
        Log.d(TAG, " [onCreate] " + url);
        setContentView(R.layout.activity_web_view);

        mWebView = (WebView) findViewById(R.id.webV);
        // Without a WebViewClient a clicked link would be handed to another app; the default
        // client loads it in this view.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.loadUrl(EdynRestClient.toServer(url));
    }
}
