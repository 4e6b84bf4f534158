package com.tibco.messaging.emsca;

import javax.servlet.http.HttpServletResponse;

/**
 * All commands sent by the client javascript code through the REST and HTTP
 * Protocol are handled through an implementation of this GUIServerCommand. The
 * Command allows a client to request a given operation with a given params
 * object. The command is expected to validate all of the incoming JSON, then
 * fulfill the request, and then return either JSON contents, in a JSON error
 * style, or have handled the request by writing out other content type.
 */
public interface GUIServerCommand {

    /**
     * The Command is given all the JSON parameters. The Command does its work,
     * and returns a command response that is either marked okay with JSON
     * content, or has failed with an error status and message.
     *
     * An execute command can return null, to indicate that it has sent the
     * response content directly on to the client and completed the request
     * itself.
     * @param request Handle the request data
     * @param response Handle the response data
     * @return (@code CommandResponse), null if response was processed
     */
    public CommandResponse execute(CommandRequest request, HttpServletResponse response) throws Exception;

    /**
     * @param method Method such as GET, POST
     * @return {@code true}, if this command action accepts the given request method.
     */
    public boolean acceptsRequestMethod(String method);
}
