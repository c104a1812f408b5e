package com.ibm.servlet.engine.config;

/**
 * A MIME filter: the servlet that filters responses of one MIME type.
 */
public class MimeFilterInfo
{
	private String mimeType;
	private String servletName;

	public MimeFilterInfo(String mimeType, String servletName) {
		this.mimeType = mimeType;
		this.servletName = servletName;
	}

	public String getMimeType() {
		return mimeType;
	}

	public String getServletName() {
		return servletName;
	}
}
