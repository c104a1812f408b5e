// Stand-in for the host web application extensions model (servlet caching configuration), as a plain data object.
package com.ibm.ejs.models.base.extensions.webappext.gen;

import java.util.ArrayList;
import java.util.List;

public class ServletCachingConfigurationGen {

	private CacheEntryIDGenerationGen idGeneration = new CacheEntryIDGenerationGen();
	private String propertiesGroupName = null;
	private boolean invalidateOnly = false;
	private int priority = 1;
	private int timeout = 0;
	private String metadataGenerator = null;
	private String idGenerator = null;
	private List externalCacheGroups = new ArrayList();
	private List cachedServlets = new ArrayList();

	public CacheEntryIDGenerationGen getIdGeneration() { return idGeneration; }
	public void setIdGeneration(CacheEntryIDGenerationGen idGeneration) { this.idGeneration = idGeneration; }
	public String getPropertiesGroupName() { return propertiesGroupName; }
	public void setPropertiesGroupName(String name) { propertiesGroupName = name; }
	public boolean isInvalidateOnly() { return invalidateOnly; }
	public void setInvalidateOnly(boolean invalidateOnly) { this.invalidateOnly = invalidateOnly; }
	public int getValuePriority() { return priority; }
	public void setPriority(int priority) { this.priority = priority; }
	public int getValueTimeout() { return timeout; }
	public void setTimeout(int timeout) { this.timeout = timeout; }
	public boolean isSetMetadataGenerator() { return metadataGenerator != null; }
	public String getMetadataGenerator() { return metadataGenerator; }
	public void setMetadataGenerator(String className) { metadataGenerator = className; }
	public boolean isSetIdGenerator() { return idGenerator != null; }
	public String getIdGenerator() { return idGenerator; }
	public void setIdGenerator(String className) { idGenerator = className; }
	public boolean isSetExternalCacheGroups() { return !externalCacheGroups.isEmpty(); }

	/**
	 * Names of external cache groups (String).
	 */
	public List getExternalCacheGroups() { return externalCacheGroups; }

	/**
	 * The servlets this configuration caches (com.ibm.etools.webapplication.Servlet).
	 */
	public List getCachedServlets() { return cachedServlets; }
}
