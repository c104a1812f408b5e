// Stand-in for the host web application extensions model (servlet caching configuration), as a plain data object.
package com.ibm.ejs.models.base.extensions.webappext.gen;

import java.util.ArrayList;
import java.util.List;

public class CacheEntryIDGenerationGen {

	private String alternateName = null;
	private List cacheVariables = new ArrayList();

	public boolean isSetAlternateName() { return alternateName != null; }
	public String getAlternateName() { return alternateName; }
	public void setAlternateName(String alternateName) { this.alternateName = alternateName; }

	/**
	 * The cache variables (CacheVariable).
	 */
	public List getCacheVariables() { return cacheVariables; }
}
