/*
 * Hosts a web page in a WebView while a bound audio recording service drives the lights from the
 * loudness it records. The start address comes from the intent and is reloaded by the home button.
 * Four floating buttons go back, forward, home or close, and the hardware back key walks the web
 * history first. The service is bound in onResume and unbound in onDestroy; once it connects, this
 * activity becomes its amplitude listener, and each reading is sent to the current device
 * addresses as a level from 0 to 100 with a random colour.
 */
package wl.smartled.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Random;

import wl.smartled.chuangya.R;
import wl.smartled.control.CommandSender;
import wl.smartled.device.DeviceManager;
import wl.smartled.service.AudioRecorderService;
import wl.smartled.views.floatingactionbutton.FloatingActionButton;

public class OnlineMusicActivity extends AppCompatActivity
        implements View.OnClickListener, AudioRecorderService.AmplitudeListener {

    private WebView webView;

    private String startUrl;

    private FloatingActionButton backFab;
    private FloatingActionButton nextFab;
    private FloatingActionButton homeFab;
    private FloatingActionButton closeFab;

    private AudioRecorderService recorderService;

    /**
     * Set from the return value of bindService and cleared on unbind, so unbindService is called
     * only after a bind that reported success.
     */
    private boolean serviceBound;

    /**
     * 建立或解除与录音服务的绑定
     *
     * @param shouldBind 是否需要绑定service.
     */
    private void bindRecorder(boolean shouldBind) {
        // No new bind is made while a service instance is already held, so an onResume after the
        // connection has been made does not bind again.
        if (shouldBind) {
            if (recorderService == null) {
                Intent bindIntent = new Intent("wl.action.service.RecorderService");
                bindIntent.setPackage(getPackageName());
                // Setting the package restricts this action-based intent to a service inside this
                // app. When bindService returns false, serviceBound stays false and the later
                // unbind is skipped.
                serviceBound = bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } else {
            if (serviceBound) {
                unbindService(serviceConnection);
                serviceBound = false;
            }
            // Clearing the reference lets a later bindRecorder(true) bind afresh.
            recorderService = null;
        }
    }

    private WebViewClient webViewClient = new WebViewClient() {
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
            // Every link is loaded in this same WebView rather than being handed to another app,
            // and returning true marks the load as handled here.
            view.loadUrl(url);
            return true;
        }
    };

    private WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return super.onJsConfirm(view, url, message, result);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Amplitude readings reach onAmplitudeChanged only after this registration.
            recorderService = ((AudioRecorderService.LocalBinder) service).getService();
            recorderService.setAmplitudeListener(OnlineMusicActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            recorderService = null;
        }
    };

    /**
     * 根据录音动作调整音量和颜色
     *
     * @param amplitude 录音的音量值.
     */
    @Override
    public void onAmplitudeChanged(final double amplitude) {
        // 20-83
        final int scaledLevel = (int) ((amplitude - 20) * 100 / 63);
        // Maps the recorded range onto 0 to 100 and clamps the result. An amplitude of 51.5 gives
        // 31.5 × 100 / 63 = 50, an amplitude of 10 gives a negative value that is clamped to 0,
        // and 90 gives 111, which is clamped to 100.
        int level = scaledLevel < 0 ? 0 : (scaledLevel > 100 ? 100 : scaledLevel);
        // A fresh random colour is picked for every reading, so the lights change colour with each
        // callback.
        int color = new Random().nextInt();

        CommandSender.getInstance().sendLevel(this, DeviceManager.getInstance().getCurrentAddresses(), color, level, true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_fab_navigation_back: {
                // The back and next buttons do nothing when there is no history in that direction.
                if (webView.canGoBack()) {
                    webView.goBack();
                }
                break;
            }
            case R.id.id_fab_navigation_close: {
                finish();
                break;
            }
            case R.id.id_fab_navigation_home: {
                // Reloads the address read from the intent in onCreate.
                webView.loadUrl(startUrl);
                break;
            }
            case R.id.id_fab_navigation_next: {
                if (webView.canGoForward()) {
                    webView.goForward();
                }
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_web_view);

        backFab = (FloatingActionButton) findViewById(R.id.id_fab_navigation_back);
        nextFab = (FloatingActionButton) findViewById(R.id.id_fab_navigation_next);
        homeFab = (FloatingActionButton) findViewById(R.id.id_fab_navigation_home);
        closeFab = (FloatingActionButton) findViewById(R.id.id_fab_navigation_close);

        backFab.setOnClickListener(this);
        nextFab.setOnClickListener(this);
        homeFab.setOnClickListener(this);
        closeFab.setOnClickListener(this);

        webView = (WebView) findViewById(R.id.id_wb_music_website);
        webView.setWebChromeClient(webChromeClient);
        webView.setWebViewClient(webViewClient);

        WebSettings settings = webView.getSettings();
        // Scripts, script-opened windows and DOM storage are enabled for the page, and
        // LOAD_NO_CACHE below makes each load ignore the cache.
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAppCacheEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);

        startUrl = getIntent().getStringExtra("wl.extra.online.music.url");

        webView.loadUrl(startUrl);
    }

    @Override
    protected void onDestroy() {
        /**
         * 清除录音事件的监听器.
         */
        if (recorderService != null) {
            // The listener is detached before the binding is released, so readings stop reaching
            // this activity as it goes away.
            recorderService.setAmplitudeListener(null);
        }
        /**
         * 解绑录音服务
         */
        bindRecorder(false);

        // Releases the WebView's resources; it must not be used after this call.
        webView.destroy();
        super.onDestroy();
    }

    /**
     * 网页的返回快捷键.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the web history; only when there is none does the default handling run,
        // which closes the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // Suspends the page's extra processing while the activity is in the background; onResume
        // restarts it.
        webView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        /**
         * 绑定录音服务,使之能够控制彩灯闪烁
         */
        bindRecorder(true);
        webView.onResume();
        super.onResume();
    }
}
