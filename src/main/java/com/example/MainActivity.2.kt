package com.example

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun WebViewContainer(
    url: String,
    onWebViewCreated: (WebView) -> Unit,
    onProgressChanged: (Int) -> Unit,
    onNavigationStateChanged: (Boolean) -> Unit,
    onInjectResources: (WebView, Boolean) -> Unit,
    onResetInjectionFlag: () -> Unit,
    modifier: Modifier = Modifier
) {
    AndroidView(
        modifier = modifier.fillMaxSize(),
        factory = { context: Context ->
            WebView(context).apply {
                settings.apply {
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    useWideViewPort = false
                    loadWithOverviewMode = false
                    cacheMode = WebSettings.LOAD_DEFAULT
                    mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                }
                webViewClient = object : WebViewClient() {
                    override fun onPageStarted(view: WebView?, pageUrl: String?, favicon: Bitmap?) {
                        super.onPageStarted(view, pageUrl, favicon)
                        // Reset injection flag on new page navigation
                        onResetInjectionFlag()
                        // Update back navigation state
                        onNavigationStateChanged(view?.canGoBack() ?: false)
                    }

                    override fun onPageFinished(view: WebView?, pageUrl: String?) {
                        super.onPageFinished(view, pageUrl)
                        // Update back navigation state
                        onNavigationStateChanged(view?.canGoBack() ?: false)

                        // Detect possible 404 / error pages and redirect
                        val pageTitle = view?.title ?: ""
                        // Plain substring matches, so any title containing "Error" or "Not Found"
                        // in any case counts as an error page.
                        val isError = pageTitle.contains("404") || 
                                      pageTitle.contains("Not Found", ignoreCase = true) || 
                                      pageTitle.contains("Error", ignoreCase = true)

                        if (isError) {
                            Log.w("TellyBingoViewer", "Detected probable 404 error page. Redirecting from $pageUrl to core Telly Bingo page.")
                            // Only error pages under the history path are redirected. Other error
                            // pages fall through and still get resources injected.
                            if (pageUrl?.contains("/results/telly-bingo/history") == true) {
                                // Redirect back to main Telly Bingo screen
                                view?.post {
                                    view.loadUrl("https://www.lottery.ie/results/telly-bingo")
                                }
                                // Skips injection into the error page that is about to be
                                // replaced.
                                return
                            }
                        }

                        // Inject resources once the page has finished loading
                        if (view != null) {
                            onInjectResources(view, true)
                        }
                    }

                    // Also fires for history changes that start no new page load, so the back
                    // state stays current.
                    override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
                        super.doUpdateVisitedHistory(view, url, isReload)
                        onNavigationStateChanged(view?.canGoBack() ?: false)
                    }

                    override fun onRenderProcessGone(
                        view: WebView?,
                        detail: RenderProcessGoneDetail?
                    ): Boolean {
                        Log.e("TellyBingoViewer", "WebView render process gone. Detached / crashed: ${detail?.didCrash()}")
                        // Crash recovery: try to reload page
                        view?.post {
                            try {
                                view.reload()
                            } catch (e: Exception) {
                                Log.e("TellyBingoViewer", "Failed to reload WebView after crash", e)
                            }
                        }
                        // Returning true tells WebView the loss of the renderer was handled;
                        // returning false would end the whole app process.
                        return true
                    }
                }

                webChromeClient = object : WebChromeClient() {
                    override fun onProgressChanged(view: WebView?, newProgress: Int) {
                        super.onProgressChanged(view, newProgress)
                        onProgressChanged(newProgress)
                        // Inject resources once progress passes 80%
                        if (newProgress > 80 && view != null) {
                            onInjectResources(view, false)
                        }
                    }

                    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                        consoleMessage?.let { msg ->
                            Log.d("TellyBingoJS", "[${msg.messageLevel()}] ${msg.message()} -- From line ${msg.lineNumber()} of ${msg.sourceId()}")
                        }
                        return super.onConsoleMessage(consoleMessage)
                    }
                }

                // Initial Load
                loadUrl(url)
                // Called after loadUrl, so the caller receives a WebView that is already loading.
                onWebViewCreated(this)
            }
        },
        onRelease = { webView ->
            // Release WebView resources when the view leaves the composition
            try {
                // Loading is stopped and child views removed before destroy, because the WebView
                // cannot be used after destroy.
                webView.stopLoading()
                webView.clearHistory()
                webView.removeAllViews()
                webView.destroy()
            } catch (e: Exception) {
                Log.e("TellyBingoViewer", "Failed to release WebView resources safely", e)
            }
        }
    )
}
