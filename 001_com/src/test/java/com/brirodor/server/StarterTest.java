/*
 * Runs the Starter commands Help and EncryptPassword in child JVMs and checks their output and
 * effect. Help's listing is matched line by line against the /config/Starter.ini resource. The
 * encrypted password from EncryptPassword is used to reach a Derby database that requires
 * authentication, through DatabaseFactory and profiles written into the class-wide temporary
 * folder. Three profiles show that the value connects only with PasswordEncryption=true, is
 * refused as plain text, and that an arbitrary value fails decryption.
 */
package com.brirodor.server;

import static com.brirodor.server.TestSupport.starter;
import static org.junit.Assert.*;

import com.brirodor.server.database.AbstractDatabase;
import com.brirodor.server.database.DatabaseException;
import com.brirodor.server.database.DatabaseFactory;
import com.elsatra.profile.Profile;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The Starter commands "Help" and "EncryptPassword", each run as "java ... Starter <command>" in a child JVM. */
public class StarterTest {
    @ClassRule public static final TemporaryFolder TMP = new TemporaryFolder();

    @Test
    public void helpListsTheStartClassesOfStarterIni() throws Exception {
        // A null folder runs the child in the current folder; Help exits with 1.
        String[] r = starter(null, "Help");
        assertEquals(r[1], "1", r[0]);
        Properties ini = new Properties();
        try (InputStream in = Starter.class.getResourceAsStream("/config/Starter.ini")) {
            ini.load(in);
        }
        // every entry names a class that is there: Class.forName fails on one that is not
        for (Map.Entry<Object, Object> e : ini.entrySet()) {
            // Passing false loads each class without running its static initializers, which is
            // enough to show that it exists.
            Class<?> c = Class.forName((String) e.getKey(), false, Starter.class.getClassLoader());
            // (?s) lets .* span lines; \Q…\E matches the description literally. Each entry must
            // appear on its own line as four spaces, the simple class name, padding and "-
            // description".
            assertTrue(r[1], r[1].matches("(?s).*\\n    " + c.getSimpleName() + " +- \\Q" + e.getValue() + "\\E\\n.*"));
        }
        // The non-empty check ensures that the loop above actually compared at least one entry.
        assertTrue(r[1], !ini.isEmpty() && r[1].contains("Help              - show this message"));
    }

    @Test
    public void encryptedPasswordConnectsToDerbyWithAuthentication() throws Exception {
        String pw = "Pw 4 rss!";
        // The password is passed as three arguments; the value must later connect with pw, so
        // Starter must join them with single spaces.
        String[] r = starter(null, "EncryptPassword", "Pw", "4", "rss!");
        assertEquals(r[1], "0", r[0]);
        // \R matches any line break, so the split works on both platform line endings.
        String[] lines = r[1].split("\\R");
        int sep = Arrays.asList(lines).indexOf("-----------------------------------------------------------");
        String encrypted = lines[sep + 1].trim();
        // The encrypted value is the single line enclosed by two identical dashed lines.
        assertEquals(lines[sep + 2], lines[sep]);
        assertFalse(encrypted.contains("Pw"));

        // a database that requires the user "rss" with the password pw
        File dbDir = new File(TMP.getRoot(), "authdb");
        DatabaseFactory.initialize(profile("[Database0]\nEngine=Derby\n"));
        try (Connection con = DriverManager.getConnection("jdbc:derby:" + dbDir + ";create=true");
             Statement st = con.createStatement()) {
            // These three database properties define user rss with pw and turn on built-in
            // authentication, which takes effect after the database is booted again.
            st.execute("CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('derby.user.rss', '" + pw + "')");
            st.execute("CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('derby.authentication.provider', 'BUILTIN')");
            st.execute("CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('derby.connection.requireAuthentication', 'true')");
        }
        // Shuts the database down without credentials while authentication is not yet enforced, so
        // the next connection boots it with the new properties.
        shutdown(dbDir, null, null);

        String section = "[DatabaseAuth]\nEngine=DERBY\nName=" + dbDir + "\nUsername=rss\nPassword=" + encrypted + "\n";
        Profile profile = profile(section + "PasswordEncryption=true\n");
        DatabaseFactory.initialize(profile);
        AbstractDatabase db = DatabaseFactory.getInstance("DatabaseAuth");
        // Derby's default schema is the user name in upper case, so RSS shows the connection was
        // opened as rss.
        assertEquals("RSS", db.getSchema());
        // Releases the connection before the factory is initialized again with the next profiles.
        db.terminate();

        // the same value without PasswordEncryption is taken as the password itself and refused
        DatabaseFactory.initialize(profile(section));
        try {
            DatabaseFactory.getInstance("DatabaseAuth");
            fail("connected with the encrypted text as password");
        } catch (DatabaseException expected) {
            assertEquals("Could not connect to database", expected.getMessage());
        }
        // a value EncryptPassword did not make cannot be decrypted
        DatabaseFactory.initialize(profile(section.replace(encrypted, "cGxhaW4=") + "PasswordEncryption=true\n"));
        try {
            DatabaseFactory.getInstance("DatabaseAuth");
            fail("decrypted a value that was never encrypted");
        } catch (DatabaseException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("could not be decrypted"));
        }
        // Credentials are needed now, because the database requires authentication.
        shutdown(dbDir, "rss", pw);
    }

    /**
     * Each call writes a new file in the class folder, so profiles from earlier steps stay intact.
     */
    static Profile profile(String text) throws Exception {
        File f = TMP.newFile();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
        return new Profile(f.getPath());
    }

    static void shutdown(File dbDir, String user, String pw) {
        try {
            DriverManager.getConnection("jdbc:derby:" + dbDir + ";shutdown=true", user, pw).close();
        } catch (SQLException e) {
            // Derby reports a successful shutdown of a single database as an SQLException with
            // state 08006, so that state is the expected outcome.
            assertEquals(e.getMessage(), "08006", e.getSQLState());
        }
    }
}
