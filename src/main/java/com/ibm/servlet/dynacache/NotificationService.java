package com.ibm.servlet.dynacache;

/**
 * Announces a cache unit to its peers.
 */
public interface NotificationService {

	public void setCacheSprayer(CacheSprayer cacheSprayer);

	public void registerCacheUnit(String name, CacheUnit cacheUnit);

	public void start();
}
