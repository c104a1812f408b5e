/*
 * Checks the queues, rules and vhosts properties files that PluginCfgGenerator writes for a
 * repository of two nodes, of which only 'local' is this node. Class setup writes the repository
 * and a bootstrap file into a temporary directory, points a system property at the bootstrap, and
 * starts AdminServer on the repository. Each test then reads the written files back through read
 * and file. Two tests add servlets through ServletHome and wait for the one-second refresh to
 * rewrite the rules, so tests that run later also see those rules. The disabled-export test
 * deletes the files and exports again afterwards so that they exist for the tests after it.
 */
package com.ibm.servlet.engine.oselistener.systemsmgmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.ejs.sm.beans.ServletGroup;
import com.ibm.ejs.sm.beans.ServletHome;
import com.ibm.ejs.sm.server.AdminServer;
import com.ibm.ejs.sm.server.ManagedServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Vector;

import javax.naming.InitialContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The plug-in files written from the admin repository. The generator sets itself up once per
 * JVM, so every test shares the repository the stand-in admin server loads here.
 */
public class PluginCfgGeneratorTest
{
    /**
     * The local node has three servers: e1 on port 8110 with three servlets under /app, e2 on port
     * 8111 naming queue q2 for /shop, and e3 on port 8112 with no group at all. The remote node's
     * /far servlet must show up in no file. The /app URIs cover three forms that the rule tests
     * use: host plus path, host plus group path with a trailing slash, and a bare path with no
     * host.
     */
    private static final String REPOSITORY =
        "<repository localNode='local'>"
        + "<virtualHost name='default_host'><alias>localhost:80</alias><alias>www.example.com:80</alias></virtualHost>"
        + "<virtualHost name='shop_host'><alias>shop:8080</alias></virtualHost>"
        + "<node name='local'>"
        + " <server name='s1'><engine name='e1' port='8110' linkType='0'>"
        + "  <group name='app' path='/app' virtualHost='default_host'>"
        + "   <servlet name='snoop'><uri>default_host/app/snoop</uri></servlet>"
        + "   <servlet name='welcome'><uri>default_host/app/</uri></servlet>"
        + "   <servlet name='bare'><uri>/app/bare</uri></servlet>"
        + "  </group></engine></server>"
        + " <server name='s2'><engine name='e2' port='8111' linkType='2' queueName='q2'>"
        + "  <group name='shop' path='/shop' virtualHost='shop_host'>"
        + "   <servlet name='cart'><uri>shop_host/shop/cart</uri></servlet>"
        + "  </group></engine></server>"
        + " <server name='s3'><engine name='e3' port='8112' linkType='0' transportType='1'/></server>"
        + "</node>"
        + "<node name='remote'>"
        + " <server name='r1'><engine name='r' port='8120' linkType='0'>"
        + "  <group name='far' path='/far' virtualHost='default_host'>"
        + "   <servlet name='far'><uri>default_host/far/x</uri></servlet>"
        + "  </group></engine></server>"
        + "</node>"
        + "</repository>";

    /**
     * Temporary directory holding repository.xml, bootstrap.properties and the out directory the
     * generator writes into; it is set once and shared by all tests.
     */
    private static File dir;
    /**
     * Value of server.root before the server started, restored in stopAdminServer; null means the
     * property was unset, so it is removed instead.
     */
    private static String oldServerRoot;

    @BeforeClass
    public static void startAdminServer() throws Exception {
        // createTempFile reserves a unique name; deleting that file and making a directory under
        // the same name gives a fresh directory.
        dir = File.createTempFile("plugincfg", "");
        dir.delete();
        dir.mkdirs();
        write(new File(dir, "repository.xml"), REPOSITORY);
        // The out path gets forward slashes because the properties format reads a backslash as an
        // escape, which would strip a Windows path of its separators. The refresh interval of 1 is
        // the one-second period that awaitRule waits on.
        write(new File(dir, "bootstrap.properties"),
            "ose.tmp.dir=" + new File(dir, "out").getPath().replace('\\', '/') + "\nose.refresh.interval=1\n");
        // Set before AdminServer.main so that the bootstrap location is in place when the
        // generator sets itself up.
        System.setProperty("com.ibm.websphere.servlet.admin.bootstrap.file", new File(dir, "bootstrap.properties").getPath());
        oldServerRoot = System.getProperty("server.root");
        AdminServer.main(new String[] { new File(dir, "repository.xml").getPath() });
    }

    @AfterClass
    public static void stopAdminServer() {
        AdminServer.stop();
        System.getProperties().remove("com.ibm.websphere.servlet.admin.bootstrap.file");
        if (oldServerRoot == null)
            System.getProperties().remove("server.root");
        else
            System.setProperty("server.root", oldServerRoot);
    }

    @Test
    public void adminServerWritesQueuesRulesAndHostsOfTheLocalNode() throws Exception {
        // The local rule and the queue of engine e1 exist, while the remote node's rule and the
        // queue for its port 8120 are both absent.
        assertEquals("ibmoselink_8110", read("rules").getProperty("default_host/app/snoop"));
        assertEquals("FASTLINK", read("queues").getProperty("ose.srvgrp.ibmoselink_8110.type"));
        assertEquals("default_host", read("vhosts").getProperty("localhost:80"));
        assertNull(read("rules").getProperty("default_host/far/x"));
        assertNull(read("queues").getProperty("ose.srvgrp.ibmoselink_8120.type"));
    }

    @Test
    public void oneQueuePerPluginTransportNamedAfterItsPortUnlessItNamesItsQueue() throws Exception {
        Properties q = read("queues");
        // ose.srvgrp lists queue names separated by commas; both sides are compared as sets
        // because no order is asserted.
        assertEquals(new HashSet(Arrays.asList(new String[] { "ibmoselink_8110", "q2" })),
            new HashSet(Arrays.asList(q.getProperty("ose.srvgrp").split(","))));
        // e1 names no queue and gets ibmoselink_ plus its port, while e2 keeps q2. Each has one
        // clone whose port is its engine's port, and the clone types differ between the two.
        assertEquals("1", q.getProperty("ose.srvgrp.ibmoselink_8110.clonescount"));
        assertEquals("local", q.getProperty("ose.srvgrp.ibmoselink_8110.clone1.type"));
        assertEquals("8110", q.getProperty("ose.srvgrp.ibmoselink_8110.clone1.port"));
        assertEquals("FASTLINK", q.getProperty("ose.srvgrp.q2.type"));
        assertEquals("remote_java", q.getProperty("ose.srvgrp.q2.clone1.type"));
        assertEquals("8111", q.getProperty("ose.srvgrp.q2.clone1.port"));
        // The port-8112 engine has no servlet group, and no queue is written for it.
        assertNull(q.getProperty("ose.srvgrp.ibmoselink_8112.type"));
    }

    @Test
    public void ruleKeyIsTheVirtualHostNamePlusTheUriPath() throws Exception {
        Properties r = read("rules");
        // /app/bare carries no host in its URI, yet its key starts with default_host, the virtual
        // host of its group, and points to e1's queue.
        assertEquals("ibmoselink_8110", r.getProperty("default_host/app/bare"));
        assertEquals("ibmoselink_8110", r.getProperty("default_host/app/"));
        assertEquals("q2", r.getProperty("shop_host/shop/cart"));
    }

    @Test
    public void aUriOfTheGroupPathPlusSlashAlsoMapsTheBareGroupPath() throws Exception {
        // The welcome URI default_host/app/ also yields the key default_host/app. The shop group
        // has no URI ending in its path plus a slash, so shop_host/shop is absent.
        assertEquals("ibmoselink_8110", read("rules").getProperty("default_host/app"));
        assertNull(read("rules").getProperty("shop_host/shop"));
    }

    @Test
    public void oneVirtualHostLinePerAlias() throws Exception {
        Properties v = read("vhosts");
        // Three is the alias count across both hosts: two for default_host and one for shop_host.
        assertEquals(3, v.size());
        assertEquals("default_host", v.getProperty("localhost:80"));
        assertEquals("default_host", v.getProperty("www.example.com:80"));
        assertEquals("shop_host", v.getProperty("shop:8080"));
    }

    @Test
    public void setDirtyMakesTheNextRefreshAddANewServletsRule() throws Exception {
        // Adds the servlet to the live repository; setDirty then lets the next one-second refresh
        // pick it up.
        addServlet("added", "default_host/app/added");
        PluginCfgGenerator.setDirty();
        awaitRule("default_host/app/added");
    }

    @Test
    public void commandLineBroadcastMarksThisNodesGeneratorDirty() throws Exception {
        addServlet("broadcast", "default_host/app/broadcast");
        // No setDirty call here: calling main with the test directory is expected on its own to
        // reach this node's generator.
        PluginCfgGenerator.main(new String[] { dir.getPath() });
        awaitRule("default_host/app/broadcast");
    }

    @Test
    public void exportWritesNothingWhenDisabled() throws Exception {
        System.setProperty("com.ibm.servlet.engine.disableAutoPluginCfg", "true");
        // The static field is reset to -1 together with each change of the property, before each
        // export.
        PluginCfgGenerator.disableAutoPluginCfg = -1;
        String[] names = { "queues", "rules", "vhosts" };
        try {
            for (int i = 0; i < names.length; i++)
                file(names[i]).delete();
            new PluginCfgGenerator().exportPluginCfg();
            for (int i = 0; i < names.length; i++)
                assertFalse(file(names[i]).exists());
        } finally {
            System.getProperties().remove("com.ibm.servlet.engine.disableAutoPluginCfg");
            PluginCfgGenerator.disableAutoPluginCfg = -1;
            // Exports again with the property gone, so that the three files exist for tests that
            // run after this one.
            new PluginCfgGenerator().exportPluginCfg();
        }
        assertTrue(file("rules").exists());
    }

    private static void addServlet(String name, String uri) throws Exception {
        ServletHome home = (ServletHome)new InitialContext().lookup(ManagedServer.getInstance().qualifyRepositoryHomeName("ServletHome"));
        ServletGroup group = null;
        // Walks all servlets until one belongs to the group with URI path /app. The loop ends only
        // on a match, so that group must have at least one servlet; here snoop is one.
        for (Enumeration e = home.findAll(true); group == null;) {
            Object sg = ((com.ibm.ejs.sm.beans.Servlet)e.nextElement()).getContainingObject();
            if (((ServletGroup)sg).getURIPath().equals("/app"))
                group = (ServletGroup)sg;
        }
        Vector uris = new Vector();
        uris.addElement(uri);
        // Creates the servlet in that group with a single URI.
        home.create(name, group, uris);
    }

    /**
     * Waits for the refresh thread (interval 1 s) to write the rule, then a little longer so that
     * it has finished its update before the next test exports on its own thread.
     */
    private static void awaitRule(String key) throws Exception {
        // Up to 100 tries of 100 ms, about ten seconds. The file's existence is checked first so
        // that read does not throw while the file is absent.
        for (int i = 0; i < 100 && (!file("rules").exists() || read("rules").getProperty(key) == null); i++)
            Thread.sleep(100);
        Thread.sleep(300);
        // Every servlet this test class adds goes into /app of engine e1, so its rule points to
        // ibmoselink_8110.
        assertEquals("ibmoselink_8110", read("rules").getProperty(key));
    }

    private static File file(String name) {
        // For example, file("rules") is dir/out/rules.properties.
        return new File(new File(dir, "out"), name + ".properties");
    }

    private static Properties read(String name) throws IOException {
        Properties p = new Properties();
        FileInputStream in = new FileInputStream(file(name));
        try {
            p.load(in);
        } finally {
            // The stream is closed even when load throws.
            in.close();
        }
        return p;
    }

    private static void write(File f, String text) throws IOException {
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
    }
}
