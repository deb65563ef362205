/*
 * Loads one of four tab pages built from a base URL plus a suffix chosen by the "index" argument.
 * Links whose URL contains /myctrip are sent back to that tab page.
 */
package com.ctrip.jzhao;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.WebView;

import com.ctrip.jzhao.utils.StringUtil;

public class TestFragment extends BaseWebViewFragment {

    private final String baseUrl = "https://m.ctrip.com/webapp/cars/izuche";
    private final String[] tabs = {"", "/actlist", "/custoinfo", "/myizc"};

    /**
     * Shadows the base class's mUrl; only this field is set and read here.
     */
    private String mUrl;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int index = getArguments().getInt("index");

        // Example: index 2 gives baseUrl plus /custoinfo. An index outside 0 to 3 throws, and
        // missing arguments make getArguments() return null.
        mUrl = baseUrl + tabs[index];
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The web view already exists because the base onCreateView built it, so loading before
        // the super call works.
        loadWeb();
        super.onViewCreated(view, savedInstanceState);
    }

    private void loadWeb() {
        if (StringUtil.strIsEmpty(mUrl)) {
            loadUrl(mUrl);
        } else {
            loadUrl(mUrl);
        }
    }

    @Override
    public boolean overrideUrlLoading(WebView view, String url) {
        boolean result = false;
        if (url.contains("/myctrip")) {
            // Reloads the tab's own page instead and returns true so the WebView does not load the
            // clicked URL.
            loadUrl(mUrl);
            result = true;
        } else {
            result = super.overrideUrlLoading(view, url);
        }
        return result;
    }
}
