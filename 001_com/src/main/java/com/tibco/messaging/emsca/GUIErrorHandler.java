/*
 * Renders Jetty error pages for the GUI server as an h2 heading with the status code, then a
 * paragraph with the message. When the GUI is disabled and a disabled message is set, that message
 * follows the code in brackets, for example "503 (maintenance)".
 */
package com.tibco.messaging.emsca;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.handler.ErrorHandler;

/**
 * Error pages of the GUI server: the status and its message, with no stack traces.
 */
public class GUIErrorHandler extends ErrorHandler {
    private final GUIServer server;

    public GUIErrorHandler(GUIServer server) {
        this.server = server;
        setShowStacks(false);
        setShowServlet(false);
    }

    @Override
    protected void writeErrorPageBody(HttpServletRequest request, Writer writer, int code, String message,
                                      boolean showStacks) throws IOException {
        writer.write("<h2>" + code + (server.isGUIEnabled() || server.getDisabledMessage() == null ? "" : " (" + server.getDisabledMessage() + ")") + "</h2>\n<p>");
        // Jetty's write escapes the message as HTML before it goes into the paragraph.
        write(writer, message);
        writer.write("</p>\n");
    }
}
