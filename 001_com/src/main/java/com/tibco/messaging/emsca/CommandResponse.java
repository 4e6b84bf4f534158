/*
 * Holds a command's outcome as a status, an optional message and optional detail strings, and
 * turns them into a JSON object keyed by the three constants, leaving out any field that is null.
 * getResponseData pretty-prints that object to UTF-8 bytes to match the application/json mime
 * type. addResponseProperties merges a default OK response into a JSON object that a caller builds
 * itself.
 */
package com.tibco.messaging.emsca;

import com.tibco.messaging.emsca.util.JSONPrettyPrinter;

import java.util.Iterator;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * An object representing the results of a command execution. Objects of this
 * class are converted to JSON format for transport to the client.
 * 
 */
public class CommandResponse
{
  public static final String STATUS_KEY  = "status";
  public static final String MESSAGE_KEY = "message";
  public static final String DETAILS_KEY = "details";

  protected Status           status;
  protected String           message;
  protected String[]         details;

  /**
   * Create a CommandResponse with Status.OK.
   * 
   * @see #setDetail(String)
   */
  public CommandResponse()
  {
    this(Status.OK, null);
  }

  public CommandResponse(Status status, String message)
  {
    this.status = status;
    this.message = message;
  }

  public boolean isOK()
  {
    // A response with no status counts as not OK instead of throwing.
    return status != null && status.isOK();
  }

  public Status getStatus()
  {
    return status;
  }

  public void setStatus(Status status)
  {
    this.status = status;
  }

  public String getMessage()
  {
    return message;
  }

  public void setMessage(String message)
  {
    this.message = message;
  }

  public String[] getDetails()
  {
    return details;
  }

  public void setDetail(String detail)
  {
    // Replaces any earlier details with a one-element array rather than appending to them.
    String[] details = new String[1];
    details[0] = detail;

    this.details = details;
  }

  public void setDetails(String[] detail)
  {
    this.details = detail;
  }

  public String getResponseMimeType()
  {
    return "application/json";
  }

  public byte[] getResponseData() throws Exception
  {
    JSONPrettyPrinter pretty = new JSONPrettyPrinter();

    String json = pretty.encode(this.toJSONObject());
    return json.getBytes("UTF-8");
  }

  public static void addResponseProperties(CommandRequest request, JSONObject target)
  {
    // A default response has status OK and no message or details, so only the status key is
    // copied, overwriting any status already in target.
    CommandResponse r = new CommandResponse();
    JSONObject responseProperties = r.toJSONObject();
    Iterator i = responseProperties.keySet().iterator();
    while (i.hasNext()) {
      Object k = i.next();
      Object v = responseProperties.get(k);
      target.put(k, v);
    }

  }

  @SuppressWarnings("unchecked")
  public JSONObject toJSONObject()
  {
    JSONObject retVal = new JSONObject();

    if (status != null) {
      retVal.put(STATUS_KEY, status.toString());
    }

    if (message != null) {
      retVal.put(MESSAGE_KEY, message);
    }

    if (details != null) {

      JSONArray arr = new JSONArray();
      // Details keep their order, and a null entry is added to the array as a null.
      for (String detail : details) {
        arr.add(detail);
      }
      retVal.put(DETAILS_KEY, arr);
    }

    return retVal;
  }

}
