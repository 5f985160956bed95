/*
 * Reports each request's outcome through exactly one of these methods, keyed by its request id.
 */
package com.elvotec.webapi;

public interface IReconHttpCallback {
	public static enum ERROR_TYPE {UNKNOWN, TIMEOUT, RESPONSE_TOO_LARGE};
	public void onReceive(int requestId, ReconHttpResponse response); // on success
	public void onError(int requestId, ERROR_TYPE type, String message); // on failure
}
