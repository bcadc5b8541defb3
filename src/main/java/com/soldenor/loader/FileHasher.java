package com.soldenor.loader;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FileHasher {

    private static final String STATE_KEY = "fh-state";
    /**
     * Tried in order, and the first one the runtime provides is used.
     */
    private static final String[] MDS_SUPPORTED = {"SHA-256", "SHA-1", "MD5"};
    private final CacheWalker walker;

    FileHasher(Map<String, String> parameters, File cacheDir) {
        String md = determineMode();
        // fh-mode is always written. With no provider, fh-state is set as well and no walker
        // exists, so computeIfConfigured does nothing.
        parameters.put("fh-mode", md == null ? "noprovider" : md);
        if (md == null) {
            parameters.put(STATE_KEY, "noprovider");
        }
        this.walker = md == null
                ? null
                : new CacheWalker(parameters, cacheDir, md);
    }

    boolean isConfigured() {
        return this.walker != null;
    }

    public void computeIfConfigured() {
        if (isConfigured()) {
            // Runs asynchronously and the caller does not wait, so entries appear in the map over
            // time.
            walker.start();
        }
    }

    private static String determineMode() {
        for (String m : MDS_SUPPORTED) {
            try {
                MessageDigest digest = MessageDigest.getInstance(m);
                return digest.getAlgorithm();
            } catch (NoSuchAlgorithmException ignored) {

            }
        }
        return null;
    }

    private static class CacheWalker extends Thread {

        private final File dir;
        private final String md;
        private final Map<String, String> parameters;

        public CacheWalker(Map<String, String> parameters, File dir, String md) {
            this.parameters = parameters;
            // Looks in the cache subdirectory of the given directory, not in the directory itself.
            this.dir = new File(dir, "cache");
            this.md = md;
        }

        @Override
        public void run() {
            try {
                if (!this.dir.exists()) {
                    this.parameters.put(STATE_KEY, "nostore");
                    return;
                }
                if (!this.dir.isDirectory()) {
                    this.parameters.put(STATE_KEY, "nodir");
                    return;
                }
                List<String[]> results = new ArrayList<>();
                // Only direct children are visited, and put skips subdirectories instead of
                // descending into them.
                for (File f : this.dir.listFiles()) {
                    put(f, md, results);
                }
                if (results.isEmpty()) {
                    this.parameters.put(STATE_KEY, "nofiles");
                    return;
                }
                // Hashes are published only after every file was processed, and complete is the
                // last value written.
                for (String[] result : results) {
                    this.parameters.put("fh:" + result[0], result[1]);
                }
                this.parameters.put(STATE_KEY, "complete");
            } catch (Exception e) {
                // Any exception is recorded in fh-state as err - followed by its message.
                this.parameters.put(STATE_KEY, "err - " + e.getMessage());
            }
        }
    }

    private static void put(File file, String algorithm, List<String[]> results) {
        if (file.isDirectory()) {
            return;
        }
        String name = file.getName();
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            // Reads the whole file into memory before digesting it.
            byte[] array = md.digest(Files.readAllBytes(file.toPath()));
            StringBuilder sb = new StringBuilder(512);
            for (int i = 0; i < array.length; ++i) {
                // Or-ing with 0x100 forces three hex digits, so substring(1, 3) keeps a leading
                // zero: byte 0x0A becomes 10a and then 0a.
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1, 3));
            }
            results.add(new String[]{name, sb.toString()});
        } catch (Exception e) {
            // A file that cannot be hashed is left out of the results, while the other files still
            // count.
            System.out.println("Unable to generate hash for file: " + name + ", " + e.getMessage());
        }
    }
}
