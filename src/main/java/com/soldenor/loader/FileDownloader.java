/*
 * Streams a URL's body into a local file while showing progress messages. It also offers helpers
 * that close or flush streams, skipping nulls and printing errors.
 */
package com.soldenor.loader;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URLConnection;

public class FileDownloader {

    private final ComponentProgressBar progressBar;

    public FileDownloader(ComponentProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    /**
     * Checks only that the file exists, so a partial or outdated file still counts as present.
     */
    public boolean hasFile(File output) {
        return output.exists();
    }

    public boolean download(String firstMsg, String downloadMsg, String setupMsg, String finalMsg, File output, String input) throws SocketTimeoutException {
        return download(firstMsg, downloadMsg, setupMsg, finalMsg, output, input, null);
    }

    public boolean download(String firstMsg, String downloadMsg, String setupMsg, String finalMsg, File output, String input, Runnable action) throws SocketTimeoutException {
        progressBar.draw(firstMsg, 1);
        // The optional action runs before connecting, and anything it throws is ignored.
        if (action != null) {
            try {
                action.run();
            } catch (Exception ignored) {

            }
        }

        InputStream reader = null;
        FileOutputStream writer = null;
        try {
            System.out.println("INPUT: " + input);
            URLConnection conn = URLUtils.createURLConnection(input);
            reader = conn.getInputStream();
            int length = conn.getContentLength();
            int numWritten = 0;
            byte[] buffer = new byte[LoaderConfig.BUFFER_SIZE];
            writer = new FileOutputStream(output);

            int bytesRead;
            while ((bytesRead = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, bytesRead);
                numWritten += bytesRead;
                // Content length is -1 when the server does not send it, which keeps the bar at 0.
                // Otherwise, with 50000 of 200000 bytes written, it shows 25%.
                int percent = length > 0 ? (int) ((double) numWritten / length * 100.0) : 0;
                progressBar.draw(downloadMsg + " " + percent + "%", percent);
            }

            // Streams are closed before the final message. On failure the catch closes them and
            // returns false, and any bytes already written stay in output.
            close(reader, writer);
            progressBar.draw(finalMsg, 100);
            return true;
        } catch (Exception e) {
            close(reader, writer);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Each argument is closed on its own: a null is skipped, and a failing close is printed
     * without stopping the rest.
     */
    public static void close(Closeable... acs) {
        for (Closeable ac : acs) {
            if (ac != null) {
                try {
                    ac.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void flush(OutputStream out) {
        if (out != null) {
            try {
                out.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
