package com.zalberia.utils;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cocos.game.AppActivity;
import com.m9skm.skm1.R;

/**
 * Full-screen WebView host with a draggable exit button. The JS function named by the "callback"
 * extra runs at most once, on whichever of close or destroy comes first.
 */
public class WebGameActivity extends Activity {

    String url;
    String callbackName;
    ConstraintLayout rootLayout;
    WebView webView;

    private void addExitButton() {

        WindowManager windowMgr = getWindowManager();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowMgr.getDefaultDisplay().getMetrics(displayMetrics);
        int scrWidth = displayMetrics.widthPixels;
        int scrHeight = displayMetrics.heightPixels;

        // The icon side scales with screen width against a 1280-pixel baseline. At 1280 px wide it
        // is 75 px; at 1080 px it is (int)63.28 = 63 px.
        int iconSize = (int)(scrWidth / 1280f * 75);

        final ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(iconSize, iconSize);

        @SuppressLint("AppCompatCustomView")
        class DraggableButton extends ImageButton {

            private boolean dragging;

            private int parentHeight;
            private int parentWidth;
            private int lastRawX;
            private int lastRawY;
            ViewGroup parentView;

            public DraggableButton(Context context) {
                super(context);
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {

                int rawX = (int)event.getRawX();
                int rawY = (int)event.getRawY();
                // Masking strips the pointer-index bits, so pointer variants of down and up still
                // match the base action codes.
                int action = event.getAction() & MotionEvent.ACTION_MASK;

                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        dragging = false;
                        this.setAlpha(0.9f);
                        this.setPressed(true);

                        // Stops ancestor views from intercepting the rest of this gesture once it
                        // starts on the button.
                        getParent().requestDisallowInterceptTouchEvent(true);

                        lastRawX = rawX;
                        lastRawY = rawY;

                        if(this.getParent() != null) {
                            parentView = (ViewGroup)this.getParent();
                            parentHeight = parentView.getHeight();
                            // Parent bounds are read once per gesture, and every following move is
                            // clamped against these values.
                            parentWidth = parentView.getWidth();
                        }
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        this.setAlpha(0.9f);

                        int dx = rawX - lastRawX;
                        int dy = rawY - lastRawY;

                        // The button follows every move. The 2-pixel threshold only decides
                        // whether the gesture counts as a drag. For example, dx=1 and dy=1 give a
                        // distance of (int)1.41 = 1, which is not a drag.
                        int distance = (int)Math.sqrt(dx * dx + dy * dy);

                        if(distance > 2) {
                            if(!dragging)
                                dragging = true;
                        }

                        // 偏移量 = 当前坐标 - 最后坐标
                        float newX = this.getX() + dx;
                        float newY = this.getY() + dy;
                        // Clamps the position so the whole button stays inside the parent, with x
                        // in 0..parentWidth-width.
                        newX = Math.max(0, Math.min(newX, parentWidth - this.getWidth()));
                        newY = Math.max(0, Math.min(newY, parentHeight - this.getHeight()));

                        this.setX(newX);
                        this.setY(newY);

                        lastRawX = rawX;
                        lastRawY = rawY;
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        if(dragging) {
                            dragging = false;
                            this.setPressed(false);
                        }
                        break;
                    }
                }

                // While dragging is true, the expression short-circuits and the event is consumed
                // without reaching ImageButton's own handling.
                return dragging || super.onTouchEvent(event);
            }
        }

        ImageButton btn = new DraggableButton(this);
        btn.setBackgroundColor(Color.TRANSPARENT);
        btn.setScaleType(ImageView.ScaleType.FIT_XY);
        btn.setImageResource(R.drawable.webgame_exit_btn);
        btn.setPadding(0, 0, 0, 0);
        btn.setLayoutParams(layoutParams);

        rootLayout.addView(btn, layoutParams);

        // Starts at half the screen width and a quarter of its height, in screen pixels, before
        // the intro animation runs.
        btn.setX(scrWidth / 2);
        btn.setY(scrHeight / 4);

        AnimatorSet animSet = new AnimatorSet();

        // getX()/getY() return the position set just above, so the slide starts from there.
        ObjectAnimator slideX = ObjectAnimator.ofFloat(btn, "x", btn.getX(), 10).setDuration(1000);
        ObjectAnimator slideY = ObjectAnimator.ofFloat(btn, "y", btn.getY(), 10).setDuration(1000);

        // The 4x-to-1x scale takes 500 ms. The slide to (10,10) has a 500 ms start delay, so it
        // begins as the shrink ends and finishes at 1500 ms.
        ObjectAnimator shrinkX = ObjectAnimator.ofFloat(btn, "scaleX", 4, 1).setDuration(500);
        ObjectAnimator shrinkY = ObjectAnimator.ofFloat(btn, "scaleY", 4, 1).setDuration(500);

        slideX.setStartDelay(500);
        slideY.setStartDelay(500);

        animSet.playTogether(slideX, slideY, shrinkX, shrinkY);
        animSet.start();

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeWithResult("");
            }
        });
    }

    /**
     * Clearing callbackName before posting makes every later call a no-op, so close followed by
     * onDestroy evaluates only once.
     */
    private void runCallback(int ret) {

        if(Misc.isEmpty(callbackName)) {
            return;
        }

        // For callbackName "cb" and ret 0, this gives "cb(0)".
        final String statement = callbackName + "(" + ret + ")";

        callbackName = null;

        // The Handler is bound to the calling thread's looper, and evaluation runs 500 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Misc.evalString(statement);
            }
        }, 500);
    }

    private void configureWebView(WebView wView) {
        WebSettings webSettings = wView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setDomStorageEnabled(true);

        WebViewClient webViewClient = new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Navigations to back2app, as a scheme or as an http host, close the activity
                // instead of loading.
                if (url.startsWith("http://back2app") || url.startsWith("back2app:")) {
                    closeWithResult(url);
                    return true;
                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }
        };

        wView.setWebViewClient(webViewClient);
    }

    /**
     * Always reports 0 to the callback, then finishes.
     */
    private void closeWithResult(String val) {
        runCallback(0);
        finish();
    }

    public static void start(String url, String callback) {
        Intent intent = new Intent();
        intent.setClass(AppActivity.getContext(), WebGameActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("callback", callback);
        AppActivity.getContext().startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before any content view is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent intent = getIntent();

        url = intent.getStringExtra("url");
        callbackName = intent.getStringExtra("callback");

        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
        rootLayout = new ConstraintLayout(this);
        addContentView(rootLayout, layoutParams);

        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        webView = new WebView(this);

        configureWebView(webView);

        rootLayout.addView(webView, layoutParams);

        webView.loadUrl(url);

        // Added after the WebView, so the button is drawn above it.
        addExitButton();
    }

    @Override
    protected void onDestroy() {
        // Covers exits that skip closeWithResult, such as the system back button.
        runCallback(0);

        if(webView != null) {
            rootLayout.removeView(webView);
            webView.removeAllViews();
            webView.destroy();
        }

        super.onDestroy();
    }

}
