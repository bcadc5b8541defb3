/*
 * Checks what LoaderUpdater.checkLoaderVersion prints for an equal and a higher portal version by
 * capturing standard output.
 */
package com.soldenor.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class LoaderUpdaterTest {

    /**
     * Swaps System.out for a buffer and restores it in finally, so output returns to the console
     * even if the check throws.
     */
    private static String printed(String portalVersion) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            new LoaderUpdater(null).checkLoaderVersion(null, LoaderConfig.LOADER_VERSION, portalVersion, LoaderConfig.CODE_BASE + "/download/loader.jar", null);
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    @Test
    void onlyAHigherVersionGoesOnToUpdateTheJar() throws Exception {
        // Equal versions print only the version line, here 1.11 -> 1.11, and nothing about
        // updating.
        assertEquals("Loader versions: 1.11 -> 1.11" + System.lineSeparator(), printed("1.11"));

        // run from target/classes, the update stops at the jar's location, before it downloads or restarts
        String higher = printed("1.12");
        assertTrue(higher.contains("Located jar file to update") && higher.contains("jar file was detected as directory"), higher);
    }
}
