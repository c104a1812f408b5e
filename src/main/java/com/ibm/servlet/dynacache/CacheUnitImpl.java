/*
 * Builds and runs one node of a distributed dynamic cache and serves the remote calls that other
 * nodes make on it. The constructor reads settings from an XML file, or from the server's dynamic
 * cache configuration object when that object is enabled. It then creates the cache, command and
 * JSP caches, daemons and messaging services, links them to each other, starts them, binds this
 * object in JNDI under "/dynacache/<server id>-cacheUnit" and registers with the other live units
 * found there. After that, the remote methods pass each request to the render coordinator, the
 * cache or the invalidation audit daemon. Entries and fragments are always filtered through the
 * audit daemon before they are stored.
 */
package com.ibm.servlet.dynacache;

import com.ibm.CORBA.iiop.ORB;
import com.ibm.ejs.models.base.config.applicationserver.ExternalCacheGroupMember;
import com.ibm.ejs.models.base.config.applicationserver.gen.ApplicationServerGen;
import com.ibm.ejs.models.base.config.applicationserver.gen.DynamicCacheGen;
import com.ibm.ejs.models.base.config.applicationserver.gen.ExternalCacheGroupGen;
import com.ibm.ejs.models.base.config.applicationserver.gen.ExternalCacheGroupMemberGen;
import com.ibm.ejs.models.base.config.server.gen.ServiceConfigGen;
import com.ibm.ejs.oa.EJSORB;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.etools.emf.ref.EList;
import com.ibm.websphere.command.CacheableCommand;
import com.ibm.ws.drs.DRSCacheApp;
import com.ibm.ws.runtime.Server;

import java.beans.Beans;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;

import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * This implements the CacheUnit functionality.
 */
public class CacheUnitImpl extends javax.rmi.PortableRemoteObject implements CacheUnit {

    /**
     * Trace component for every entry, exit, debug, error and audit message in this class.
     */
    private static final TraceComponent tc = Tr.register(CacheUnitImpl.class,
                                                         "Servlet Cache",
                                                         "com.ibm.servlet.resources.dynacache");

    /**
     * JNDI context used to bind this unit and to look up the others. It is opened in initialize
     * and is reopened by getRemoteCacheUnit whenever isContextOpen is false.
     */
    private javax.naming.InitialContext ic = null;
    /**
     * Tracks whether ic is open. While it is true, getRemoteCacheUnit reuses ic and does not close
     * it, and the finally block of initialize knows it still has to close it.
     */
    private boolean isContextOpen = false;
    /**
     * This unit's JNDI leaf name, "<app server id>-cacheUnit". Other units pass it to ping, and it
     * is used to spot the local unit in registerCacheUnit and getRemoteCacheUnit.
     */
    private String uniqueCacheName = null;
    /**
     * ORB instance fetched during initialize.
     */
    private ORB orb = null;
    /**
     * JNDI context under which every cache unit binds itself; set to "/dynacache" in initialize.
     */
    private String cacheNamingPath = null;
    /**
     * Time stamp overwritten by getRemoteCacheUnit, getTime and ping each time they run.
     */
    private java.util.Date date = null;
    /**
     * Path of the XML configuration file given to the constructor.
     */
    private String fileName = null;

    /**
     * Collaborators created, linked and started in initialize. They stay null until initialize
     * gets that far, and the remote methods assume they are set.
     */
    private BatchUpdateDaemon batchUpdateDaemon = null;
    private Cache cache = null;
    /**
     * Stays null when DRS notification is chosen, because a sprayer is only instantiated in
     * unicast mode.
     */
    private CacheSprayer cacheSprayer = null;
    /**
     * Remote stub for this object. It stands in for the local unit wherever a CacheUnit reference
     * is handed to the sprayer or to the remote services.
     */
    private CacheUnit cacheUnitStub = null;
    private CacheStatisticsListener cacheStatisticsListener = null;
    private CommandCache commandCache = null;
    private Dynacache dynacache = null;
    private ExternalCacheServices externalCacheServices = null;
    private JSPCache jspCache = null;
    private InvalidationAuditDaemon invalidationAuditDaemon = null;
    private NotificationService notificationService = null;
    private RemoteServices remoteServices = null;
    private RenderCoordinator renderCoordinator = null;
    private TimeLimitDaemon timeLimitDaemon = null;
    /**
     * Static, so the notification mode chosen by the last unit to initialize is the one seen by
     * every caller of isDRSNotification.
     */
    private static boolean isDrsNotification = false;

    /**
     * Any failure in initialize arrives as an unchecked IllegalStateException, so construction
     * fails and no partly started unit is returned.
     */
    public CacheUnitImpl(String file) throws java.rmi.RemoteException {
        fileName = file;
        initialize(file);
    }

    /**
     * ###############################################################################
     * Interface methods
     *###############################################################################
     */
    public void batchUpdate(java.util.Vector invalidationIds,
                            java.util.Vector invalidationTemplates,
                            java.util.Vector entryList,
                            CacheUnit originator)
                    throws java.rmi.RemoteException {

        // Applies a batch of invalidations sent by another unit. The ids and templates are
        // registered with the audit daemon before the entry list is filtered, so the filter also
        // sees this batch's invalidations. The local cache is updated next, and then the external
        // caches are told about the same ids and templates.
        if (tc.isEntryEnabled())
            Tr.entry(tc, "batchUpdateServlet");

        // do invalidation audit
        invalidationAuditDaemon.registerInvalidations(invalidationIds);
        // Templates go into the same audit registration as ids, so later filterEntry calls check
        // both.
        invalidationAuditDaemon.registerInvalidations(invalidationTemplates);
        // The filtered list replaces the parameter, so only the entries that survive the audit
        // reach cache.batchUpdate.
        entryList = invalidationAuditDaemon.filterEntryList(entryList);

        // Use the invalidation Id and templateEntry to find and invalidate
        // cacheEntry(s) in cache.

        cache.batchUpdate(invalidationIds, invalidationTemplates, entryList);

        // now invalidate any external caches
        externalCacheServices.invalidateExternalCaches(invalidationIds, invalidationTemplates);

        if (tc.isEntryEnabled())
            Tr.exit(tc, "batchUpdateServlet");
        // The originator argument plays no part here; every batch is applied the same way whatever
        // its source.
        return;
    }

    /**
     * Serves a cached command from this unit's command cache only, without asking other units.
     */
    public CacheableCommand getCommand(CacheableCommand cmd)
                    throws com.ibm.websphere.command.CommandException,
                    java.rmi.RemoteException {
        // Uses getCommandLocally so that a remote request is never forwarded on to another unit.
        return commandCache.getCommandLocally(cmd);
    }

    /**
     * Fetches an entry through the render coordinator and checks it against held invalidations. If
     * the audit daemon rejects the entry, it is removed from the cache and the lookup is repeated,
     * so the caller gets either a fresh entry or null.
     */
    public CacheEntry getEntry(String id,
                               CacheUnit originator)
                    throws java.rmi.RemoteException {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "getEntry: {0}", id);

        // The coordinator decides where the entry comes from; the originator is passed along for
        // that decision.
        CacheEntry qr = renderCoordinator.getEntry(id, originator);

        // A missing entry returns null at once and is never audited.
        if (qr == null) {
            if (tc.isEntryEnabled())
                Tr.exit(tc, "getEntry: {0}", id);
            return null;
        }
        // filterEntry returns null for an entry that held invalidations make stale.
        qr = invalidationAuditDaemon.filterEntry(qr);

        if (qr == null) {
            // The stale copy is dropped first, so the recursive call below does not find the same
            // entry again in the local cache.
            cache.internalInvalidateById(id);
            if (tc.isEntryEnabled())
                Tr.exit(tc, "getEntry: {0}", id);
            // Retries the whole lookup; the coordinator may now produce a newer entry or null.
            return getEntry(id, originator);
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "getEntry: {0}", id);
        return qr;
    }

    /**
     * Returns whether DRS is used as the notification service.
     */
    public static boolean isDRSNotification() {
        // Reports the static flag set in initialize when the notificationService attribute equals
        // "DRS", ignoring case.
        return isDrsNotification;
    }

    /**
     * Tells the render coordinator that the given id cannot be cached, on behalf of the calling
     * unit.
     */
    public void itsUncacheable(String id,
                               CacheUnit originator)
                    throws java.rmi.RemoteException {
        renderCoordinator.itsUncacheable(id, originator);
    }

    /**
     * Stores an entry sent by another unit, after it passes the invalidation audit.
     */
    public void setEntry(CacheEntry ce,
                         CacheUnit originator)
                    throws java.rmi.RemoteException {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "setValue: {0}", ce.id);

        // An entry that is already stale is not stored.
        CacheEntry filtered = invalidationAuditDaemon.filterEntry(ce);
        if (filtered == null) {
            // A rejected entry is reported as uncacheable instead, so the coordinator still gets
            // an answer for that id.
            renderCoordinator.itsUncacheable(ce.id, originator);
            if (tc.isEntryEnabled())
                Tr.exit(tc, "setValue: {0}", ce.id);
            return;
        }
        // Only the filtered entry is handed on; it may be a different object from ce.
        renderCoordinator.setEntry(filtered, originator);
        if (tc.isEntryEnabled())
            Tr.exit(tc, "setValue: {0}", filtered.id);
    }

    /**
     * Stores an external cache fragment after it passes the same invalidation audit.
     */
    public void setExternalCacheFragment(ExternalCacheFragment externalCacheFragment,
                                         CacheUnit originator)
                    throws java.rmi.RemoteException {

        if (tc.isEntryEnabled())
            Tr.entry(tc, "setExternalCacheFragment: {0}", externalCacheFragment.getUri());

        // A null result means the fragment is stale.
        ExternalCacheFragment filtered = invalidationAuditDaemon.filterExternalCacheFragment(externalCacheFragment);
        // A stale fragment is dropped without telling the coordinator, unlike setEntry.
        if (filtered == null) {
            if (tc.isEntryEnabled())
                Tr.exit(tc, "setExternalCacheFragment: {0}", externalCacheFragment.getUri());
            return;
        }

        renderCoordinator.setExternalCacheFragment(filtered, originator);

        if (tc.isEntryEnabled())
            Tr.exit(tc, "setExternalCacheFragment: {0}", filtered.getUri());
    }

    /**
     * Adds a newly announced unit to the sprayer. The unit's own name is ignored, because this
     * unit is already in the sprayer's list.
     */
    public void registerCacheUnit(String remoteCacheUnit)
                    throws java.rmi.RemoteException {
        if (remoteCacheUnit.equals(uniqueCacheName))
            return;
        if (tc.isDebugEnabled())
            Tr.debug(tc, "Registering CacheUnit: " + remoteCacheUnit);

        // Returns null when the name is not a cache unit, the unit fails ping, or the lookup
        // fails. In those cases nothing is added.
        CacheUnit cu = getRemoteCacheUnit(remoteCacheUnit);
        if (cu != null) {
            cacheSprayer.addCacheUnit(remoteCacheUnit, cu);
        }
    }

    /**
     * Passes straight to the external cache services, which keep the group table built in
     * initialize.
     */
    public void addExternalCacheAdapter(String externalCacheGroupName, String address, String externalCacheAdapterBeanName) throws java.rmi.RemoteException {
        externalCacheServices.addExternalCacheAdapter(externalCacheGroupName, address, externalCacheAdapterBeanName);
    }

    /**
     * Counterpart of addExternalCacheAdapter; the adapter is identified by group name and address.
     */
    public void removeExternalCacheAdapter(String externalCacheGroupName, String address) throws java.rmi.RemoteException {
        externalCacheServices.removeExternalCacheAdapter(externalCacheGroupName, address);
    }

    /**
     * Local accessors for the components wired in initialize; they return null before initialize
     * has created them.
     */
    public Cache getCache() {
        return cache;
    }

    public CommandCache getCommandCache() {
        return commandCache;
    }

    public ExternalCacheServices getExternalCacheServices() {
        return externalCacheServices;
    }

    public JSPCache getJSPCache() {
        return jspCache;
    }

    public Dynacache getDynacache() {
        return dynacache;
    }

    /**
     * ###################################################################################
     * Instance Methods
     *###################################################################################
     */
    //initializations.
    private void initialize(String configFile) {

        // Defaults are used when the configuration leaves a value out. The batch interval starts
        // at 1000.
        int batchUpdateInterval = 1000;
        // Evaluates to 300000.
        int timeHoldingInvalidations = 5 * 60 * 1000;
        int cachePriority = CacheEntry.DEFAULT_PRIORITY;
        int jspCachePriority = CacheEntry.DEFAULT_PRIORITY;
        // Command entries default to two above CacheEntry.DEFAULT_PRIORITY, while the value cache
        // and the JSP cache use the default itself.
        int commandCachePriority = CacheEntry.DEFAULT_PRIORITY + 2;
        // 86400 seconds, which is 24 hours.
        int maxTimeLimitInSeconds = 86400;
        int timeGranularityInSeconds = 5;
        Object jmsContext = null;
        Element commandCacheElement, cacheElement, cacheUnitElement, drsConfig;
        Element messagingServicesElement, timeLimitDaemonElement, jspCacheElement, sharingPolicy;
        Document configDocument;
        boolean dynacacheGUIMode;

        if (tc.isEntryEnabled())
            Tr.entry(tc, "initialize");

        // GUI mode is used only when the configuration object exists and its enable flag is both
        // set and true. In every other case the XML file is parsed. For example, a configuration
        // object whose enable flag is unset still leads to XML mode.
        if (CacheManager._dynamicCacheConfig == null
                || !((ServiceConfigGen) CacheManager._dynamicCacheConfig).isSetEnable()
                || !((ServiceConfigGen) CacheManager._dynamicCacheConfig).isEnable()) {
            dynacacheGUIMode = false;
            if (tc.isDebugEnabled())
                Tr.debug(tc, "processing XML configuration in file " + configFile);
        } else {
            dynacacheGUIMode = true;
            if (tc.isDebugEnabled()) {
                Tr.debug(tc, "processing WCCM configuration from GUI");
            }
        }

        try {
            // In GUI mode there is no cacheUnit element, so every XML attribute read below is
            // guarded by !dynacacheGUIMode and the defaults or configuration-object values apply.
            if (dynacacheGUIMode) {
                cacheUnitElement = null;
            } else {
                // The DTD is loaded as an external resource while the file is parsed.
                configDocument = XMLUtil.getDocumentWithExternalDTD(configFile);
                // The IllegalStateException thrown here passes through the first catch clause
                // unchanged, so its message keeps the file name.
                if (configDocument == null) {
                    throw new IllegalStateException("Unable to initialize dynacache: file " + configFile + " not found");
                }

                // Root element for all the XML settings read below.
                cacheUnitElement = XMLUtil.getElementByTagName(configDocument, "cacheUnit");

                if (tc.isDebugEnabled())
                    Tr.debug(tc, "processing cacheUnit element");
            }

            // resolve some config settings and create some default objects
            cacheNamingPath = "/dynacache";

            // set up a naming context where we can bind the cache
            ic = new javax.naming.InitialContext();
            // Set before any lookup, so that getRemoteCacheUnit reuses this context during
            // initialization instead of opening and closing its own.
            isContextOpen = true;

            // The ORB is fetched here and kept in the orb field.
            orb = EJSORB.getORBInstance();

            // The stub, not this object, is what the sprayer and the remote services receive as
            // the local unit.
            cacheUnitStub = (CacheUnit) javax.rmi.PortableRemoteObject.toStub(this);

            if (tc.isDebugEnabled())
                Tr.debug(tc, "getting the unique app server id...");

            // The application server id makes the name unique within the naming space.
            String appSvrId = ((ApplicationServerGen) Server.getServerInstance().getApplicationServer()).getId().toString();
            // For example, a server id of "S1" gives "S1-cacheUnit". The suffix matters, because
            // getRemoteCacheUnit unbinds any name under /dynacache that does not end in
            // "cacheUnit".
            uniqueCacheName = new StringBuffer(appSvrId).append("-cacheUnit").toString();

            if (tc.isDebugEnabled())
                Tr.debug(tc, "Initializing CacheUnit " + uniqueCacheName);

            // Update the batchUpdateInterval if necessary...
            String strbatchUpdateInterval = null;
            // A missing attribute keeps 1000. A non-numeric value throws NumberFormatException,
            // which the outer catch turns into an IllegalStateException.
            if (!dynacacheGUIMode) {
                strbatchUpdateInterval = XMLUtil.getAttribute(cacheUnitElement, "batchUpdateInterval");
            }
            if (strbatchUpdateInterval != null) {
                batchUpdateInterval = Integer.parseInt(strbatchUpdateInterval);
            }
            if (tc.isDebugEnabled())
                Tr.debug(tc, "batchUpdateInterval set to " + batchUpdateInterval);

            // Update the timeHoldingInvalidations if necessary...
            String strTimeHoldingInvalidations = null;
            // Same rule as batchUpdateInterval: absent keeps 300000, non-numeric aborts
            // initialization.
            if (!dynacacheGUIMode) {
                strTimeHoldingInvalidations = XMLUtil.getAttribute(cacheUnitElement, "timeHoldingInvalidations");
            }
            if (strTimeHoldingInvalidations != null) {
                timeHoldingInvalidations = Integer.parseInt(strTimeHoldingInvalidations);
            }
            if (tc.isDebugEnabled())
                Tr.debug(tc, "timeHoldingInvalidations set to " + timeHoldingInvalidations);

            // Update the messaging services.  (Notification service and cache sprayer)
            String notificationType;
            // In GUI mode the unicast defaults below always apply.
            messagingServicesElement = null;
            if (!dynacacheGUIMode) {
                messagingServicesElement = XMLUtil.getElementByTagName(cacheUnitElement, "messagingServices");
            }
            String cacheSprayerClassName = "com.ibm.servlet.dynacache.CacheSprayerImpl";
            notificationType = "unicast";
            // When the messagingServices element is present, both attributes replace the defaults
            // with whatever they hold.
            if (!dynacacheGUIMode && messagingServicesElement != null) {
                cacheSprayerClassName = XMLUtil.getAttribute(messagingServicesElement, "cacheSprayer");
                notificationType = XMLUtil.getAttribute(messagingServicesElement, "notificationService");
            }
            if (tc.isDebugEnabled())
                Tr.debug(tc, "cacheSprayerName set to " + cacheSprayerClassName);

            if (tc.isDebugEnabled())
                Tr.debug(tc, "notificationType set to " + notificationType);

            // set the notification service
            if (notificationType.equalsIgnoreCase("DRS")) {
                isDrsNotification = true;
                // The sprayer class name is replaced, but it is never instantiated, because the
                // sprayer block below runs only when isDrsNotification is false.
                cacheSprayerClassName = "com.ibm.servlet.dynacache.drs.DRSCacheSprayer";
                notificationService = new DRSNotificationService();

                // Each drsConfig attribute that is present is copied under a key of the same name.
                // A missing drsConfig element leaves the Properties empty, and the notification
                // service still gets initialized with them.
                Properties prop = new Properties();
                drsConfig = XMLUtil.getElementByTagName(cacheUnitElement, "drsConfig");
                String value;
                if (drsConfig != null) {
                    value = XMLUtil.getAttribute(drsConfig, "hostname");
                    if (value != null) {
                        prop.put("hostname", value);
                    }

                    value = XMLUtil.getAttribute(drsConfig, "mode");
                    if (value != null) {
                        prop.put("mode", value);
                    }

                    value = XMLUtil.getAttribute(drsConfig, "partitionType");
                    if (value != null) {
                        prop.put("partitionType", value);
                    }

                    value = XMLUtil.getAttribute(drsConfig, "partitionId");
                    if (value != null) {
                        prop.put("partitionId", value);
                    }

                    value = XMLUtil.getAttribute(drsConfig, "partitionSize");
                    if (value != null) {
                        prop.put("partitionSize", value);
                    }

                    value = XMLUtil.getAttribute(drsConfig, "propsBytesVsObjs");
                    if (value != null) {
                        prop.put("propsBytesVsObjs", value);
                    }

                    value = XMLUtil.getAttribute(drsConfig, "entryBytesVsObjs");
                    if (value != null) {
                        prop.put("entryBytesVsObjs", value);
                    }

                    value = XMLUtil.getAttribute(drsConfig, "poolsize");
                    if (value != null) {
                        prop.put("poolsize", value);
                    }

                    value = XMLUtil.getAttribute(drsConfig, "poolCons");
                    if (value != null) {
                        prop.put("poolCons", value);
                    }

                    value = XMLUtil.getAttribute(drsConfig, "broker");
                    if (value != null) {
                        prop.put("broker", value);
                    }
                }
                ((DRSCacheApp) notificationService).initialize(prop);

                // now, time to set the sharing policy
                sharingPolicy = XMLUtil.getElementByTagName(cacheUnitElement, "sharingPolicy");
                String policyAttr = null;
                if (sharingPolicy != null) {
                    policyAttr = XMLUtil.getAttribute(sharingPolicy, "policy");
                    if (policyAttr != null) {
                        if (policyAttr.equalsIgnoreCase("none")) {
                            CacheManager.setSharingPolicy(1);
                        }
                        if (policyAttr.equalsIgnoreCase("pull")) {
                            CacheManager.setSharingPolicy(3);
                        }
                        if (policyAttr.equalsIgnoreCase("push")) {
                            CacheManager.setSharingPolicy(2);
                        }
                        if (policyAttr.equalsIgnoreCase("both")) {
                            CacheManager.setSharingPolicy(4);
                        }
                    } else {
                        CacheManager.setSharingPolicy(1);
                    }
                }

            } else {
                // Unicast mode always uses sharing policy 1.
                notificationService = new UnicastNotificationService();
                // Set the default for the sharing policy
                CacheManager.setSharingPolicy(1);
            }

            // If we're not using drs, then we have to initialize the cache sprayer.
            if (!isDrsNotification) {
                try {
                    // The class is loaded with this class's loader. Any Throwable becomes an
                    // IllegalArgumentException, and the outer catch wraps that in turn in an
                    // IllegalStateException, so initialization stops.
                    cacheSprayer = (CacheSprayer) Beans.instantiate(this.getClass().getClassLoader(), cacheSprayerClassName);
                } catch (Throwable t) {
                    t.printStackTrace();
                    Tr.error(tc, "dynacache.configerror", t.getMessage());
                    throw new IllegalArgumentException("cacheSprayer must fully specify a bean name for "
                                                                + "an object of type com.ibm.servlet.dynacache.CacheSprayer");
                }
            }

            // Now get the cache element and the value cache size
            int cacheSize;
            cacheElement = null;
            if (!dynacacheGUIMode) {
                // In XML mode the cache element and its size attribute are required. A missing
                // size gives parseInt(null), which throws and aborts initialization.
                cacheElement = XMLUtil.getElementByTagName(cacheUnitElement, "cache");
                String strCacheSize = XMLUtil.getAttribute(cacheElement, "size");
                cacheSize = Integer.parseInt(strCacheSize);
            } else {
                // In GUI mode the size and the default priority come from the configuration object
                // instead.
                cacheSize = ((DynamicCacheGen) CacheManager._dynamicCacheConfig).getValueCacheSize();
            }
            if (tc.isDebugEnabled())
                Tr.debug(tc, "cacheSize set to " + cacheSize);

            // now get the cache priority
            if (!dynacacheGUIMode) {
                // An absent priority keeps CacheEntry.DEFAULT_PRIORITY.
                String strCachePriority = XMLUtil.getAttribute(cacheElement, "priority");
                if (strCachePriority != null) {
                    cachePriority = Integer.parseInt(strCachePriority);
                }
            } else {
                cachePriority = ((DynamicCacheGen) CacheManager._dynamicCacheConfig).getValueDefaultPriority();
            }
            if (tc.isDebugEnabled())
                Tr.debug(tc, "cachePriority set to " + cachePriority);

            // now get the CacheStatisticsListener
            String cacheStatisticsListenerClassName = null;
            if (!dynacacheGUIMode) {
                cacheStatisticsListenerClassName = XMLUtil.getAttribute(cacheElement, "cacheStatisticsListener");
            }
            // Falls back to the built-in listener class in GUI mode or when the attribute is
            // absent.
            if (cacheStatisticsListenerClassName == null) {
                cacheStatisticsListenerClassName = "com.ibm.servlet.dynacache.CacheStatisticsListenerImpl";
            }
            try {
                // A listener class that cannot be loaded aborts initialization the same way as a
                // bad sprayer class.
                cacheStatisticsListener = (CacheStatisticsListener) Beans.instantiate(this.getClass().getClassLoader(), cacheStatisticsListenerClassName);
            } catch (Throwable t) {
                t.printStackTrace();
                Tr.error(tc, "dynacache.configerror", t.getMessage());
                throw new IllegalArgumentException("cacheStatisticsListener must fully specify a bean name for "
                                                                + "an object of type com.ibm.servlet.dynacache.CacheStatisticsListener");
            }
            if (tc.isDebugEnabled())
                Tr.debug(tc, "cacheStatisticsListener created from class " + cacheStatisticsListenerClassName);

            // now get the jspCachePriority
            if (!dynacacheGUIMode) {
                // Only XML mode can change the JSP priority. When the element is present, its
                // priority attribute is required.
                jspCacheElement = XMLUtil.getElementByTagName(cacheUnitElement, "jspCache");
                if (jspCacheElement != null) {
                    jspCachePriority = Integer.parseInt(XMLUtil.getAttribute(jspCacheElement, "priority"));
                }
            }
            if (tc.isDebugEnabled())
                Tr.debug(tc, "jspCachePriority set to " + jspCachePriority);

            // now get the command cache priority
            commandCacheElement = null;
            if (!dynacacheGUIMode) {
                commandCacheElement = XMLUtil.getElementByTagName(cacheUnitElement, "commandCache");
            }

            String commandStoragePolicyClassName = "com.ibm.servlet.dynacache.CommandStoragePolicyImpl";

            // When the commandCache element is present, the priority attribute is required, and
            // the commandStoragePolicy attribute replaces the default class name.
            if (!dynacacheGUIMode && commandCacheElement != null) {
                String strCommandCachePriority = XMLUtil.getAttribute(commandCacheElement, "priority");
                commandCachePriority = Integer.parseInt(strCommandCachePriority);
                commandStoragePolicyClassName = XMLUtil.getAttribute(commandCacheElement, "commandStoragePolicy");
            }

            CommandStoragePolicy commandStoragePolicy = null;
            try {
                // Instantiated in both modes; GUI mode always uses the default class.
                commandStoragePolicy = (CommandStoragePolicy) Beans.instantiate(this.getClass().getClassLoader(), commandStoragePolicyClassName);
            } catch (Throwable t) {
                t.printStackTrace();
                Tr.error(tc, "dynacache.configerror", t.getMessage());
                throw new IllegalArgumentException("commandStoragePolicy must fully specify a bean name for "
                                                                + "an object of type com.ibm.servlet.dynacache.CommandStoragePolicy");
            }
            if (tc.isDebugEnabled())
                Tr.debug(tc, "commandCachePriority set to " + commandCachePriority);
            if (tc.isDebugEnabled())
                Tr.debug(tc, "commandStoragePolicy created from class " + commandStoragePolicyClassName);

            // now get the max time limit in seconds for the time limit daemon
            timeLimitDaemonElement = null;
            if (!dynacacheGUIMode) {
                timeLimitDaemonElement = XMLUtil.getElementByTagName(cacheUnitElement, "timeLimitDaemon");
            }
            // When the timeLimitDaemon element is present, both of its attributes are required;
            // otherwise 86400 and 5 remain.
            if (!dynacacheGUIMode) {
                if (timeLimitDaemonElement != null) {
                    maxTimeLimitInSeconds = Integer.parseInt(XMLUtil.getAttribute(timeLimitDaemonElement, "maxTimeLimitInSeconds"));
                    timeGranularityInSeconds = Integer.parseInt(XMLUtil.getAttribute(timeLimitDaemonElement, "timeGranularityInSeconds"));
                }
            }
            if (tc.isDebugEnabled())
                Tr.debug(tc, "maxTimeLimitInSeconds set to " + maxTimeLimitInSeconds);
            if (tc.isDebugEnabled())
                Tr.debug(tc, "timeGranularityInSeconds set to " + timeGranularityInSeconds);

            // Bind the wrapper cache to the naming context
            javax.naming.Name n = ic.getNameParser("").parse(cacheNamingPath + "/" + uniqueCacheName);
            // Creates every proper prefix of the name as a subcontext, skipping the empty prefix
            // at index 0, so that the parent contexts exist before the rebind. For example, with
            // the components "dynacache" and "S1-cacheUnit", index 0 is skipped and index 1
            // creates "dynacache".
            for (int i = 0; i < n.size(); i++) {
                javax.naming.Name name = n.getPrefix(i);
                if (!name.isEmpty()) {
                    // A context that already exists, or any other naming failure, is only traced,
                    // so binding is still attempted.
                    try {
                        ic.createSubcontext(name);
                    } catch (javax.naming.NameAlreadyBoundException nabe) {
                        if (tc.isDebugEnabled())
                            Tr.debug(tc, "Already bound: " + name);
                    } catch (javax.naming.NamingException ne) {
                        if (tc.isDebugEnabled())
                            Tr.debug(tc, ne.getMessage() + name);
                    }
                }
            }
            try {
                // rebind replaces any earlier object under the same name, such as one left by a
                // previous run of this server.
                ic.rebind(n, this);
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "bound this cache unit to " + n);
            } catch (Throwable t) {
                t.printStackTrace();
                Tr.error(tc, "dynacache.configerror", t.getMessage());
            }

            // Create all of the daemon and service threads.
            batchUpdateDaemon = new BatchUpdateDaemon(batchUpdateInterval);
            cache = new Cache(cacheSize);
            commandCache = new CommandCache();
            dynacache = new Dynacache();
            externalCacheServices = new ExternalCacheServices();
            jspCache = new JSPCache();
            // The type of remote services follows the notification mode chosen above.
            if (!isDrsNotification) {
                remoteServices = new RemoteServices(uniqueCacheName);
            } else {
                remoteServices = new DRSRemoteServices(uniqueCacheName);
            }
            invalidationAuditDaemon = new InvalidationAuditDaemon(timeHoldingInvalidations);
            renderCoordinator = new RenderCoordinator();
            timeLimitDaemon = new TimeLimitDaemon(maxTimeLimitInSeconds, timeGranularityInSeconds);

            // do all appropriate linking and extra initialization
            batchUpdateDaemon.setCache(cache);
            batchUpdateDaemon.setExternalCacheServices(externalCacheServices);
            batchUpdateDaemon.setInvalidationAuditDaemon(invalidationAuditDaemon);
            batchUpdateDaemon.setRemoteServices(remoteServices);

            cache.setBatchUpdateDaemon(batchUpdateDaemon);
            cache.setRemoteServices(remoteServices);
            cache.setTimeLimitDaemon(timeLimitDaemon);
            cache.setDefaultPriority(cachePriority);
            cache.setCacheStatisticsListener(cacheStatisticsListener);

            commandCache.setBatchUpdateDaemon(batchUpdateDaemon);
            commandCache.setCache(cache);
            commandCache.setDynacache(dynacache);
            commandCache.setRemoteServices(remoteServices);
            commandCache.setDefaultPriority(commandCachePriority);
            commandCache.setCommandStoragePolicy(commandStoragePolicy);

            dynacache.setCache(cache);
            dynacache.setCommandCache(commandCache);

            jspCache.setBatchUpdateDaemon(batchUpdateDaemon);
            jspCache.setCache(cache);
            jspCache.setRemoteServices(remoteServices);
            jspCache.setDefaultPriority(jspCachePriority);

            // In DRS mode this passes the null cacheSprayer.
            notificationService.setCacheSprayer(cacheSprayer);

            // The remote services get both the local object and its stub.
            remoteServices.setCacheUnit(this);
            remoteServices.setCacheUnitStub(cacheUnitStub);
            remoteServices.setCacheSprayer(cacheSprayer);
            remoteServices.setNotificationService(notificationService);

            renderCoordinator.setBatchUpdateDaemon(batchUpdateDaemon);
            renderCoordinator.setCache(cache);
            renderCoordinator.setCacheUnit(this);

            timeLimitDaemon.setCache(cache);

            // initialize the cache sprayer.
            if (!isDrsNotification) {
                initializeCacheSprayer(cacheSprayer);
            }

            // initialize all the external cache groups
            Hashtable externalCacheGroups = null;
            if (dynacacheGUIMode) {
                // GUI mode reads the groups from the configuration object. XML mode takes every
                // descendant "group" element of cacheUnit, at any depth.
                externalCacheGroups = initializeExternalCacheGroups(((DynamicCacheGen) CacheManager._dynamicCacheConfig).getCacheGroups());
            } else {
                externalCacheGroups = initializeExternalCacheGroups(cacheUnitElement.getElementsByTagName("group"));
            }
            // Set before externalCacheServices.start below.
            externalCacheServices.setExternalCacheGroups(externalCacheGroups);

            // start all the threads
            batchUpdateDaemon.start();

            cache.start();

            // No sprayer exists in DRS mode, so there is nothing to start.
            if (!isDrsNotification) {
                cacheSprayer.start();
            }
            cacheStatisticsListener.start();

            commandCache.start();

            dynacache.start();

            externalCacheServices.start();

            jspCache.start();

            invalidationAuditDaemon.start();

            notificationService.start();

            remoteServices.start();

            renderCoordinator.start();

            timeLimitDaemon.start();

            // OK, pull the other guys into our cache group.
            if (tc.isDebugEnabled())
                Tr.debug(tc, "Registering this cache unit with any other live cache units...");

            // Announced last, once every service is running, so that calls coming back from other
            // units find a fully started unit.
            notificationService.registerCacheUnit(uniqueCacheName, this);

            if (tc.isDebugEnabled())
                Tr.debug(tc, "succeeded");

            // Closed here on success; the flag is cleared so the finally block does not close the
            // context a second time.
            ic.close();
            isContextOpen = false;
        } catch (IllegalStateException e) {
            // rethrow this exception as is, without logging.
            throw e;
        } catch (Exception e) {
            // Any other exception, including the IllegalArgumentExceptions and
            // NumberFormatExceptions above, is logged and replaced by a generic
            // IllegalStateException.
            e.printStackTrace();
            Tr.error(tc, "dynacache.configerror", e.getMessage());
            throw new IllegalStateException("Unexpected exception in Configuration.initializeDynacache method.");
        } finally {
            // Closes the context when an exception left it open, before the exception leaves the
            // method.
            if (isContextOpen) {
                try {
                    ic.close();
                } catch (javax.naming.NamingException ne) {
                    ne.printStackTrace();
                }
                isContextOpen = false;
            }
        }
        if (tc.isEntryEnabled())
            Tr.exit(tc, "initialize");
    }

    //Register other cache units.
    private void initializeCacheSprayer(CacheSprayer sprayer) {
        // Fills the sprayer from the units bound under cacheNamingPath. Each name is checked
        // through getRemoteCacheUnit, which also returns the local stub for this unit's own name.
        // Errors are logged and not rethrown, so initialize continues with whatever was added so
        // far.
        String remoteCacheUnitName = null;
        CacheUnit cu = null;
        NamingEnumeration ne;
        try {
            // Uses the context that initialize has already opened.
            ne = ic.list(cacheNamingPath);
            if (ne.hasMore()) {
                // we have at least one other cache in the naming context...
                int count = 0;
                // Names that fail the check are skipped; count only counts successes and is used
                // only in trace output.
                while (ne.hasMore()) {
                    remoteCacheUnitName = ((NameClassPair) ne.next()).getName();
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, new StringBuffer("registering cache ").append(count).append(": trying ").append(remoteCacheUnitName).append("...").toString());
                    cu = getRemoteCacheUnit(remoteCacheUnitName);
                    if (cu != null) {
                        sprayer.addCacheUnit(remoteCacheUnitName, cu);
                        if (tc.isDebugEnabled())
                            Tr.debug(tc, "succeeded.");
                        count++;
                    }
                }
            } else {
                // No caches in the naming context...register the local one
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "No cacheunits were registered.  This is a problem.  Using the local cacheunit only...");
                // If the listing is empty, the local stub is added, so the sprayer always has at
                // least this unit.
                sprayer.addCacheUnit(uniqueCacheName, cacheUnitStub);
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "Succeeded.");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Tr.error(tc, "dynacache.configerror", e.getMessage());
        }
    }

    //Look up the remote CU and check that it is alive.
    private CacheUnit getRemoteCacheUnit(String remoteCacheUnitName) {
        // Resolves a name under cacheNamingPath to a live CacheUnit, or returns null. Names that
        // do not end in "cacheUnit", and units whose lookup throws, are unbound as stale. A unit
        // that answers ping with false is left bound and null is returned.
        date = java.util.Calendar.getInstance().getTime();

        CacheUnit cu = null;
        if (tc.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer("getting remote unit ").append(remoteCacheUnitName).append(" at ").append(getTime());
            Tr.debug(tc, buffer.toString());
        }
        // Only names built like uniqueCacheName are accepted; any other object found under
        // /dynacache is unbound.
        if (!remoteCacheUnitName.endsWith("cacheUnit")) {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "Non-cacheUnit in cache context: " + remoteCacheUnitName);
            if (tc.isDebugEnabled())
                Tr.debug(tc, "failed; not a cache unit. Removing it...");

            try {
                // A failed unbind is printed, and null is still returned.
                ic.unbind(cacheNamingPath + "/" + remoteCacheUnitName);
            } catch (javax.naming.NamingException ne) {
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "Remove failed.");
                ne.printStackTrace();
            }
            return null;
        }

        Object remoteCacheUnitObject = null;

        // The local unit is never pinged, since ping returns false when the caller's name equals
        // the unit's own name.
        if (remoteCacheUnitName.equals(uniqueCacheName)) {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "this is the local unit.  using...");
            // hey, this is the local guy.
            cu = cacheUnitStub;
        } else {
            try {
                // Outside initialize the context is closed, so a fresh one is opened for this
                // call.
                if (!isContextOpen)
                    ic = new javax.naming.InitialContext();
                remoteCacheUnitObject = ic.lookup(cacheNamingPath + "/" + remoteCacheUnitName);
                // narrow is used to get a typed CacheUnit from the object returned by the lookup.
                cu = (CacheUnit) javax.rmi.PortableRemoteObject.narrow(remoteCacheUnitObject, CacheUnit.class);
                if (tc.isDebugEnabled())
                    Tr.debug(tc, new StringBuffer("Is this guy alive?  pinging at ").append(getTime()).toString());
                // Passes this unit's name, so the remote unit can tell that the call does not come
                // from itself.
                if (!cu.ping(uniqueCacheName))
                    return null; // not alive, so return null.
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "ping succeeded...this is a valid, live cache unit, so we'll register it.");
            } catch (Exception e) {
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "failed; got a (probably CORBA related) error, so this is out of date cache unit. Removing...");
                if (tc.isDebugEnabled())
                    Tr.debug(tc, e.getMessage());

                // if we got into a catch, then we ran into an unavailable cacheUnit.  It's
                // dead, so we want to nuke it out of the dynacache context.
                try {
                    // Any exception in the lookup, narrow or ping counts as a dead unit, and its
                    // binding is removed so that later listings skip it.
                    ic.unbind(cacheNamingPath + "/" + remoteCacheUnitName);
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "Removed " + remoteCacheUnitName);
                } catch (javax.naming.NamingException ne) {
                    ne.printStackTrace();
                }
                // Closes the context only when this method opened it.
                if (!isContextOpen) {
                    try {
                        ic.close();
                    } catch (javax.naming.NamingException ne) {
                        ne.printStackTrace();
                    }
                }
                return null;
            }
        }
        // On the success path, a context opened by this method is closed before the result is
        // returned.
        if (!isContextOpen) {
            try {
                ic.close();
            } catch (javax.naming.NamingException ne) {
                ne.printStackTrace();
            }
        }

        // OK, so we got a valid, live cache unit
        return cu;
    }

    //return string of time to print out.
    private String getTime() {
        // Formats the current time as hours:minutes:seconds with no zero padding, for example
        // 9:5:3. It also updates the date field.
        date = java.util.Calendar.getInstance().getTime();
        return new StringBuffer().append(date.getHours()).append(":").append(date.getMinutes()).append(":").append(date.getSeconds()).toString();
    }

    /**
     * Called by other cacheUnits to check that this unit is alive.
     * Returns false if the caller is the local unit, true otherwise,
     * and traces the time it was called.
     */
    public boolean ping(String callerCU) throws java.rmi.RemoteException {

        // Checks a ping from another unit. The caller's name is compared with this unit's own
        // name, and a match gets false, which makes getRemoteCacheUnit treat the caller as not
        // alive. Any other caller gets true, and the time of the call is traced. The date field is
        // updated on every call.
        date = java.util.Calendar.getInstance().getTime();
        if (tc.isDebugEnabled())
            Tr.debug(tc, "ping!  Called by " + callerCU);
        if (callerCU.equals(uniqueCacheName)) {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "caller is the local unit...failing ping");
            return false;
        }
        if (tc.isDebugEnabled())
            Tr.debug(tc, new StringBuffer().append(date.getHours()).append(":").append(date.getMinutes()).append(":").append(date.getSeconds()).toString());
        if (tc.isDebugEnabled())
            Tr.debug(tc, new StringBuffer("(I am ").append(uniqueCacheName).append(")").toString());
        return true;
    }

    //Initialize & return a hashtable of external cache groups.
    private Hashtable initializeExternalCacheGroups(EList externalCacheGroups) {
        // Builds the group table from the configuration object's cache groups, keyed by group
        // name. A later group with the same name replaces the earlier one in the Hashtable.
        ExternalCacheGroupGen ecg;
        ExternalCacheGroupMemberGen ecgm;
        ExternalCacheGroup externalCacheGroup;
        String groupId;
        int type;

        Hashtable groups = new Hashtable();

        // The EList is used through the List interface to iterate it.
        ListIterator it = ((List) externalCacheGroups).listIterator();

        while (it.hasNext()) {
            ecg = (com.ibm.ejs.models.base.config.applicationserver.ExternalCacheGroup) it.next();
            if (tc.isDebugEnabled())
                Tr.debug(tc, "got com.ibm.ejs.models.base.config.applicationserver.ExternalCacheGroup ecg");

            if (tc.isDebugEnabled())
                Tr.debug(tc, "ecg = " + ecg);

            if (tc.isDebugEnabled())
                Tr.debug(tc, "ecg.getName() = " + ecg.getName());

            if (tc.isDebugEnabled())
                Tr.debug(tc, "ecg.getValueType() = " + ecg.getValueType());

            groupId = ecg.getName();
            // The value type is read, but the group type below does not depend on it.
            ecg.getValueType();

            // groups from this configuration are always not shared
            type = 1;

            if (tc.isDebugEnabled())
                Tr.debug(tc, "set type to ExternalCacheGroup.NOT_SHARED = 1");

            externalCacheGroup = new ExternalCacheGroup(groupId, type);
            if (tc.isDebugEnabled())
                Tr.debug(tc, "adding External Cache Group id = " + groupId + ", externalCacheGroup = " + externalCacheGroup);

            // The group is stored before its members are added, and the members are then added to
            // that same object.
            groups.put(groupId, externalCacheGroup);
            // add all the items in the group
            ListIterator members = ((List) ecg.getMembers()).listIterator();
            while (members.hasNext()) {
                ecgm = (ExternalCacheGroupMember) members.next();
                // Each member gives one adapter, identified by its address and the adapter bean
                // name.
                externalCacheGroup.addExternalCacheAdapter(ecgm.getAddress(), ecgm.getAdapterBeanName());
            }

            // say we added this group
            Tr.audit(tc, "dynacache.joingroup", groupId);

        }

        return groups;
    }

    //Initialize & return a hashtable of external cache groups.
    private Hashtable initializeExternalCacheGroups(org.w3c.dom.NodeList externalCacheGroups) {
        // Builds the group table from XML group elements keyed by their id attribute. As in the
        // other overload, a duplicate id replaces the earlier group.
        Element ecgElement;
        NamedNodeMap ecgmElement;
        ExternalCacheGroup externalCacheGroup;
        String groupId;
        int type;

        Hashtable groups = new Hashtable();

        int len = externalCacheGroups.getLength();
        for (int i = 0; i < len; i++) {
            ecgElement = (Element) externalCacheGroups.item(i);
            groupId = XMLUtil.getAttribute(ecgElement, "id");
            String typeElement = XMLUtil.getAttribute(ecgElement, "type");
            // Type 1 unless the type attribute is exactly "shared", case-sensitive, which gives 0.
            // For example, "Shared" still gives 1.
            type = 1;
            if (typeElement.equals("shared"))
                type = 0;

            externalCacheGroup = new ExternalCacheGroup(groupId, type);
            groups.put(groupId, externalCacheGroup);

            // add all the items in the group
            NodeList members = ecgElement.getElementsByTagName("member");
            int sublen = members.getLength();
            for (int j = 0; j < sublen; j++) {
                ecgmElement = members.item(j).getAttributes();
                // Address and adapter bean name are read from the member's attributes.
                externalCacheGroup.addExternalCacheAdapter(XMLUtil.getAttribute(ecgmElement, "address"), XMLUtil.getAttribute(ecgmElement, "adapterBeanName"));
            }

            // say we added this group
            Tr.audit(tc, "dynacache.joingroup", groupId);
        }

        return groups;
    }

    /**
     * ############################################################################
     * Main Method, for running as part of a web server
     *############################################################################
     */

    public static void main(String[] args) throws java.lang.Exception {
        // Runs a unit outside the server. args[0] is the XML configuration path; construction does
        // all the setup and starts the threads.
        CacheUnitImpl cacheUnit = new CacheUnitImpl(args[0]);
        System.out.println("cacheUnit running");
    }
}
