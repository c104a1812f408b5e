package com.ibm.servlet.personalization.sessiontracking;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import com.ibm.servlet.engine.EngineTestSupport;
import com.ibm.servlet.engine.EngineTestSupport.EngineProcess;
import com.ibm.servlet.engine.EngineTestSupport.Response;

/**
 * The engine started by its main in a JVM of its own, for tests whose session.xml differs from the
 * shipped one: the session registry reads its configuration once per JVM. The server root is
 * "root", whose properties/session.xml is the template sessions/session.xml with the given
 * settings; the engine serves the "sessiontest" web app and binds jdbc/sessions to the Derby
 * database root/db.
 */
class ChildEngine implements AutoCloseable
{
    private final EngineProcess process;
    private final int port;

    /** settings: size, overflow, persistent, multirow (the values for the template's @NAME@s). */
    ChildEngine(File root, int size, boolean overflow, boolean persistent, boolean multirow) throws Exception {
        File props = new File(root, "properties");
        props.mkdirs();
        String xml = EngineTestSupport.resource("/sessions/session.xml").replace("@SIZE@", "" + size).replace("@OVERFLOW@", "" + overflow)
                .replace("@PERSISTENT@", "" + persistent).replace("@MULTIROW@", "" + multirow);
        Files.write(new File(props, "session.xml").toPath(), xml.getBytes("ISO-8859-1"));
        port = EngineTestSupport.freePort();
        String dir = new File(ChildEngine.class.getResource("/sessions/sessiontest.webapp").toURI()).getParent();
        String config = "<servlet-engine><server-root>" + root + "</server-root>"
                + "<resource><name>jdbc/sessions</name><class>com.ibm.db2.jdbc.app.stdext.javax.sql.DataSource</class>"
                + "<property><name>databaseName</name><value>" + new File(root, "db") + "</value></property></resource>"
                + "<servlet-host><name>default_host</name><alias>*</alias><web-group><name>sessiontest</name>"
                + "<root-uri>/sessiontest</root-uri><document-root>" + dir + "</document-root><classpath>" + dir
                + "</classpath><auto-reload>false</auto-reload></web-group></servlet-host>"
                + "<transport><host>localhost</host><port>" + port + "</port></transport></servlet-engine>";
        process = new EngineProcess(root, port, config);
    }

    Response get(String uri, String... headers) throws IOException {
        return EngineTestSupport.get(port, uri, headers);
    }

    public void close() throws InterruptedException {
        process.close();
    }
}
