package com.ibm.servlet.personalization.sessiontracking;

import com.ibm.ejs.ras.Tr;
import com.ibm.servlet.util.SimpleHashtable;
import com.ibm.websphere.servlet.session.IBMSession;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionContext;

/** 
 * The SessionData class maintains specific data for each session.
 * <p>
 * SessionData assumes the responsibility of all activities with the contents
 *    of a session.  If the session has been invalidated then any requests
 *    with respect to session data will result in an IllegalStateException
 */

public class SessionData extends IBMSessionData
         implements IHttpSession, Externalizable, IBMSession
{
    // A reference to a SessionContext object
    SessionContext mManager;

    // Session ID
    private String mSessionId;

    // Data in this hashtable is serialized while overflowing
    Hashtable mSwappableData;

    // Data in this hashtable is not serialized while overflowing
    // (e.g. data is not of type serializable or externalizable)
    private SimpleHashtable mNonswappableData;

    // If a session is marked invalid then a process accessing it will
    // experience an IllegalStateException
    private boolean mValid=true;

    // Time of creation of this session
    private long mCreationTime;

    // Time of last access for this session
    // getLastAccessedTime reports -1 while mIsNew is true
    private long mLastAccessedTime;

    // If a session has been created but no client requests of the session
    // have been sent then the session is considered new
    private boolean mIsNew;

    // Once a client releases a handle on the session, the session is no
    // longer active
    private boolean mSessionActive;

    // Cookie object created to send through the response to the browser
    private Cookie mCookie;

    // Amount of time before a session is invalidated
    private int inactiveInterval;

    // Name of any user entry
    private String userName;

    // A maintenance list containing a pointer to any previous/next
    // session data object
    protected SessionDataList mValidList;
    SessionApplicationParameters mAppParms = null;
    String appName = null;
    SessionTrackingEPMApplicationData mEpmData  = null;
    boolean enableEPM = false;
    boolean overflowed = false;

    /**
     * Set a flag indicating that the HttpSession is valid.
     */

    synchronized void setValidity(boolean value)
    {
        if ( SessionContext.entryEnabled ) {
            Tr.entry(SessionContext.tc,
                   "SessionContext:setValidity - "+mValid+value+mSessionId);
        }
        mValid = value;
    }

    void bumpCreateCount()
    {
        if ( SessionContext.entryEnabled ) {
            Tr.entry(SessionContext.tc, "SessionData:bumpCreateCount");
        }

        // enableEPM is tested first, so mEpmData is dereferenced only when EPM is enabled, and it
        // must be non-null then.
        if ((enableEPM == true) && (mEpmData.epmServerData.monitoringEnabled())) {
            try {
                mEpmData.incSessionsCreated();
            }
            catch (Throwable t) {
                // Any failure in the statistics update is logged and swallowed, so session
                // creation goes on unaffected.
                Tr.error(SessionContext.tc,
                         SessionContext.getString("SessionData.epmCreateError","SessionData: an error occurred trying to update the WebSphere Performance Monitor statistics for session creation"), t);

                t.printStackTrace();
            }
        }
    }


    /**
     * Gets the maintenance list pointer.
     */

    SessionDataList getValidList()
    {
        if ( SessionContext.entryEnabled ) {
            Tr.entry(SessionContext.tc, "MemorySessionData:getValidList");
        }
        return mValidList;
    }

    /**
     * Returns the active status of the session.
     * <p>
     *
     * @return  the activity of the HttpSession.
     */
     boolean isActive()
     {
        if ( SessionContext.entryEnabled ) {
            Tr.entry(SessionContext.tc,
                   "SessionData:isActive"+mSessionId+mSessionActive);
        }
        return mSessionActive;
     }

    /**
     * Set a flag indicating that the HttpSession is active.
     */

    synchronized boolean setActive(boolean value)
    {
        if ( SessionContext.entryEnabled ) {
            Tr.entry(SessionContext.tc,
               "SessionData:setActive"+mSessionId+mSessionActive+value);
        }
        // The previous state is returned so a caller can tell whether this call actually changed
        // it.
        boolean oldActiveValue = mSessionActive;

        // The EPM active-session count changes only on a real transition of a valid session. True
        // to false decrements it, false to true increments it, and setting the same value again
        // leaves it alone. For an invalid session the flag still changes but the count does not.
        if (mValid == true) {
          if (mSessionActive == true) {
            if (value == false) {
              // decrement the active sessions count
              if ((enableEPM == true) &&
                  (mEpmData.epmServerData.monitoringEnabled())) {
                try {
                    mEpmData.decActiveSessions();
                }
                catch (Throwable t) {
                    Tr.error(SessionContext.tc,
                         SessionContext.getString("SessionData.epmAccessError","SessionData: an error occurred trying to update the WebSphere Performance Monitor statistics for session activity"), t);

                    t.printStackTrace();
                }
              }
            }
          }
          else if (value == true) {
            // increment the active sessions count
            if ((enableEPM == true) &&
                (mEpmData.epmServerData.monitoringEnabled())) {
                try {
                    mEpmData.incActiveSessions();
                }
                catch (Throwable t) {
                    Tr.error(SessionContext.tc,
                         SessionContext.getString("SessionData.epmAccessError","SessionData: an error occurred trying to update the WebSphere Performance Monitor statistics for session activity"), t);

                    t.printStackTrace();
                }
            }
          }
        }

        mSessionActive = value;
        return oldActiveValue;
    }

    /**
     * Sets a reference to the SessionContext object.
     */

    void setSessionContext(SessionContext s)
    {
        if ( SessionContext.entryEnabled ) {
            Tr.entry(SessionContext.tc, "SessionData:setSessionContext");
        }
        mManager = s;
    }

    /**
     * Sets a reference to the cookie object.
     */

    public void setCookie(Cookie c)
    {
        if ( SessionContext.entryEnabled ) {
            Tr.entry(SessionContext.tc, "SessionData:setCookie");
        }
        mCookie=c;
    }

    /**
     * Returns a cookie object containing a session id.
     *
     * @return  the cookie object.
     */

    public Cookie getCookie()
    {
        if ( SessionContext.entryEnabled ) {
            Tr.entry(SessionContext.tc, "SessionData:getCookie");
        }
        return mCookie;
    }

    /**
     * Returns an HttpSessionContext object with no fields.
     *
     * @return  a dummy HttpSessionContext object.
     */

    public HttpSessionContext getSessionContext()
    {
        // A new empty context is returned on every call.
        return new DummyHttpSessionContext();
    }

    /**
     * Returns the maximum time interval, in seconds, that the web
     *    container will keep a session open between client accesses.
     *
     * @return  the maximum inactive interval
     */

    public int getMaxInactiveInterval()
    {
        if ( SessionContext.entryEnabled ) {
            Tr.entry(SessionContext.tc, "SessionData:getMaxInactiveInterval");
        }

        // Unlike the setters, reading the interval on an invalid session throws.
        if (!isValid())
        {
            throw new IllegalStateException();
        }
        return inactiveInterval;
    }

    /**
     * Set the maximum time interval, in seconds, that the servlet container
     *    will keep this session open between client accesses
     *
     * @param timeOut The maximum inactive lifespan.
     */

    public void setMaxInactiveInterval(int timeOut)
    {
        if ( SessionContext.entryEnabled ) {
            Tr.entry(SessionContext.tc, "SessionData:setMaxInactiveInterval");
        }
        // There is no validity or range check here, so any int is stored as given.
        inactiveInterval = timeOut;
    }

    /**
     * Internal setter for the maximum inactive interval.
     *
     * @param timeOut The maximum inactive lifespan.
     */

    void setMaxInactInterval(int timeOut)
    {
        if ( SessionContext.entryEnabled ) {
            Tr.entry(SessionContext.tc, "SessionData:setMaxInactInterval");
        }
        inactiveInterval = timeOut;
    }

    /**
     * Called on completion of a servlet service cycle and indicates
     *    completion of data modification by the application.
     *
     * <p> Session data is normally synched at the end of a servlet's
     * request processing.  However, if a servlet wants to release
     * the session data while processing the request, it can call
     * releaseSession.
     */

    public synchronized void releaseSession()
    {

        if ( SessionContext.entryEnabled ) {
            Tr.entry(SessionContext.tc, "SessionData:releaseSession");
        }

        // The debug table is keyed by the current thread's name, so only the releasing thread's
        // entry is removed.
        if (SessionContext.debugEnabled) {
            String threadName = Thread.currentThread().getName();
            SessionContext.activeSessDbgTbl.remove(threadName);
        }

        // If the session is invalid after the service returns
        if (!isValid())
        {
            // An invalid session is only marked inactive, never synced. Without a manager, nothing
            // is done for it at all.
            if ( mManager != null )
                setActive(false);
            return;
        }

        if ( mManager != null )
            mManager.sync(this);

        // The session is marked inactive after sync, so it still counts as active while its data
        // is being saved.
        setActive(false);
    }


    /**
     * Called to save all data for this session.
     */
    public void sync()
    {

        if ( SessionContext.entryEnabled ) {
            Tr.entry(SessionContext.tc, "SessionData:sync");
        }

        mManager.sync(this);
    }


/**
     * Returns the ID of the browser-session this IBMSession instance is part
     * of.
	 *
     * @see		com.ibm.websphere.servlet.session.IBMSession
     * @return  the ID of the browser-session for the user.
	 *
     */
    public String getBrowserToken()
    {
        if ( SessionContext.entryEnabled ) {
            Tr.entry(SessionContext.tc, "SessionData:getBrowserToken");
        }

        return getId();
    }
    /**
     * Indicates if the session ID returned by a call to
     * getBrowserToken is new and has not been previously returned
     * to the user.
	 *
     * @see		com.ibm.websphere.servlet.session.IBMSession
     * @return  true if the id has been updated, false otherwise.
	 *
     */
    public boolean isBrowserTokenUpdated()
    {
        if ( SessionContext.entryEnabled ) {
            Tr.entry(SessionContext.tc, "SessionData:isBrowserTokenUpdated");
        }

        // Always false here, since the token is simply the session id.
        return false;
    }

    /**
     * Returns the unique identifier of the <code>IBMSession</code> instance.
     *
     * @return  the unique identifier for this IBMSession.
     */
    public String getId()
    {
        if ( SessionContext.entryEnabled ) {
            Tr.entry(SessionContext.tc, "SessionData:getId");
        }
        return mSessionId;
    }

    /**
     * Assigns the identifier of the <code>IHttpSession</code> instance.
     *
     * @param id The unique identifier for this IHttpSession
     */

    void setId(String id)
    {
        if ( SessionContext.entryEnabled ) {
            Tr.entry(SessionContext.tc, "SessionData:setId");
        }
        mSessionId = id;
    }

    /**
     * Returns the time when the IHttpSession instance was created.
     *
     * @return  the time of creation for this IHttpSession instance.
     */

    public long getCreationTime()
    {
        if ( SessionContext.entryEnabled ) {
            Tr.entry(SessionContext.tc, "SessionData:getCreationTime");
        }
        return mCreationTime;
    }

    /**
     * Assigns the time of creation for the session.
     *
     * @param time The time of creation for this IHttpSession instance.
     */

    void setCreationTime(long time)
    {
        if ( SessionContext.entryEnabled ) {
            Tr.entry(SessionContext.tc, "SessionData:setCreationTime");
        }
        mCreationTime = time;
    }

    /**
     * Returns the last time the session was accessed, or -1 if the
     *    session is new.
     *
     * @return  the time of last access for the IHttpSession
     */

    public synchronized long getLastAccessedTime()
    {
        if ( SessionContext.entryEnabled ) {
            Tr.entry(SessionContext.tc, "SessionData:getLastAccessedTime");
        }
        // New sessions report -1 to callers. getLastAccTime returns the raw stored value.
        if (mIsNew) return -1;
        return mLastAccessedTime;
    }

    /**
     * Returns the actual last time the session was accessed.
     *
     * @return  the time of last access for the IHttpSession
     */

    long getLastAccTime()
    {
        // Unlike getLastAccessedTime, this ignores mIsNew and takes no lock.
        return mLastAccessedTime;
    }

    /**
     * Assigns the time when the IHttpSession instance was accessed.
     *
     * @param  lastTime the last access time of session
     */

    synchronized void setLastAccessedTime(long lastTime)
    {
        if ( SessionContext.entryEnabled ) {
            Tr.entry(SessionContext.tc, "SessionData:setLastAccessedTime");
        }
        mLastAccessedTime = lastTime;
    }

    /**
     * Assigns a true/false value to see if the session is new.
     *
     * @param value  true if new session
     */

    void setNew(boolean value)
    {
        if ( SessionContext.entryEnabled ) {
            Tr.entry(SessionContext.tc, "SessionData:setNew");
        }
        mIsNew = value;
    }

    /**
     * Returns a true value if the IHttpSession instance is new.
     *
     * @return  true response if the session is new
     * @exception IllegalStateException if the session has been invalidated
     */

    public boolean isNew() throws IllegalStateException
    {
        if ( SessionContext.entryEnabled ) {
            Tr.entry(SessionContext.tc, "SessionData:isNew");
        }
        if (!mValid) throw new IllegalStateException();
        return mIsNew;
    }

    /**
     * Returns the portable set of key/value pairs for the IHttpSession.
     * If there are no key/value pairs or if there are no portable key/value
     *    pairs then this method should return an empty Hashtable.
     *
     * @return  the swappable data
     */

    Hashtable getSwappableData()
    {
        if ( SessionContext.entryEnabled ) {
            Tr.entry(SessionContext.tc, "SessionData:getSwappableData");
        }
        // Created on first use, so this never returns null. A null passed to setSwappableData is
        // replaced on the next call.
        if (mSwappableData == null)
            mSwappableData = new Hashtable();
        return mSwappableData;
    }


    /**
     * Assigns the portable set of key/value pairs for the IHttpSession.
     *
     */

    void setSwappableData(Hashtable table)
    {
        if ( SessionContext.entryEnabled ) {
            Tr.entry(SessionContext.tc, "SessionData:setSwappableData");
        }
        mSwappableData = table;
    }

    /**
     * Assigns the non-portable key/value set for this session.
     *
     */

    void setNonswappableData(SimpleHashtable table)
    {
        if ( SessionContext.entryEnabled ) {
            Tr.entry(SessionContext.tc, "SessionData:setNonswappableData");
        }
        mNonswappableData = table;
    }


    /**
     * Obtain non-portable set of key/value pairs for the IHttpSession.
     *
     */

    SimpleHashtable getNonswappableData()
    {
        if ( SessionContext.entryEnabled ) {
            Tr.entry(SessionContext.tc, "SessionData:getNonswappableData");
        }

        // Created on first use, so callers never receive null.
        if (mNonswappableData == null)
            mNonswappableData = new SimpleHashtable();

        return mNonswappableData;
    }


    ///////////////
    //
    //  More specific methods for this class
    //
    ///////////////


    /**
     * Records an access to the session and notifies the session manager.
     */

    void accessSessionData()
    {
        if ( SessionContext.entryEnabled ) {
            Tr.entry(SessionContext.tc, "SessionData:accessSessionData");
        }

        // The time is stored before the manager is notified, so the manager sees the new access
        // time. mManager must be set, or this throws NullPointerException.
        mLastAccessedTime=System.currentTimeMillis();
        mManager.notifySessionAccessed(this);
    }

    /**
     * Notifies the binding listeners among the swappable attributes
     * that they are being unbound.
     */

    protected void checkSwappableListeners()
    {
        if ( SessionContext.entryEnabled )  {
            Tr.entry(SessionContext.tc, "SessionData:checkSwappableListeners");
        }

        // Entries are only notified here, not removed from the table.
        Enumeration keys = getSwappableData().keys();
        Object    value;
        String    key;
        while (keys.hasMoreElements())
        {
            key = (String)keys.nextElement();
            value = getSwappableData().get(key);
            if (value instanceof HttpSessionBindingListener)
                processListeners(value,key);
        }
    }

    /**
     * Returns a value indicating the validity of an IHttpSession.
     *
     * @return  the current validity of the IHttpSession
     */

    public synchronized boolean isValid() {
      if ( SessionContext.entryEnabled ) {
              Tr.entry(SessionContext.tc,new StringBuffer("SessionData:isValid").append(mValid).toString());
      }

      return mValid;
    }

    /**
     * Allows for the invalidation of the IHttpSession which in turn results
     *    in the IHttpSession to be invalidated in the SessionContext.
     */

    public synchronized void invalidate() {

        if ( SessionContext.entryEnabled ) {
            Tr.entry(SessionContext.tc, new StringBuffer("SessionData:invalidate").append(mSessionId).toString());
        }

        // An already invalid session returns at once, so neither the EPM counters nor the manager
        // are touched again for it. mValid itself is not changed in this method.
        if (isValid() == false)
            return;

        // Statistics failures are caught as Throwable and only logged, so they never stop the
        // manager from being notified.
        if ((enableEPM == true) && (mEpmData.epmServerData.monitoringEnabled())) {
            try {
                mEpmData.incInvalidatedSessions();
                mEpmData.setSessionLifetime(mCreationTime,System.currentTimeMillis());
                mEpmData.decActiveSessions();
            }
            catch (Throwable t) {
                Tr.error(SessionContext.tc,
                         SessionContext.getString("SessionData.epmLifeError","SessionData: an error occurred trying to update the WebSphere Performance Monitor statistics for session lifetime"), t);

                t.printStackTrace();
            }
        }

        if (mManager != null)
            mManager.notifySessionInvalidated(this);
    }

    /**
     * Returns true if a value passed into this method implements
     *    serializable or externalizable.
     *
     * @param value  an object to be tested
     * @return  true if the object is swappable
     */

    static boolean isSwappableData(Object value)
    {
        if ( SessionContext.entryEnabled ) {
            Tr.entry(SessionContext.tc, "SessionData:isSwappableData");
        }

        // Null is never swappable. Externalizable extends Serializable, so the first test already
        // covers it.
        return  ( value != null ) && (
                (value instanceof Serializable) ||
                (value instanceof Externalizable)
                );

    }

    /**
     *
     * Returns an enumeration of keys contained in portable and non-portable
     *     hashtables.
     *
     * @return  enumeration of keys
     */

    public synchronized Enumeration getNames()
    {

        if ( SessionContext.entryEnabled ){
            Tr.entry(SessionContext.tc, "SessionData:getNames");
        }

        // The enumeration yields all swappable keys first, then the non-swappable ones. It reads
        // the live tables, and the method lock covers only its creation, not the later walk.
        return new Enumeration() {
            Enumeration e1 = getSwappableData().keys();
            Enumeration e2 = getNonswappableData().keys();
            {init(SessionData.this);}
            // An exhausted enumeration is set to null so later calls skip it. A null result here
            // means both are used up.
            Enumeration getCurrent() {
                if ((e1 != null) && e1.hasMoreElements()) return e1;
                e1 = null;
                if ((e2 != null) && e2.hasMoreElements()) return e2;
                e2 = null;
                return null;
            }
            public boolean hasMoreElements() {
                Enumeration e = getCurrent();
                return e != null;
            }
            public Object nextElement() {
                Enumeration e = getCurrent();
                if (e == null) throw new NoSuchElementException();
                return e.nextElement();
            }
            private final void init(SessionData _this) {}   // dummy function.
        };
    }

    /**
     *
     * See servlet specification
     */

    public synchronized String[] getValueNames() throws IllegalStateException
    {
        if ( SessionContext.entryEnabled ) {
            Tr.entry(SessionContext.tc, "SessionData:getValueNames");
        }

        if (!mValid) throw new IllegalStateException();
        String[] names=null;
        int swappableSize=0;
        int nonswappableSize =0;

        // getSwappableData and getNonswappableData never return null. Calling them here allocates
        // both tables, so the size() reads on the fields below cannot see null.
        if (getSwappableData() != null)
            swappableSize = mSwappableData.size();
        if (getNonswappableData() != null)
            nonswappableSize = mNonswappableData.size();

        // Returns null, not an empty array, when the session holds no attributes.
        if ((swappableSize==0) && (nonswappableSize ==0))
            return names;
        // The array is sized from both tables, which equals the number of keys getNames yields,
        // since it walks each table's keys once. For example, 2 swappable and 1 non-swappable
        // names give an array of 3.
        names = new String[(swappableSize+nonswappableSize)];

        Enumeration keys = getNames();
        int keyIndex = 0;

        while (keys.hasMoreElements())
        {
            names[keyIndex] = (String)keys.nextElement();
            keyIndex++;
        }

        return names;
    }

    /**
     *
     * See servlet specification
     */

    public synchronized void putValue(String name, Object value)
        throws IllegalStateException
    {
        if ( SessionContext.entryEnabled ) {
            Tr.entry(SessionContext.tc, "SessionData:putValue");
        }

        if (!mValid)
            throw new IllegalStateException(toString());
        // A null name or value is logged and ignored rather than thrown. The call then returns
        // without storing anything or notifying a listener.
        if (name==null)
        {
            Tr.error(SessionContext.tc,"SessionData:putValue - null key entered");
            return;
        }
        if (value==null)
        {
            Tr.error(SessionContext.tc,"SessionData:putValue - null value entered");
            return;
        }

        // Swappable data is kept where it can be serialized;
        // otherwise it remains in memory only

        if (isSwappableData(value)) {
            getNonswappableData().remove(name);
            getSwappableData().put(name,value);
        } else {
            getSwappableData().remove(name);
            getNonswappableData().put(name,value);
        }

        // Notify any binding listeners that the object has been bound to
        // a session.

        if ( value instanceof HttpSessionBindingListener )
            ((HttpSessionBindingListener)value).valueBound(
                new HttpSessionBindingEvent(this,name));
    }

    public synchronized Object getValue(String name) throws IllegalStateException
    {
        if ( SessionContext.entryEnabled ) {
            Tr.entry(SessionContext.tc, "SessionData:getValue");
        }

        if (!mValid)
            throw new IllegalStateException(toString());

        // The non-swappable table is searched first. If one name holds an entry in each table, the
        // non-swappable value is returned.
        Object value=getNonswappableData().get(name);
        if (value == null)
            value = getSwappableData().get(name);
        return value;
    }

    public synchronized void removeValue(String name) throws IllegalStateException
    {
        if ( SessionContext.entryEnabled ) {
            Tr.entry(SessionContext.tc, "SessionData:removeValue");
        }

        if (!mValid)
            throw new IllegalStateException();
        // Only the first table that holds the name is cleared, checking the non-swappable table
        // first. Only the removed value gets the unbound notification.
        Object value=getNonswappableData().remove(name);
        if (value==null)
        {
            value = getSwappableData().remove(name);
        }
        if (value instanceof HttpSessionBindingListener)
            processListeners(value,name);
    }

    ///////////////
    //
    //  More specific methods for this class
    //
    ///////////////

    /**
     *  Notifies a binding listener that its attribute is being unbound.
     */
    void processListeners(Object value,String name)
    {

        if ( SessionContext.entryEnabled ) {
            Tr.entry(SessionContext.tc, "SessionData:processListeners");
        }

        ((HttpSessionBindingListener)value).valueUnbound(
                          new HttpSessionBindingEvent(this,name));
    }

    protected void finalize() throws Throwable {
        try {
            // Counts the collection for the manager. Any error is swallowed so that super.finalize
            // still runs.
            if (mManager != null) {
                mManager.incrementGarbageCollectionCount();
            }
        } catch(Throwable t) {

            t.printStackTrace();

        }
        super.finalize();
    }

    /**
     * Serializes class data.
     *
     * @param output  an instance of a data stream
     * @exception IOException
     */

    public void writeExternal( ObjectOutput output)
    throws IOException
    {
        if ( SessionContext.entryEnabled ) {
            Tr.entry(SessionContext.tc, "SessionData:writeExternal");
        }

        // The field order written here must match the read order in readExternal exactly. Only
        // swappable attributes are written, so a session read back starts with no non-swappable
        // ones.
        output.writeObject( getSwappableData());      //key and values
        output.writeObject(getId());                    //session id
        //...other session properties ...
        output.writeLong(getCreationTime());
        // The raw stored time is written, since getLastAccessedTime reports -1 for a new session.
        // readExternal then stores it back as the raw access time.
        output.writeLong(getLastAccTime());
        // getMaxInactiveInterval and isNew throw IllegalStateException for an invalidated session,
        // so writing one stops partway through the stream.
        output.writeInt(getMaxInactiveInterval());
        output.writeObject(userName);
        output.writeBoolean(isValid());
        output.writeBoolean(isNew());
      }

    /**
     * Reads the serialized data input stream.
     *
     * @param input  an instance of a data stream
     * @exception IOException, ClassNotFoundException
     */

    public void readExternal( ObjectInput input)
    throws IOException, ClassNotFoundException
    {
        if ( SessionContext.entryEnabled ) {
            Tr.entry(SessionContext.tc, "SessionData:readExternal");
        }

        // Reads in the same order as writeExternal. mManager is not restored, so it stays as the
        // constructor left it until setSessionContext or initSession supplies one, and sync needs
        // it.
        mSwappableData = (Hashtable)input.readObject();
        setId((String)input.readObject());
        setCreationTime(input.readLong());
        setLastAccessedTime(input.readLong());
        setMaxInactiveInterval(input.readInt());
        setUser((String)input.readObject());
        setValidity(input.readBoolean());
        setNew(input.readBoolean());
    }


    /**
     * Notifies the binding listeners of all attributes, swappable and
     * non-swappable, that they are being unbound.
     */

    public void sessionUnbound(SessionContext sc)
    {
        if ( SessionContext.entryEnabled ) {
            Tr.entry(SessionContext.tc, "SessionData:sessionUnbound");
        }

        // Swappable listeners are notified first, then non-swappable ones. No attribute is
        // removed.
        checkSwappableListeners();
        Enumeration keys = getNonswappableData().keys();
        Object    value;
        String    key;

        while (keys.hasMoreElements())
        {
            key = (String)keys.nextElement();
            value = getNonswappableData().get(key);
            if (value instanceof HttpSessionBindingListener)
                processListeners(value,key);
        }
    }

    /**
     * Returns the user name related to the user accessing the session.
     *    The user name can be changed anytime during a session.
     *
     * @return  the user name
     */

    public synchronized String getUserName()
    {
        if ( SessionContext.entryEnabled )
        {
             Tr.event(SessionContext.tc, "SessionData:getUserName");
        }

        return userName;
    }

    /**
     * Assigns a user name for the session
     */

    void setUser(String value)
    {
        if ( SessionContext.entryEnabled ) {
            Tr.entry(SessionContext.tc, "SessionData:setUser");
        }
        userName=value;
    }


    /**
     * Returns the state of a session object for debugging purposes.
     */

    public String toString()
    {
         StringBuffer buff = new StringBuffer();
         buff.append("\nSession Object Internals: \n");
         buff.append("id : ").append(mSessionId).append("\n");
         buff.append("hashCode : ").append(this.hashCode()).append("\n");
         buff.append("create time : ");
         Date d = new Date(mCreationTime);
         buff.append(d.toString()).append("\n");
         buff.append("last access : ");
         d = new Date(mLastAccessedTime);
         buff.append(d.toString()).append("\n");
         buff.append("max inactive interval : ");
         buff.append(inactiveInterval).append("\n");
         buff.append("user name : ").append(userName).append("\n");
         buff.append("valid session : ").append(mValid).append("\n");
         buff.append("new session : ").append(mIsNew).append("\n");
         buff.append("session active : ").append(mSessionActive).append("\n");
         buff.append("overflowed : ").append(overflowed).append("\n");
         buff.append("session application parameters : ");
         buff.append(mAppParms).append("\n");
         buff.append("session tracking epm app data : ");
         buff.append(mEpmData).append("\n");
         buff.append("enable epm : ").append(enableEPM).append("\n");
         buff.append("non-serializable app specific session data : ");
         // A missing table prints as null rather than being created, so toString never allocates
         // one.
         if (mNonswappableData == null) {
             buff.append((String)null).append("\n");
         }
         else {
             buff.append(mNonswappableData.toString()).append("\n");
         }
         buff.append("serializable app specific session data : ");
         if (mSwappableData == null) {
             buff.append((String)null).append("\n");
         }
         else {
             buff.append(mSwappableData.toString()).append("\n");
         }
         return buff.toString();
    }

    void initSession(SessionContext mngr, SessionApplicationParameters aParams,
                       SessionTrackingEPMApplicationData epmData ,
                       boolean epmEnabled)
    {
        if (SessionContext.entryEnabled) {
            Tr.entry(SessionContext.tc, "SessionData:initPooledSession");
        }

        mManager = mngr;
        mAppParms = aParams;
        mEpmData = epmData;
        enableEPM = epmEnabled;

        try {
            // appName stays null when the application name cannot be read.
            appName = aParams.getAppName();

        }
        catch (SessionApplicationParameterException e) {

        }
    }

    public boolean isOverflow() {

        if ( SessionContext.entryEnabled ) {
          Tr.entry(SessionContext.tc, "SessionData:isOverflow");
        }

        // True only for a session that has overflowed and is also no longer valid.
        return (overflowed && !mValid);
    }


    public SessionData(SessionContext mngr,
                       String id) {
        // Retain a reference to the session manager
        mManager = mngr;

        // Assign the session id.
        mSessionId = id;

        // Every session starts new, inactive and valid, with its own unlinked list node.
        mIsNew = true;
        mSessionActive=false;

        // Allocate a maintenance list entry for this session.

        mValidList = new SessionDataList(this);
    }

    /**
     * Externalizable requires a public no-arg constructor for readExternal. The manager, id and
     * EPM data stay unset until assigned.
     */
    public SessionData()
    {
        mManager = null;
        mSessionId = null;
        mAppParms = null;
        mEpmData  = null;
        enableEPM = false;
        mIsNew = true;
        mSessionActive=false;

        // Allocate a maintenance list entry for this session.

        mValidList = new SessionDataList(this);
    }

}
