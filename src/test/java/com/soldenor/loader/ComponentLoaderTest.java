/*
 * Starts the whole loader through LoaderDesktop.main and checks what the user sees: the client
 * panel replacing the progress bar, the update prompt, and the error dialogs with their copy
 * buttons. Windows are found by title and polled until shown, and each button's result is read
 * back from the system clipboard.
 */
package com.soldenor.loader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.Applet;
import java.awt.Window;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ComponentLoaderTest {

    @TempDir
    Path home;

    /**
     * Disposes every window after a test, so that a later lookup by title cannot find a frame or
     * dialog left over from an earlier test.
     */
    @AfterEach
    void closeWindows() {
        for (Window window : Window.getWindows()) {
            window.dispose();
        }
    }

    private static JFrame start() throws InterruptedException {
        LoaderDesktop.main(new String[0]);
        return (JFrame) TestSupport.window(LoaderConfig.WINDOW_TITLE);
    }

    @Test
    void theClientFromThePortalReplacesTheProgressBar() throws Exception {
        Path store = TestSupport.home(home).toPath();
        // One three-byte file under cache gives the hasher something to report as fh:a.txt, and
        // the expected value is the SHA-256 of abc.
        Files.createDirectories(store.resolve("cache"));
        Files.writeString(store.resolve("cache/a.txt"), "abc");
        TestSupport.usePortal(TestSupport.EMBED_PANEL);

        JFrame frame = start();
        // Waits for an applet that already holds components, that is, one whose init has run and
        // added its labels.
        Applet applet = TestSupport.waitFor(() -> TestSupport.all(frame.getContentPane(), Applet.class).stream()
                .filter(a -> a.getComponentCount() > 0).findFirst().orElse(null));

        assertEquals(3, frame.getIconImages().size());
        assertEquals(0, TestSupport.all(frame.getContentPane(), ComponentProgressBar.class).size());
        // The served config saves the client as client_cache2.dat, as the jar_savepath check
        // shows; that file must match client.jar byte for byte and be where the applet class came
        // from.
        Path saved = store.resolve("client_cache2.dat");
        assertArrayEquals(Files.readAllBytes(TestSupport.CLIENT_JAR), Files.readAllBytes(saved));
        assertEquals(saved.toUri().toURL(), applet.getClass().getProtectionDomain().getCodeSource().getLocation());
        assertEquals("client_cache2.dat", applet.getParameter("jar_savepath"));
        assertEquals(new URL(LoaderConfig.CODE_BASE), applet.getCodeBase());
        // This is polled because the hash can be posted after the applet is already shown.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", TestSupport.waitFor(() -> applet.getParameter("fh:a.txt")));
    }

    @Test
    void aLoaderUpdateThatCannotBeDownloadedGoesOnToTheClient() throws Exception {
        // run from a jar, as users run it; the portal names a newer loader but serves no loader jar
        Path jar = home.resolve("loader.jar");
        // Packs target/classes into a jar so that the loader's code source is a file rather than a
        // folder; LoaderUpdaterTest shows that from a folder the update stops before any download.
        Path classes = Path.of("target/classes");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar)); Stream<Path> files = Files.walk(classes)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                out.putNextEntry(new JarEntry(classes.relativize(file).toString()));
                Files.copy(file, out);
            }
        }
        TestSupport.home(home);
        // Raises the served loader_version above the 1.11 that LoaderUpdaterTest prints; the site
        // holds no loader.jar, so that download gets a 404.
        TestSupport.usePortal("loader_version=1.11", "loader_version=1.12");
        // With the platform loader as parent, LoaderDesktop and what it loads come from the jar
        // rather than the test classpath; the Object cast passes the array as the single argument
        // instead of spreading it as varargs.
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, ClassLoader.getPlatformClassLoader());
        loader.loadClass(LoaderDesktop.class.getName()).getMethod("main", String[].class).invoke(null, (Object) new String[0]);

        SwingUtilities.invokeAndWait(TestSupport.window("Updater - New version available!")::dispose);
        JFrame frame = (JFrame) TestSupport.window(LoaderConfig.WINDOW_TITLE);
        TestSupport.waitFor(() -> TestSupport.all(frame.getContentPane(), Applet.class).stream().findFirst().orElse(null));
    }

    @Test
    void withoutPortalOrCachedClientTheLinksToCheckAreOffered() throws Exception {
        TestSupport.home(home);
        TestSupport.portalUnreachable();
        start();

        Window dialog = TestSupport.window("Error - Unable connect website!");
        assertEquals(LoaderConfig.PARAMETERS_DEBUG, TestSupport.click(dialog, "Copy client parameter link"));
        assertEquals(LoaderConfig.SUPPORT_URL, TestSupport.click(dialog, "Copy support ticket link"));
    }

    @Test
    void aClientThatCannotBeLoadedIsReportedWithItsStackTrace() throws Exception {
        File store = TestSupport.home(home);
        store.mkdirs();
        // With the portal unreachable, the offline default main class cannot be found in a cache
        // file that is not a jar, and the dialog's copy button gives that stack trace.
        Files.writeString(store.toPath().resolve("client_cache1.dat"), "not a jar");
        TestSupport.portalUnreachable();
        start();

        Window dialog = TestSupport.window("Error - Unable load client");
        String error = TestSupport.click(dialog, "Copy error");
        assertTrue(error.startsWith("java.lang.ClassNotFoundException: com.rw.client.EmbedPanel"), error);
    }

    @Test
    void aPanelWithoutAnAppletIsAnIncorrectClient() throws Exception {
        TestSupport.home(home);
        // A JPanel main class loads but holds no applet, and the loader reports it as an incorrect
        // client.
        TestSupport.usePortal("javax.swing.JPanel.class");
        start();

        TestSupport.window("Error - Incorrect client");
    }
}
