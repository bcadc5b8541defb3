package com.soldenor.loader;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * What the tests share: the stand-in portal (stubs/GamePortal.java, one process for the whole run) reached through
 * the JVM's proxy settings, user.home at a test's folder, a progress bar shown in a frame, and waiting on the UI.
 */
final class TestSupport {

    static final Path CLIENT_JAR = Path.of("stubs/portal/download/client.jar");
    static final String EMBED_PANEL = "com.rw.client.EmbedPanel.class";

    private static final Path SITE = Path.of("target/test-portal");
    private static int portalPort;

    private TestSupport() {
    }

    /** Sets user.home to the folder and gives the loader's store folder under it. */
    static File home(Path folder) {
        System.setProperty("user.home", folder.toString());
        return LoaderConfig.storeDir();
    }

    /** Points the proxy at the stand-in portal, started on first use, serving the shipped config with this main_class. */
    static void usePortal(String mainClass) throws IOException {
        usePortal(EMBED_PANEL, mainClass);
    }

    /** The same, with one text of the shipped config replaced. */
    static void usePortal(String shipped, String served) throws IOException {
        Files.createDirectories(SITE.resolve("download"));
        Files.writeString(SITE.resolve("download/client_config.php"),
                Files.readString(Path.of("stubs/portal/download/client_config.php")).replace(shipped, served));
        if (portalPort == 0) {
            Files.copy(CLIENT_JAR, SITE.resolve("download/client.jar"), StandardCopyOption.REPLACE_EXISTING);
            String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
            Process portal = new ProcessBuilder(java, "stubs/GamePortal.java", "0", SITE.toString())
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            Runtime.getRuntime().addShutdownHook(new Thread(portal::destroy));
            String started = new BufferedReader(new InputStreamReader(portal.getInputStream())).readLine();
            portalPort = Integer.parseInt(started.replaceAll(".*127\\.0\\.0\\.1:(\\d+).*", "$1"));
        }
        proxyTo(portalPort);
    }

    /** Points the proxy at a loopback port that nothing listens on. */
    static void portalUnreachable() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            proxyTo(socket.getLocalPort());
        }
    }

    private static void proxyTo(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(port));
    }

    /** The progress bar draws only once it has graphics, so it is shown in a frame. */
    static ComponentProgressBar shownProgressBar() throws Exception {
        ComponentProgressBar progressBar = new ComponentProgressBar(null, Color.BLACK);
        SwingUtilities.invokeAndWait(() -> {
            JFrame frame = new JFrame();
            frame.add(progressBar);
            frame.setSize(765, 503);
            frame.setVisible(true);
        });
        return progressBar;
    }

    static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        T found;
        while ((found = value.get()) == null) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(50);
        }
        return found;
    }

    static <T extends Component> List<T> all(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            }
            if (component instanceof Container) {
                found.addAll(all((Container) component, type));
            }
        }
        return found;
    }

    /** Waits for a shown frame or dialog with this title. */
    static Window window(String title) throws InterruptedException {
        return waitFor(() -> {
            for (Window window : Window.getWindows()) {
                String shown = window instanceof Frame ? ((Frame) window).getTitle()
                        : window instanceof Dialog ? ((Dialog) window).getTitle() : null;
                if (window.isShowing() && title.equals(shown)) {
                    return window;
                }
            }
            return null;
        });
    }

    /** Clicks the button with this text and gives what it put on the clipboard. */
    static String click(Container container, String text) throws Exception {
        for (JButton button : all(container, JButton.class)) {
            if (text.equals(button.getText())) {
                SwingUtilities.invokeAndWait(button::doClick);
                return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
            }
        }
        throw new AssertionError("no button " + text);
    }
}
