/*
 * Lets Robolectric tests drive the app's WebView against a real DOM. open builds an HtmlUnit page
 * from the given HTML, and every script passed to evaluateJavascript is recorded in scripts and
 * then run on that page. open must be called before getTitle or evaluateJavascript, because page
 * is set only there. The extension functions find the WebView in an activity's view tree, so tests
 * can extract this shadow from it.
 */
package com.example

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.core.view.children
import org.htmlunit.MockWebConnection
import org.htmlunit.WebClient
import org.htmlunit.html.HtmlPage
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/**
 * Stands in for the WebView's browser, which Robolectric's WebView lacks: the page is an HtmlUnit
 * page, and each script that the app hands to evaluateJavascript runs in it.
 */
@Implements(WebView::class)
class HtmlUnitWebView : ShadowWebView() {
    lateinit var page: HtmlPage
    val scripts = mutableListOf<String>()

    fun open(url: String, html: String) {
        val client = WebClient()
        // The mock connection answers every URL with the same html, not only the one being opened.
        client.webConnection = MockWebConnection().apply { setDefaultResponse(html) }
        page = client.getPage(url)
    }

    /** Opens the page and calls the app's clients as a WebView does for one page load. */
    fun load(view: WebView, url: String, html: String) {
        open(url, html)
        webViewClient.onPageStarted(view, url, null)
        webChromeClient.onProgressChanged(view, 100)
        webViewClient.onPageFinished(view, url)
    }

    @Implementation
    public override fun getTitle(): String = page.titleText

    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        scripts += script
        page.executeJavaScript(script)
    }
}

/**
 * Depth-first search that returns the view itself if it is a WebView, else the first WebView among
 * its descendants, or null when there is none.
 */
fun View.findWebView(): WebView? =
    this as? WebView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.findWebView() }

/**
 * Throws if the activity's window holds no WebView.
 */
fun Activity.webView(): WebView = window.decorView.findWebView()!!
