/*
 * Gives a loaded applet its environment from one string map: getParameter reads the map by name,
 * and both base URLs are parsed from its code_base entry. The stub always reports itself active,
 * has no applet context and ignores resize requests.
 */
package com.soldenor.loader;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public class ComponentStub implements AppletStub {

    private final Map<String, String> parameters;

    public ComponentStub(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public URL getDocumentBase() {
        return getCodeBase();
    }

    @Override
    public URL getCodeBase() {
        try {
            // A code_base that fails to parse prints its stack trace, and the method then gives
            // null, as getDocumentBase does.
            return new URL(parameters.get("code_base"));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String getParameter(String name) {
        return parameters.get(name);
    }

    @Override
    public AppletContext getAppletContext() {
        return null;
    }

    @Override
    public void appletResize(int width, int height) {
    }
}
