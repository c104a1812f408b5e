/*
 * Manages in-memory HTTP sessions for a servlet engine: it generates random session ids, creates
 * and looks up session objects, checks that the requesting user owns a session, and decides when
 * URLs should carry the session id. Most configuration and all session tables are static, so every
 * instance shares them, while each instance keeps its own parameters, id counter and invalidation
 * thread. The constructor seeds the random generator, applies parameters through
 * initializeParameters, creates missing shared tables under a class-level lock and then calls
 * startServer. startServer builds the id template and launches a thread that runs
 * pollInvalidations in a loop until stopSession is set. Sessions live in a size-limited primary
 * table; with overflow enabled, entries that table rejects go to a second Hashtable, otherwise a
 * shared invalid placeholder is handed out once the primary table is full.
 */
package com.ibm.servlet.personalization.sessiontracking;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.security.SecurityContext;
import com.ibm.ejs.sm.client.ui.NLS;
import com.ibm.servlet.engine.webapp.WebApp;
import com.ibm.servlet.objectpool.ObjectPool;
import com.ibm.servlet.util.IReloadable;
import com.ibm.websphere.servlet.session.UnauthorizedSessionRequestException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Implements both the session-context contract used to create and fetch sessions and the reload
 * hooks (shouldRegisterForReload, registeredForReload, reload); the most recently constructed
 * instance is published in the static field self.
 */
public class SessionContext implements IHttpSessionContext, IReloadable {

  // begin static state
  static SessionContext self;
  /**
   * Message catalog for logged and thrown texts; it stays null if loading fails, and getString
   * then falls back to each caller's default text.
   */
  static NLS rb;

  static String hostName;

  /**
   * Trace component registered by setUpLogAndTrace; the three flags below cache its levels and are
   * assigned in pollInvalidations, once per polling cycle.
   */
  static TraceComponent tc;
  static boolean debugEnabled;
  static boolean entryEnabled;
  static boolean eventEnabled;

  /**
   * Capacity of the primary session table: createSessionTable sizes the table with it, and
   * doOverflow treats the table as full when its size equals it.
   */
  static int tableSize = 1000;
  /**
   * When true, sessions the primary table refuses go into oflowSessionTbl; when false,
   * createSession hands out the shared overflowData placeholder once the primary table is full.
   */
  static boolean sessionOverflow = true;
  static final String overflowId = "overflowed-session";
  /**
   * Shared placeholder created with the id overflowId and marked invalid and overflowed;
   * createSession returns this same object, without inserting it into either table, to every
   * caller that arrives while the table is full.
   */
  static  SessionData overflowData;

  /**
   * Copied from SecurityContext in initializeParameters; when set, session owners come from the
   * security context instead of the request's remote user.
   */
  static boolean securityEnabled;

  /**
   * Sentinel ends of a doubly linked session list, created once and linked to each other by the
   * first constructor.
   */
  static SessionDataList mValidMRU;
  static SessionDataList mValidLRU;

  /**
   * Seconds between invalidation sweeps; pollInvalidations sleeps this value times 1000
   * milliseconds, and initializeParameters recomputes it with random jitter from the invalidation
   * time.
   */
  static long mInvalidationCheckPollInterval = 60;
  /**
   * Session invalidation time in seconds, also used as each new session's max inactive interval
   * unless its application sets its own.
   */
  static long mSessionInvalidationTime = 1800;  

  static boolean mSessionTrackingActive = true; 
  static boolean mUsingCookies = true;                    
  static boolean mUsingURL = false;                       
  static boolean mURLProtocolSwitchRewritingActive = false;


  /**
   * Cookie settings, overwritten through their setters each time initializeParameters runs.
   */
  static String mSessionCookieName = "sessionid";          
  static String mSessionCookieComment = "Session id";      
  static String mSessionCookieDomain;                      
  static int mSessionCookieMaxAge = -1;                   
  static String mSessionCookiePath = "/";                 
  static boolean mSessionCookieSecure = false;             

  /**
   * Statistics shared by all instances and reported by toHTML and toString; stopServer resets all
   * four to zero.
   */
  static int mCreatedSessionCount = 0;                   
  static int mInvalidatedSessionCount = 0;                 
  static int mSessionAccessCount = 0;                      
  static int mGarbageCollectionCount = 0;                                           

  /**
   * Primary session table keyed by session id, built by createSessionTable as a
   * SessionSimpleHashtable, a type that tableClear and tableContainsKey rely on by casting.
   */
  static Dictionary mSessions;

  /**
   * Secondary id-to-session table for sessions the primary table rejected; the table helpers
   * consult it only while sessionOverflow is true.
   */
  static Hashtable oflowSessionTbl;

  /**
   * Maps a thread name to an ActiveSessDbgObj for the session that thread last fetched; entries
   * are added and removed only while debug tracing is enabled.
   */
  static Hashtable activeSessDbgTbl;

  static ObjectPool mPool;

  /**
   * Random source shared by all instances; the first constructor installs a SecureRandom before
   * initializeParameters, which draws jitter from it.
   */
  static Random randIdGen;

  /**
   * Cached result of InetAddress.getLocalHost, filled on first use by getLocalHost.
   */
  private static InetAddress mLocalHost;

  /**
   * 14-byte layout for new ids: bytes 8 to 11 hold the first four bytes of the local host address,
   * bytes 12 and 13 get random bits, and bytes 0 to 7 stay zero for generateSessionId to fill.
   */
  private static byte mSessionIdTemplate[];
  
/**
 * Alphabet of 32 characters, so every 5-bit value from 0 to 31 indexes exactly one character.
 */
private static final char[]
  sBitChars =  
  {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 
   'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2', '3',
   '4', '5'};

/**
 * Entry k has its k lowest bits set; it keeps only the top k bits of the following byte when a
 * 5-bit group spans a byte boundary.
 */
private static final int [] sSecondByteMasks = { 0x00, 0x01, 0x03, 0x07, 0x0F };

  String clusterServer;  
  /**
   * When not null, isProtocolSwitch also requires the target host to resolve to this address.
   */
  InetAddress clusterInet;

  /**
   * Lock guarding mSessionIdCounter in generateSessionIdCount.
   */
  Object counterSyncher =  new Object();
  Thread mInvalidationThread;

  /**
   * Number of completed sweeps, shown by toHTML.
   */
  private int mInvalidatorExecuted =  0;

  /**
   * Per-instance counter handed out by generateSessionIdCount, starting at 0 and reset to 0 by
   * stopServer.
   */
  private int mSessionIdCounter = 0;
  SessionContextParameters mParams =  null;

  /**
   * True once startup has finished; initializeParameters restarts the invalidation thread only
   * while this is set, and stopServer clears it.
   */
  private boolean completedStartup;
  SessionApplicationParameters scAppParms =  null;
  SessionTrackingEPMApplicationData  scEpmData = null;
  boolean scEnableEpm = false;
  /**
   * Set by stopServer, which makes createSession and getIHttpSession throw and ends the
   * invalidation loops; startServer and restartServer clear it again.
   */
  private boolean stopSession = false;

  long nowTime;

  /**
   * Set by reload after the tables are cleared, and cleared by setAppParmsAfterReload once new
   * application parameters arrive.
   */
  boolean finishReload =  false;
  /**
   * Returned by shouldRegisterForReload and cleared by registeredForReload.
   */
  boolean reloadOnModeChange =  false;

  /**
   * Loads the message catalog and registers the trace component under this class's name; a failed
   * catalog load is swallowed, leaving rb null so getString returns defaults.
   */
  static void setUpLogAndTrace() {
    try {
      rb =   new NLS("com.ibm.servlet.resources.personalization");
    } catch ( Throwable ex ) {;}

    tc =  Tr.register(
      ((sessionContextClass != null ) ? sessionContextClass :
      ( sessionContextClass =
        classForName("com.ibm.servlet.personalization.sessiontracking.SessionContext"))).getName(),
       "IBM HttpSession");

    if (tc.isEntryEnabled() )  Tr.entry(tc, "IBM HttpSession Trace Started");
  }

  static String getString(String key, String defaultVal) {
    return (rb == null) ? defaultVal : rb.getString(key, defaultVal);
  }



  /**
   * Starts a new InvalidationThread bound to this context; its name records the poll interval in
   * effect when it is created.
   */
  void startThreads() {
    if (entryEnabled)
      Tr.entry(tc, "SessionContext:startThreads");  

    mInvalidationThread =  new InvalidationThread(this);
    mInvalidationThread.start(); 
  
  }

  /**
   * Stops the invalidation thread with Thread.stop, which raises ThreadDeath inside it. If stop
   * throws, the error is logged and mInvalidationThread keeps its old reference.
   */
  void stopThreads() {
    if (entryEnabled)
 
      Tr.entry(tc, "SessionContext:stopThreads");  
    try {
      if (mInvalidationThread != null ) { 


        mInvalidationThread.stop(); 
      }

      mInvalidationThread = null;
    } catch (Exception ex ) {
        ex.printStackTrace();
        Tr.error(tc, getString("SessionContext.stopThreadsError", "SessionContext:couldn't stop invalidation thread"), ex);
    }
  }

  /**
   * Replacing the thread lets the new one carry the current poll interval in its name.
   */
  void restartThreads() {
    if (entryEnabled)
      Tr.entry(tc, "SessionContext:restartThreads");  


    stopThreads();
    startThreads();
  }



  Dictionary createSessionTable() {
    if (entryEnabled)
      Tr.entry(tc, "SessionContext:createSessionTable");  
    return new SessionSimpleHashtable(tableSize);
  }



  /**
   * Builds the id template before starting the thread so ids generated afterwards carry the host
   * address, then re-enables session access.
   */
  void startServer() {
    if (entryEnabled)
      Tr.entry(tc, "SessionContext:startServer");  

    initializeSessionIdTemplate();
    startThreads();

  
    stopSession = false;

  }



  /**
   * Reapplies new parameters and, while tracking stays active, recreates any shared tables that
   * resetmSessions cleared (existing tables and their sessions are kept) before building the id
   * template and starting the invalidation thread.
   */
  void restartServer(SessionContextParameters parms ) {
    if (entryEnabled)
      Tr.entry(tc, "SessionContext:restartServer");  

    mParams = parms;

    initializeParameters();
    if ( isSessionTrackingActive() ) {

      
      // Locks on the class object so that concurrent contexts do not each create the shared
      // tables.
      synchronized(((sessionContextClass != null ) ? sessionContextClass :      
      ( sessionContextClass =
        classForName("com.ibm.servlet.personalization.sessiontracking.SessionContext"))) ) {

      if ( mSessions == null )  mSessions =  createSessionTable(); 
      if (oflowSessionTbl == null )
                 oflowSessionTbl = new Hashtable();

      // The placeholder is needed only when overflow tables are disabled; it is built once and
      // then shared.
      if ( sessionOverflow == false && overflowData == null ) {

        overflowData = (SessionData) createSessionData(overflowId);
        overflowData.setValidity(false);
        overflowData.overflowed =  true;
        overflowData.setSessionContext(this);
      }
      }
      startServer();

    } 

    completedStartup = true;
    stopSession = false;
  }



  /**
   * Marks the context stopped first, so polling loops and new requests see it, then zeroes the id
   * counter and the shared statistics and stops the invalidation thread.
   */
  void stopServer() {
    if (entryEnabled)
      Tr.entry(tc, "SessionContext:startServer");  
    stopSession = true;
    mSessionIdCounter = 0;  


    mCreatedSessionCount = 0;                 
    mInvalidatedSessionCount = 0;             
    mSessionAccessCount = 0;                  
    mGarbageCollectionCount = 0;  

    stopThreads();

    completedStartup = false;
  }


  /**
   * Only nulls the shared tables and the placeholder, so the next constructor or restartServer
   * creates them again.
   */
  static void resetmSessions() {

    if (entryEnabled)
      Tr.entry(tc, "SessionContext:resetmSessions");  
    mSessions =  null;     
    oflowSessionTbl = null;
    overflowData =  null;
  
  }



  /**
   * Replaces this instance's parameters and reapplies them, which may restart or stop the
   * invalidation thread.
   */
  public void  setSessionContextParameters( SessionContextParameters parms ) { 
    if (entryEnabled)
      Tr.entry(tc, "SessionContext:setSessionContextParameters");  


     mParams = parms;
     initializeParameters(); 
  }


  SessionContextParameters getSessionContextParameters() { 
    if (entryEnabled)
      Tr.entry(tc, "SessionContext:getSessionContextParameters");  
    return mParams;
  }

  /**
   * Resolves the local address once and caches it in the static field; if resolution fails the
   * error is logged, null is returned, and the next call tries again.
   */
  public InetAddress getLocalHost() {

    if (entryEnabled)
      Tr.entry(tc, "SessionContext:getLocalHost");  

    if (mLocalHost == null) {    
     

        synchronized(this) {

        try {
          mLocalHost = InetAddress.getLocalHost();
        } catch (UnknownHostException ex) {
            ex.printStackTrace();
            Tr.error(tc, getString("SessionContext.getLocalHostError", "SessionContext:got unknown host exception"), ex);

        }    
        } 
        }

    return mLocalHost;
  }





  /**
   * Fills a new template with the local host address at offsets 8 to 11 and the low 16 bits of a
   * random int at offsets 12 and 13; for n = 0x12345678 those two bytes are 0x56 and 0x78.
   * Requires randIdGen, which the constructor sets before startServer.
   */
  void initializeSessionIdTemplate() {

      if (entryEnabled)

        Tr.entry(tc, "SessionContext:initializeSessionIdTemplate");  



        mSessionIdTemplate = new byte[14];



        int index = 8;          


        // Copies only the first four bytes of the address, which is the whole address for IPv4.
        System.arraycopy(getLocalHost().getAddress(), 0, 


           mSessionIdTemplate, index, 4);

        index += 4;

        int n = randIdGen.nextInt();  
        mSessionIdTemplate[index++] =  (byte) ((n >> 8) & 0xFF);
        mSessionIdTemplate[index++] =  (byte) (n & 0xFF);
  }

  /**
   * Returns the counter value and increments it under counterSyncher, so concurrent callers get
   * distinct values: first 0, then 1, and so on.
   */
  int generateSessionIdCount() {

      if (entryEnabled)

          Tr.entry(tc, "SessionContext:generateSessionIdCount");  
      int n = 0;

      synchronized(counterSyncher) {
         n = mSessionIdCounter++;
      }

      

     return n;

  }
  /**
   * Copies the template, then overwrites bytes 0 to 7 with eight fresh random bytes and bytes 12
   * and 13 with two more, so only the host-address bytes 8 to 11 come from the template; the 14
   * bytes are then encoded into a 23-character id.
   */
  String generateSessionId() {
      int idCount;
      byte sessionIdBytes[];
      int i = 0;
      int n;
      long startTime;

      if (entryEnabled) 
         Tr.entry(tc, "SessionContext:generateSessionId");  
 

      // Works on a copy so the shared template keeps its contents for the next id.
      sessionIdBytes =  new byte[mSessionIdTemplate.length];

    
     System.arraycopy(mSessionIdTemplate, 0, sessionIdBytes, 0, 
       mSessionIdTemplate.length);



     i = 0;
     idCount =  generateSessionIdCount();

     startTime = System.currentTimeMillis();

      n = (idCount);
      n = n * 39 + (int) ((startTime >> 32) & 0xFFFFFFFF);
      n = n * 39 + (int) (startTime & 0xFFFFFFFF);



      // Ten random bytes: the first eight fill offsets 0 to 7 and the last two fill offsets 12 and
      // 13.
      byte randomBytes[] = new byte[10];
      randIdGen.nextBytes(randomBytes);
      System.arraycopy(randomBytes, 0, sessionIdBytes, 0, 8);
      


      System.arraycopy(randomBytes, 8, sessionIdBytes, 12, 2);






      return convertSessionIdBytesToSessionId(sessionIdBytes);
  }

// Encodes the bytes five bits at a time, one sBitChars character per group.
String convertSessionIdBytesToSessionId(byte[] sessionIdBytes) {
  if (entryEnabled)
    Tr.entry(tc, "SessionContext:convertSessionIdBytesToSessionId");  


  int length;
  char chars[];
  int i;
  int j;
  int c;
  int b;
      
      
    // For the 14-byte ids built here: 14 * 8 = 112 bits and 112 / 5 = 22; since 22 % 5 is 2 the
    // length becomes 23. That matches the 23 groups the loop emits, 22 full groups plus one
    // holding the last 2 bits.
    length = (sessionIdBytes.length * 8) / 5;

    

    if ((length % 5) != 0) {
      length++;
    }

    
    chars = new char[length];
    

    

    // i indexes the current byte, j is the bit offset within it counted from the most significant
    // bit, and c is the next character slot.
    i = 0;
    j = 0;
    c = 0;



    while (i < sessionIdBytes.length) 
    {
      b = 0;
      // With j at most 3 the whole 5-bit group lies inside byte i: for j = 0 the shift is 3 and
      // bits 7 to 3 are taken; masking with 0x1F also strips the sign extension of the signed
      // byte.
      if (j <= 3) 
      {
        b = (sessionIdBytes[i] >> (3 - j)) & 0x1F;
      } 
      else 
      {
        // The group spans two bytes: the low 8 - j bits of byte i are shifted left by j - 3, and
        // the top j - 3 bits of the next byte fill the gap. For j = 6 that is the low 2 bits of
        // byte i shifted left 3, ORed with the next byte shifted right 5 and masked with 0x07.
        b = sessionIdBytes[i] << (5 - (8 - j));
        // At the last byte there is no next byte, so the missing low bits stay zero; for 14 bytes
        // the final group starts at i = 13, j = 6 and holds 2 real bits followed by 3 zeros.
        if ((i + 1) < sessionIdBytes.length) 
        {
          b |= (sessionIdBytes[i + 1] >> (8 - (5 - (8 - j)))) & sSecondByteMasks[5 - (8 - j)];
        }
        b &= 0x1F;
      }
      
      chars[c++] = sBitChars[b];
      
      // Advances five bits; crossing a byte boundary moves to the next byte and keeps the
      // remainder, so j = 6 becomes j = 3 in byte i + 1.
      j += 5;

      if (j >= 8) 
      {
        i++;
        j -= 8;
      }
    } 

   return new String(chars);
}

  /**
   * Stores a newly created session under its id through tablePut, so it lands in the overflow
   * table if the primary table refuses it.
   */
  void insertSessionOnCreation(String id, SessionData data) {
      if (entryEnabled) 

         Tr.entry(tc, new StringBuffer("SessionContext:insertSessionOnCreation").append(id).toString());  
  
       tablePut(id, data); 
  }
  /**
   * Returns the security-context user, or anonymous when none is set.
   */
  private String getAuthenticatedUser() {

      if (entryEnabled)  Tr.entry(tc, "SessionContext:getAuthenticatedUser");  

      String user = SecurityContext.getUser();
      return (user == null) ? "anonymous" : user;
  }

  public Enumeration getIds() {

      if (entryEnabled)  Tr.entry(tc, "SessionContext:getIds");  
      return new Hashtable().keys();
  }








  /**
   * Creates, initializes and registers a new session for the request. Throws a RuntimeException
   * once stopServer has run. With overflow disabled and the primary table full, it returns the
   * shared invalid placeholder instead, and no counter changes.
   */
  public IHttpSession createSession(HttpServletRequest req) {

    if (entryEnabled)

      Tr.entry(tc, "SessionContext:createSession");  

    if (stopSession) {
      String msg = 
        getString("SessionContext.createWhenStop", 
          "SessionContext: an attempt to create a session whil WebSphere Session Manager was turned off was made");
      RuntimeException ex = new RuntimeException(msg);
      Tr.error(tc, msg, ex);      
      ex.printStackTrace();
      throw ex;

    }



    String id =  generateSessionId();
    SessionData session = null;
    String user;

    if (sessionOverflow) {

      session = (SessionData) createSessionData(id);
    }
    else {
      if (doOverflow()) {
        return overflowData;
      }

      session = (SessionData) createSessionData(id);
    }

    session.initSession(this, scAppParms, scEpmData, scEnableEpm);
    session.setValidity(true);


    // Creation and last-access time share one timestamp, so a fresh session starts with zero idle
    // time.
    long now = System.currentTimeMillis();     

    session.setCreationTime(now); 

    session.setLastAccessedTime(now);




    session.setActive(true);

    // The owner is the authenticated user when security is on, otherwise the request's remote
    // user; a missing user becomes anonymous, which getIHttpSession lets the next differing caller
    // take over.
    if (securityEnabled)
      user = getAuthenticatedUser();

    else {   
               
        user = req.getRemoteUser();
        user = ((user != null) ? user : "anonymous");
    }
 
    session.setUser(user);

    if ((sessionOverflow == true) || (session.overflowed == false))
    insertSessionOnCreation(id, session);

    session.bumpCreateCount();
    // Uses the application's timeout when it is non-zero, otherwise the global invalidation time
    // in seconds; an app timeout of 0 with a global value of 1800 gives 1800.
    session.setMaxInactInterval((int) ((scAppParms.getAppTimeout() != 0) ? scAppParms.getAppTimeout() : mSessionInvalidationTime));
    incrementCreatedSessionCount();  
    return session;


  }
  
  /**
   * Tests for equality with tableSize: with tableSize 1000, the table counts as full at exactly
   * 1000 entries.
   */
  boolean doOverflow() {

    boolean b =  (mSessions.size() == tableSize) ? true : false;
    return b;

  }

    
  /**
   * Only builds the session object; putting it into a table is left to the caller.
   */
  IHttpSession createSessionData(String id) {


    if (entryEnabled)

      Tr.entry(tc, "SessionContext:createSessionData");  

    return (IHttpSession) new SessionData(this, id);




  }

  int computeInvalidList() {

    if (entryEnabled)

      Tr.entry(tc, "SessionContext:computeInvalidList");  

    return 0;



  }

  void performInvalidation() {

    if (entryEnabled)

      Tr.entry(tc, "SessionContext:performInvalidation");  
 
    
    int nTot = computeInvalidList();
    processInvalidList(nTot);

  }


  void processInvalidList(int nTot) {

    if (entryEnabled)

      Tr.entry(tc, "SessionContext:processInvalidList");  

  

  }




/**
 * Loops until stopSession is set or the thread is interrupted: it refreshes the cached trace
 * flags, runs one sweep, counts it and sleeps for the poll interval. An InterruptedException while
 * sleeping is logged and ends this call; InvalidationThread.run then calls it again while
 * stopSession is false.
 */
void pollInvalidations() {

    if (entryEnabled)

    Tr.entry(tc, "SessionContext:pollInvalidations");  



    while (
        (!stopSession) && (!Thread.interrupted()))
      {
        
          
      debugEnabled = tc.isDebugEnabled();
      entryEnabled = tc.isEntryEnabled();
      eventEnabled = tc.isEventEnabled();                                                      

          performInvalidation();

          mInvalidatorExecuted++;

    
          try 
          {

            // Skips the sleep when stopSession was set during the sweep, so shutdown does not wait
            // a full interval.
            if (stopSession == false)
              Thread.sleep(mInvalidationCheckPollInterval * 1000);

          } 
          catch(InterruptedException ex) 
          {
              ex.printStackTrace();
              Tr.error(tc, getString("SessionContext.interruptedReaperThreadError", "SessionContext:the invalidation thread was interrupted by the JVM"),
                                                     ex);

              break;
          }

         
      }

  }







  /**
   * The unbind callback runs before the session is removed from the table by id and before
   * setValidity(false); the invalidation count rises in between.
   */
  public void notifySessionInvalidated(SessionData session) {

    if (entryEnabled)

      Tr.entry(tc, "SessionContext:notifySessionInvalidated");  

    session.sessionUnbound(this);
    incrementInvalidatedSessionCount();

    removeSessionFromTable(session);

    session.setValidity(false);
    if (debugEnabled) {

      // Clears this thread's debug record, which getIHttpSession keys by thread name.
      String tName = Thread.currentThread().getName();
      activeSessDbgTbl.remove(tName);
    }

  }


  void removeSessionFromTable(SessionData session) {

    if (entryEnabled) 

      Tr.entry(tc, "SessionContext:removeSessionFromTable");  

    tableRemove(session.getId());


  }


  /**
   * Only accesses to valid sessions are counted.
   */
  public void notifySessionAccessed(SessionData session) {

    if (entryEnabled)
      Tr.entry(tc, "SessionContext:notifySessionAccessed");  

    if (session.isValid())
    incrementSessionAccessCount();
  }

  public long getSessionInvalidationTime() {

    if (entryEnabled)
      Tr.entry(tc, "SessionContext:getSessionInvalidationTime");  

    return mSessionInvalidationTime; 
  }


  public void setSessionInvalidationTime(long t) {
  
    if (entryEnabled)

      Tr.entry(tc, "SessionContext:setSessionInvalidationTime");  



    mSessionInvalidationTime =  t;
  }



  public boolean isSessionTrackingActive() {
    if (entryEnabled)
      Tr.entry(tc, "SessionContext:isSessionTrackingActive");  



    return mSessionTrackingActive;
  }



  public void setSessionTrackingActive(boolean v) {

    if (entryEnabled)

      Tr.entry(tc, "SessionContext:setSessionTrackingActive");  

    mSessionTrackingActive = v;
  }


  public boolean isUsingCookies() {
    if (entryEnabled)
      Tr.entry(tc, "SessionContext:isUsingCookies");  

    return mUsingCookies;
  }


  public void setUsingCookies(boolean v) {
    if (entryEnabled)
      Tr.entry(tc, "SessionContext:setUsingCookies");

    mUsingCookies = v;
  }


  public boolean isUsingURL() {
    if (entryEnabled)
      Tr.entry(tc, "SessionContext:isUsingURL");  

    return mUsingURL;
  }

  public void setUsingURL(boolean v) {

    if (entryEnabled)

      Tr.entry(tc, "SessionContext:setUsingURL");

    mUsingURL = v;
  }


  public boolean isURLProtocolSwitchRewritingActive() {
    if (entryEnabled)
      Tr.entry(tc, "SessionContext:isURLProtocolSwitchRewritingActive");  

    return mURLProtocolSwitchRewritingActive;
  }



  public void setURLProtocolSwitchRewritingActive(boolean v) {
    if (entryEnabled)
      Tr.entry(tc, "SessionContext:setURLProtocolSwitchRewritingActive");

    mURLProtocolSwitchRewritingActive = v;
  }




   public String getSessionCookieName() {
    if (entryEnabled)
      Tr.entry(tc, "SessionContext:getSessionCookieName");  

    return mSessionCookieName;
  }


  public void setSessionCookieName(String v) {
    if (entryEnabled)

      Tr.entry(tc, "SessionContext:setSessionCookieName");    


    mSessionCookieName = v;
  }


   public String getSessionCookieComment() {
    if (entryEnabled)
      Tr.entry(tc, "SessionContext:getSessionCookieComment");  

    return mSessionCookieComment;
  }

  public void setSessionCookieComment(String v) {
    if (entryEnabled)
      Tr.entry(tc, "SessionContext:setSessionCookieComment");

    mSessionCookieComment = v;
  }


   public String getSessionCookieDomain() {
    if (entryEnabled)
      Tr.entry(tc, "SessionContext:getSessionCookieDomain");  

    return mSessionCookieDomain;
  }

  public void setSessionCookieDomain(String v) {
    if (entryEnabled)
      Tr.entry(tc, "SessionContext:setSessionCookieDomain");

    // Null and empty strings are both stored as null.
    if ((v != null) && (v.length() > 0)) 
       mSessionCookieDomain = v;
    else
       mSessionCookieDomain = null;
  }




   public int getSessionCookieMaxAge() {
    if (entryEnabled)
      Tr.entry(tc, "SessionContext:getSessionCookieMaxAge");  

    return mSessionCookieMaxAge;
  }

  public void setSessionCookieMaxAge(int v) {
    if (entryEnabled)
      Tr.entry(tc, "SessionContext:setSessionCookieMaxAge");

    mSessionCookieMaxAge = v;
  }

   public String getSessionCookiePath() {
    if (entryEnabled)
      Tr.entry(tc, "SessionContext:getSessionCookiePath");  

    return mSessionCookiePath;
  }

  public void setSessionCookiePath(String v) {
    if (entryEnabled)
      Tr.entry(tc, "SessionContext:setSessionCookiePath");

    mSessionCookiePath = v;
  }

   public boolean getSessionCookieSecure() {
    if (entryEnabled)
      Tr.entry(tc, "SessionContext:getSessionCookieSecure");  

    return mSessionCookieSecure;
  }

  public void setSessionCookieSecure(boolean v) {
    if (entryEnabled)
      Tr.entry(tc, "SessionContext:setSessionCookieSecure");

    mSessionCookieSecure = v;
  }

   public int getCreatedSessionCount() {
    if (entryEnabled)
      Tr.entry(tc, "SessionContext:getCreatedSessionCount");  

    return mCreatedSessionCount;
  }

  /**
   * Guarded by the class lock because the count is shared by every instance.
   */
  void incrementCreatedSessionCount() {
    if (entryEnabled)
      Tr.entry(tc, "SessionContext:incrementCreatedSessionCount");  

    synchronized (SessionContext.class) {
      mCreatedSessionCount++;
    }
  }

   public int getInvalidatedSessionCount() {
    if (entryEnabled)
      Tr.entry(tc, "SessionContext:getInvalidatedSessionCount");  

    return mInvalidatedSessionCount;
  }

  void incrementInvalidatedSessionCount() {
    
    if (entryEnabled)
      Tr.entry(tc, "SessionContext:incrementInvalidatedSessionCount");  

    mInvalidatedSessionCount++;
  }

  void incrementGarbageCollectionCount() {
    
    if (entryEnabled)
      Tr.entry(tc, "SessionContext:incrementGarbageCollectionCount");  
    mGarbageCollectionCount++;
  }

   public int getGarbageCollectionCount() {
    if (entryEnabled){
      Tr.entry(tc, "SessionContext:getGarbageCollectionCount");  
    }
    return mGarbageCollectionCount;
  }

   public int getSessionAccessCount() {
    if (entryEnabled){
      Tr.entry(tc, "SessionContext:getSessionAccessCount");  
    }
    return mSessionAccessCount;
  }

  void incrementSessionAccessCount() {

    if (entryEnabled)

      Tr.entry(tc, "SessionContext:incrementSessionAccessCount");  

    synchronized (SessionContext.class) {
      mSessionAccessCount++;
    }
  }


  /**
   * Plain lookup through tableGet with no lock taken; getIHttpSession synchronizes on the returned
   * session itself.
   */
  SessionData lockAndReturn(String id) {

    if (entryEnabled)

      Tr.entry(tc, "SessionContext:lockAndReturn");  

  
    SessionData session = (SessionData) tableGet(id);

    return session;

  }

  /**
   * Fetches a session by id for the request and returns null when the id is unknown or the session
   * is already invalid. Throws a RuntimeException after stopServer, and
   * UnauthorizedSessionRequestException when a different user asks for a session owned by a named
   * user.
   */
  public IHttpSession getIHttpSession(String id, HttpServletRequest req) {

    if (entryEnabled) {
      Tr.entry(tc, new StringBuffer("SessionContext.getIHttpSession (version 10-09-00) ").append(id).toString());
    }

    if (stopSession) {
      String msg = getString("SessionContext.accessWhenStop", "SessionContext: an attempt to access a session while WebSphere Session Manager was turned off was made");
      RuntimeException ex = new RuntimeException(msg);
      Tr.error(tc, msg, ex);
      throw ex;
    }


    IHttpSession token = null;
    SessionData session = lockAndReturn(id);

    if (session != null) 
    {


      // Locking the session makes the validity check, owner check and access update one step with
      // respect to other threads that lock the same session.
      synchronized(session) {

        // The session can become invalid between the table lookup and acquiring its lock; such a
        // session is treated as absent.
        if (session.isValid() == false) 
        {
         

          if (debugEnabled) {
              Tr.debug(tc, 
             (new StringBuffer()).append("SessionContext:getIHttpSession - session invalidated since ")
                  .append(" initial retrival;  id - ").
               append(id).append(" session - ").append(session).toString());
             
           }

          token = null;
          return token;       

        }

        String sessionUser = null;
        String user = null;

        session.initSession(this, scAppParms, scEpmData, scEnableEpm);

        sessionUser = session.getUserName();
        
        if (securityEnabled)
           user = getAuthenticatedUser();
        else {   

           user = req.getRemoteUser();
           user = ((user != null) ? user : "anonymous");
        }

        // Example: owner alice and caller bob throws; owner anonymous and caller bob reassigns the
        // session to bob and continues.
        if (user != null && sessionUser != null && 
            !user.equals(sessionUser))  {

          if (!sessionUser.equals("anonymous")) {

            String[] parms =  new String[2];

            parms[0] = user;
            parms[1] = sessionUser;
          
            // Without a catalog, the fallback text keeps its placeholders and appends the two
            // names in parentheses.
            String msg = 
              (rb != null) ? rb.getFormattedMessage("SessionContext.unauthAccess", 
                 parms,  "SessionContext: a user authenticated as {0} has attempted to access a session owned by {1}") :
                 (new StringBuffer()).append("SessionContext: a user authenticated as {0} has attempted to access a session owned by {1}")
                   .append("(").append(user).append(",").append(sessionUser).append(")").toString();
            
            
            throw new UnauthorizedSessionRequestException(msg);
          }
          else {    

               session.setUser(user);
             
          }
        }
       

        // Records the access and clears the new flag, since the client has come back with this id.
        session.accessSessionData();
        session.setActive(true);
        session.setNew(false);
        if (entryEnabled)  {
          String msg = (new StringBuffer()).append("SessionContext: found the session for the id ").append(id).toString();
          Tr.exit(tc, msg);
        }





        token = session;

        if (debugEnabled) {

          String tName = Thread.currentThread().getName();

          // Records which URI this thread is serving with which session, for the debug table shown
          // by toHTML.
          activeSessDbgTbl.put(tName, new ActiveSessDbgObj(req.getRequestURI(), session));
        }
     }  
    }
    else {

      if (entryEnabled)  {
        String msg = (new StringBuffer()).append("SessionContext: no valid session for the id ").append(id).toString();
        Tr.exit(tc, msg);
      }
    }

    if (debugEnabled) { 
      Tr.entry(tc, new StringBuffer("SessionContext:getIHttpSession - leaving and returning session of ").append(token).toString());



    }

    return token;
  }


  public HttpSession getSession(String id) {   
    if (entryEnabled)
      Tr.entry(tc, "SessionContext:getSession");  

    HttpSession encapsulatedSession = null;

  return encapsulatedSession;

  }



  /**
   * Applies mParams to the shared settings, then starts, restarts or stops the thread to match.
   * Any Throwable while reading parameters is logged, and the settings applied before it stay in
   * effect.
   */
  synchronized void initializeParameters() {

    if (entryEnabled) 

    Tr.entry(tc, "SessionContext:initializeParameters");  


    try {


      securityEnabled = SecurityContext.isSecurityEnabled();
      long sTime = mParams.getSessionInvalidationTime();

      setSessionInvalidationTime(sTime);  


      // jitter is the absolute value of a random int modulo 30, so it lies between 0 and 29.
      int jitter =   randIdGen.nextInt() % 30;

      if (jitter < 0)
         jitter *= -1;

      // Interval buckets by invalidation time in seconds: below 120 gives 31 to 60, 120 to 899
      // gives 60 to 89, 900 to 3599 gives 300 to 358, 3600 to 21599 gives 1800 to 1858, and 21600
      // or more gives 7200 to 7548. The default 1800 with jitter 10 gives 320.
      if (sTime < 120)
         mInvalidationCheckPollInterval = 60 - jitter ;

      if (sTime >= 120 && sTime < 900)
         mInvalidationCheckPollInterval = 60 + jitter ;

      if (sTime >= 900 && sTime < 3600)
         mInvalidationCheckPollInterval = 300 + (2 * jitter);

      if (sTime >= 3600 && sTime < 21600)
         mInvalidationCheckPollInterval = 1800 + (2 * jitter);

      if (sTime >= 21600)
         mInvalidationCheckPollInterval = 7200 + (12 * jitter);
 
      setSessionTrackingActive(mParams.getEnableSessions());
      // doOverflow compares against the new value at once, while createSessionTable uses it only
      // when a table is next created.
      tableSize = mParams.getInMemorySize();
      sessionOverflow = mParams.getEnableOverflow();
      setUsingCookies(mParams.getEnableCookies());



      setUsingURL(mParams.getEnableUrlRewriting());


      setURLProtocolSwitchRewritingActive(mParams.getEnableUrlProtocolSwitchRewriting());

      setSessionCookieName(mParams.getSessionCookieName());
      setSessionCookieComment(mParams.getSessionCookieComment());

      String sessionCookieDomain = mParams.getSessionCookieDomain();
      if ((sessionCookieDomain != null) && (sessionCookieDomain.length() > 0))
        setSessionCookieDomain(sessionCookieDomain);
      else
        setSessionCookieDomain(null);

      setSessionCookieMaxAge(mParams.getSessionCookieMaxAge());
      setSessionCookiePath(mParams.getSessionCookiePath());
      setSessionCookieSecure(mParams.getSessionCookieSecure()); 
    }
    catch (Throwable t) {
      t.printStackTrace();
      Tr.error(tc, getString("SessionContext.initializeError", "SessionContext: error with configuration parameters"), t);
    }

    // With tracking active, threads restart only after startup has finished, so the constructor's
    // call starts no thread before startServer; with tracking off the server is stopped.
    if (isSessionTrackingActive()) {
      if (completedStartup == true) 
                restartThreads();
    }
    else
      stopServer();
  }

  
  /**
   * Decides whether a response URL gets the session id. Tracking or URL rewriting off gives false;
   * a URL that is not a protocol switch, including any relative URL without ://, gives true; a
   * switch between http and https is encoded only when protocol-switch rewriting is enabled.
   */
  public boolean shouldEncodeURL(String url, HttpServletRequest req) {

    if (entryEnabled)
      Tr.entry(tc, "SessionContext:shouldEncodeURL");                      

    if (isSessionTrackingActive() == false) {

      if (entryEnabled)
        Tr.exit(tc,"SessionContext: not encoding a url because session tracking is off");
      return false;
    }

    if (isUsingURL()  == false) {
      if (entryEnabled)

        Tr.exit(tc,"SessionContext: do not encode a url because url encoding is not configured");
      return false;
    }

    if ( isProtocolSwitch(url, req) == false)
      return true;

    if (isURLProtocolSwitchRewritingActive()) {
      if (entryEnabled)
        Tr.exit(tc,"SessionContext: encoding a protocol switch");
      return true;
    }
    else
      return false;
  }



  
  /**
   * Redirects need only tracking and URL rewriting enabled; no protocol-switch check is made.
   */
  public boolean shouldEncodeRedirectURL(String url) {

    if (entryEnabled) 
      Tr.entry(tc, "SessionContext:shouldEncodeRedirectURL");                      
    if (isSessionTrackingActive() == false) {

      if (entryEnabled)
        Tr.exit(tc,"SessionContext: not encoding a url because session tracking is off");
      return false;
    }

    if (isUsingURL()  == false) {
      if (entryEnabled)

        Tr.exit(tc,"SessionContext: do not encode a url because url encoding is not configured");
      return false;
    }

    return true;
  }
 
    
  
  
  
  boolean isProtocolSwitch(String url, HttpServletRequest req) {
    if (entryEnabled)
      Tr.entry(tc, "SessionContext:isProtocolSwitch");                      






    int idx = url.indexOf("://");

    if (idx < 0) 
    return false;

    String scheme =  url.substring(0, idx);

    // && binds tighter than ||, so this reads as (http and request https) or (https and request
    // http), ignoring case.
    if (scheme.equalsIgnoreCase("http") && req.getScheme().equalsIgnoreCase("https")
         || scheme.equalsIgnoreCase("https") && req.getScheme().equalsIgnoreCase("http")
        ) {
    
       int urlHostNameStart = idx + 3;
       int urlHostNameEnd = urlHostNameStart;
       int urlLen = url.length();

       for (urlHostNameEnd=urlHostNameStart ; urlHostNameEnd < urlLen ; 
             urlHostNameEnd++) {
          char c = url.charAt(urlHostNameEnd);
          if (c == ':')
            break;
          if (c == '/')
            break;

       } 


       String urlHostName = url.substring(urlHostNameStart, urlHostNameEnd);


       InetAddress convertedAddress;
       try { 
        convertedAddress = InetAddress.getByName(urlHostName);

       } 
       catch (UnknownHostException ex) {
        // A host that cannot be resolved is treated as no switch.
        return false;
       } 
       

       if ( (convertedAddress.equals(getLocalHost()))  == false)
         return false;

       if (clusterInet != null) {

         if (convertedAddress.equals(clusterInet) == false)  
         return false;

         if (convertedAddress.equals(getLocalHost()) == false)  
         return false;

       }
  
       

     return true;
    }
    else {


      return false;
    }
   }


  
  public void sync(HttpSession session) {

    if (entryEnabled)
      Tr.entry(tc, "SessionContext:sync");                
 
  }

  /**
   * Completes a reload started by reload(): installs the new application parameters and clears
   * finishReload.
   */
  void  setAppParmsAfterReload(SessionApplicationParameters parms) {
    scAppParms = parms;
    finishReload = false;
  }

 
  public boolean shouldRegisterForReload() {
    return reloadOnModeChange;
  }

  public void registeredForReload() {
    reloadOnModeChange = false;
  }


  /**
   * Empties both session tables and marks the reload pending until setAppParmsAfterReload is
   * called.
   */
  public void reload() {
   

    tableClear();
    finishReload = true;
  }


  /**
   * Builds an HTML status page from the shared settings and counters; only the debug table is
   * escaped, since it holds request URIs.
   */
  public String toHTML() {

    if (entryEnabled)
      Tr.entry(tc, "SessionContext:toHTML");

    StringBuffer stateStr = new StringBuffer();

    stateStr.append("<center><h3>Session Tracking Internals</h3></center><UL>\n")
            .append("<b>  rb (ResourceBundle)</b> : ").append((rb != null) ? rb.toString() : null).append("<BR>")
            .append("<b>  mSessions size</b> : ").append((mSessions != null) ? mSessions.size() : 0).append("<BR>")
            .append("<b>  use overflow</b> : ").append(sessionOverflow).append("<BR>")
            .append("<b>  overflow size</b> : ").append((oflowSessionTbl != null) ? oflowSessionTbl.size() : 0).append("<BR>")
            .append("<b>  session pool size </b> : ").append((mPool != null) ? mPool.size() : 0).append("<BR>")            

            .append("<b>  mInvalidationCheckPollInterval</b> : ").append(mInvalidationCheckPollInterval).append("<BR>")
            .append("<b> mSessionInvalidationTime </b> : ").append(mSessionInvalidationTime).append("<BR>")

            .append("<b> mSessionTrackingActive </b> : ").append(mSessionTrackingActive).append("<BR>")
            .append("<b> mUsingCookies </b> : ").append(mUsingCookies).append("<BR>")
            .append("<b> mUsingURL </b> : ").append(mUsingURL).append("<BR>")
            .append("<b> mURLProtocolSwitchRewritingActive </b> : ").append(mURLProtocolSwitchRewritingActive).append("<BR>")
            .append("<b> mSessionCookieName </b> : ").append(mSessionCookieName).append("<BR>")
            .append("<b> mSessionCookieComment </b> : ").append(mSessionCookieComment).append("<BR>")
            .append("<b> mSessionCookieDomain </b> : ").append(mSessionCookieDomain).append("<BR>")
            .append("<b> mSessionCookiePath </b> : ").append(mSessionCookiePath).append("<BR>")
            .append("<b> mSessionCookieSecure </b> : ").append(mSessionCookieSecure).append("<BR>")

            .append("<b> mCreatedSessionCount </b> : ").append(mCreatedSessionCount).append("<BR>")
            .append("<b> mInvalidatedSessionCount </b> : ").append(mInvalidatedSessionCount).append("<BR>")
            .append("<b> mSessionAccessCount </b> : ").append(mSessionAccessCount).append("<BR>")
            .append("<b> mGarbageCollectionCount (overflow only) </b> : ").append(mGarbageCollectionCount).append("<BR>")


              .append("<b> mInvalidatorExecuted  </b> : ").append(mInvalidatorExecuted).append("<BR>")


              .append("<b> in memory table size </b> : ").append(tableSize).append("<BR>")
              .append("<b> current time </b> : ").append(new Date(System.currentTimeMillis()).toString()).append("<BR>")

            .append("<b> active sess dbg table </b> : ").append((activeSessDbgTbl != null) ? WebApp.escapeHtml(activeSessDbgTbl.toString()) : null).append("<BR>")

            .append("<b>  hostName</b> :").append(hostName).append("<BR>")     
            ;

    return stateStr.toString();
  }

  /**
   * Static variant that dumps the full session table and the pool through their toString methods.
   */
  public static String toHTML2() {

    if (entryEnabled)
      Tr.entry(tc, "SessionContext:toHTML");

    StringBuffer stateStr = new StringBuffer();

    stateStr.append("<center><h3>Session Tracking Internals</h3></center><UL>\n")

            .append("<b>  mSessions </b> : ").append((mSessions != null) ?  mSessions.toString() : null).append("<BR>")

            .append("<b>  session pool </b> : ").append((mPool != null) ? mPool.toString() : null).append("<BR>");

    return stateStr.toString();
  }

  /**
   * Reads most values through the accessors, so each one emits its own entry trace when tracing is
   * on.
   */
  public String toString() {

    if (entryEnabled)
      Tr.entry(tc, "SessionContext:toString");

    StringBuffer stateStr = new StringBuffer();

    stateStr.append("\nSession Tracking Internals: \n")
            .append("rb (ResourceBundle) : ").append((rb != null) ? rb.toString() : null).append("\n")
            .append("  mSessions size : ").append((mSessions != null) ? mSessions.size() : 0).append("\n")
            .append("  use overflow : ").append(sessionOverflow).append("\n")
            .append("  overflow size : ").append((oflowSessionTbl != null) ? oflowSessionTbl.size() : 0).append("\n")
            .append(" session pool size : ").append((mPool != null) ? mPool.size() : 0).append("\n")

            .append("mInvalidationCheckPollInterval : ").append(mInvalidationCheckPollInterval).append("\n")
            .append("mSessionInvalidationTime  : ").append(getSessionInvalidationTime()).append("\n")
            .append("mSessionTrackingActive  : ").append(isSessionTrackingActive()).append("\n")
            .append("mUsingCookies  : ").append(isUsingCookies()).append("\n")
            .append("mUsingURL  : ").append(isUsingURL()).append("\n")
            .append("mURLProtocolSwitchRewritingActive  : ").append(isURLProtocolSwitchRewritingActive()).append("\n")
            .append("mSessionCookieName  : ").append(getSessionCookieName()).append("\n")
            .append("mSessionCookieComment  : ").append(getSessionCookieComment()).append("\n")
            .append("mSessionCookieDomain  : ").append(getSessionCookieDomain()).append("\n") 
            .append("mSessionCookiePath  : ").append(getSessionCookiePath()).append("\n")
            .append("mSessionCookieSecure  : ").append(getSessionCookieSecure()).append("\n")

            .append("mCreatedSessionCount  : ").append(getCreatedSessionCount()).append("\n")
            .append("mInvalidatedSessionCount  : ").append(getInvalidatedSessionCount()).append("\n")
            .append("mSessionAccessCount  : ").append(getSessionAccessCount()).append("\n")
            .append("mGarbageCollectionCount (overflow only)  : ").append(getGarbageCollectionCount()).append("\n")

              .append("in memory table size : ").append(tableSize).append("\n")
              .append("current time : ").append(new Date(System.currentTimeMillis()).toString()).append("\n")

            .append("active sess dbg table : ").append((activeSessDbgTbl != null) ? activeSessDbgTbl.toString() : null).append("\n")
            .append("hostName :").append(hostName).append("\n")

            ;


    return stateStr.toString();
  }

  String toString2() {

    if (entryEnabled)
      Tr.entry(tc, "SessionContext:toString");

    StringBuffer str  = new StringBuffer(toString());
    str.append("mSessions : ").append((mSessions != null) ? mSessions.toString() : null).append("\n");
    return str.toString();
  }

  /**
   * A TooManySessionsException from the primary table sends the entry to oflowSessionTbl when
   * overflow is enabled; otherwise the exception is swallowed and the entry goes into neither
   * table.
   */
  void tablePut(Object k, Object v)
  {

    if (entryEnabled)
      Tr.entry(tc, "SessionContext:tablePut");

    try {
      mSessions.put(k,v);
    } 
    catch (TooManySessionsException ex) {
       if (sessionOverflow)
            oflowSessionTbl.put(k, v);
    }
  }

  /**
   * Checks the primary table first, then the overflow table only when overflow is enabled and that
   * table holds entries; returns null if neither has the key.
   */
  Object  tableGet(Object k) 
  {
    if (entryEnabled)
      Tr.entry(tc, "SessionContext:tableGet");


    Object o = mSessions.get(k);

    if (o != null)
    return o;


    if (sessionOverflow && oflowSessionTbl.size() > 0) 
       o  = oflowSessionTbl.get(k);

   
    return o;
  }

  /**
   * Stops once the primary table removes the key; otherwise it tries the overflow table when that
   * is enabled and non-empty, and logs a debug warning when it is not.
   */
  void tableRemove(Object k)
  {
    if (entryEnabled)

      Tr.entry(tc, new StringBuffer("SessionContext:tableRemove").append(k).toString());

    Object o = mSessions.remove(k);

    if (o != null)
    return;

    
    if (sessionOverflow && oflowSessionTbl.size() > 0) {
       o = oflowSessionTbl.remove(k);
    }
    else  {

      Tr.debug(tc, "Warning: Removed Session from table using extendedRemove ");

    }

  }
  
  /**
   * Casts to SessionSimpleHashtable, the type createSessionTable produces, because Dictionary has
   * no clear method.
   */
  void tableClear()
  {
    if (entryEnabled)

      Tr.entry(tc, "SessionContext:tableClear");


    ((SessionSimpleHashtable) mSessions).clear();

    oflowSessionTbl.clear();
  }
  
  /**
   * Same lookup order as tableGet: primary table, then the overflow table when enabled and not
   * empty.
   */
  boolean tableContainsKey(Object k)
  {

    if (entryEnabled)

      Tr.entry(tc, "SessionContext:tableContainsKey");


    boolean b = ((SessionSimpleHashtable) mSessions).containsKey(k);
  
    if (b)
      return b;

    if (sessionOverflow && oflowSessionTbl.size() > 0) 
       b = oflowSessionTbl.containsKey(k);
    else
      b = false;

    return b;
  }
  
  /**
   * With no overflow entries the primary enumeration is returned directly; otherwise a combined
   * one is built.
   */
  Enumeration tableKeys()
  {
    if (entryEnabled)

      Tr.entry(tc, "SessionContext:tableKeys");


    if (sessionOverflow == false || oflowSessionTbl.size() == 0)
       return mSessions.keys(); 
    
    // Walks the in-memory table first, then the overflow table.
    return (Enumeration) new Enumeration () {
 
        private Enumeration  primaryKeys;
        private Enumeration  overflowKeys;     

        {
          // Both enumerations are obtained once, when the combined enumeration is created.
          primaryKeys = mSessions.keys();
          overflowKeys = oflowSessionTbl.keys();
        }

        public boolean hasMoreElements() {

          if (primaryKeys.hasMoreElements()) 
            return true;

          if (sessionOverflow) 
            if (overflowKeys.hasMoreElements())
              return true; 
        
          return false;
        }

        // Relies on the primary enumeration throwing NoSuchElementException when exhausted in
        // order to switch to overflow keys; if overflow is disabled or empty at that point, the
        // original exception is rethrown.
        public Object nextElement() {
          Object o = null;

          try {
            o = primaryKeys.nextElement();
            return o;
          }
          catch (NoSuchElementException ex) {

            if (sessionOverflow && oflowSessionTbl.size() > 0) 
            {
              try {
                o = overflowKeys.nextElement();
                return o;
              }
              catch (NoSuchElementException overflowEx) {
                throw overflowEx;
              }
            }

            throw ex;
          }
        }
       
    };
  }







  /**
   * Lazily cached class object, used as the lock in restartServer and in the constructor.
   */
  static Class sessionContextClass;  
  /**
   * Turns a ClassNotFoundException into NoClassDefFoundError, so callers need no checked handling.
   */
  static Class classForName( String name ) {
    try {
      return Class.forName(name);
    } catch ( ClassNotFoundException e ) {
      throw new NoClassDefFoundError(e.getMessage());
    } 
  }

  /**
   * randIdGen must exist before initializeParameters, which draws jitter from it, and before
   * startServer builds the id template. A failure reading the EPM flag leaves scEnableEpm false.
   */
  public SessionContext(SessionContextParameters parms, SessionApplicationParameters appParms, SessionTrackingEPMApplicationData epmParms) 
  {
      mParams = parms;

      scAppParms = appParms;
      scEpmData = epmParms;
      try 
      {
          scEnableEpm = parms.getEnableEPM();
      }
      catch (Throwable t)
      {
      }

      if (randIdGen == null)
          randIdGen = new SecureRandom();

      initializeParameters();

      if (isSessionTrackingActive() ) {


        // Shared tables and the placeholder are created only when absent, so later instances reuse
        // the first instance's tables.
        synchronized( (sessionContextClass != null ) ? sessionContextClass :
          ( sessionContextClass =
            classForName("com.ibm.servlet.personalization.sessiontracking.SessionContext"))
            ) {

          if ( mSessions == null )  mSessions =  createSessionTable(); 
          if (oflowSessionTbl == null) 
            oflowSessionTbl = new Hashtable();

          if (sessionOverflow == false && overflowData == null )
          {
              overflowData = (SessionData) createSessionData(overflowId);
              overflowData.setValidity(false);
              overflowData.overflowed =  true;
              overflowData.setSessionContext(this);
          }

          if (activeSessDbgTbl == null) {
             activeSessDbgTbl =  new Hashtable();
          }
        }

        startServer();

      } 

      // The two sentinels are linked MRU to LRU, forming an empty list.
      if (mValidMRU == null)  {


        mValidMRU = new SessionDataList();
        mValidLRU = new SessionDataList();
        mValidMRU.setNext(mValidLRU);
        mValidLRU.setPrev(mValidMRU);

      }

      // Set only at the end, so the initializeParameters call above never restarts threads during
      // construction.
      completedStartup = true;

      self = this;

  }

  /**
   * Debug record of one session access: the request URI, the session, and the access time as a
   * Date string taken at creation.
   */
  public class ActiveSessDbgObj {

    public String uri;   
    public SessionData  s;   
    public String time;


    public String toString() {

      return (new StringBuffer()).append(" \n uri - ").append(uri).append("\n access time - ").append(time)
         .append("\n sess - ").append(s).append("\n").toString();
    }

    public ActiveSessDbgObj(String uri, SessionData s) {
      this.uri = uri;
      this.s = s;
      this.time = (new Date(System.currentTimeMillis())).toString();
    }
  };

  /**
   * Background thread that runs pollInvalidations for one context until that context's stopSession
   * is set.
   */
  static class InvalidationThread extends Thread  {

    private final SessionContext sessionContext;

    /**
     * ThreadDeath is rethrown so that Thread.stop from stopThreads ends the thread; any other
     * Throwable is logged and polling resumes on the next loop.
     */
    public void run() {
      if (entryEnabled)
        Tr.entry(tc, "SessionContext:runInvalidationThread");        
      while (sessionContext.stopSession == false) { 
            try {
                sessionContext.pollInvalidations();
            }
            catch (ThreadDeath death) {

                throw death;

            }
            catch (Throwable ex) {
              ex.printStackTrace();
              Tr.error(tc, getString("SessionContext.invalidatorError", "SessionContext: an exception occured while running the invalidator thread"), ex);
            }
      }

    }

    /**
     * The name includes the poll interval read at construction, for example
     * SessionManagerServlet-InvalidationThread-320.
     */
    public InvalidationThread(SessionContext sessionContext) {
      super((new StringBuffer()).append("SessionManagerServlet-InvalidationThread-")
                         .append(mInvalidationCheckPollInterval).toString());

      this.sessionContext = sessionContext;
      if (entryEnabled)
         Tr.entry(tc, "SessionContext:InvalidationThread");
    }
  };


}
