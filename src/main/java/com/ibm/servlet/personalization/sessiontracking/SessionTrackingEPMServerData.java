/*
 * Builds a tree of EPM monitoring groups (EJS resources, containers, servlet engine, sessions,
 * methods) from the IDs in a SessionContextParameters object, then fills it with statistics. The
 * sessions group gets counters, a load and a stat record for the session lifecycle. The methods
 * group gets one subgroup per tracked session method, each with a rate counter and a load. Every
 * per-method rate and load is also added to one of two aggregates. The package-level getters hand
 * these objects to callers, but only while validState holds; otherwise each getter throws
 * SessionTrackingEPMException.
 */
package com.ibm.servlet.personalization.sessiontracking;

import com.ibm.ejs.perf.epm.Epm;
import com.ibm.ejs.perf.epm.EpmAggregate;
import com.ibm.ejs.perf.epm.EpmCounter;
import com.ibm.ejs.perf.epm.EpmGroup;
import com.ibm.ejs.perf.epm.EpmLoad;
import com.ibm.ejs.perf.epm.EpmRateCounter;
import com.ibm.ejs.perf.epm.EpmStatData;

public class SessionTrackingEPMServerData {

	/**
	 * Becomes true only after the constructor has created every group and statistic without an
	 * exception.
	 */
	private boolean initialized = false;
	/**
	 * Package-visible, so other classes in the package can switch monitoring off after
	 * construction; validState reads it on every getter call.
	 */
	boolean enableMonitoring = false;
	private SessionContextParameters scp;
	private EpmGroup ejsResources;
	private EpmGroup containers;
	private EpmGroup containerName;
	private EpmGroup sessions;
	private EpmGroup methods;
	private EpmAggregate methodsRate;
	private EpmAggregate methodsLoad;
	private EpmCounter epmCSessionsCreated;
	private EpmLoad epmLActiveSessions;
	private EpmCounter epmCInvalidatedSessions;	
	private EpmCounter epmCFinalizedSessions;
	private EpmCounter epmCInvalidatorThreadExec;
	private EpmStatData epmSSessionLifetime;

	/**
	 * Thirteen slots filled in the same order as SessionConstants.httpSessionMethodNames; each
	 * getter below reaches its method through a fixed index into this array.
	 */
	private SessionMethodData methodData[];	

	/**
	 * Every getter checks this first, so a disabled object returns no statistics and its callers
	 * must handle SessionTrackingEPMException.
	 */
	private boolean validState() {
		return initialized && monitoringEnabled();
	}

	boolean monitoringEnabled() {
		return enableMonitoring;
	}

	EpmCounter getSessionsCreatedCounter() throws SessionTrackingEPMException {
		if(!validState())
			throw new SessionTrackingEPMException("This EPM server data object is not valid");
		return epmCSessionsCreated;
	}

	EpmCounter getInvalidatedSessionsCounter() throws SessionTrackingEPMException {
		if(!validState())
			throw new SessionTrackingEPMException("This EPM server data object is not valid");
		return epmCInvalidatedSessions;
	}

	EpmCounter getGarbageCollectedSessionsCounter() throws SessionTrackingEPMException {
		if(!validState())
			throw new SessionTrackingEPMException("This EPM server data object is not valid");
		return epmCFinalizedSessions;
	}

	EpmLoad getActiveSessionsLoad() throws SessionTrackingEPMException {
		if(!validState())
			throw new SessionTrackingEPMException("This EPM server data object is not valid");
		return epmLActiveSessions;
	}

	/**
	 * Returns the load held in slot 5; like the other per-method Counter getters, it gives an
	 * EpmLoad, not an EpmCounter.
	 */
	EpmLoad getGetValueCounter() throws SessionTrackingEPMException {
		if(!validState())
			throw new SessionTrackingEPMException("This EPM server data object is not valid");
		return methodData[5].load;
	}

	EpmRateCounter getGetValueRate() throws SessionTrackingEPMException {
		if(!validState())
			throw new SessionTrackingEPMException("This EPM server data object is not valid");
		return methodData[5].rate;
	}
		
	/**
	 * Reads slot 11; the per-method getters use all thirteen indices 0 through 12, one Load getter
	 * and one Rate getter for each.
	 */
	EpmLoad getSetMaxInactiveIntervalCounter() throws SessionTrackingEPMException {
		if(!validState())
			throw new SessionTrackingEPMException("This EPM server data object is not valid");
		return methodData[11].load;
	}

	EpmRateCounter getSetMaxInactiveIntervalRate() throws SessionTrackingEPMException {
		if(!validState())
			throw new SessionTrackingEPMException("This EPM server data object is not valid");
		return methodData[11].rate;
	}

	EpmLoad getGetMaxInactiveIntervalCounter() throws SessionTrackingEPMException {
		if(!validState())
			throw new SessionTrackingEPMException("This EPM server data object is not valid");
		return methodData[3].load;
	}

	EpmRateCounter getGetMaxInactiveIntervalRate() throws SessionTrackingEPMException {
		if(!validState())
			throw new SessionTrackingEPMException("This EPM server data object is not valid");
		return methodData[3].rate;
	}

	EpmLoad getRemoveValueCounter() throws SessionTrackingEPMException {
		if(!validState())
			throw new SessionTrackingEPMException("This EPM server data object is not valid");
		return methodData[10].load;
	}

	EpmRateCounter getRemoveValueRate() throws SessionTrackingEPMException {
		if(!validState())
			throw new SessionTrackingEPMException("This EPM server data object is not valid");
		return methodData[10].rate;
	}
	
	EpmLoad getPutValueCounter() throws SessionTrackingEPMException {
		if(!validState())
			throw new SessionTrackingEPMException("This EPM server data object is not valid");
		return methodData[9].load;
	}

	EpmRateCounter getPutValueRate() throws SessionTrackingEPMException {
		if(!validState())
			throw new SessionTrackingEPMException("This EPM server data object is not valid");
		return methodData[9].rate;
	}

	EpmLoad getIsNewCounter() throws SessionTrackingEPMException {
		if(!validState())
			throw new SessionTrackingEPMException("This EPM server data object is not valid");
		return methodData[8].load;
	}

	EpmRateCounter getIsNewRate() throws SessionTrackingEPMException {
		if(!validState())
			throw new SessionTrackingEPMException("This EPM server data object is not valid");
		return methodData[8].rate;
	}

	EpmLoad getInvalidateCounter() throws SessionTrackingEPMException {
		if(!validState())
			throw new SessionTrackingEPMException("This EPM server data object is not valid");
		return methodData[7].load;
	}

	EpmRateCounter getInvalidateRate() throws SessionTrackingEPMException {
		if(!validState())
			throw new SessionTrackingEPMException("This EPM server data object is not valid");
		return methodData[7].rate;
	}

	EpmLoad getGetSessionContextCounter() throws SessionTrackingEPMException {
		if(!validState())
			throw new SessionTrackingEPMException("This EPM server data object is not valid");
		return methodData[4].load;
	}

	EpmRateCounter getGetSessionContextRate() throws SessionTrackingEPMException {
		if(!validState())
			throw new SessionTrackingEPMException("This EPM server data object is not valid");
		return methodData[4].rate;
	}

	EpmLoad getGetValueNamesCounter() throws SessionTrackingEPMException {
		if(!validState())
			throw new SessionTrackingEPMException("This EPM server data object is not valid");
		return methodData[6].load;
	}

	EpmRateCounter getGetValueNamesRate() throws SessionTrackingEPMException {
		if(!validState())
			throw new SessionTrackingEPMException("This EPM server data object is not valid");
		return methodData[6].rate;
	}

	EpmLoad getGetLastAccessedTimeCounter() throws SessionTrackingEPMException {
		if(!validState())
			throw new SessionTrackingEPMException("This EPM server data object is not valid");
		return methodData[2].load;
	}

	EpmRateCounter getGetLastAccessedTimeRate() throws SessionTrackingEPMException {
		if(!validState())
			throw new SessionTrackingEPMException("This EPM server data object is not valid");
		return methodData[2].rate;
	}

	EpmLoad getGetIdCounter() throws SessionTrackingEPMException {
		if(!validState())
			throw new SessionTrackingEPMException("This EPM server data object is not valid");
		return methodData[1].load;
	}

	EpmRateCounter getGetIdRate() throws SessionTrackingEPMException {
		if(!validState())
			throw new SessionTrackingEPMException("This EPM server data object is not valid");
		return methodData[1].rate;
	}

	/**
	 * Slot 0 is the first name in httpSessionMethodNames, so reordering that array changes which
	 * statistic this getter returns.
	 */
	EpmLoad getGetCreationTimeCounter() throws SessionTrackingEPMException {
		if(!validState())
			throw new SessionTrackingEPMException("This EPM server data object is not valid");
		return methodData[0].load;
	}

	EpmRateCounter getGetCreationTimeRate() throws SessionTrackingEPMException {
		if(!validState())
			throw new SessionTrackingEPMException("This EPM server data object is not valid");
		return methodData[0].rate;
	}

	/**
	 * Slot 12 is the last of the 13 slots built in the constructor.
	 */
	EpmLoad getSyncCounter() throws SessionTrackingEPMException {
		if(!validState())
			throw new SessionTrackingEPMException("This EPM server data object is not valid");
		return methodData[12].load;
	}

	EpmRateCounter getSyncRate() throws SessionTrackingEPMException {
		if(!validState())
			throw new SessionTrackingEPMException("This EPM server data object is not valid");
		return methodData[12].rate;
	}

	/**
	 * Unlike the per-method getters, this returns the stat data created directly under the
	 * sessions group.
	 */
	EpmStatData getSessionLifetimeCounter() throws SessionTrackingEPMException {
		if(!validState())
			throw new SessionTrackingEPMException("This EPM server data object is not valid");
		return epmSSessionLifetime;
	}

	/**
	 * Even when monitoring is disabled, the whole group tree is still registered with Epm; only
	 * the getters are blocked.
	 */
	public SessionTrackingEPMServerData(SessionContextParameters scp)
		throws SessionTrackingEPMException {

		this.scp = scp;

		try
		{
			// Read first, so the flag is set even if building the groups fails afterwards.
			enableMonitoring = this.scp.getEnableEPM();

			// Each group is created under the one before it, so the order of these five calls
			// fixes the nesting of the tree.
			ejsResources = Epm.Group(this.scp.getEpmEjsResourcesID());
			containers   = Epm.Group(ejsResources, this.scp.getEpmContainersID());
			containerName   = Epm.Group(containers, this.scp.getEpmServletEngineContainerID());
			sessions     = Epm.Group(containerName, this.scp.getEpmSessionsID());
			methods		 = Epm.Group(sessions, this.scp.getEpmMethodsID());
			
			//add a description string to the groups
			ejsResources.setDescription("EJS Resources");
			containers.setDescription("Containers");
			containerName.setDescription("Servlet Engine");
			sessions.setDescription("Sessions");
			methods.setDescription("Methods");

			// These statistics hang directly under the sessions group.
			epmCSessionsCreated = Epm.Counter(sessions, "SessionsCreated");
			epmLActiveSessions = Epm.Load(sessions, "ActiveSessions");
			epmCInvalidatedSessions = Epm.Counter(sessions, "InvalidatedSessions");
			epmCFinalizedSessions = Epm.Counter(sessions, "FinalizedSessions");
			epmCInvalidatorThreadExec = Epm.Counter(sessions, "InvalidatorThreadCounter");
			epmSSessionLifetime = Epm.StatData(sessions,"SessionLifetime");
			// Created before the loop, because each per-method rate and load is added to these
			// aggregates as it is built.
			methodsRate 	= Epm.Aggregate(methods, "methodsRate");
			methodsLoad 	= Epm.Aggregate(methods, "methodsLoad");
			
			sessions.setDescription("Performance data on all the Sessions");
			
			methods.setDescription("All the connection pools for this server");
			
			// The loop reads httpSessionMethodNames[0] through [12], so that array needs at least
			// 13 entries; a shorter one ends in an exception that the catch below wraps.
			methodData = new SessionMethodData[13];
			for (int i = 0; i < 13; i++) {
				// Each method gets its own subgroup named after it, so every subgroup can hold
				// statistics with the same names, "rate" and "load".
				EpmGroup method = Epm.Group(methods, SessionConstants.httpSessionMethodNames[i]);
				methodData[i] = new SessionMethodData();
				methodData[i].name  = SessionConstants.httpSessionMethodNames[i];
				methodData[i].rate = Epm.RateCounter(method, "rate");;
				methodData[i].load = Epm.Load(method, "load");;
				// Descriptions are built from the method name, e.g. name X gives "X Rate" and "X
				// Load".
				methodData[i].rate.setDescription(SessionConstants.httpSessionMethodNames[i]+" Rate");
				methodData[i].load.setDescription(SessionConstants.httpSessionMethodNames[i]+" Load");
				// Each per-method statistic belongs both to its own subgroup and to the matching
				// aggregate under methods.
				methodsRate.add(methodData[i].rate);
				methodsLoad.add(methodData[i].load);
			}

			initialized = true;

		} catch (Throwable th) {
		   System.out.println("Caught excepiton ( " + th + " ) while initializing EPM server data");
		   th.printStackTrace();
		   throw new SessionTrackingEPMException("Caught exception ( " + th + " ) while initializing EPM server data");
		}
	}
	/**
	 * Holds the rate counter and load for one session method, keyed by position in methodData; it
	 * is an inner class, so each instance is tied to its enclosing server data object.
	 */
	class SessionMethodData 
	{
		String name;
		EpmLoad load;
		EpmRateCounter rate;
		String desc;

		public SessionMethodData() {}
	}
}
