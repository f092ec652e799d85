/*
 * Prints a walkthrough of one page load. It shows the URL the activity first loads, how many
 * scripts were injected and whether the viewer style was added, then the viewer's rows after
 * tapping the button. Last comes any URL the app moved to once its posted work ran.
 */
package com.example

import android.os.Looper
import java.io.File
import org.htmlunit.html.HtmlPage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

/**
 * The README's start: runs MainActivity under Robolectric and plays the WebView's part for one
 * page, the HTML file named by -Dpage (default the stand-in history page). Not a test.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val webView = Robolectric.buildActivity(MainActivity::class.java).setup().get().webView()
        val browser = Shadow.extract<HtmlUnitWebView>(webView)
        val url = browser.lastLoadedUrl
        println("Loaded: $url")
        browser.load(webView, url, File(System.getProperty("page", "stubs/telly-bingo-history.html")).readText())
        println("Injected: ${browser.scripts.size} script(s), style ${browser.page.getElementById("tb-column-viewer-style") != null}")
        val fab = browser.page.getElementById("tb-column-viewer-fab")
        // A page where nothing was injected has no button, so the viewer step is skipped.
        if (fab != null) {
            println("Tapped: ${fab.textContent}")
            fab.click<HtmlPage>()
            val viewer = browser.page.getElementById("tb-column-viewer")
            val rows = viewer.getElementsByTagName("tr").map { row -> row.childElements.joinToString(" | ") { it.textContent } }
            // A viewer without rows shows its message text instead.
            println(if (rows.isEmpty()) viewer.textContent else rows.joinToString("\n"))
        }
        // Idling after the tap lets loads the app posted, such as leaving an error page, happen
        // before the final URL check.
        shadowOf(Looper.getMainLooper()).idle()
        if (browser.lastLoadedUrl != url) println("Moved to: ${browser.lastLoadedUrl}")
    }
}
