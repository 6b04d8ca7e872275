/*
 * Builds an embedded Derby database with a CUSTOMER row and a Java stored procedure, runs project
 * Db through enrichment, callable-statement and storing plugins, and then reads the stored rows
 * back over JDBC. Enr looks up NAME and LIMIT_AMT by cust, Call upper-cases NAME into up, and
 * Store writes each transaction to the TRX_T table.
 */
package com.brirodor.server.plugin;

import com.brirodor.server.core.Transaction;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import static com.brirodor.server.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Database, DatabaseEnrichment and CallableStatement on embedded Derby. */
public class DatabasePluginTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The Java stored procedure behind UPPER_IT. */
    public static void upper(String in, String[] out) {
        // Derby's PARAMETER STYLE JAVA hands an OUT parameter over as a one-element array; a null
        // input gives a null result.
        out[0] = in == null ? null : in.toUpperCase();
    }

    @Test
    public void databasePlugins() throws Exception {
        File d = tmp.getRoot();
        String url = "jdbc:derby:" + new File(d, "db").getPath();
        // create=true builds the database in the temporary folder on this first connection; the
        // later connection opens it without it.
        try (Connection c = DriverManager.getConnection(url + ";create=true"); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE CUSTOMER (ID VARCHAR(10), NAME VARCHAR(20), LIMIT_AMT INT)");
            s.execute("INSERT INTO CUSTOMER VALUES ('C1', 'Carol', 500)");
            s.execute("CREATE PROCEDURE UPPER_IT(IN S VARCHAR(50), OUT R VARCHAR(50)) PARAMETER STYLE JAVA"
                + " LANGUAGE JAVA NO SQL EXTERNAL NAME '" + DatabasePluginTest.class.getName() + ".upper'");
        }
        // The project declares Cuc=Unit, which is read from this MDR file.
        write(new File(d, "mdr/Unit.mdr"), PluginEnv.UNIT_MDR);
        // ${cust} in the SELECT takes the transaction's cust value. Store uses id as its key
        // column (ID_KEY) and infix T, which yields the TRX_T table read below.
        PluginEnv env = PluginEnv.start(d, "[DatabaseMain]\nEngine=Derby\nName=%D/db\n",
            "[ProjectDb]\nProject=Db\nEnable=true\nCuc=Unit\nPlugins=Enr, Call, Store\n"
                + "[Enr]\nPluginClass=DatabaseEnrichment\nDatabase=DatabaseMain\n"
                + "Statement=SELECT NAME, LIMIT_AMT FROM CUSTOMER WHERE ID = ${cust}\n"
                + "[Call]\nPluginClass=CallableStatement\nDatabase=DatabaseMain\nStatement={call UPPER_IT(?, ?)}\n"
                + "Variables=NAME,up\nDbDirections=in,out\n"
                + "[Store]\nPluginClass=Database\nDatabase=DatabaseMain\nSystemKey=id\nOneTable=true\nInfix=T\nSyncMode=true\n");
        try {
            Transaction t = env.run("Db", "cust", "C1", "id", "K1", "AGE", "44");
            assertEquals("Carol", t.getValue("NAME"));
            assertEquals(500, ((Number) t.getValue("LIMIT_AMT")).intValue());
            assertEquals("CAROL", t.getValue("up"));
            // C9 has no CUSTOMER row, yet Store still writes K2, as the query below checks.
            env.run("Db", "cust", "C9", "id", "K2", "AGE", "45");
        } finally {
            // Stopped in finally so the components shut down even when an assertion fails, before
            // the database is reopened.
            env.stop();
        }
        try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("SELECT ID_KEY, AGE FROM TRX_T ORDER BY ID_KEY")) {
            assertTrue(rs.next());
            assertEquals("K1", rs.getString(1));
            // trim() allows for padding in the stored AGE value.
            assertEquals("44", rs.getString(2).trim());
            assertTrue(rs.next());
            assertEquals("K2", rs.getString(1));
        }
    }
}
