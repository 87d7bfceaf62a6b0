package com.zalberia.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.cocos.game.AppActivity;

/**
 * Loads a URL, hands two app schemes to external apps, and reports to a JS callback exactly once.
 */
public class WebcallActivity extends Activity {

    static String TAG = "WebcallActivity";
    String url;
    int loadMs = 0;
    ProgressDialog progressDialog = null;
    String callbackName;
    FrameLayout container;
    WebView webView;
    boolean callbackSent = false;

    /**
     * callbackSent is set before the name check, so the first of return URL, activity result or
     * onStop wins, even when no callback was given.
     */
    private void sendCallback(int ret, String msg) {

        if(callbackSent) {
            return;
        }

        callbackSent = true;

        if(callbackName == null || callbackName.isEmpty()) {
            return;
        }

        if(msg == null) {
            msg = "";
        }

        // For name "cb", ret 0 and msg "fail", this gives "cb(0,'fail')".
        final String statement = callbackName + "(" + ret + "," + "'" + msg + "'" + ")";

        Log.i(TAG, "CALLBACK: " + statement);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Misc.evalString(statement);
            }
        }, 500);
    }

    private void configureWebView(WebView webView) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setDomStorageEnabled(true);

        WebViewClient webViewClient = new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // These schemes open through an Intent instead of loading in the WebView.
                if(url.startsWith("weixin:")) {
                    launchExternalApp(url, "weixin");
                    return true;
                }

                if(url.startsWith("alipays:")) {
                    launchExternalApp(url, "alipay");
                    return true;
                }

                if(url.startsWith("http://qjapi-return") || url.startsWith("http://back2app") || url.startsWith("back2app:")) {
                    handleReturnUrl(url);
                    return true;
                }

                return super.shouldOverrideUrlLoading(view, url);
            }
        };

        webView.setWebViewClient(webViewClient);
    }

    private void handleReturnUrl(String url) {
        Log.i(TAG, "onCallReturn");

        sendCallback(0, "result");

        finish();
    }

    /**
     * Ensures repeated redirects to an app scheme launch only one external activity.
     */
    boolean launched = false;

    private void launchExternalApp(String uri, String appname) {

        if(launched) {
            return;
        }

        try {

            if(progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            // Started for a result, so coming back from the external app reaches onActivityResult,
            // which reports and finishes.
            startActivityForResult(intent, 0);
            launched = true;
        }catch(Exception e) {
            Toast.makeText(WebcallActivity.this, "Cann't launch " + appname + "，please install " + appname+ "！",Toast.LENGTH_SHORT).show();

            finish();
        }
    }

    /**
     * loadMS greater than 0 shows a progress dialog for that many milliseconds after the page load
     * starts.
     */
    public static void start(String fullUrl, String callback, int loadMS) {
        Intent intent = new Intent();
        intent.setClass(AppActivity.getContext(), WebcallActivity.class);
        intent.putExtra("url", fullUrl);
        intent.putExtra("callback", callback);
        intent.putExtra("loadMS", loadMS);
        AppActivity.getContext().startActivity(intent);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.i(TAG, "onActivityResult");

        sendCallback(0, "result");

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE); //需要放在setContentView之前

        Intent intent = getIntent();

        url = intent.getStringExtra("url");
        callbackName = intent.getStringExtra("callback");
        loadMs = intent.getIntExtra("loadMS", 0);

        container = new FrameLayout(this);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        addContentView(container, layoutParams);

        webView = new WebView(this);

        configureWebView(webView);

        container.addView(webView);

        webView.loadUrl(url);

        if(loadMs > 0) {
            progressDialog = ProgressDialog.show(this, null, "load...");

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }
            }, loadMs);
        }
    }

    @Override
    protected void onDestroy() {

        Log.i(TAG, "onDestroy");

        super.onDestroy();

        // Dismissed here so the dialog window does not outlive the activity.
        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        if(webView != null) {
            container.removeAllViews();
            webView.removeAllViews();
            webView.destroy();
        }
    }

    @Override
    protected void onStop() {
        // onStop also fires when an external app covers this activity; that app's return reaches
        // onActivityResult, which reports "result", so no "fail" is sent then.
        super.onStop();
        if(!launched) {
            sendCallback(0, "fail");
        }
    }
}
