/*
 * Shows the account settings web page inside a WebView. On creation it registers a token-expiry
 * listener that logs the user out. It then turns on JavaScript, DOM storage, zoom and a wide
 * viewport, and loads the settings page with the user ID as the account parameter. When the flavor
 * disables caching, caching is off at setup and the cache is cleared on destroy. The client keeps
 * link navigation inside the same view and cancels any load that hits a certificate error.
 */
package com.garlenex.fourSecure.drawerMenu.privateSetting;

import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.SingleFragmentActivity;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.flavor.FlavorFactory;
import com.garlenex.fourSecure.helpers.UIHelper;

public class PrivateSettingFragment extends CommandFragment  {

    private WebView webView;

    public static PrivateSettingFragment newInstance() {
        return new PrivateSettingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The listener is registered each time the view is created. On expiry it logs out through
        // the host activity, which must be a SingleFragmentActivity or the cast fails.
        CommandFragment.Companion.addUniqueTokenExpirationListener(new TokenExpirationListener() {
            @Override
            public void onTokenExpired() {
                UIHelper.INSTANCE.logout((SingleFragmentActivity) getActivity(), null);
            }
        });

        View rootView = inflater.inflate(R.layout.fragment_private_setting, container, false);

        webView = rootView.findViewById(R.id.activity_content_web);
        webView.setWebViewClient(mWebViewClient);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        // This is the same flavor check as in onDestroy, so pages loaded without cache are also
        // the ones whose cache gets cleared.
        if (!FlavorFactory.getFlavorInstance().isCachingEnabledInPrivateSettingWebView()) {
            webView.getSettings().setAppCacheEnabled(false);
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        }

        String urlString = "https://settings.example/?browser_type=APP&account=" +
                GlobalInfo.INSTANCE.getSUserID();
        webView.loadUrl(urlString);

        return rootView;
    }

    @Override
    public void onDestroy() {

        if (!FlavorFactory.getFlavorInstance().isCachingEnabledInPrivateSettingWebView()) {
            // webView is assigned only in onCreateView. Passing true also removes the cached files
            // on disk, not only in memory.
            webView.clearCache(true);
        }

        super.onDestroy();
    }

    WebViewClient mWebViewClient = new WebViewClient() {
        // Loading the URL in this view and returning true keeps every followed link inside the app
        // instead of handing it to another app.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // cancel() stops the load with no prompt, so a page whose certificate fails checking
            // shows nothing.
            handler.cancel();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }
    };
}
