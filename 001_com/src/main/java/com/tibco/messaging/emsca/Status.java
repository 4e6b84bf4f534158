package com.tibco.messaging.emsca;

/**
 * The status enumeration may be used to return the status of an
 * operation. Each status carries an http status code.
 */
public enum Status {

	OK(200), BADREQUEST(400), NOTFOUND(404), METHOD_NOT_ALLOWED(405), CONFLICT(409), LOCKED(423), ERROR(500);

	private int code;

	/**
	 * Private Constructor
	 */
	private Status(int code) {
		this.code = code;
	}

	/**
	 * Returns the associated http code.
	 *
	 * @return http code.
	 */
	public int getHttpCode() {
		return code;
	}

	/**
	 * Is the status code within OK range?
	 *
	 * @return true is OK range, false otherwise.
	 */
	public boolean isOK() {
		// Only 2xx counts as OK.
		return code >= 200 && code < 300;
	}

	/**
	 * Is the status code within ERROR range?
	 *
	 * @return true is ERROR range, false otherwise.
	 */
	public boolean isError() {
		// Anything outside 200 to 299 is an error, including 1xx and 3xx. For the constants
		// defined here it is exactly the opposite of isOK.
		return code < 200 || code > 299;
	}

}
