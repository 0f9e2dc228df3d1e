package com.garlenex.fourSecure.scanLocalDevices

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import com.garlenex.fourSecure.command.CommandFragment

/**
 * Shows the web page of a device found by the LAN scan, at the device's address from the finder
 * result the host activity carries.
 */
class WebviewFragment : CommandFragment() {
    private lateinit var mWebView: WebView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mWebView = WebView(requireContext())
        mWebView.webViewClient = WebViewClient()
        mWebView.settings.javaScriptEnabled = true
        mWebView.settings.domStorageEnabled = true

        val result = requireActivity().intent
                .getSerializableExtra(WebviewActivity.INTENT_EXTRA_FINDER_RESULT) as LanScanFragment.FinderResult?
        if (result != null) {
            mWebView.loadUrl("http://" + result.ip.trim())
        }
        return mWebView
    }
}
