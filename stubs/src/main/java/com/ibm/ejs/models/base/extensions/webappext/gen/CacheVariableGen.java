// Stand-in for the host web application extensions model (servlet caching configuration), as a plain data object.
package com.ibm.ejs.models.base.extensions.webappext.gen;

/**
 * Type: 0 request parameter, 1 request attribute, 2 session value, 3 cookie.
 */
public class CacheVariableGen {

	private int type = 0;
	private String id = null;
	private String dataId = null;
	private String invalidate = null;
	private String method = null;
	private Boolean required = null;

	public int getValueType() { return type; }
	public void setType(int type) { this.type = type; }
	public boolean isSetId() { return id != null; }
	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public boolean isSetDataId() { return dataId != null; }
	public String getDataId() { return dataId; }
	public void setDataId(String dataId) { this.dataId = dataId; }
	public boolean isSetInvalidate() { return invalidate != null; }
	public String getInvalidate() { return invalidate; }
	public void setInvalidate(String invalidate) { this.invalidate = invalidate; }
	public boolean isSetMethod() { return method != null; }
	public String getMethod() { return method; }
	public void setMethod(String method) { this.method = method; }
	public boolean isSetRequired() { return required != null; }
	public boolean isRequired() { return required != null && required.booleanValue(); }
	public void setRequired(boolean required) { this.required = Boolean.valueOf(required); }
}
