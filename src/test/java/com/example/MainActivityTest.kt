/*
 * Checks MainActivity's WebView wiring under Robolectric, using the HtmlUnitWebView shadow in
 * place of a browser. Each test gets a freshly set-up activity from the field initializers. It
 * then calls the app's WebViewClient and WebChromeClient callbacks directly, in the order a page
 * load would, and inspects the recorded scripts, the last loaded URL and the resulting HtmlUnit
 * DOM. Work the app posts to the main looper runs only when idle() is called, so assertions on
 * posted loads, back presses or reloads come after it.
 */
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
    /**
     * setup() takes the activity through create, start and resume, so its first load has already
     * been requested when each test begins.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val webView: WebView = controller.get().webView()
    /**
     * Assumes HtmlUnitWebView is the shadow in use for WebView in these tests.
     */
    private val browser = Shadow.extract<HtmlUnitWebView>(webView)

    /**
     * Runs every task queued on the main looper, including those posted by the app's callbacks.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun startShowsTheHistoryPageWithJavaScriptAndCodeCacheFolders() {
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertEquals(history, browser.lastLoadedUrl)
        val cache = File(controller.get().cacheDir, "WebView/Default/HTTP Cache/Code Cache")
        assertTrue(File(cache, "js").isDirectory && File(cache, "wasm").isDirectory)
    }

    @Test
    fun injectsOncePerPageAndAgainWithForceWhenThePageFinishes() {
        browser.open(history, File("stubs/telly-bingo-history.html").readText())
        // Progress 80 injects nothing, 81 injects and 100 on the same page adds nothing, so
        // injection happens once per page above 80.
        browser.webChromeClient.onProgressChanged(webView, 80)
        assertEquals(0, browser.scripts.size)
        browser.webChromeClient.onProgressChanged(webView, 81)
        browser.webChromeClient.onProgressChanged(webView, 100)
        assertEquals(1, browser.scripts.size)
        val fab = browser.page.getElementById("tb-column-viewer-fab")
        // onPageFinished injects again even though progress already did; one fab and a different
        // element show the rerun replaces the button instead of adding a second.
        browser.webViewClient.onPageFinished(webView, history)
        assertEquals(2, browser.scripts.size)
        assertEquals(1, browser.page.querySelectorAll("#tb-column-viewer-fab").size)
        assertNotSame(fab, browser.page.getElementById("tb-column-viewer-fab"))
        // A new page start makes progress 90 inject again, so the once-per-page count starts over.
        browser.webViewClient.onPageStarted(webView, history, null)
        browser.webChromeClient.onProgressChanged(webView, 90)
        assertEquals(3, browser.scripts.size)
    }

    private fun pressBack(withHistory: Boolean) {
        // The app learns of history through doUpdateVisitedHistory, and idle runs what that posts
        // before the back press is dispatched.
        browser.setCanGoBack(withHistory)
        browser.webViewClient.doUpdateVisitedHistory(webView, history, false)
        idle()
        controller.get().onBackPressedDispatcher.onBackPressed()
    }

    @Test
    fun backGoesBackInTheWebViewWhileItHasHistoryElseFinishes() {
        pressBack(withHistory = true)
        assertEquals(1, browser.goBackInvocations)
        assertFalse(controller.get().isFinishing)
        pressBack(withHistory = false)
        // Still 1: with no history the back press finishes the activity instead of calling goBack.
        assertEquals(1, browser.goBackInvocations)
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun errorPageUnderHistoryMovesToTellyBingoUninjectedAndElsewhereIsInjected() {
        // An error title on the history URL makes the app load the Telly Bingo results page
        // without injecting any script.
        browser.open(history, "<html><head><title>404 Not Found</title></head><body><p>5</p></body></html>")
        browser.webViewClient.onPageFinished(webView, history)
        idle()
        assertEquals("https://www.lottery.ie/results/telly-bingo", browser.lastLoadedUrl)
        assertEquals(0, browser.scripts.size)
        val other = "https://www.lottery.ie/results/lotto"
        // An error title on another URL still gets the script and triggers no load, so
        // lastLoadedUrl keeps the earlier value.
        browser.open(other, "<html><head><title>Server Error</title></head><body></body></html>")
        browser.webViewClient.onPageFinished(webView, other)
        idle()
        assertEquals(1, browser.scripts.size)
        assertEquals("https://www.lottery.ie/results/telly-bingo", browser.lastLoadedUrl)
    }

    @Test
    fun lostRendererIsHandledByReloading() {
        // Returning true tells WebView that the app handled the lost renderer, and the reload it
        // posts runs on idle.
        assertTrue(browser.webViewClient.onRenderProcessGone(webView, null))
        idle()
        assertEquals(1, browser.reloadInvocations)
    }

    @Test
    fun pageConsoleMessagesAreLogged() {
        browser.webChromeClient.onConsoleMessage(ConsoleMessage("draws read", "content.js", 3, ConsoleMessage.MessageLevel.LOG))
        // single() also fails if the message was logged more than once under this tag.
        assertTrue(ShadowLog.getLogsForTag("TellyBingoJS").single().msg.contains("draws read"))
    }

    @Test
    fun destroyingTheActivityDestroysTheWebView() {
        controller.pause().stop().destroy()
        // Runs what the disposal posted, so that no frame request is left for the next test.
        idle()
        assertTrue(browser.wasDestroyCalled())
    }

    /** Loads [html] as the history page, as the app joins it, and clicks the viewer's button. */
    private fun openViewer(html: String): HtmlPage {
        browser.load(webView, history, html)
        // The click runs the injected handler inside HtmlUnit, which builds the viewer table.
        browser.page.getElementById("tb-column-viewer-fab").click<HtmlPage>()
        return browser.page
    }

    /**
     * Maps each row, header included, to the text of its cells.
     */
    private fun rows(page: HtmlPage) =
        page.getElementById("tb-column-viewer").getElementsByTagName("tr")
            .map { row -> row.childElements.map { it.textContent } }

    @Test
    fun buttonShowsEachDrawsNumbersUnderTheirColumnsAndClosesAgain() {
        val page = openViewer(File("stubs/telly-bingo-history.html").readText())
        assertEquals(1, page.querySelectorAll("#tb-column-viewer-fab").size)
        assertEquals(1, page.querySelectorAll("#tb-column-viewer-style").size)
        val rows = rows(page)
        assertEquals(listOf("Draw", "1-9", "10-19", "20-29", "30-39", "40-49", "50-59", "60-69", "70-79", "80-90"), rows[0])
        // Numbers sharing a column are joined by a space in one cell, and 90 lands in the 80-90
        // column.
        assertEquals(listOf("Monday 14 December 2026", "4", "12 17", "23", "38", "41", "56", "67", "72", "80 90"), rows[1])
        assertEquals(listOf("Tuesday 15 December 2026", "1 9", "19", "28", "33", "45 47", "59", "61", "79", "88"), rows[2])
        assertEquals(4, rows.size)
        // A second tap on the button removes the viewer host, closing the viewer.
        page.getElementById("tb-column-viewer-fab").click<HtmlPage>()
        assertNull(page.getElementById("tb-column-viewer-host"))
    }

    @Test
    fun onlyLeafWholeNumbersFrom1To90AreBallsAndUnnamedDrawsAreNumbered() {
        val page = openViewer(
            "<html><body><div><p>0</p><p>91</p><p>7</p><p>3 4</p><p><b>12</b></p><p>5</p></div></body></html>"
        )
        // From the expected rows: 0 and 91 are out of range, "3 4" is not one whole number and the
        // paragraph wrapping b is not a leaf, so 7 and 5 form Draw 1 in ascending order and 12 is
        // expected as a separate Draw 2.
        assertEquals(listOf(listOf("Draw 1", "5 7", "", "", "", "", "", "", "", ""), listOf("Draw 2", "", "12", "", "", "", "", "", "", "")), rows(page).drop(1))
    }

    @Test
    fun pageWithoutBallsShowsNoDrawsMessage() {
        val page = openViewer("<html><head><title>Results</title></head><body><h1>No results</h1></body></html>")
        // With no balls, the viewer holds only this message.
        assertEquals("No draws found on this page.", page.getElementById("tb-column-viewer").textContent)
    }
}
