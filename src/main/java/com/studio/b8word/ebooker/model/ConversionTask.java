package com.studio.b8word.ebooker.model;

import app.files.FileUtils;
import app.presenter.PresenterImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Converts a book on the conversion server and reports each step to the presenter.
 * One request: a POST of the book to the server with its name in the query ("?name=book.epub"),
 * answered with 200 and the converted book, named in Content-Disposition
 * ("attachment; filename*=UTF-8''book.mobi"), or with an error status.
 */
public class ConversionTask implements Runnable {
    private final PresenterImpl presenter;
    private InputStream stream;
    private String name;
    private long size;

    public ConversionTask(PresenterImpl presenter) {
        this.presenter = presenter;
    }

    public void setStream(InputStream stream) {
        this.stream = stream;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /**
     * Reports to the presenter unless the conversion was cancelled.
     */
    private boolean report(String... status) {
        if (Thread.currentThread().isInterrupted()) {
            return false;
        }
        presenter.onConversionStatus(status);
        return true;
    }

    private boolean upload(HttpURLConnection connection) throws IOException {
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setFixedLengthStreamingMode(size);
        try (OutputStream output = connection.getOutputStream()) {
            if (!report("connection_successful") || !report("in_progress_conversion")) {
                return false;
            }
            byte[] buffer = new byte[8192];
            long sent = 0;
            long percent = -1;
            int read;
            while ((read = stream.read(buffer)) != -1) {
                output.write(buffer, 0, read);
                sent += read;
                long now = sent * 100 / size;
                if (now != percent) {
                    percent = now;
                    if (!report("percent", String.valueOf(percent))) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            // the conversion server: this machine unless the system property says otherwise
            String server = System.getProperty("com.studio.b8word.ebooker.server", "http://localhost:8080/");
            connection = (HttpURLConnection) new URL(server + "?name=" + URLEncoder.encode(name, "UTF-8"))
                    .openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(300000);
            if (!upload(connection)) {
                return;
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                report("error");
                return;
            }
            if (!report("downloading")) {
                return;
            }
            String disposition = connection.getHeaderField("Content-Disposition");
            File book = presenter.resolveFile(
                    URLDecoder.decode(disposition.substring(disposition.indexOf("''") + 2), "UTF-8"));
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(book)) {
                FileUtils.copyStream(input, output);
            }
            report("finished_conversion", book.getPath());
        } catch (IOException ex) {
            report("server_no_response");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            try {
                stream.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
}
