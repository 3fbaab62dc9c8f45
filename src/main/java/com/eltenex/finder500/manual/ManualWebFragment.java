/*
 * Shows the manual's start page in a WebView with JavaScript enabled, picking the English or
 * Russian copy from the app language.
 */
package com.eltenex.finder500.manual;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.eltenex.finder500.R;
import com.eltenex.finder500.helpers.LocaleHelper;
import com.eltenex.finder500.interfaces.Constants;

public class ManualWebFragment extends Fragment {

    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_manual_web, container, false);
        webView = (WebView) view.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Without a WebChromeClient the WebView ignores JavaScript alerts and similar requests
        // from the page.
        webView.setWebChromeClient(new WebChromeClient());

        String lang;
        switch (LocaleHelper.getLanguage(getContext())) {
            case "en":
                lang = "en";
                break;

            case "ru":
            default:
                lang = "ru";
                break;
        }

        // Unlike HelpActivity, this joins the path by plain concatenation and always opens
        // begin.html in the chosen language folder.
        webView.loadUrl(Constants.HELP_WEB_PATH + lang + "/begin.html");
        return view;
    }
}
