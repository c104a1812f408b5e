package com.ibm.servlet.dynacache;

import java.io.Serializable;

/**
 * An invalidation by template, queued for the next batch.
 */
public class InvalidateByTemplateEvent implements Serializable {

	private String template;
	long timeStamp = System.currentTimeMillis();

	public InvalidateByTemplateEvent(String template) {
		this.template = template;
	}

	public String getTemplate() {
		return template;
	}
}
