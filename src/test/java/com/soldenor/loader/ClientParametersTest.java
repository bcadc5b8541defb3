/*
 * Checks the parameters that ClientParameters.load gives when the portal cannot be reached.
 */
package com.soldenor.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ClientParametersTest {

    @Test
    void anUnreachablePortalGivesTheOfflineDefaults() throws Exception {
        // The proxy points at a closed loopback port, so the portal request fails and load returns
        // exactly these four offline entries.
        TestSupport.portalUnreachable();
        assertEquals(Map.of("offline", "true", "main_class", TestSupport.EMBED_PANEL,
                        "jar_download", LoaderConfig.CODE_BASE + "/download/client.jar", "code_base", LoaderConfig.CODE_BASE),
                new ClientParameters(TestSupport.shownProgressBar()).load());
    }
}
