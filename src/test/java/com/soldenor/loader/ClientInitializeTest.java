/*
 * Runs ClientInitialize.init against a store folder under a temporary user.home, with the portal
 * either reachable through the test proxy or unreachable, and checks which cached jar the client
 * class is loaded from. Each test passes the shared exceptions list into init and reads back what
 * was gathered. The helpers compare the loaded instance's code source with a cache file and count
 * the process's open handles on a file.
 */
package com.soldenor.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientInitializeTest {

    @TempDir
    Path home;

    private final List<String> exceptions = new ArrayList<>();

    /**
     * Counts the entries of /proc/self/fd whose links resolve to this file's canonical path, so it
     * needs a Linux /proc; two open streams on the jar, for example, give 2.
     */
    private static int openHandles(File file) throws IOException {
        String path = file.getCanonicalPath();
        int open = 0;
        for (File fd : new File("/proc/self/fd").listFiles()) {
            open += fd.getCanonicalPath().equals(path) ? 1 : 0;
        }
        return open;
    }

    private static URL loadedFrom(ClientInitialize client) {
        Object instance = client.getInstanceAs();
        return instance.getClass().getProtectionDomain().getCodeSource().getLocation();
    }

    @Test
    void offlineWithoutACachedClientFindsNoOldVersion() {
        // A mutable copy, since init writes oldversionnotfound into the map it is given and a
        // Map.of map would refuse that.
        Map<String, String> parameters = new HashMap<>(Map.of("offline", "true"));
        ClientInitialize client = new ClientInitialize(new ComponentProgressBar(null, Color.BLACK));
        assertFalse(client.init(null, TestSupport.home(home), parameters, exceptions));
        assertEquals("true", parameters.get("oldversionnotfound"));
    }

    @Test
    void offlineLoadsTheNewestCachedClient() throws Exception {
        File store = TestSupport.home(home);
        store.mkdirs();
        Files.copy(TestSupport.CLIENT_JAR, store.toPath().resolve("client_cache1.dat"));
        // There are two cached copies, numbered 1 and 3, and the test expects init to load number
        // 3.
        Files.copy(TestSupport.CLIENT_JAR, store.toPath().resolve("client_cache3.dat"));
        // With the portal unreachable, ClientParameters.load gives the offline defaults, so init
        // has to fall back to the cache.
        TestSupport.portalUnreachable();
        ComponentProgressBar progressBar = TestSupport.shownProgressBar();
        ClientInitialize client = new ClientInitialize(progressBar);

        assertTrue(client.init(null, store, new ClientParameters(progressBar).load(), exceptions));
        assertEquals(new File(store, "client_cache3.dat").toURI().toURL(), loadedFrom(client));
    }

    @Test
    void aClientAlreadySavedIsNotDownloadedAgain() throws Exception {
        File store = TestSupport.home(home);
        store.mkdirs();
        Path saved = Files.copy(TestSupport.CLIENT_JAR, store.toPath().resolve("client_cache2.dat"));
        // The modification time is set to zero so that a second download over the file would show
        // up as a changed time.
        Files.setLastModifiedTime(saved, FileTime.fromMillis(0));
        TestSupport.usePortal(TestSupport.EMBED_PANEL);
        ComponentProgressBar progressBar = TestSupport.shownProgressBar();
        ClientInitialize client = new ClientInitialize(progressBar);

        assertTrue(client.init(null, store, new ClientParameters(progressBar).load(), exceptions));
        assertEquals(0, Files.getLastModifiedTime(saved).toMillis());
        assertEquals(saved.toUri().toURL(), loadedFrom(client));
    }

    @Test
    void aMainClassThatTheJarLacksFailsAfterItsRetries() throws Exception {
        // The portal's config names a main class that the served jar does not contain.
        TestSupport.usePortal("com.rw.client.Missing.class");
        ComponentProgressBar progressBar = TestSupport.shownProgressBar();
        File store = TestSupport.home(home);

        assertFalse(new ClientInitialize(progressBar).init(null, store, new ClientParameters(progressBar).load(), exceptions));
        // A failing run leaves twelve entries, and the last is a ClassNotFoundException for the
        // missing class.
        assertEquals(12, exceptions.size());
        assertTrue(exceptions.get(11).startsWith("java.lang.ClassNotFoundException: com.rw.client.Missing"), exceptions.get(11));
        // each failed try closes its class loader, so the jar is not left open
        assertEquals(0, openHandles(new File(store, "client_cache2.dat")));
    }
}
