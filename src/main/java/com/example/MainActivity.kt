package com.example

import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import com.example.ui.theme.MyApplicationTheme
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    private var mWebView: WebView? = null
    private var hasInjectedForCurrentPage = false
    private var cachedCss: String? = null
    private var cachedJs: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        try {
            // The cacheDir on the right is the activity's cache directory. mkdirs returns false
            // rather than throwing, so the catch only sees exceptions such as SecurityException.
            val cacheDir = File(cacheDir, "WebView/Default/HTTP Cache/Code Cache")
            File(cacheDir, "js").mkdirs()
            File(cacheDir, "wasm").mkdirs()
        } catch (e: Exception) {
            Log.e("TellyBingoViewer", "Failed to pre-create WebView cache directories", e)
        }

        // Preloads the assets off the main thread so the first injection usually needs no disk
        // read.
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
                var canGoBack by remember { mutableStateOf(false) }

                // This is enabled only while the page has history. Otherwise back falls through to
                // the default handling.
                BackHandler(enabled = canGoBack) {
                    mWebView?.goBack()
                }

                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.TopStart
                ) {
                    WebViewContainer(
                        url = "https://www.lottery.ie/results/telly-bingo/history",
                        onWebViewCreated = { webView -> mWebView = webView },
                        onProgress = { },
                        onBackStateChanged = { backState -> canGoBack = backState },
                        onInjectScript = { webView, force -> injectScriptAndStyle(webView, force) },
                        onReset = { hasInjectedForCurrentPage = false }
                    )
                }
            }
        }
    }

    /**
     * Injects the stylesheet and content script once per page. With force, the script first
     * removes the earlier host, button, viewer and style elements and clears
     * window.TellyBingoViewerLoaded, so the content script runs as if on a fresh page.
     */
    private fun injectScriptAndStyle(webView: WebView, force: Boolean = false) {
        // onReset clears this flag, so a new page gets injected again without force.
        if (hasInjectedForCurrentPage && !force) {
            return
        }
        
        try {
            // Falls back to a blocking read if the background preload has not finished yet, and
            // caches the result.
            val css = cachedCss ?: assets.open("viewer.css").bufferedReader().use { it.readText() }.also { cachedCss = it }
            val js = cachedJs ?: assets.open("content.js").bufferedReader().use { it.readText() }.also { cachedJs = it }
            
            // The CSS goes in as Base64 so its quotes, backslashes and newlines cannot end the
            // single-quoted JS string that atob decodes. NO_WRAP keeps the encoding on one line.
            val bytesCss = css.toByteArray()
            val encodedCss = Base64.encodeToString(bytesCss, Base64.NO_WRAP)
            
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

            webView.evaluateJavascript(unifiedScript, null)
            // This is set once the script is handed over. The null callback means a script error
            // inside the page is never reported back here.
            hasInjectedForCurrentPage = true
            Log.d("TellyBingoViewer", "Successfully injected unifiedScript (force=$force)")
        } catch (e: Exception) {
            Log.e("TellyBingoViewer", "Failed to inject resources", e)
        }
    }
}
