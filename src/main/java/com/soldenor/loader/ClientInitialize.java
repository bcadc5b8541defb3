/*
 * Works out which client jar file to use, downloads it when it is missing or after a failed load,
 * and creates the jar's main class through a new URLClassLoader. init takes the jar from the
 * jar_savepath parameter. When offline is set or that parameter is absent, it uses the highest
 * numbered client_cache file in the directory instead. Each failure is added as stack trace text
 * to the caller's exceptions list. The attempts counter and the loaded instance are fields, so
 * they carry over from one init call to the next.
 */
package com.soldenor.loader;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClientInitialize {

    private final ComponentProgressBar progressBar;
    private final FileDownloader downloader;
    /**
     * Counts failed load attempts over the whole life of this object, not per init call.
     */
    private int attempts = 0;

    private Object loadedInstance;

    public ClientInitialize(ComponentProgressBar progressBar) {
        this.progressBar = progressBar;
        this.downloader = new FileDownloader(progressBar);
    }

    public boolean init(FileHasher hashes, File dir, Map<String, String> parameters, List<String> exceptions) {
        if (!dir.exists()) {
            dir.mkdir();
        }

        boolean isOffline = parameters.containsKey("offline");
        String jarpath = isOffline ? null : parameters.get("jar_savepath");
        // With offline set, jar_savepath is ignored, so the newest cached jar is used even when a
        // save path is given.
        File output = !isOffline && jarpath != null
                ? new File(dir, jarpath)
                : findLatestJar(dir);

        if (output == null) {
            parameters.put("oldversionnotfound", "true");
            return false;
        }

        String input = parameters.get("jar_download");
        // main_class must be present. A trailing .class is dropped, so
        // com.rw.client.EmbedPanel.class becomes com.rw.client.EmbedPanel.
        String mainClass = parameters.get("main_class").replaceAll("\\.class$", "");

        // A successful earlier call returns here without downloading or loading again, but only
        // after a jar file was resolved above.
        if (loadedInstance != null) {
            return true;
        }

        if (!exceptions.isEmpty()) {
            progressBar.draw("Retrying the initialization of client...", 1);
        } else {
            progressBar.draw("Initializing client..", 1);
        }

        try {
            System.out.println(LoaderConfig.LOADER_VERSION + " - Path: " + output + " redownload: " + (!downloader.hasFile(output) || !exceptions.isEmpty()));

            while (true) {
                // Once an exception has been recorded, every further pass downloads again and
                // overwrites the file that failed to load.
                if (!downloader.hasFile(output) || !exceptions.isEmpty()) {
                    downloader.download("Getting client code....",
                            "Downloading client code",
                            "Setupping client",
                            "Finished setupping client...",
                            output, input);
                }
                URLClassLoader urlClassLoader = null;
                try {
                    URL[] urls = new URL[] {output.toURI().toURL()};
                    urlClassLoader = new URLClassLoader(urls);
                    Class<?> clazz = urlClassLoader.loadClass(mainClass);
                    loadedInstance = clazz.getConstructor().newInstance();
                    // On success the class loader stays open, because the instance's classes are
                    // served from it.
                    return true;
                } catch (Throwable ex) {
                    FileDownloader.close(urlClassLoader);
                    ex.printStackTrace();
                    // attempts is compared before it is incremented. On a fresh object the first
                    // eleven failures raise it from 0 to 11, and the twelfth failure sees 11 > 10
                    // and returns false.
                    exceptions.add(toString(ex));

                    // avoid going to indefinite loop
                    if (attempts++ > 10 && !exceptions.isEmpty()) {
                        return false;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            exceptions.add(toString(ex));
        }
        return false;
    }

    /**
     * Unchecked cast: a wrong type shows up as ClassCastException where the caller assigns the
     * result, and the result is null if init never succeeded.
     */
    @SuppressWarnings( { "unchecked", "TypeParameterHidesVisibleType" })
    public <T>T getInstanceAs() {
        return (T) loadedInstance;
    }

    /**
     * Captures the full stack trace text, which is what the exceptions list holds and what the
     * error dialog later shows.
     */
    private String toString(Throwable ex) {
        StringWriter writer = new StringWriter();
        ex.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * Accepts names of the form client_cache<number>.dat. For client_cache12.dat the prefix ends
     * at 12 and the suffix starts at 14, giving version 12. client_cache.dat is skipped because
     * its suffix does not start after the prefix.
     */
    private File findLatestJar(File cache) {
        try {
            // listFiles gives null for a missing or non-directory path, and the exception that
            // follows also makes this method return null.
            File[] files = cache.listFiles();
            String prefix = "client_cache";
            String suffix = ".dat";
            Map<Integer, File> clients = new HashMap<>();

            for (File f : files) {
                String fileName = f.getName();
                int sIndex = fileName.indexOf(prefix);
                int eIndex = fileName.indexOf(suffix);
                if (sIndex == 0 && eIndex > prefix.length()) {
                    // A non-numeric middle such as client_cacheX.dat throws here, and through the
                    // outer catch the whole search returns null.
                    int version = Integer.parseInt(fileName.substring(sIndex + prefix.length(), eIndex));
                    System.out.println("Found client: " + fileName + " -> " + version);
                    // Two names that parse to the same number, such as client_cache07.dat and
                    // client_cache7.dat, keep whichever file is listed later.
                    clients.put(version, f);
                }
            }

            int highestVersion = -1;
            File highestFile = null;

            for (Map.Entry<Integer, File> entry : clients.entrySet()) {
                if (highestVersion < entry.getKey()) {
                    highestVersion = entry.getKey();
                    highestFile = entry.getValue();
                }
            }

            return highestFile;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
