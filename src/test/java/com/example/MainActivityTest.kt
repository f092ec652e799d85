package com.example

import android.os.Looper
import android.webkit.ConsoleMessage
import android.webkit.WebView
import java.io.File
import org.htmlunit.html.HtmlPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val history = "https://www.lottery.ie/results/telly-bingo/history"
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val webView: WebView = controller.get().webView()
    private val browser = Shadow.extract<HtmlUnitWebView>(webView)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun startShowsTheHistoryPageWithJavaScriptAndCodeCacheFolders() {
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertEquals(history, browser.lastLoadedUrl)
        val cache = File(controller.get().cacheDir, "WebView/Default/HTTP Cache/Code Cache")
        assertTrue(File(cache, "js").isDirectory && File(cache, "wasm").isDirectory)
    }
}
