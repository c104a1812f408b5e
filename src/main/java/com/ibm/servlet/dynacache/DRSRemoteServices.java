package com.ibm.servlet.dynacache;

/**
 * Remote services when DRS is the notification service. There is no sprayer in that mode, so
 * nothing is sent to peers from here.
 */
public class DRSRemoteServices extends RemoteServices {

	public DRSRemoteServices(String uniqueCacheName) {
		super(uniqueCacheName);
	}
}
