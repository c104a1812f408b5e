/*
 * Holds the settings of one cache policy, each field starting at a default, and gives a
 * field-by-field copy and a label that uses the name, or the servlet class when no name is set.
 */
package com.ibm.servlet.dynacache;

import com.ibm.ejs.models.base.config.applicationserver.WebModuleRef;
import com.ibm.websphere.servlet.cache.CacheConfig;
import com.ibm.websphere.servlet.cache.ConfigElement;

/**
 * One servlet cache policy, from servletcache.xml or a web module's extensions.
 */
public class CacheConfigImpl implements CacheConfig, Cloneable {

	WebModuleRef sourceWMRef = null;
	String name = null;
	String servletimpl = null;
	String externalCache = null;
	String idGeneratorClassName = "com.ibm.servlet.dynacache.IdGeneratorImpl";
	String metaDataGeneratorClassName = "com.ibm.servlet.dynacache.MetaDataGeneratorImpl";
	boolean invalidateonly = false;
	boolean consumeSubfragments = false;
	int priority = CacheEntry.DEFAULT_PRIORITY;
	int timeout = 0;
	/**
	 * Read from CacheManager as each instance is built, so a policy takes whatever sharing policy
	 * is current at that moment.
	 */
	int sharingPolicy = CacheManager.getSharingPolicy();
	String[] uris = new String[0];
	ConfigElement[] requestParameters = null;
	ConfigElement[] requestAttributes = null;
	ConfigElement[] sessionParameters = null;
	ConfigElement[] cookies = null;

	public int getSharingPolicy() {
		return sharingPolicy;
	}

	public String[] getURIs() {
		return uris;
	}

	/**
	 * Object.clone copies fields shallowly, so the copy shares the uris and ConfigElement arrays
	 * with this object. The class is Cloneable, so the catch cannot be reached.
	 */
	public CacheConfigImpl copy() {
		try {
			return (CacheConfigImpl) clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e.toString());
		}
	}

	public String toString() {
		return "CacheConfig(" + (name != null ? name : servletimpl) + ", uris " + java.util.Arrays.asList(uris) + ")";
	}
}
