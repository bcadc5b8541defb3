/*
 * Holds the loader's fixed endpoints, identifiers, version and buffer size, and resolves the local
 * store directory.
 */
package com.soldenor.loader;

import java.io.File;

public class LoaderConfig {

    public static final String CODE_BASE = "http://www.gameportal.example";
    public static final String SUPPORT_URL = CODE_BASE + "/forums/forum/44-support-centre/";
    public static final String PARAMETERS_DEBUG = CODE_BASE + "/client_redirect.php?clientparameters";
    public static final double LOADER_VERSION = 1.11;
    public static final boolean EXE_CLIENT = false;
    public static final boolean BETA = false;
    public static final String PARAMETERS_URL = CODE_BASE + "/download/client_config.php";
    public static final String USER_AGENT = "SoldeNor Loader";
    public static final String WINDOW_TITLE = "SoldeNor";
    public static final String STORE_DIR = "soldenor";
    public static final String CACHE_DIR = "cache";
    public static final int BUFFER_SIZE = 4096;

    /**
     * Places the store under the user's home directory, so a home of /home/u gives
     * /home/u/soldenor. When user.home is unset, the store goes under the working directory.
     */
    static File storeDir() {
        String homePath = System.getProperty("user.home");
        return new File(homePath == null ? "./" : homePath + "/", STORE_DIR);
    }
}
