/*
 * Bundles an incoming servlet request with the Path it was routed to, the GUIServer handling it
 * and an optional raw request body. The body can be replaced through setData, and getJSONInput
 * decodes it as UTF-8 JSON only when asked.
 */
package com.tibco.messaging.emsca;

import com.tibco.messaging.emsca.util.GUIUtilities;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class CommandRequest
{

  protected GUIServer    server;
  protected Path         path;
  protected byte[]       data;
  protected Principal    principal;
  
  private HttpServletRequest request;

  public CommandRequest(HttpServletRequest request, Path path, GUIServer server, byte[] data)
  {
    this.request = request;
    this.server = server;
    this.path = path;
    this.data = data;
  }

  public CommandRequest(HttpServletRequest request, Path path, GUIServer server)
  {
    // The body is left null, so getJSONInput on such a request returns null.
    this(request, path, server, null);
  }
  
  public GUIServer getServer()
  {
    return server;
  }

  public String getUser()
  {
    // The user is taken from the servlet request's principal on each call, not from the principal
    // field.
    return GUIUtilities.getUserName(this.getRequest().getUserPrincipal());
  }

  public HttpServletRequest getRequest()
  {
    return request;
  }

  public Path getPath()
  {
    return path;
  }
  
  public byte[] getData()
  {
    return data;
  }

  public void setData(byte[] data)
  {
    this.data = data;
  }
  
  @SuppressWarnings("unchecked")
  public JSONObject getJSONInput() throws Exception
  {
    JSONObject input = null;
    // A null or zero-length body gives null without parsing; a body whose JSON is not an object
    // makes the cast throw ClassCastException.
    if (data != null && data.length > 0) {
      String json = new String(data, "UTF-8");
      input = (JSONObject) JSONValue.parse(json);
    }
    
    return input;
  }

}
