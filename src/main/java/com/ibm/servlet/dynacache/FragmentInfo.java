package com.ibm.servlet.dynacache;

/**
 * Metadata of the fragment a CacheProxyRequest renders. Its id is set when the fragment is to be
 * cached; the metadata generator fills the rest.
 */
public class FragmentInfo extends EntryInfo {

	/** the external cache group the page goes to, or null */
	String externalCacheGroupId = null;

	public void setExternalCacheGroupId(String externalCacheGroupId) {
		this.externalCacheGroupId = externalCacheGroupId;
	}

	/**
	 * An included fragment's output is part of this one, so this one goes with it: it takes the
	 * fragment's id and data ids as data ids, and its templates.
	 */
	void consume(String childId, java.util.Vector childDataIds, java.util.Vector childTemplates) {
		addDataId(childId);
		for (int i = 0; i < childDataIds.size(); i++)
			addDataId((String) childDataIds.elementAt(i));
		for (int i = 0; i < childTemplates.size(); i++)
			addTemplate((String) childTemplates.elementAt(i));
	}
}
