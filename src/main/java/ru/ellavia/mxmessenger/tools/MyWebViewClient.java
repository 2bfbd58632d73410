package ru.ellavia.mxmessenger.tools;

import android.webkit.WebViewClient;

/**
 * The WebView client of MyWeb's service pages; MyWeb overrides the page events it shows.
 */
public class MyWebViewClient extends WebViewClient {
}
