/*
 * Drives FileHasher over a temporary store folder and checks the fh-state it reports as the cache
 * entry goes from missing to a plain file, an empty folder tree and a folder with one file.
 */
package com.soldenor.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileHasherTest {

    @TempDir
    Path store;

    /**
     * Each call uses a fresh concurrent map, since the hasher fills it asynchronously; waiting on
     * fh-state returns once the run has reported.
     */
    private Map<String, String> hash() throws InterruptedException {
        Map<String, String> parameters = new ConcurrentHashMap<>();
        new FileHasher(parameters, store.toFile()).computeIfConfigured();
        TestSupport.waitFor(() -> parameters.get("fh-state"));
        return parameters;
    }

    @Test
    void stateFollowsTheCacheFolder() throws Exception {
        assertEquals("nostore", hash().get("fh-state"));

        Path cache = Files.writeString(store.resolve("cache"), "a file, not a folder");
        assertEquals("nodir", hash().get("fh-state"));

        Files.delete(cache);
        Files.createDirectories(cache.resolve("sub"));
        assertEquals("nofiles", hash().get("fh-state"));

        Files.writeString(cache.resolve("a.txt"), "abc");
        Map<String, String> parameters = hash();
        assertEquals("complete", parameters.get("fh-state"));
        assertEquals("SHA-256", parameters.get("fh-mode"));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", parameters.get("fh:a.txt"));
        // A subfolder gets no fh: entry of its own.
        assertEquals(null, parameters.get("fh:sub"));
    }
}
