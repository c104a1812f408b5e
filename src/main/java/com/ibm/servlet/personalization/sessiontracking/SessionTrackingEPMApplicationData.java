/*
 * Forwards session lifecycle and session-method events from one application into counters and
 * rates owned by a shared SessionTrackingEPMServerData. The constructor must receive three
 * non-null arguments, and it sets both validity flags only after checking them. Every update
 * method then calls validState before it touches the server data, and invalidateApplicationValid
 * turns the object off. The shown code has no way to turn it back on. The object keeps no totals
 * of its own, so all instances built on the same server data add to the same counters. Lifecycle
 * updates always run, while the per-method updates run only while monitoring is enabled.
 */
package com.ibm.servlet.personalization.sessiontracking;

/**
 * Per-application front end to the shared server counters in epmServerData. Every update method
 * first checks validState. It then turns any Throwable from the counters into a
 * SessionTrackingEPMException after printing its stack trace.
 */
public class SessionTrackingEPMApplicationData {

    /**
     * Set to true only by the constructor, after all three null checks pass. No shown code resets
     * it.
     */
    private    boolean    initialized = false;
    /**
     * Cleared by invalidateApplicationValid. Since validState needs both flags, clearing this one
     * is enough to disable every update method.
     */
    private    boolean    appDataValid = false;

    /**
     * Stored from the constructor argument once it has been checked for null. No update method in
     * this class reads it.
     */
    private    SessionContextParameters        scp;
    private    SessionApplicationParameters    sap;

    /**
     * Package-private and not final, so code in the same package can replace the reference after
     * construction. Each update method reads this field on every call, so a replacement applies to
     * the next call.
     */
    SessionTrackingEPMServerData    epmServerData;

// private
    private boolean validState() {
	// A constructor that throws leaves no object behind, so initialized is true on every instance
	// a caller can hold. In practice the result depends on appDataValid alone.
	if (initialized == true && appDataValid == true)
	    return true;
	return false;
    }

// Package Private
    void invalidateApplicationValid() {
		// After this call, every inc, dec and set method on this object throws
		// SessionTrackingEPMException.
		appDataValid = false;
    }

    /**
     * Active-session, lifetime and sessions-created updates run whether or not monitoring is
     * enabled. The per-method counters below are skipped when it is off.
     */
    void incActiveSessions() throws SessionTrackingEPMException {
    	// The validity check runs before any counter access, so an invalidated object never reads
    	// or changes the shared server data.
    	if (!validState()) {
    		throw new SessionTrackingEPMException("This SessionTrackingEPMApplicationData object is not valid");
    	}

    	// The catch covers runtime exceptions and errors too, such as a NullPointerException from
    	// a missing counter, so callers only ever see SessionTrackingEPMException.
    	try {
    		// This uses the load counter rather than a plain counter, so it can both rise and
    		// fall. decActiveSessions is the matching call.
    		epmServerData.getActiveSessionsLoad().increment();
    	} catch (Throwable t) {
    		t.printStackTrace();
    		// The original Throwable survives only as its toString text in this message, because
    		// it is not passed on as a cause. Its stack goes to standard error through
    		// printStackTrace.
    		throw new SessionTrackingEPMException("Caught exception ( " + t + " ) during increment of session created counter");
    	}
    }

    void decActiveSessions() throws SessionTrackingEPMException {
    	if (!validState()) {
    		throw new SessionTrackingEPMException("This SessionTrackingEPMApplicationData object is not valid");
    	}

    	// Must be paired with an earlier incActiveSessions. Extra decrements push the shared load
    	// below zero, and nothing here prevents that.
    	try {
    		// The decrement is an increment by -1 on the same load counter.
    		epmServerData.getActiveSessionsLoad().increment(-1);
    	} catch (Throwable t) {
    		t.printStackTrace();
    		throw new SessionTrackingEPMException("Caught exception ( " + t + " ) during increment of session created counter");
    	}
    }

    void setSessionLifetime(long time, long newTime) throws SessionTrackingEPMException {
    	if (!validState()) {
    		throw new SessionTrackingEPMException("This SessionTrackingEPMApplicationData object is not valid");
    	}

    	try {
    		// Stores the difference, not either time. For example, time 1000 and newTime 61000 set
    		// the counter to 60000. The earlier time must come first or the stored value is
    		// negative.
    		epmServerData.getSessionLifetimeCounter().set(newTime - time);
    	} catch (Throwable t) {
    		t.printStackTrace();
    		throw new SessionTrackingEPMException("Caught exception ( " + t + " ) during increment of session created counter");
		}
    }

    /**
     * Runs whether or not monitoring is enabled. Since the counter belongs to the shared server
     * data, every application object built on it adds to the same total.
     */
    void incSessionsCreated() throws SessionTrackingEPMException {
    	if (!validState()) {
    		throw new SessionTrackingEPMException("This SessionTrackingEPMApplicationData object is not valid");
    	}

    	try {
    		epmServerData.getSessionsCreatedCounter().increment();
    	} catch (Throwable t) {
    		t.printStackTrace();
    		throw new SessionTrackingEPMException("Caught exception ( " + t + " ) during increment of session created counter");
    	}
    }

    void incInvalidatedSessions() throws SessionTrackingEPMException {
    	if (!validState()) {
    		throw new SessionTrackingEPMException("This SessionTrackingEPMApplicationData object is not valid");
    	}

    	try {
    		// Counted only when monitoring is enabled, and with no paired rate, unlike the
    		// per-method calls.
    		if(epmServerData.monitoringEnabled()) epmServerData.getInvalidatedSessionsCounter().increment();
    	} catch (Throwable t) {
    		t.printStackTrace();
    		throw new SessionTrackingEPMException("Caught exception ( " + t + " ) during increment of session created counter");
    	}
    }

    void incGetValueMethod()  throws SessionTrackingEPMException{
    	if (!validState()) {
    		throw new SessionTrackingEPMException("This SessionTrackingEPMApplicationData object is not valid");
    	}
    	
    	try {
    		// monitoringEnabled is checked again on each call. Turning monitoring on or off in the
    		// server data takes effect at the next event, without rebuilding this object.
    		if(epmServerData.monitoringEnabled()) {
    			epmServerData.getGetValueCounter().increment();
    			// The rate moves only together with its counter. When monitoring is off, neither
    			// one changes, and the event is not recorded anywhere.
    			epmServerData.getGetValueRate().increment();
    		}
    	} catch (Throwable t) {
    		t.printStackTrace();
    		throw new SessionTrackingEPMException("Caught exception ( " + t + " ) during increment of session created counter");
    	}
    }
    
    void incSetMaxInactiveIntervalMethod()  throws SessionTrackingEPMException{
    	if (!validState()) {
    		throw new SessionTrackingEPMException("This SessionTrackingEPMApplicationData object is not valid");
    	}
    	
    	try {
    		// Counter and rate are bumped together in this order. If the counter call throws, the
    		// rate is not updated.
    		if(epmServerData.monitoringEnabled()) {
		    	epmServerData.getSetMaxInactiveIntervalCounter().increment();
		    	epmServerData.getSetMaxInactiveIntervalRate().increment();
    		}
	    } catch (Throwable t) {
	    	t.printStackTrace();
    		throw new SessionTrackingEPMException("Caught exception ( " + t + " ) during increment of session created counter");
	    }
    }

    void incGetMaxInactiveIntervalMethod()  throws SessionTrackingEPMException{
    	if (!validState()) {
    		throw new SessionTrackingEPMException("This SessionTrackingEPMApplicationData object is not valid");
    	}
    	
    	try {
    		if(epmServerData.monitoringEnabled()) {
	    		epmServerData.getGetMaxInactiveIntervalCounter().increment();
	    		epmServerData.getGetMaxInactiveIntervalRate().increment();
    		}
    	} catch (Throwable t) {
    		t.printStackTrace();
    		throw new SessionTrackingEPMException("Caught exception ( " + t + " ) during increment of session created counter");
    	}
    }
    
    /**
     * Follows the same pattern as the other per-method updates: a validity check, then a counter
     * and a rate, both gated on monitoring.
     */
    void incRemoveValueMethod() throws SessionTrackingEPMException {
    	if (!validState()) {
    		throw new SessionTrackingEPMException("This SessionTrackingEPMApplicationData object is not valid");
    	}
    	
    	try {
    		if(epmServerData.monitoringEnabled()) {
	    		epmServerData.getRemoveValueCounter().increment();
	    		epmServerData.getRemoveValueRate().increment();
    		}
    	} catch (Throwable t) {
    		t.printStackTrace();
    		throw new SessionTrackingEPMException("Caught exception ( " + t + " ) during increment of session created counter");
    	}
    }
    
    void incPutValueMethod()  throws SessionTrackingEPMException {
    	if (!validState()) {
    		throw new SessionTrackingEPMException("This SessionTrackingEPMApplicationData object is not valid");
    	}
    	
    	try {
    		if(epmServerData.monitoringEnabled()) {
    			epmServerData.getPutValueCounter().increment();
    			epmServerData.getPutValueRate().increment();
    		}
    	} catch (Throwable t) {
    		t.printStackTrace();
    		throw new SessionTrackingEPMException("Caught exception ( " + t + " ) during increment of session created counter");
    	}
    }
    
    void incIsNewMethod()  throws SessionTrackingEPMException {
    	if (!validState()) {
    		throw new SessionTrackingEPMException("This SessionTrackingEPMApplicationData object is not valid");
    	}
    	
    	try {
    		if(epmServerData.monitoringEnabled()) {
    			epmServerData.getIsNewCounter().increment();
    			epmServerData.getIsNewRate().increment();
    		}
    	} catch (Throwable t) {
    		t.printStackTrace();
    		throw new SessionTrackingEPMException("Caught exception ( " + t + " ) during increment of session created counter");
    	}
    }
    
    /**
     * Counts calls to the invalidate method, using its own counter and rate.
     * incInvalidatedSessions updates a different counter, so callers that want both figures must
     * call both methods.
     */
    void incInvalidateMethod()  throws SessionTrackingEPMException {
    	if (!validState()) {
    		throw new SessionTrackingEPMException("This SessionTrackingEPMApplicationData object is not valid");
    	}
    	
    	try {
    		if(epmServerData.monitoringEnabled()) {
    			epmServerData.getInvalidateCounter().increment();
    			epmServerData.getInvalidateRate().increment();
    		}
    	} catch (Throwable t) {
    		t.printStackTrace();
    		throw new SessionTrackingEPMException("Caught exception ( " + t + " ) during increment of session created counter");
    	}
    }
    
    /**
     * Both updates sit inside one monitoring check, so when monitoring is enabled the counter and
     * the rate each rise by one per call.
     */
    void incGetSessionContextMethod()  throws SessionTrackingEPMException {
    	if (!validState()) {
    		throw new SessionTrackingEPMException("This SessionTrackingEPMApplicationData object is not valid");
    	}
    	
    	try {
    		if(epmServerData.monitoringEnabled()) {
    			epmServerData.getGetSessionContextCounter().increment();
    			epmServerData.getGetSessionContextRate().increment();
    		}
    	} catch (Throwable t) {
    		t.printStackTrace();
    		throw new SessionTrackingEPMException("Caught exception ( " + t + " ) during increment of session created counter");
    	}
    }
    
    void incGetValueNamesMethod()  throws SessionTrackingEPMException {
    	if (!validState()) {
    		throw new SessionTrackingEPMException("This SessionTrackingEPMApplicationData object is not valid");
    	}
    	
    	try {
    		if(epmServerData.monitoringEnabled()) {
    			epmServerData.getGetValueNamesCounter().increment();
    			epmServerData.getGetValueNamesRate().increment();
    		}
    	} catch (Throwable t) {
    		t.printStackTrace();
    		throw new SessionTrackingEPMException("Caught exception ( " + t + " ) during increment of session created counter");
    	}
    }
    
    /**
     * Nothing here stops one session from being counted both as garbage collected and as
     * invalidated. That depends on which methods the caller invokes.
     */
    void incSessionGarbageCollected() throws SessionTrackingEPMException {
    	if (!validState()) {
    		throw new SessionTrackingEPMException("This SessionTrackingEPMApplicationData object is not valid");
    	}
    	
    	try {
    		// Like invalidated sessions, this has a counter but no rate.
    		if(epmServerData.monitoringEnabled())
    			epmServerData.getGarbageCollectedSessionsCounter().increment();
    	} catch (Throwable t) {
    		t.printStackTrace();
    		throw new SessionTrackingEPMException("Caught exception ( " + t + " ) during increment of session created counter");
    	}
    }
    
    /**
     * Same structure as the other method counters. A Throwable from either the counter or the rate
     * ends up as SessionTrackingEPMException.
     */
    void incGetLastAccessedTimeMethod() throws SessionTrackingEPMException {
    	if (!validState()) {
    		throw new SessionTrackingEPMException("This SessionTrackingEPMApplicationData object is not valid");
    	}
    	
    	try {
    		if(epmServerData.monitoringEnabled()) {
    			epmServerData.getGetLastAccessedTimeCounter().increment();
    			epmServerData.getGetLastAccessedTimeRate().increment();
    		}
    	} catch (Throwable t) {
    		t.printStackTrace();
    		throw new SessionTrackingEPMException("Caught exception ( " + t + " ) during increment of session created counter");
    	}
    }
    
    void incGetIdMethod() throws SessionTrackingEPMException {
    	if (!validState()) {
    		throw new SessionTrackingEPMException("This SessionTrackingEPMApplicationData object is not valid");
    	}
    	
    	try {
    		if(epmServerData.monitoringEnabled()) {
    			epmServerData.getGetIdCounter().increment();
    			epmServerData.getGetIdRate().increment();
    		}
    	} catch (Throwable t) {
    		t.printStackTrace();
    		throw new SessionTrackingEPMException("Caught exception ( " + t + " ) during increment of session created counter");
    	}
    }
    
    /**
     * No arguments are passed in, so each call adds exactly one to the counter and one to the
     * rate.
     */
    void incGetCreationTimeMethod() throws SessionTrackingEPMException {
    	if (!validState()) {
    		throw new SessionTrackingEPMException("This SessionTrackingEPMApplicationData object is not valid");
    	}
    	    	
    	try {
    		if(epmServerData.monitoringEnabled()) {
    			epmServerData.getGetCreationTimeCounter().increment();
    			epmServerData.getGetCreationTimeRate().increment();
    		}
    	} catch (Throwable t) {
    		t.printStackTrace();
    		throw new SessionTrackingEPMException("Caught exception ( " + t + " ) during increment of session created counter");
    	}
    }
    
    /**
     * The last of the per-method updates, with the same monitoring gate, the same order of counter
     * then rate, and the same exception wrapping.
     */
    void incSyncMethod() throws SessionTrackingEPMException {
    	if (!validState()) {
    		throw new SessionTrackingEPMException("This SessionTrackingEPMApplicationData object is not valid");
    	}
    	
    	try {
    		if(epmServerData.monitoringEnabled()) {
    			epmServerData.getSyncCounter().increment();
    			epmServerData.getSyncRate().increment();
    		}
    	} catch (Throwable t) {
    		t.printStackTrace();
    		throw new SessionTrackingEPMException("Caught exception ( " + t + " ) during increment of session created counter");
    	}
    }
    
// public
    public SessionTrackingEPMApplicationData(SessionContextParameters s, SessionApplicationParameters sp, SessionTrackingEPMServerData d) throws SessionTrackingEPMException {
		// Each missing argument is reported as SessionTrackingEPMException rather than
		// NullPointerException. Both validity flags are set only after all three checks pass.
		if (s == null) {
			// The arguments are checked in the order s, sp, d. When several are null, only the
			// first one found is named in the exception.
			throw new SessionTrackingEPMException("Session Context Parameters is null");
		}
		if (sp == null) {
			throw new SessionTrackingEPMException("Session Application Parameters is null");
		}
		if (d == null) {
			throw new SessionTrackingEPMException("SessionTracking EPM Server Data is null");
		}

		// The fields are assigned only after all three checks pass, so a rejected call never
		// stores a partial set of references.
		scp = s;
		sap = sp;
		epmServerData = d;

		// Setting both flags here is what lets every update method pass validState. Until
		// invalidateApplicationValid is called, the object stays usable.
		initialized = true;
		appDataValid = true;
    }
}
