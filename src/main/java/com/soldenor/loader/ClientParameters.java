/*
 * Fetches the client configuration as key=value lines from the parameters URL while updating the
 * progress bar, and falls back to fixed offline defaults when nothing was read.
 */
package com.soldenor.loader;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

public class ClientParameters {

    private final ComponentProgressBar progressBar;
    public ClientParameters(ComponentProgressBar progressBar) {
        this.progressBar =  progressBar;
    }

    public Map<String, String> load() {
        progressBar.draw("Getting client configuration...", 0);

        Map<String, String> parameters = new HashMap<>();
        Map<String, String> out = new HashMap<>();
        BufferedReader reader = null;
        try {
            URLConnection conn = URLUtils.createURLConnection(LoaderConfig.PARAMETERS_URL);
            progressBar.draw("Getting client configuration...", 50);
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }
                // The limit of 2 keeps any further '=' in the value, so a=b=c maps a to b=c. A
                // line without '=' throws and ends the whole read.
                String[] vals = line.split("=", 2);
                parameters.put(vals[0], vals[1]);
            }

            try {
                reader.close();
            } catch (Exception ignored) {

            }

            // Entries are copied only after the whole body parsed, so any failure leaves out empty
            // rather than half filled.
            out.putAll(parameters);
        } catch (Exception e) {
            FileDownloader.close(reader);
            e.printStackTrace();
        }

        progressBar.draw("Getting client configuration...", 100);

        if (out.isEmpty()) {
            loadDefaults(out);
        }
        return out;
    }

    /**
     * The defaults set offline, which makes ClientInitialize take the newest cached jar instead of
     * downloading one.
     */
    private void loadDefaults(Map<String, String> out) {
        out.put("offline", "true");
        out.put("main_class", "com.rw.client.EmbedPanel.class");
        out.put("jar_download", "http://www.gameportal.example/download/client.jar");
        out.put("code_base", "http://www.gameportal.example");
    }
}
