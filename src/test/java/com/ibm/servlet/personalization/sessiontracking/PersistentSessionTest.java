package com.ibm.servlet.personalization.sessiontracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.Test;

import com.ibm.servlet.engine.EngineTestSupport;
import com.ibm.servlet.engine.EngineTestSupport.Response;

/**
 * Sessions kept in the Derby table "sessions" of engines whose session.xml turns persistence on
 * (ChildEngine), single-row and multi-row; the table is read between engine runs (embedded Derby
 * admits one JVM at a time).
 */
public class PersistentSessionTest
{
    /**
     * The rows of session "id", read after the engine stopped, as propid -> tier (S, M or L),
     * followed by the attribute names for a row that holds the whole attribute table.
     */
    static Map<String, String> rows(File root, String id, String sql) throws Exception {
        String url = "jdbc:derby:" + new File(root, "db");
        Map<String, String> rows = new TreeMap<String, String>();
        try (Connection c = DriverManager.getConnection(url)) {
            if (sql != null) c.createStatement().executeUpdate(sql);
            PreparedStatement ps = c.prepareStatement("select propid, small, medium, large from sessions where id = ?");
            ps.setString(1, id);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                String tier = "";
                for (int i = 2; i <= 4; i++) {
                    byte[] b = rs.getBytes(i);
                    if (b == null) continue;
                    tier += "SML".charAt(i - 2);
                    Object o = new ObjectInputStream(new ByteArrayInputStream(b)).readObject();
                    if (o instanceof Map) tier += new TreeSet<Object>(((Map<?, ?>) o).keySet());
                }
                rows.put(rs.getString(1).equals(id) ? "base" : rs.getString(1), tier);
            }
        } finally {
            try {
                DriverManager.getConnection(url + ";shutdown=true");
            } catch (SQLException down) {
            }
        }
        return rows;
    }

    /** Stores, restores in a new engine, removes an attribute, and lets the invalidator end the session. */
    private void storeRestoreRemoveExpire(boolean multirow, String stored, String removed) throws Exception {
        File root = Files.createTempDirectory("sessions").toFile();
        try {
            storeRestoreRemoveExpire(root, multirow, stored, removed);
        } finally {
            EngineTestSupport.delete(root);
        }
    }

    private void storeRestoreRemoveExpire(File root, boolean multirow, String stored, String removed) throws Exception {
        String token;
        try (ChildEngine e = new ChildEngine(root, 1000, true, true, multirow)) {
            token = MemorySessionTest.cookie(e.get("/sessiontest/counter"));
            e.get("/sessiontest/counter?op=put&name=big&size=5000", "Cookie: sessionid=" + token);
            e.get("/sessiontest/counter?op=listen", "Cookie: sessionid=" + token);
        }
        String id = token.substring(4); // the cookie is a 4-digit cache id and the session id
        assertEquals(stored, rows(root, id, null).toString());

        try (ChildEngine e = new ChildEngine(root, 1000, true, true, multirow)) {
            Response r = e.get("/sessiontest/counter", "Cookie: sessionid=" + token);
            assertEquals(id, MemorySessionTest.field(r, "id"));
            assertEquals("4", MemorySessionTest.field(r, "count"));
            token = MemorySessionTest.cookie(r);
            e.get("/sessiontest/counter?op=remove&name=big", "Cookie: sessionid=" + token);
            e.get("/sessiontest/counter?op=timeout&s=1", "Cookie: sessionid=" + token);
        }
        // The gate rows say when the invalidator last ran; dated back, the next engine's first pass works.
        assertEquals(removed, rows(root, id, "update sessions set lastaccess = 0 where id in ('nuker', 'sessiontest')").toString());
        Thread.sleep(1100);

        try (ChildEngine e = new ChildEngine(root, 1000, true, true, multirow)) {
            String events = "";
            for (long end = System.currentTimeMillis() + 10000; !events.contains("unbound:" + id) && System.currentTimeMillis() < end; Thread.sleep(200))
                events = e.get("/sessiontest/counter?op=events").body;
            assertTrue(events, events.contains("unbound:" + id));
        }
        assertEquals("{}", rows(root, id, null).toString());
    }

    @Test
    public void singleRowSessionIsOneRowSurvivesRestartAndExpires() throws Exception {
        storeRestoreRemoveExpire(false, "{base=M[big, count, listener]}", "{base=S[count, listener]}");
    }

    @Test
    public void multiRowSessionIsBaseRowAndRowPerAttributeSurvivesRestartAndExpires() throws Exception {
        storeRestoreRemoveExpire(true, "{base=, big=M, count=S, listener=S}", "{base=, count=S, listener=S}");
    }

    /** The attribute table goes to small, medium or large by its serialized size (3314, 32700 bytes). */
    @Test
    public void sizeTierFollowsSerializedSize() throws Exception {
        File root = Files.createTempDirectory("sessions").toFile();
        try {
            String[] ids = new String[3];
            try (ChildEngine e = new ChildEngine(root, 1000, true, true, false)) {
                int i = 0;
                for (int size : new int[] {3000, 5000, 40000}) {
                    String token = MemorySessionTest.cookie(e.get("/sessiontest/counter"));
                    e.get("/sessiontest/counter?op=put&name=v&size=" + size, "Cookie: sessionid=" + token);
                    ids[i++] = token.substring(4);
                }
            }
            assertEquals("{base=S[count, v]}", rows(root, ids[0], null).toString());
            assertEquals("{base=M[count, v]}", rows(root, ids[1], null).toString());
            assertEquals("{base=L[count, v]}", rows(root, ids[2], null).toString());
        } finally {
            EngineTestSupport.delete(root);
        }
    }

    /** A cookie whose cache id differs from the cached copy's drops that copy and reads the session from the table. */
    @Test
    public void cacheIdMismatchReloadsFromTheStore() throws Exception {
        File root = Files.createTempDirectory("sessions").toFile();
        try (ChildEngine e = new ChildEngine(root, 1000, true, true, false)) {
            String token = MemorySessionTest.cookie(e.get("/sessiontest/counter"));
            assertEquals("0001", token.substring(0, 4));
            e.get("/sessiontest/counter?op=local", "Cookie: sessionid=" + token);
            Response r = e.get("/sessiontest/counter", "Cookie: sessionid=" + token);
            assertEquals("true", MemorySessionTest.field(r, "local")); // the cached copy
            r = e.get("/sessiontest/counter", "Cookie: sessionid=0005" + token.substring(4));
            assertEquals("false", MemorySessionTest.field(r, "local")); // read from the table
            assertEquals("4", MemorySessionTest.field(r, "count"));
            assertEquals("0006" + token.substring(4), MemorySessionTest.cookie(r));
        } finally {
            EngineTestSupport.delete(root);
        }
    }
}
