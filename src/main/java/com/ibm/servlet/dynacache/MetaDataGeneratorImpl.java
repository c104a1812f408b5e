package com.ibm.servlet.dynacache;

import com.ibm.websphere.servlet.cache.CacheConfig;
import com.ibm.websphere.servlet.cache.ConfigElement;
import com.ibm.websphere.servlet.cache.MetaDataGenerator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Default metadata generator: priority, time limit and sharing policy from the policy, the
 * policy's URIs and the request's URI as templates, and "data_id=value" for each cache variable
 * with a data id that is present; the policy's external cache group.
 */
public class MetaDataGeneratorImpl implements MetaDataGenerator {

	private CacheConfigImpl config;

	public void initialize(CacheConfig cacheConfig) {
		config = (CacheConfigImpl) cacheConfig;
	}

	public void setMetaData(HttpServletRequest request, HttpServletResponse response) {
		FragmentInfo fi = ((CacheProxyRequest) request).getFragmentInfo();
		fi.setPriority(config.priority);
		fi.setTimeLimit(config.timeout);
		fi.setSharingPolicy(config.sharingPolicy);
		fi.setExternalCacheGroupId(config.externalCache);
		for (int i = 0; i < config.uris.length; i++)
			fi.addTemplate(config.uris[i]);
		fi.addTemplate(CacheHook.getURI(request));
		ConfigElement[][] all = { config.requestParameters, config.requestAttributes, config.sessionParameters, config.cookies };
		for (int t = 0; t < all.length; t++) {
			for (int i = 0; all[t] != null && i < all[t].length; i++) {
				ConfigElementImpl ce = (ConfigElementImpl) all[t][i];
				if (ce.dataId == null)
					continue;
				String value = ce.getValue(request);
				if (value != null)
					fi.addDataId(ce.dataId + "=" + value);
			}
		}
	}
}
