/*
 * Hosts an H5Webview and receives its page, progress, error and file-chooser callbacks through the
 * WebViewEventListener methods, after reading a URL from the launching intent into mUrl. onCreate
 * must call getIntentData, initView and initEvent in that order, because initEvent wires listeners
 * onto the views that initView looks up. A load error stores the failing URL and sets hasError,
 * which keeps the error overlay up after onPageFinished until the retry button reloads that URL.
 * Back presses go first to page-side JavaScript handlers, then to web history, then to a
 * double-press exit helper. Images picked in the system chooser are handed back to the page
 * through a stored ValueCallback.
 */
package com.ctrip.jzhao.base.activity;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ctrip.jzhao.R;
import com.ctrip.jzhao.base.uc.H5Webview;
import com.ctrip.jzhao.base.uc.IJSInvoke;
import com.ctrip.jzhao.base.uc.WebViewEventListener;
import com.ctrip.jzhao.utils.DoubleClickExitHelper;
import com.umeng.analytics.MobclickAgent;

public class BaseWebActivity extends IZCBaseActivity implements WebViewEventListener {
    protected static final String TAG = BaseWebActivity.class.getSimpleName();
    /**
     * Request code for the image chooser.
     */
    private final static int FILE_CHOOSER_RESULT_CODE = 10000;
    /**
     * Set from the "url" intent extra, so it is null when that extra is absent.
     */
    protected String mUrl;
    private ValueCallback<Uri> uploadMessage;
    /**
     * Pending callback from onShowFileChooser; onActivityResultAboveL answers it and then clears
     * it, so each chooser request gets a single reply.
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;
    public H5Webview webView;
    private ProgressBar progressBar;
    /**
     * Gates every progress bar change: when false, the bar is never shown, advanced or hidden.
     */
    private boolean isShowProgressBar = true;
    private View errorView;
    private Button btnRetry;
    /**
     * URL of the last failed load, which the retry button reloads.
     */
    private String failingUrl;
    private DoubleClickExitHelper mDoubleClickExitHelper;
    /**
     * True from a received error until retry; while it is set, onPageFinished leaves the error
     * overlay visible.
     */
    boolean hasError = false;
    private View flayErrorLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_webbrowser);
        getIntentData();
        initView();
        initEvent();
    }

    /**
     * Runs before initView, so an override must not touch any views here.
     */
    protected void getIntentData() {
        mUrl = getIntent().getStringExtra("url");
    }


    protected void loadUrl(String url) {
        webView.loadUrl(url);
    }

    protected void initView() {
        webView = (H5Webview) findViewById(R.id.webbrowser_webview);
        progressBar = (ProgressBar) findViewById(R.id.webbrowser_progressbar);
        flayErrorLayout = findViewById(R.id.flayErrorLayout);
        errorView = findViewById(R.id.rl_error);
        btnRetry = (Button) findViewById(R.id.btn_retry);
    }

    protected void initEvent() {
        webView.init(this, this);
        mDoubleClickExitHelper = new DoubleClickExitHelper(this);
        // Only the ACTION_DOWN of the back key is consumed and passed to onBack; its ACTION_UP and
        // all other keys return false and get default handling.
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        onBack(keyCode, event);
                        handled = true;
                    }
                }
                return handled;
            }
        });
        // Page scripts reach JSInvoke under the name "native"; onDestroy removes this interface
        // again.
        webView.addJavascriptInterface(new JSInvoke(), "native");
        btnRetry.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Loads the stored URL and hides the inner error view; flayErrorLayout
                        // stays up until onPageFinished runs with hasError now false.
                        webView.loadUrl(failingUrl);
                        hasError = false;
                        errorView.setVisibility(View.GONE);
                    }
                }
        );
    }

    /**
     * Both probes are asynchronous and parse the script result with Boolean.parseBoolean, so any
     * result other than "true" (ignoring case) counts as unsupported. The order is
     * window.backAction, then hotelInterface.backEventHandler, then native history handling.
     */
    protected void onBack(int keyCode, KeyEvent event) {
        String js = "window.backAction!=undefined";
        webView.checkLizardIsSupported(js, new H5Webview.JavaScriptExecuteResultListener() {
            @Override
            public void onResult(String retString) {
                boolean isSupportBack = Boolean.parseBoolean(retString);
                if (isSupportBack) {
                    webView.executeJS("window.backAction()");
                } else {
                    String js = "(window.hotelInterface!=undefined)&&(window.hotelInterface.backEventHandler!=undefined)";
                    webView.checkLizardIsSupported(js, new H5Webview.JavaScriptExecuteResultListener() {
                        @Override
                        public void onResult(String retString) {
                            boolean isSupportBack = Boolean.parseBoolean(retString);
                            if (isSupportBack) {
                                webView.executeJS("window.hotelInterface.backEventHandler()");
                            } else {
                                // With history, a URL containing "license" jumps to the fixed list
                                // page instead of going back. If the list page address contains
                                // the current URL, the page counts as the root and the exit helper
                                // takes the key. Any other URL goes back. Without history, the
                                // exit helper decides.
                                if (webView.canGoBack()){
                                    if (webView.getUrl().contains("license")) {
                                        webView.loadUrl("https://m.travel-app.example/webapp/cars/jiazhao/xsd/xsdlist?channelid=14257&popup=close&autoawaken=close");
                                    } else {
                                        if ("https://m.travel-app.example/webapp/cars/jiazhao/xsd/xsdlist?channelid=14257&popup=close&autoawaken=close".contains(webView.getUrl())) {
                                            mDoubleClickExitHelper.onKeyDown(keyCode, event);
                                        } else {
                                            webView.goBack();
                                        }
                                    }
                                }else{
                                    mDoubleClickExitHelper.onKeyDown(keyCode, event);
                                }

                            }


                        }
                    });

                }
            }
        });


    }

    @Override
    public boolean overrideUrlLoading(WebView view, String url) {
        boolean handled = true;
        try {
            if (url.startsWith("weixin://")) {
                Uri uri = Uri.parse(url);
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);
                return handled;
            }
            if (url.startsWith("alipays://")) {
                Uri uri = Uri.parse(url);
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);
                return handled;
            }
        } catch (Exception e) {
            if (url.startsWith("weixin://")) {
                Toast.makeText(BaseWebActivity.this, "没有安装微信", Toast.LENGTH_SHORT).show();
                return handled;
            }
            if (url.startsWith("alipays://")) {
                Toast.makeText(BaseWebActivity.this, "没有安装支付宝", Toast.LENGTH_SHORT).show();
                return handled;
            }
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public void writeLog(String log) {

    }


    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        return false;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (isShowProgressBar) {
            progressBar.setProgress(newProgress);
        }
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {

    }

    @Override
    public void updateVisitedHistory(WebView view, String url, boolean isReload) {

    }

    @Override
    public void receivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Cancels on every SSL error, so a page with a certificate problem does not load.
        handler.cancel();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (isShowProgressBar) {
            progressBar.setVisibility(View.VISIBLE);
        }
        // Reports each page start to the analytics agent, keyed by its URL.
        MobclickAgent.onPageStart(url);
    }

    @Override
    public void receivedError(WebView webView, int errorCode, String description, String failingUrl) {
        // The failingUrl parameter shadows the field, so the assignment below names the outer
        // instance explicitly.
        errorView.setVisibility(View.VISIBLE);
        flayErrorLayout.setVisibility(View.VISIBLE);
        BaseWebActivity.this.failingUrl = failingUrl;
        hasError = true;
    }

    @Override
    public void onPageFinished(WebView view, String url, boolean canForward, boolean canBack) {
        if (isShowProgressBar) {
            progressBar.setVisibility(View.GONE);
        }
        // Hides the overlay only on a clean load, so an error page stays covered even after its
        // load finishes.
        if (!hasError) {
            flayErrorLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     WebChromeClient.FileChooserParams fileChooserParams) {
        // The callback is kept until the chooser returns; returning true tells the web view the
        // request is in hand and that it must wait for onReceiveValue.
        uploadMessageAboveL = filePathCallback;
        openImageChooserActivity();
        return true;
    }

    private void openImageChooserActivity() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        // Limits the picker to openable image content.
        i.setType("image/*");
        startActivityForResult(Intent.createChooser(i, "Image Chooser"), FILE_CHOOSER_RESULT_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILE_CHOOSER_RESULT_CODE) {
            // Ignores a result when no callback is waiting, so it is never delivered twice.
            if (null == uploadMessage && null == uploadMessageAboveL) return;
            // Null on cancel or missing data; only the single-URI branch below uses this value.
            Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
            if (uploadMessageAboveL != null) {
                onActivityResultAboveL(requestCode, resultCode, data);
            } else if (uploadMessage != null) {
                uploadMessage.onReceiveValue(result);
                uploadMessage = null;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        if (requestCode != FILE_CHOOSER_RESULT_CODE || uploadMessageAboveL == null)
            return;
        Uri[] results = null;
        if (resultCode == RESULT_OK) {
            if (intent != null) {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                // A multi-selection gives one URI per ClipData item, but a non-null data string
                // then replaces that array with a single URI. For example, two picked images plus
                // a data string yield a one-element array. On cancel, null is passed on.
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }
        }
        uploadMessageAboveL.onReceiveValue(results);
        // Clearing the callback lets the next chooser request start fresh.
        uploadMessageAboveL = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            try {
                // Drops the web view's pending runnable and the "native" interface; failures are
                // only logged, so teardown continues.
                webView.removeCallbacks(webView.runnable);
                webView.removeJavascriptInterface("native");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public class JSInvoke implements IJSInvoke {
        @Override
        @JavascriptInterface
        public void JsCallNative(String method, String params, int cbId) {
        }
    }

    /**
     * %s inserts each value's string form unquoted: cbId 3, a null error and result ok give
     * NativeCallJs(3,null,ok), so string values must already be valid JavaScript literals.
     */
    public void nativeCallJs(int cbId, Object error, Object result) {
        String js = String.format("NativeCallJs(%s,%s,%s)", cbId, error, result);
        webView.executeJS(js);
    }


}
