/*
 * Hosts an H5Webview in a support Fragment and acts as its event listener. Page callbacks drive a
 * progress bar and an error overlay, and the back key is routed through page-side JavaScript
 * before falling back to WebView history. onCreateView inflates the layout, then initView and
 * initEvent wire the views, so loadUrl and nativeCallJs only work once the view exists.
 * receivedError, onPageFinished and the retry button share hasError and failingUrl to decide when
 * the overlay shows and what to reload. A JSInvoke object is exposed to page scripts under the
 * name "native" and removed again in onDetach.
 */
package com.ctrip.jzhao;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;

import com.ctrip.jzhao.base.uc.H5Webview;
import com.ctrip.jzhao.base.uc.IJSInvoke;
import com.ctrip.jzhao.base.uc.WebViewEventListener;
import com.umeng.analytics.MobclickAgent;

public class BaseWebViewFragment extends Fragment implements WebViewEventListener {
    /**
     * Guards every progress bar update in the page callbacks; nothing in this class changes it
     * from true.
     */
    private boolean isShowProgressBar = true;
    protected String mUrl;
    public H5Webview webView;
    private ProgressBar progressBar;
    private View flayErrorLayout;
    private View errorView;
    private Button btnRetry;
    /**
     * URL of the last load that reported an error, which the retry button reloads; it stays null
     * until receivedError runs.
     */
    private String failingUrl;
    /**
     * Set by receivedError and cleared by the retry button; while true, onPageFinished leaves
     * flayErrorLayout visible.
     */
    boolean hasError = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflating with a null root means the layout's root layout parameters are not resolved
        // against the container.
        View view = inflater.inflate(R.layout.fragment_test, null);
        initView(view);
        return view;
    }

    /**
     * Needs webView, which is only set once onCreateView has run initView; calling this earlier
     * throws a NullPointerException.
     */
    protected void loadUrl(String url) {
        webView.loadUrl(url);
    }

    protected void initView(View view) {
        webView = (H5Webview) view.findViewById(R.id.webbrowser_webview);
        progressBar = (ProgressBar) view.findViewById(R.id.webbrowser_progressbar);
        flayErrorLayout = view.findViewById(R.id.flayErrorLayout);
        errorView = view.findViewById(R.id.rl_error);
        btnRetry = (Button) view.findViewById(R.id.btn_retry);


        // Runs last because it uses webView and btnRetry, which are looked up above.
        initEvent();
    }

    protected void initEvent() {
        webView.init(getActivity(), this);
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Only the key-down of back is consumed. It is consumed even when onBack finds
                // nothing to go back to, so the host never receives that back press from the
                // WebView.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    onBack(keyCode, event );
                    handled=true;
                }
                return handled;
            }
        });
        // Page scripts reach the JSInvoke object as window.native; onDetach removes the same name.
        webView.addJavascriptInterface(new JSInvoke(), "native");


        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads the failed URL and clears the flag so the next onPageFinished can hide
                // the outer overlay; the inner error view is hidden right away.
                webView.loadUrl(failingUrl);
                hasError = false;
                errorView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Asks the page in up to two asynchronous steps. If window.backAction exists it is called;
     * otherwise, if window.hotelInterface.backEventHandler exists, that is called. Otherwise the
     * WebView steps back in its history, and nothing happens when there is none.
     */
    protected void onBack(int keyCode, KeyEvent event) {
        String js = "window.backAction!=undefined";
        webView.checkLizardIsSupported(js, new H5Webview.JavaScriptExecuteResultListener() {
            @Override
            public void onResult(String retString) {
                // Boolean.parseBoolean is true only for "true" in any case, so a null, empty or
                // other result counts as unsupported and falls through to the next check.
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
                                if (webView.canGoBack()) {
                                    webView.goBack();
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Hands URLs with the one custom scheme checked below to an ACTION_VIEW activity and reports
     * them as handled; any other URL returns false. If no activity can take it, startActivity
     * throws, the exception is printed and false is returned.
     */
    @Override
    public boolean overrideUrlLoading(WebView view, String url) {
        boolean result = false;
        try {
            if (url.startsWith("weixin://")) {  //微信
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void updateVisitedHistory(WebView view, String url, boolean isReload) {

    }

    @Override
    public void receivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Cancelling the handler stops any load whose certificate fails verification instead of
        // proceeding with it.
        handler.cancel();
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        return false;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        return false;
    }

    @Override
    public void writeLog(String log) {

    }

    /**
     * Shows the progress bar at each page start and records the page start with MobclickAgent
     * analytics under its URL.
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (isShowProgressBar) {
            progressBar.setVisibility(View.VISIBLE);
        }
        MobclickAgent.onPageStart(url);
    }

    /**
     * Example: a load fails, so both error views show and hasError becomes true. onPageFinished
     * then keeps flayErrorLayout up until a retry reload finishes without a new error.
     */
    @Override
    public void receivedError(WebView webView, int errorCode, String description, String failingUrl) {
        errorView.setVisibility(View.VISIBLE);
        flayErrorLayout.setVisibility(View.VISIBLE);
        this.failingUrl = failingUrl;
        hasError = true;
    }

    @Override
    public void onPageFinished(WebView view, String url, boolean canForward, boolean canBack) {
        if (isShowProgressBar) {
            progressBar.setVisibility(View.GONE);
        }
        if (!hasError) {
            flayErrorLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {

    }

    /**
     * Removes the pending runnable and the "native" bridge; any exception is only printed, so
     * detaching does not fail here.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (webView != null) {
            try {
                webView.removeCallbacks(webView.runnable);
                webView.removeJavascriptInterface("native");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (isShowProgressBar) {
            // newProgress goes straight to the bar; WebView reports it in the range 0 to 100.
            progressBar.setProgress(newProgress);
        }
    }

    public class JSInvoke implements IJSInvoke {
        public JSInvoke() {
        }

        @Override
        @JavascriptInterface
        public void JsCallNative(String method, String params, int cbId) {

        }
    }

    /**
     * @param cbId   此次回调之js 的callback id
     * @param error  错误信息
     * @param result 返回给js的数据
     */
    public void nativeCallJs(int cbId, Object error, Object result) {
        // Example: cbId 3, error null and result ok give NativeCallJs(3,null,ok). Each value is
        // inserted as its string form, without quoting.
        String js = String.format("NativeCallJs(%s,%s,%s)", cbId, error, result);
        webView.executeJS(js);
    }
}
