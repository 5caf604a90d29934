/*
 * Feeds copied addresses to the main screen by long-pressing the name view and checks what
 * follows. A reachable HTML page opens the preview screen, whose cleaned HTML comes back as a book
 * ready to send. An empty clipboard, text with no address, a non-HTML content type or an
 * unreachable host each end in a toast. A local HttpServer, started once for the class, answers
 * the two paths with only a Content-Type header, so the content type alone decides what the app
 * does with each address.
 */
package com.studio.b8word.ebooker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.studio.b8word.ebooker.view.WebPagePreviewActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class WebPageTest extends AppTest {
    /**
     * Markup handed to the preview's bridge: its script and image must be dropped from the kept
     * book, while its headings and text must stay.
     */
    private static final String PAGE = "<head><title>A page</title><script>alert('hi')</script></head>"
            + "<body><h1>Chapter One</h1><p>Some text.</p><img src=\"cover.png\"><h2>Part Two</h2></body>";
    private static HttpServer server;
    private static String site;

    @BeforeClass
    public static void serve() throws Exception {
        // Port 0 lets the system choose a free port; site records the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (String path : new String[] {"/page.html", "/book.zip"}) {
            server.createContext(path, exchange -> {
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".zip") ? "application/zip" : "text/html");
                // A length of -1 sends the headers with no body, so only the Content-Type reaches
                // the app.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            });
        }
        server.start();
        site = "http://localhost:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    private void copyAndLongPress(String text) {
        // A null text leaves the clipboard untouched, and it is empty on a new screen.
        if (text != null) {
            ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText("address", text));
        }
        activity.findViewById(R.id.id_displayed_name).performLongClick();
    }

    @Test
    public void aCopiedPageIsPreviewedAndKeptAsABook() throws Exception {
        // The address sits among other words, so the app has to find it within the copied text.
        copyAndLongPress("Read this: " + site + "/page.html");
        // The address is checked asynchronously, so the test waits until the preview has been
        // started for a result.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent preview = shadowOf(activity).getNextStartedActivityForResult().intent;
        WebPagePreviewActivity page = Robolectric.buildActivity(WebPagePreviewActivity.class, preview).setup().get();
        WebView web = page.findViewById(R.id.id_webView);
        assertEquals(site + "/page.html", shadowOf(web).getLastLoadedUrl());

        // Calls processHtml on the bridge the preview registered as HTML_OUT, the way the page's
        // script would hand over its HTML. Reflection with setAccessible works even though the
        // bridge's class may not be public.
        Object bridge = shadowOf(web).getJavascriptInterface("HTML_OUT");
        Method processHtml = bridge.getClass().getMethod("processHtml", String.class);
        processHtml.setAccessible(true);
        processHtml.invoke(bridge, "<head>" + PAGE + "</head>");
        idle();
        page.findViewById(R.id.id_fab).performClick();
        Intent kept = shadowOf(page).getResultIntent();
        // Hands the preview's result back to the main screen, as the system would on return.
        shadowOf(activity).receiveResult(preview, shadowOf(page).getResultCode(), kept);
        idle();

        assertEquals("SEND", fabState());
        assertEquals("page.html", shownName());
        String html = new String(Files.readAllBytes(new File(kept.getData().getPath()).toPath()));
        assertTrue(html, html.contains("<h1>Chapter One</h1>") && html.contains("Some text.") && html.contains("<h2>"));
        assertFalse(html, html.contains("script") || html.contains("alert") || html.contains("img"));
    }

    @Test
    public void theClipboardAndTheAddressChooseTheToast() throws Exception {
        copyAndLongPress(null);
        assertEquals(activity.getString(R.string.toast_empty_clipboard), ShadowToast.getTextOfLatestToast());
        copyAndLongPress("no address here");
        assertEquals(activity.getString(R.string.toast_unsupported_format), ShadowToast.getTextOfLatestToast());

        // The reset keeps the waits below from being met by the unsupported-format toast already
        // shown.
        ShadowToast.reset();
        copyAndLongPress(site + "/book.zip");
        waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.toast_unsupported_format)));
        // An address the test expects to be unreachable; none of these cases may start a preview.
        copyAndLongPress("http://localhost:1/page.html");
        waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.toast_file_not_reachable)));
        assertEquals(null, shadowOf(activity).peekNextStartedActivityForResult());
    }
}
