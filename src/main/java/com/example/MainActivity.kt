/*
 * Shows one full-screen WebView in Compose that opens the Telly Bingo history page and injects a
 * bundled stylesheet and script into each page it loads. MainActivity holds the WebView reference
 * and the once-per-page injection flag, while WebViewContainer builds the WebView and reports page
 * events back through callbacks. A page start clears the flag, progress above 80 triggers a normal
 * injection, and page finish triggers a forced one that first removes earlier injected elements.
 * The assets are preloaded on an IO coroutine, but injection reads them itself if the cache is
 * still empty. The back key walks WebView history only while it can go back.
 */
package com.example

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.lifecycleScope
import com.example.ui.theme.MyApplicationTheme
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    private var mWebView: WebView? = null
    /**
     * Set once the unified script has been evaluated for the current page, so later non-forced
     * calls to injectScriptAndStyle return early.
     */
    private var hasInjectedForCurrentPage = false
    /**
     * Null until the background preload or injectScriptAndStyle reads the asset; after that, both
     * reuse the text.
     */
    private var cachedCss: String? = null
    private var cachedJs: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        try {
            // mkdirs returns false rather than throwing, so the catch only sees exceptions such as
            // SecurityException.
            val webViewCodeCache = File(cacheDir, "WebView/Default/HTTP Cache/Code Cache")
            // mkdirs also creates any missing parent directories, so each call builds the whole
            // path under cacheDir.
            File(webViewCodeCache, "js").mkdirs()
            File(webViewCodeCache, "wasm").mkdirs()
        } catch (e: Exception) {
            Log.e("TellyBingoViewer", "Failed to pre-create WebView cache directories", e)
        }

        // Asset reads run off the main thread here; if an injection comes first,
        // injectScriptAndStyle reads the files itself, so the same asset may be read twice.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                cachedCss = assets.open("viewer.css").bufferedReader().use { it.readText() }
                cachedJs = assets.open("content.js").bufferedReader().use { it.readText() }
                Log.d("TellyBingoViewer", "Completed background preloading of CSS and JS assets.")
            } catch (e: Exception) {
                Log.e("TellyBingoViewer", "Failed to preload CSS/JS assets from background transition", e)
            }
        }

        setContent {
            MyApplicationTheme {
                // Updated by the navigation callbacks; while it is false, BackHandler is disabled
                // and the back press goes to the next handler instead of the WebView.
                var canGoBack by remember { mutableStateOf(false) }

                BackHandler(enabled = canGoBack) {
                    mWebView?.goBack()
                }

                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The activity's lambdas read and write its fields, so the WebView callbacks
                    // always act on the current mWebView and injection flag.
                    WebViewContainer(
                        url = "https://www.lottery.ie/results/telly-bingo/history",
                        onWebViewCreated = { webView -> mWebView = webView },
                        onProgressChanged = { },
                        onNavigationStateChanged = { backState -> canGoBack = backState },
                        onInjectResources = { webView, force -> injectScriptAndStyle(webView, force) },
                        onResetInjectionFlag = { hasInjectedForCurrentPage = false }
                    )
                }
            }
        }
    }

    /**
     * Forced calls ignore the flag. For example, progress 85 injects and sets the flag, progress
     * 95 is skipped, and onPageFinished injects again with force. The script then removes the old
     * host, fab, viewer and style elements and clears window.TellyBingoViewerLoaded before adding
     * them back.
     */
    private fun injectScriptAndStyle(webView: WebView, force: Boolean = false) {
        // onResetInjectionFlag clears this flag, so a new page gets injected again without force.
        if (hasInjectedForCurrentPage && !force) {
            return
        }
        
        try {
            // When the preload has not finished, the Elvis branch reads the asset on the calling
            // thread, and also stores the text so the next call skips the read.
            val css = cachedCss ?: assets.open("viewer.css").bufferedReader().use { it.readText() }.also { cachedCss = it }
            val js = cachedJs ?: assets.open("content.js").bufferedReader().use { it.readText() }.also { cachedJs = it }
            
            // Base64 keeps quotes, backslashes and newlines in the CSS from breaking the
            // single-quoted JavaScript literal that window.atob decodes. NO_WRAP keeps the
            // encoding on one line. The force value becomes a literal true or false in the script,
            // and the JS text is pasted raw inside the function wrapper.
            val encodedCss = Base64.encodeToString(css.toByteArray(), Base64.NO_WRAP)
            
            // One script that adds the style element and then runs the content script directly
            val unifiedScript = """
                (function() {
                    var forceReset = ${force};
                    if (forceReset) {
                        window.TellyBingoViewerLoaded = undefined;
                        var host = document.getElementById('tb-column-viewer-host');
                        if (host) host.remove();
                        var fab = document.getElementById('tb-column-viewer-fab');
                        if (fab) fab.remove();
                        var prev = document.getElementById('tb-column-viewer');
                        if (prev) prev.remove();
                        var oldSt = document.getElementById('tb-column-viewer-style');
                        if (oldSt) oldSt.remove();
                    }
                    
                    var parent = document.getElementsByTagName('head')[0] || document.body || document.documentElement;
                    if (parent) {
                        var style = document.getElementById('tb-column-viewer-style');
                        if (!style) {
                            style = document.createElement('style');
                            style.id = 'tb-column-viewer-style';
                            style.type = 'text/css';
                            style.innerHTML = window.atob('$encodedCss');
                            parent.appendChild(style);
                        }
                    }
                    
                    // Directly run the injected script content
                    $js
                })();
            """.trimIndent()

            // evaluateJavascript runs the script asynchronously in the page and discards the
            // result. The flag is set right after the call, and errors thrown inside the script
            // never reach the catch below.
            webView.evaluateJavascript(unifiedScript, null)
            hasInjectedForCurrentPage = true
            Log.d("TellyBingoViewer", "Successfully injected unifiedScript (force=$force)")
        } catch (e: Exception) {
            Log.e("TellyBingoViewer", "Failed to inject resources", e)
        }
    }
}

/**
 * The factory runs once per composition entry, so the clients keep the callbacks given at that
 * time. Page start, progress and finish feed the injection logic, and history changes feed back
 * navigation.
 */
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
                    // JavaScript is needed for the injected script. With the wide viewport and
                    // overview mode off, the layout width follows the view instead of a wider page
                    // viewport.
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    useWideViewPort = false
                    loadWithOverviewMode = false
                    cacheMode = WebSettings.LOAD_DEFAULT
                    // Allows some plain-HTTP subresources on HTTPS pages instead of blocking all
                    // of them.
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
                        // Any title containing "404" counts, as does any title containing "not
                        // found" or "error" in any case.
                        val isError = pageTitle.contains("404") || 
                                      pageTitle.contains("Not Found", ignoreCase = true) || 
                                      pageTitle.contains("Error", ignoreCase = true)

                        if (isError) {
                            Log.w("TellyBingoViewer", "Detected probable 404 error page. Redirecting from $pageUrl to core Telly Bingo page.")
                            // Only an error on the history URL redirects; other error pages fall
                            // through and still get the forced injection. post runs loadUrl after
                            // this callback returns, and the return skips injecting into the error
                            // page.
                            if (pageUrl?.contains("/results/telly-bingo/history") == true) {
                                // Redirect back to main Telly Bingo screen
                                view?.post {
                                    view.loadUrl("https://www.lottery.ie/results/telly-bingo")
                                }
                                return
                            }
                        }

                        // Inject resources once the page has finished loading
                        if (view != null) {
                            // This always forces, so a page already injected during progress gets
                            // its elements removed and recreated, leaving one copy.
                            onInjectResources(view, true)
                        }
                    }

                    override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
                        super.doUpdateVisitedHistory(view, url, isReload)
                        // History updates can happen without a page start or finish, so back state
                        // is refreshed here as well.
                        onNavigationStateChanged(view?.canGoBack() ?: false)
                    }

                    override fun onRenderProcessGone(
                        view: WebView?,
                        detail: RenderProcessGoneDetail?
                    ): Boolean {
                        // didCrash is false when the system ended the renderer rather than a
                        // crash, and null when detail is missing.
                        Log.e("TellyBingoViewer", "WebView render process gone. Detached / crashed: ${detail?.didCrash()}")
                        // Crash recovery: try to reload page
                        view?.post {
                            try {
                                view.reload()
                            } catch (e: Exception) {
                                Log.e("TellyBingoViewer", "Failed to reload WebView after crash", e)
                            }
                        }
                        // Returning true reports that the app handled the renderer loss, so the
                        // system does not end the app. The reload is posted to run after this
                        // callback.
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
                        // Page console output is logged under a separate tag; super decides the
                        // returned result.
                        return super.onConsoleMessage(consoleMessage)
                    }
                }

                // Initial Load
                loadUrl(url)
                // Runs after loadUrl has started, handing the instance to the activity for back
                // navigation.
                onWebViewCreated(this)
            }
        },
        onRelease = { webView ->
            // Release WebView resources when the view leaves the composition
            try {
                // Loading is stopped and children are removed before destroy, which must be last
                // because the WebView cannot be used after it.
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
