package com.ibm.servlet.dynacache;

import com.ibm.websphere.servlet.cache.CacheConfig;
import com.ibm.websphere.servlet.cache.ConfigElement;
import com.ibm.websphere.servlet.cache.IdGenerator;

import javax.servlet.http.HttpServletRequest;

/**
 * Default id generator: the policy name (or the URI) followed by each cache variable present,
 * ":name=value" (":name" alone when its value is ignored). The request is not cacheable when a
 * required variable is missing, a variable has an excluded value, or the policy only invalidates.
 * A variable with "invalidate" set invalidates the data id "invalidate=value" when present.
 */
public class IdGeneratorImpl implements IdGenerator {

	private CacheConfigImpl config;

	public void initialize(CacheConfig cacheConfig) {
		config = (CacheConfigImpl) cacheConfig;
	}

	public String getId(HttpServletRequest request) {
		StringBuffer id = new StringBuffer(config.name != null ? config.name : CacheHook.getURI(request));
		boolean cacheable = !config.invalidateonly;
		ConfigElement[][] all = { config.requestParameters, config.requestAttributes, config.sessionParameters, config.cookies };
		for (int t = 0; t < all.length; t++) {
			for (int i = 0; all[t] != null && i < all[t].length; i++) {
				ConfigElementImpl ce = (ConfigElementImpl) all[t][i];
				String value = ce.getValue(request);
				if (value == null) {
					if (ce.required)
						cacheable = false;
					continue;
				}
				if (ce.invalidate != null)
					ServerCache.cache.invalidateById(ce.invalidate + "=" + value, true);
				if (ce.isExcluded(value))
					cacheable = false;
				id.append(':').append(ce.id);
				if (!ce.ignoreValue)
					id.append('=').append(value);
			}
		}
		return cacheable ? id.toString() : null;
	}

	public int getSharingPolicy(HttpServletRequest request) {
		return config.sharingPolicy;
	}
}
