package com.studio.b8word.ebooker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import app.files.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Converts books through the conversion server stand-in, started as its README says.
 */
public class ConversionTest extends AppTest {
    private static final String SERVER = "com.studio.b8word.ebooker.server";
    private static Process server;
    private static String serverUrl;

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        int port = freePort();
        server = new ProcessBuilder("java", "stubs/conversion-server/ConversionServer.java", String.valueOf(port))
                .redirectErrorStream(true).start();
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        serverUrl = "http://localhost:" + port + "/";
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    private File epub(String name, String title) throws Exception {
        File text = file(title + ".txt", title + "\n\nOnce upon a time there was a small book.\n");
        File epub = FileUtils.getStorageFile(name, activity);
        run("ebook-convert", text.getPath(), epub.getPath(), "--title", title);
        return epub;
    }

    /** Picks the book and presses the FAB to convert it. */
    private void convert(File book) {
        System.setProperty(SERVER, serverUrl);
        pick(book);
        assertEquals("CONVERT", fabState());
        pressFab();
        assertEquals("CANCEL", fabState());
    }

    @Test
    public void anEpubBecomesAMobiReadyToSend() throws Exception {
        convert(epub("book.epub", "Small Book"));

        waitFor(() -> "SEND".equals(fabState()));
        assertEquals("book.mobi", shownName());
        String meta = run("ebook-meta", FileUtils.getStorageFile("book.mobi", activity).getPath());
        assertTrue(meta, meta.contains("Small Book"));
    }

    @Test
    public void failuresOfferARetryThatNeedsTheNetwork() throws Exception {
        convert(file("broken.epub", "not a zip"));
        waitFor(() -> "RETRY".equals(fabState()));

        pressFab();
        assertEquals("CONVERT", fabState());
        System.setProperty(SERVER, "http://localhost:" + freePort() + "/");
        pressFab();
        waitFor(() -> "RETRY".equals(fabState()));
        assertEquals(activity.getString(R.string.toast_connection_problem), ShadowToast.getTextOfLatestToast());

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        pressFab();
        assertEquals(activity.getString(R.string.toast_network_required), ShadowToast.getTextOfLatestToast());
        assertEquals("ADD", fabState());
    }

    @Test
    public void cancelStopsTheConversion() throws Exception {
        convert(epub("book.epub", "Small Book"));
        pressFab();
        assertEquals("ADD", fabState());

        Thread.sleep(5000);
        idle();
        assertEquals("ADD", fabState());
        assertEquals("", shownName());
    }
}
