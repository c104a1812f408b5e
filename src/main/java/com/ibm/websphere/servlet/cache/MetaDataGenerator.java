package com.ibm.websphere.servlet.cache;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sets the metadata (priority, time limit, data ids, templates) of the fragment a request renders.
 */
public interface MetaDataGenerator {

	public void initialize(CacheConfig cacheConfig);

	public void setMetaData(HttpServletRequest request, HttpServletResponse response);
}
