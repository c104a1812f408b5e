package com.ibm.servlet.engine.srt;

import com.ibm.servlet.engine.srt.http.IProtocolHeader;

/**
 * Engine access to the raw header object of a request.
 */
public interface IExtendedRequest {
	public IProtocolHeader getRawHeaders();

	public void setRawHeaders(IProtocolHeader headers);
}
