/*
 * Tests the database layer against embedded Derby databases in a class-wide temporary folder. Each
 * database is opened through a written profile section named Database1. A lost connection is
 * simulated by shutting the Derby database down through a second connection. This lets the tests
 * check reconnecting, queries that are re-run, and the errors seen when no reconnect is
 * configured. Further cases cover table creation with column merging, a table name containing the
 * underscore wildcard, cloned instances, and refused configuration values.
 */
package com.brirodor.server.database;

import static org.junit.Assert.*;

import com.brirodor.shared.configuration.ConfigurationException;
import com.elsatra.profile.Profile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** DatabaseFactory with Engine=DERBY (embedded, in a temp folder), started from a profile as Main does. */
public class DatabaseFactoryTest {
    @ClassRule public static final TemporaryFolder TMP = new TemporaryFolder();

    /**
     * Engine=Derby is added only when extra names no engine, so a test can supply a wrong one.
     * Each call reinitialises the factory from a new file.
     */
    private static AbstractDatabase open(String name, String extra) throws Exception {
        File f = TMP.newFile();
        Files.write(f.toPath(), ("[Database1]\n" + (extra.contains("Engine=") ? "" : "Engine=Derby\n") + "Name=" + new File(TMP.getRoot(), name)
                + "\nUsername=rss\nPassword=pw\n" + extra).getBytes(StandardCharsets.ISO_8859_1));
        Profile profile = new Profile(f.getPath());
        DatabaseFactory.initialize(profile);
        return DatabaseFactory.getInstance("Database1");
    }

    /** Shuts the Derby database down under the open connection, as a lost connection. */
    private static void dropConnection(String name) {
        try {
            // Shutting a single Derby database down always ends in an SQLException with state
            // 08006, so a normal return means the database stayed up.
            DriverManager.getConnection("jdbc:derby:" + new File(TMP.getRoot(), name) + ";shutdown=true", "rss", "pw");
            fail("no shutdown");
        } catch (SQLException e) {
            assertEquals("08006", e.getSQLState());
        }
    }

    @Test
    public void connectsRunsSqlAndReconnects() throws Exception {
        // Three reconnect attempts with a 10 ms pause let the later statements survive each
        // dropConnection.
        AbstractDatabase db = open("db1", "ReconnectAttempts=3\nReconnectFailurePauseMillis=10\n");
        // The schema is expected to be the user name rss in upper case.
        assertEquals("RSS", db.getSchema());
        assertTrue(db.createTable("ORDERS", Arrays.asList(new Column("ID", ColumnType.NUMERIC, true),
                new Column("NAME", ColumnType.VARCHAR, 20, false))));
        assertEquals(1, db.executeUpdate("INSERT INTO ORDERS (ID, NAME) VALUES (?, ?)", null, new Object[] { 1, "first" }));
        // an existing table gets its missing columns
        assertFalse(db.createTable("orders", Arrays.asList(new Column("ID", ColumnType.NUMERIC, true),
                new Column("NOTE", ColumnType.VARCHAR_4000, false))));
        // createTable returns false for an existing table but adds the missing NOTE after ID and
        // NAME. The lower-case name reaches the same table.
        assertEquals(Arrays.asList("ID", "NAME", "NOTE"), db.getColumnNamesAsList("orders"));

        dropConnection("db1");
        // The insert succeeds after the shutdown only because the database reconnects.
        assertEquals(1, db.executeUpdate("INSERT INTO ORDERS (ID, NAME) VALUES (?, ?)", null, new Object[] { 2, null }));
        dropConnection("db1");
        assertEquals(2, db.getRowCount("ORDERS"));
        QueryResult r = db.executeQuery("SELECT ID, NAME FROM ORDERS WHERE ID > ? ORDER BY ID", null, new Object[] { 0 });
        assertEquals(2, r.getRowCount());
        assertEquals("first", r.getValue(0, 1));
        assertNull(r.getValue(1, 1));
        // a connection lost between rows re-runs the query and goes on at the next row
        RobustConnection.RobustResultSet rs = db.getConnection().createStatement().executeQuery("SELECT N FROM (VALUES 1, 2, 3) AS T(N) ORDER BY N");
        // A shutdown after each row makes the result set re-run the query and skip the rows
        // already read, so the values still run 1, 2, 3 and then end.
        for (int n = 1; n <= 3; n++) {
            assertTrue(rs.next());
            assertEquals(n, rs.getInt(1));
            dropConnection("db1");
        }
        assertFalse(rs.next());
        rs.close();

        // a clone has its own connection to the same database
        AbstractDatabase clone = DatabaseFactory.getInstance(db);
        // The clone must use a separate connection object yet see the same two rows.
        assertNotSame(db.getConnection(), clone.getConnection());
        assertEquals(2, clone.getRowCount("ORDERS"));
        clone.terminate();
        db.terminate();
    }

    @Test
    public void tableNameIsNoPatternForOtherTables() throws Exception {
        AbstractDatabase db = open("db3", "");
        db.executeUpdate("CREATE TABLE SCOREXHIST (X INT)");
        // SCOREXHIST would match SCORE_HIST if the underscore were treated as a pattern wildcard.
        // The check must take the name literally, so SCORE_HIST does not exist yet and gets
        // created.
        assertFalse(db.existsTable("SCORE_HIST"));
        assertTrue(db.createTable("SCORE_HIST", Arrays.asList(new Column("ID", ColumnType.NUMERIC, true))));
        assertEquals(Arrays.asList("ID"), db.getColumnNamesAsList("SCORE_HIST"));
        db.terminate();
    }

    @Test
    public void failuresOfConnectionAndConfiguration() throws Exception {
        AbstractDatabase db = open("db2", "");
        db.executeUpdate("CREATE TABLE T (X INT)");
        try {
            db.executeUpdate("INSERT INTO NOPE VALUES (1)");
            fail();
        } catch (DatabaseException expected) {
            // Failing statements are wrapped with a fixed message prefix.
            assertTrue(expected.getMessage(), expected.getMessage().startsWith("When executing update: "));
        }
        dropConnection("db2");
        try {
            // db2 has no ReconnectAttempts, so the next call fails with state 08003 instead of
            // reconnecting.
            db.getRowCount("T");
            fail("reconnected without ReconnectAttempts");
        } catch (SQLException expected) {
            assertEquals("08003", expected.getSQLState());
        }
        db.terminate();

        // delayed commit together with reconnects is refused
        try {
            // AutoCommit=10 together with ReconnectAttempts is refused with a generic message;
            // adding ReconnectAfterUncommitted=true makes the same settings open.
            open("db2", "AutoCommit=10\nReconnectAttempts=1\n");
            fail();
        } catch (DatabaseException expected) {
            assertEquals("Could not connect to database", expected.getMessage());
        }
        open("db2", "AutoCommit=10\nReconnectAttempts=1\nReconnectAfterUncommitted=true\n").terminate();
        try {
            // A negative AutoCommit is refused with a message naming the key.
            open("db2", "AutoCommit=-1\n");
            fail();
        } catch (DatabaseException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("AutoCommit"));
        }
        try {
            // Since extra contains Engine=, no Derby line is added and the unknown engine is named
            // in the error.
            open("db2", "Engine=Informix\n");
            fail();
        } catch (ConfigurationException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("Informix"));
        }
    }
}
