/*
 * Shows a web page in a BaseWebActivity: a deep-link or "url" extra URL if one was given, else the
 * home URL, on first start and on each new intent. A floating button, visible only while the home
 * page is loaded, opens the order lookup page. Link clicks are filtered in overrideUrlLoading
 * before reaching the base class.
 */
package com.ctrip.jzhao;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.ctrip.jzhao.base.activity.BaseWebActivity;
import com.ctrip.jzhao.utils.StringUtil;

import java.net.URLDecoder;

public class MainActivity extends BaseWebActivity implements View.OnClickListener {

    //主页
    public static final String mHomeUrl = "https://m.ctrip.com/webapp/cars/jiazhao/xsd/xsdlist?channelid=14257&popup=close&autoawaken=close";
    public static final String URL_CHADAN = "https://accounts.ctrip.com/H5Register/mobilevalidate?pt=GetOrder&popup=close&autoawaken=close&backUrl=https%3A%2F%2Fm.ctrip.com%2Fwebapp%2Fcars%2Fjiazhao%2Fxsd%2Fxsdlist%3Fchannelid%3D14257%26popup%3Dclose%26autoawaken%3Dclose&from=https%3A%2F%2Fm.ctrip.com%2Fwebapp%2Fmyctrip%2Forders%2Fcarunionorderlist%3Ffrom%3Dhttps%253A%252F%252Fm.ctrip.com%252Fwebapp%252Fcars%252Fjiazhao%252Fxsd%252Fxsdlist%253Fchannelid%253D14257%2526popup%253Dclose%2526autoawaken%253Dclose";
    public static final String XSDINTERLICENSE = "https://m.ctrip.com/webapp/cars/jiazhao/xsd/xsdinterlicense";

    private ImageView btnSuspension;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        btnSuspension = (ImageView) findViewById(R.id.btnSuspension);
        btnSuspension.setOnClickListener(this);
        loadWeb();

    }

    /**
     * Takes the "url" extra, then the URL that a deep link carries, for both a start and a new intent.
     */
    @Override
    protected void getIntentData() {
        super.getIntentData();
        Uri uri = getIntent().getData();
        // Example: a data URI made of the home prefix plus an encoded URL has the prefix stripped
        // and the rest percent-decoded with the platform default charset into mUrl. A decode
        // failure leaves mUrl empty, so loadWeb falls back to mHomeUrl.
        if (uri != null && uri.toString().startsWith("jzhao://ctrip.com/home?url=")) {
            try {
                mUrl = URLDecoder.decode(uri.toString().replace("jzhao://ctrip.com/home?url=", ""));
            } catch (Exception e) {
                e.printStackTrace();
                mUrl = "";
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Must come before getIntentData, which reads getIntent(); without it the previous
        // intent's data would be read again.
        setIntent(intent);
        getIntentData();
        loadWeb();
    }

    /**
     * Loads mUrl (from the deep link or the "url" extra) when it is set, else mHomeUrl.
     */
    private void loadWeb() {
        loadUrl(StringUtil.strIsNotEmpty(mUrl) ? mUrl : mHomeUrl);
    }


    @Override
    public boolean overrideUrlLoading(WebView view, String url) {
        boolean result = false;
        // Links into this path are swallowed: returning true stops the WebView from loading them,
        // and nothing else is opened.
        if (url.contains("https://m.ctrip.com/webapp/cars/osd/osd/osd")) {
            result = true;
        } else {
            // Starts loading the home page but still passes the URL to the base class, whose
            // result is returned.
            if (url.contains("m.ctrip.com/html5")) {
                loadUrl(mHomeUrl);
            }
            result = super.overrideUrlLoading(view, url);
        }
        return result;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {

        String url = view.getUrl();
        // The test is whether the home URL contains the current URL. The button shows for the
        // exact home URL and hides for null or any other page, and this is re-evaluated on every
        // progress tick.
        if (url != null && mHomeUrl.contains(url)) {
            btnSuspension.setVisibility(View.VISIBLE);
        } else {
            btnSuspension.setVisibility(View.GONE);
        }

        super.onProgressChanged(view, newProgress);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSuspension:  //查看订单
                loadUrl(URL_CHADAN);
                break;
            default:
                break;
        }
    }
}
