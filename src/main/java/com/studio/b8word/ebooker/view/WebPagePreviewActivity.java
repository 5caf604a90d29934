/*
 * Opens the URL passed in the intent in a WebView and, when each page finishes, injects script
 * that returns the page markup through a JavaScript bridge. The bridge cleans that markup with
 * Jsoup, removes images and comments, stores it as a small UTF-8 document and switches the fab to
 * READY. Pressing the fab in READY writes the stored document to a cache file named after the URL
 * and returns its Uri as the activity result, while in CANCEL it stops loading. preview shows the
 * stored document in the same view, and reload fetches the live page again.
 */
package com.studio.b8word.ebooker.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.studio.b8word.ebooker.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.safety.Whitelist;

public class WebPagePreviewActivity extends Activity {
    private WebView webView;
    private ProgressBar progressBar;
    private FloatingActionButton fab;
    private PreviewState state;
    private String url;
    /**
     * Cleaned document from the latest finished load; it stays null until JsBridge first delivers,
     * which is also what moves state to READY.
     */
    private String html;
    /**
     * Scheme and host prefix of url, used by preview to resolve relative links; it stays null when
     * the pattern finds no match.
     */
    private String baseUrl;
    private FloatingActionButton previewButton;
    /**
     * Starts false; show and hide check it so each slide runs only on a real change and the button
     * does not drift.
     */
    private boolean previewButtonHidden;

    private enum PreviewState {CANCEL, READY}

    private class JsBridge {
        @JavascriptInterface
        public void processHtml(String html) {
            WebPagePreviewActivity.this.html = wrapInDocument(html);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    setFabState(PreviewState.READY);
                    hidePreviewButton();
                }
            });

        }
    }

    /**
     * Clears the cache so loads fetch fresh markup, enables JavaScript for the injected call and
     * registers the bridge before the first load.
     */
    private void configureWebView(final WebView webView) {
        webView.clearCache(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JsBridge(), "HTML_OUT");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Hands the loaded page markup over to the JavaScript bridge
                String event = "javascript:window.HTML_OUT.processHtml('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');";
                // Runs after every finished page, including pages reached by links inside the
                // view, and each run replaces html.
                webView.loadUrl(event);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                super.onPageStarted(view, url, icon);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                // Returning false lets the WebView load links itself, so navigation stays in this
                // view.
                return false;
            }
        });
    }

    /**
     * Same fade-and-swap as the converter view's fab: records READY or CANCEL so the fab method
     * knows whether to save or stop.
     */
    private void setFabState(PreviewState state) {
        fab.setEnabled(false);
        ObjectAnimator animator = ObjectAnimator.ofFloat(fab, "imageAlpha", 1, 0);
        animator.setDuration(1000);
        animator.start();

        switch (state) {
            case READY:
                fab.setImageResource(R.drawable.ic_done_black_24dp);
                this.state = PreviewState.READY;
                break;
            case CANCEL:
                fab.setImageResource(R.drawable.ic_clear_black_24dp);
                this.state = PreviewState.CANCEL;
                break;
        }

        animator = ObjectAnimator.ofFloat(fab, "imageAlpha", 0, 1);
        animator.setDuration(500);
        animator.start();
        fab.setEnabled(true);
    }

    private String wrapInDocument(String html) {
        // Jsoup's relaxed whitelist drops scripts and other unlisted markup; the regexes then
        // strip img tags, their escaped text and HTML comments, and the meta charset it adds is
        // what extractCharset later finds.
        String doc = Jsoup.clean(html, Whitelist.relaxed());
        return "<!DOCTYPE html>\n" +
                "<html>\n" +
                "<head><meta charset=\"utf-8\"></head>\n" +
                "<body>\n" +
                doc.replaceAll("(?s)<img.*?>", "")
                        .replaceAll("(?s)&lt;img.+?&gt;", "")
                        .replaceAll("(?s)<!--.+?-->", "")
                + "\n" + "</body>\n" +
                "</html>\n";
    }

    private void showPreviewButton() {
        if (!previewButtonHidden) return;

        previewButtonHidden = false;
        // 70 dp in pixels; on a screen with density 2.0, the button moves 140 px.
        float dp70 = 70 * this.getResources().getDisplayMetrics().density;
        ObjectAnimator positionAnimator = ObjectAnimator.ofFloat(previewButton, "x", previewButton.getX(),
                previewButton.getX() + dp70);
        ObjectAnimator rotationAnimator = ObjectAnimator.ofFloat(previewButton, "rotation", 0, 2 * 360);
        positionAnimator.setDuration(500);
        rotationAnimator.setDuration(500);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(positionAnimator).with(rotationAnimator);
        animatorSet.start();
    }

    /**
     * Returns the quoted value after the first charset=" or UTF-8 when charset= is absent; for
     * html built by wrapInDocument, the wrapper's own meta tag comes first, giving utf-8.
     */
    private String extractCharset(String html) {
        String charset;
        if (html.indexOf("charset=") > 0) {
            int firstIndex = html.indexOf("charset=\"") + 9;
            charset = html.substring(firstIndex, html.indexOf("\"", firstIndex));
        } else charset = "UTF-8";
        return charset;
    }

    private void hidePreviewButton() {
        if (previewButtonHidden) return;

        previewButtonHidden = true;
        float dp70 = 70 * this.getResources().getDisplayMetrics().density;
        ObjectAnimator positionAnimator = ObjectAnimator.ofFloat(previewButton, "x", previewButton.getX(),
                previewButton.getX() - dp70);
        ObjectAnimator rotationAnimator = ObjectAnimator.ofFloat(previewButton, "rotation", 0, -2 * 360);
        positionAnimator.setDuration(500);
        rotationAnimator.setDuration(500);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(positionAnimator).with(rotationAnimator);
        animatorSet.start();
    }

    /**
     * Turns a URL's last path segment into a file name; for example, "site/docs/My%20Page/" loses
     * the trailing slash, keeps "My%20Page", decodes to "My Page" and becomes "My Page.html", and
     * a decode failure keeps the raw segment.
     */
    public String toHtmlFileName(String urlString) {
        if (urlString.endsWith("/")) {
            urlString = urlString.substring(0, urlString.length() - 1);
        }
        if (urlString.lastIndexOf("/") != -1) {
            urlString = urlString.substring(urlString.lastIndexOf("/") + 1);
        }
        try {
            urlString = URLDecoder.decode(urlString, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        if (!urlString.endsWith(".html")) {
            urlString = urlString + ".html";
        }
        return urlString;
    }

    public void saveAndFinish() {
        // The name depends only on the last segment, so URLs that end the same share one cache
        // file, and an existing file is replaced.
        File file = new File(getCacheDir().getPath() + "/" + toHtmlFileName(url));
        BufferedWriter bufferedWriter = null;
        try {
            if (file.exists()) {
                file.delete();
            }
            // If the file cannot be created, the result is RESULT_CANCELED but the activity stays
            // open.
            if (!file.createNewFile()) {
                setResult(RESULT_CANCELED);
                return;
            }
            bufferedWriter = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(file), Charset.forName("UTF-8")));
            bufferedWriter.write(new String(html.getBytes(extractCharset(html))));
            bufferedWriter.flush();
        } catch (IOException e) {
            e.printStackTrace();
            setResult(RESULT_CANCELED);
            return;
        } finally {
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // On success, the caller receives a file Uri for the cached page and the activity closes.
        Intent data = new Intent();
        data.setData(Uri.fromFile(file));
        setResult(RESULT_OK, data);
        finish();
    }

    public void fab(View v) {
        // READY saves the stored html and returns it; CANCEL stops the current load and hides the
        // progress bar without changing state.
        switch (state) {
            case READY:
                saveAndFinish();
                break;
            case CANCEL:
                webView.stopLoading();
                progressBar.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preview_activity);
        // Starts in CANCEL so the fab can stop loading until the bridge delivers the markup.
        state = PreviewState.CANCEL;
        url = getIntent().getStringExtra("com.studio.bit8word.url_key");
        progressBar = findViewById(R.id.id_progress_bar);
        webView = findViewById(R.id.id_webView);
        fab = findViewById(R.id.id_fab);
        previewButton = findViewById(R.id.id_preview_button);

        Pattern urlPattern = Pattern.compile("(https?://.+?/)");
        Matcher urlMatcher = urlPattern.matcher(url);
        if (urlMatcher.find()) {
            baseUrl = urlMatcher.group(1);
        }

        configureWebView(webView);
        webView.loadUrl(url);
    }

    public void preview(View v) {
        // Shows the cleaned html in place of the live page, resolving relative links against
        // baseUrl.
        webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
    }

    public void reload(View v) {
        // Loads the live page again, puts the fab back to CANCEL and slides the preview button
        // back into view until new markup arrives.
        webView.loadUrl(url);
        setFabState(PreviewState.CANCEL);
        showPreviewButton();
    }
}
