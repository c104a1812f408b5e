package com.ibm.servlet.engine.srt;

/**
 * Engine extension of a response.
 */
public interface IExtendedResponse {
	/**
	 * Clears the buffered body but keeps status and headers.
	 * @throws IllegalStateException if the response is committed
	 */
	public void resetBuffer();
}
