/*
 * Sends raw bytes with their own MIME type when they are set. When they are not, it falls back to
 * the parent's response data and to JSON.
 */
package com.tibco.messaging.emsca;

public class RawResponse extends CommandResponse
{
	private byte[] rawResponse;
	private String rawMimeType;

	public byte[] getRawResponse() { return rawResponse; }
	public void setRawResponse(byte[] rawResponse) { this.rawResponse = rawResponse; }

	public String getRawMimeType() { return rawMimeType; }
	public void setRawMimeType(String rawMimeType) { this.rawMimeType = rawMimeType; }
	
	@Override
	public String getResponseMimeType() { return (rawMimeType != null) ? rawMimeType : "application/json"; }

	@Override
	public byte[] getResponseData() throws Exception
	{
		return (rawResponse != null) ? rawResponse : super.getResponseData();
	}
}
