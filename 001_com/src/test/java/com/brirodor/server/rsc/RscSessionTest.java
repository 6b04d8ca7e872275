/*
 * Tests the RSC command listener against a server started per test on a free port, with an ini
 * from RscTestSupport. The tests talk through RscTestSupport.Client, and in one case through the
 * Protocol class. They cover the bootstrap $Admin login, adding and changing users and roles,
 * password rules and history, and persistence of the usr table files across a stop and start on
 * the same folder. They also cover protocol and login errors, localised texts from a language
 * file, and reading a table file of an older layout. Checks made after a restart can only pass if
 * the state came back from those files.
 */
package com.brirodor.server.rsc;

import static org.junit.Assert.*;

import com.brirodor.server.TestSupport;
import com.brirodor.server.rsc.RscTestSupport.Client;
import com.brirodor.server.rsc.protocol.Protocol;
import com.brirodor.server.rsc.protocol.ProtocolType;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The RSC command listener: login, command list, user and role tables, passwords. */
public class RscSessionTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @After public void tearDown() throws Exception {
        RscTestSupport.stop();
    }

    /**
     * Starts with no web server (port 0) and no extra sections, and returns the RSC port so each
     * Client can connect to it.
     */
    private int start() throws Exception {
        int port = TestSupport.freePort();
        RscTestSupport.start(tmp.getRoot(), RscTestSupport.ini(tmp.getRoot(), port, 0, null));
        return port;
    }

    /**
     * Wraps an item in command 61 of the user table. Without an Id it adds a user; with an Id it
     * changes the user of that id, as the bob update shows.
     */
    private static String userTab(String item) {
        return "<UserTab><Command><Id>61</Id></Command><Item>" + item + "</Item></UserTab>";
    }

    /** Job: $Admin logs in with the code's own password and gets the command list; a wrong password gets the code's error. */
    @Test public void adminLoginAndCommandList() throws Exception {
        try (Client c = new Client(start())) {
            // The wrong password is tried first on the same connection, so a failed login leaves
            // the connection usable for the next login.
            assertEquals("Login failed: invalid username or password", c.login("$Admin", "wrong-password").get("error.txt"));
            String cmds = c.login("$Admin", RscTestSupport.ADMIN_PASSWORD).get("response.xml");
            // Users and Roles have the fixed ids 14 and 15, which later requests send directly.
            // $Admin gets neither Change Password nor Revisions.
            assertEquals(14, RscTestSupport.commandId(cmds, "Users"));
            assertEquals(15, RscTestSupport.commandId(cmds, "Roles"));
            assertEquals("internal users have no password change", -1, RscTestSupport.commandId(cmds, "Change Password"));
            assertEquals(-1, RscTestSupport.commandId(cmds, "Revisions"));
            // A CommandRequest after the login returns the same list the login answered with.
            assertEquals(cmds, c.send("<CommandRequest/>").get("response.xml"));
        }
    }

    /** Job: roles and users added, changed, reset, deleted; password change; all read back from the files after a restart. */
    @Test public void userAndRoleTables() throws Exception {
        int port = start();
        try (Client admin = new Client(port)) {
            admin.login("$Admin", RscTestSupport.ADMIN_PASSWORD);
            // addRoleAndUser merges both answers, so {} means neither the role add nor the user
            // add returned a file.
            assertEquals("{}", RscTestSupport.addRoleAndUser(admin, "Admins", RscTestSupport.ALL_RIGHTS, "alice", "Secret#123").toString());
        }
        File usr = new File(tmp.getRoot(), "usr");
        String users = new String(Files.readAllBytes(new File(usr, "UserTab.xml").toPath()), StandardCharsets.UTF_8);
        // The stored user table holds the name but not the plain password.
        assertTrue(users, users.contains("<Name>alice</Name>") && !users.contains("Secret#123"));
        assertTrue(new String(Files.readAllBytes(new File(usr, "RoleTab.xml").toPath()), StandardCharsets.UTF_8).contains("<Name>Admins</Name>"));

        try (Client c = new Client(port)) {
            // Once a real user exists the $Admin login is refused; only the presence of an error
            // file is checked.
            assertNotNull("the bootstrap user ends with the first user", c.login("$Admin", RscTestSupport.ADMIN_PASSWORD).get("error.txt"));
            String cmds = c.login("alice", "Secret#123").get("response.xml");
            // Change Password has id 1; command 1 carries the old and the new password.
            assertEquals(1, RscTestSupport.commandId(cmds, "Change Password"));
            assertTrue(RscTestSupport.commandId(cmds, "Revisions") > 0);
            assertEquals("{}", c.send("<Command><Id>1</Id><OldPassword><![CDATA[Secret#123]]></OldPassword><NewPassword><![CDATA[Better#456]]></NewPassword></Command>").toString());
            // the password history (2) refuses the previous password
            assertEquals("cannot set password - please check password rules", c.send(
                "<Command><Id>1</Id><OldPassword>Better#456</OldPassword><NewPassword>Secret#123</NewPassword></Command>").get("error.txt"));

            c.send("<Command><Id>14</Id></Command>");
            for (String u : new String[] {"bob", "carl"}) {
                assertEquals("{}", c.send(userTab("<Name>" + u + "</Name><Password>Pass#" + u + "1</Password><Active>Active</Active><Role>Admins</Role><ClientId>0</ClientId>")).toString());
            }
            // Ids follow the adding order, so alice is 1, bob 2 and carl 3. This changes bob
            // without sending a password and adds a display name and a comment.
            assertEquals("{}", c.send(userTab("<Id>2</Id><Name>bob</Name><Username>Bob B</Username><Active>Active</Active><Role>Admins</Role><ClientId>0</ClientId><Comment>tester</Comment>")).toString());
            String list = c.send("<Command><Id>14</Id></Command>").get("response.xml");
            // The list offers command 63 on its items, checked here by its id.
            assertTrue(list, list.contains("<Comment><![CDATA[tester]]></Comment>") && list.contains("<Id>63</Id>"));
            // 63 resets bob. After the restart he logs in with the ini's InitPassword Init#2024
            // and must change it.
            assertEquals("{}", c.send("<UserTab><Command><Id>63</Id></Command><Item><Id>2</Id></Item></UserTab>").toString());
            // 62 deletes carl (id 3), so the list read back after the restart holds bob but not
            // carl.
            assertEquals("{}", c.send("<UserTab><Command><Id>62</Id></Command><Item><Id>3</Id></Item></UserTab>").toString());
            // Deleting role 1 (Admins) while alice and bob use it comes back as a warning, not an
            // error.
            assertEquals("One or more users use this role - please modify the users first",
                c.send("<RoleTab><Command><Id>62</Id></Command><Item><Id>1</Id></Item></RoleTab>").get("warning.txt"));
        }
        try (Client c = new Client(port)) {
            c.login("alice", "Better#456"); // writes the table, with bob's reset password
        }

        // start picks a new free port, so later Clients use the returned port.
        RscTestSupport.stop();
        port = start();
        try (Client c = new Client(port)) {
            String cmds = c.login("alice", "Better#456").get("response.xml");
            assertTrue("role and rights read back", RscTestSupport.commandId(cmds, "Users") > 0);
            String list = c.send("<Command><Id>14</Id></Command>").get("response.xml");
            assertTrue(list, list.contains("bob") && !list.contains("carl"));
        }
        try (Client bob = new Client(port)) {
            // bob's login succeeds with a warning, and the list he gets lacks Users although his
            // role is Admins.
            Map<String, String> r = bob.login("bob", "Init#2024");
            assertEquals("You must change your password", r.get("warning.txt"));
            assertEquals(-1, RscTestSupport.commandId(r.get("response.xml"), "Users"));
        }
    }

    /** A forced password change done is read back after a restart. */
    @Test public void passwordStateReadBack() throws Exception {
        int port = start();
        try (Client admin = new Client(port)) {
            admin.login("$Admin", RscTestSupport.ADMIN_PASSWORD);
            RscTestSupport.addRoleAndUser(admin, "Admins", RscTestSupport.ALL_RIGHTS, "alice", "Secret#123");
        }
        try (Client c = new Client(port)) {
            c.login("alice", "Secret#123");
            // ChangePassword Active makes dave's first login ask for a new password.
            assertEquals("{}", c.send(userTab("<Name>dave</Name><Password>Pass#dave1</Password><Active>Active</Active><Role>Admins</Role><ClientId>0</ClientId>"
                + "<ChangePassword>Active</ChangePassword>")).toString());
        }
        try (Client dave = new Client(port)) {
            assertEquals("You must change your password", dave.login("dave", "Pass#dave1").get("warning.txt"));
            // The new password clears the request. The restart then shows the cleared state was
            // written to the table file.
            assertEquals("{}", dave.send("<Command><Id>1</Id><OldPassword>Pass#dave1</OldPassword><NewPassword>Newer#dave2</NewPassword></Command>").toString());
        }
        RscTestSupport.stop();
        port = start();
        try (Client dave = new Client(port)) {
            assertNull("the change is no longer asked for", dave.login("dave", "Newer#dave2").get("warning.txt"));
        }
    }

    /** Rules of the tables and of the login, and errors of the protocol. */
    @Test public void rulesAndErrors() throws Exception {
        int port = start();
        try (Client c = new Client(port)) {
            // answered, not left waiting: a request before the login and a ZIP without request.xml
            assertEquals("Operation failed - missing rights", c.send("<CommandRequest/>").get("error.txt"));
            // A ZIP block without request.xml is answered as invalid xml, and the connection stays
            // open for the login that follows.
            c.writeBlock("ZIP\0", RscTestSupport.zip(Collections.singletonMap("note.txt", new byte[] {'x'})));
            assertEquals("Invalid xml data struct", c.read().get("error.txt"));
            c.login("$Admin", RscTestSupport.ADMIN_PASSWORD);
            // A role with only View on UserMan. Sending it a second time is refused because the
            // name exists.
            String role = "<RoleTab><Command><Id>61</Id></Command><Item><Name>R1</Name><Active>Active</Active><ClientId>0</ClientId><UserMan>View</UserMan></Item></RoleTab>";
            assertEquals("{}", c.send(role).toString());
            assertEquals("Role Name exists", c.send(role).get("error.txt"));
            // The hyphen breaks the login name rule.
            assertEquals("Only letters, digits and '_' are allowed for Login Name",
                c.send(userTab("<Name>a-b</Name><Password>Longer#123</Password><Role>R1</Role><ClientId>0</ClientId>")).get("error.txt"));
            // "short" is shorter than MinPasswordLength 8 from the ini.
            assertEquals("The password is invalid - see password rules",
                c.send(userTab("<Name>carl</Name><Password>short</Password><Role>R1</Role><ClientId>0</ClientId>")).get("error.txt"));
            // R9 was never added, so the role is refused.
            assertEquals("The role is empty or invalid",
                c.send(userTab("<Name>carl</Name><Password>Longer#123</Password><Role>R9</Role><ClientId>0</ClientId>")).get("error.txt"));
            // CryptType MD5 with a plain password fails with the shorter "Login failed" text, not
            // the invalid username or password text.
            assertEquals("Login failed", c.send("<Login><Loginname>$Admin</Loginname><Password>x</Password><CryptType>MD5</CryptType></Login>").get("error.txt"));
        }
        try (Client old = new Client(port)) {
            // A Client writes mProtocolVersion into each header, so version 1 is answered with an
            // info text that it is no longer supported.
            old.mProtocolVersion = 1;
            assertTrue(old.login("x", "y").get("info.txt").contains("no longer supported"));
        }
        // a request of a TXT and a ZIP block, written by the protocol class as the client does
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(10000);
            // Package id 7 must come back in the answer header. The TXT block sent ahead of the
            // ZIP block does not stop the login in the ZIP block being answered.
            Protocol p = new Protocol(7, 3);
            p.addData(ProtocolType.TXT, "note".getBytes(StandardCharsets.UTF_8));
            p.addData(ProtocolType.ZIP, RscTestSupport.zip(Collections.singletonMap("request.xml",
                ("<Login><Loginname>$Admin</Loginname><Password><![CDATA[" + RscTestSupport.ADMIN_PASSWORD + "]]></Password></Login>").getBytes(StandardCharsets.UTF_8))));
            p.write(s.getOutputStream());
            Protocol answer = Protocol.read(s.getInputStream());
            assertEquals(7, answer.getPackageId());
            // The answer's first block is a zip holding response.xml, the command list of the
            // successful $Admin login.
            assertTrue(RscTestSupport.unzip(answer.getData(0)).containsKey("response.xml"));
        }
        try (Client c = new Client(port)) {
            // An unknown language ends the session. The catch accepts both EOFException and
            // SocketException, and fail is reached only if send returns.
            c.send("<Login><Language>Klingon</Language></Login>");
            fail("an unknown language ends the session");
        } catch (EOFException | java.net.SocketException expected) {
        }
    }

    /** Texts of a further language from [Languages]; localised status and right names are taken and stored in English. */
    @Test public void localisedTexts() throws Exception {
        File de = tmp.newFile("German.lang");
        // The language file is written in ISO-8859-1. UsrLoginPassword in [Messages] replaces the
        // failed-login text, while [Active] and [Rights] give German names for statuses and
        // rights.
        Files.write(de.toPath(), "[Messages]\nUsrLoginPassword=Anmeldung fehlgeschlagen\n[Active]\nActive=Aktiv\nInactive=Inaktiv\n[Rights]\nView=Ansehen\n".getBytes(StandardCharsets.ISO_8859_1));
        int port = TestSupport.freePort();
        RscTestSupport.start(tmp.getRoot(), RscTestSupport.ini(tmp.getRoot(), port, 0, "[Languages]\nGerman = " + de.getPath().replace('\\', '/') + "\n"));
        try (Client c = new Client(port)) {
            // Language German on the login request selects the German texts, including the
            // failed-login message.
            assertEquals("Anmeldung fehlgeschlagen", c.send("<Login><Language>German</Language><Loginname>$Admin</Loginname><Password>x</Password></Login>").get("error.txt"));
            c.send("<Login><Language>German</Language><Loginname>$Admin</Loginname><Password><![CDATA[" + RscTestSupport.ADMIN_PASSWORD + "]]></Password></Login>");
            // The German Aktiv and Ansehen are accepted as values. The role list answers Aktiv,
            // while RoleTab.xml stores the English Active and View.
            assertEquals("{}", c.send("<RoleTab><Command><Id>61</Id></Command><Item><Name>Leser</Name><Active>Aktiv</Active><ClientId>0</ClientId><UserMan>Ansehen</UserMan></Item></RoleTab>").toString());
            assertTrue(c.send("<Command><Id>15</Id></Command>").get("response.xml").contains("<Active><![CDATA[Aktiv]]></Active>"));
        }
        String roles = new String(Files.readAllBytes(new File(tmp.getRoot(), "usr/RoleTab.xml").toPath()), StandardCharsets.UTF_8);
        assertTrue(roles, roles.contains("<Active>Active</Active>") && roles.contains("<UserMan>View</UserMan>"));
    }

    /** A table file of the older layout (ISO-8859-1, not UTF-8) is still read. */
    @Test public void oldTableFile() throws Exception {
        File usr = new File(tmp.getRoot(), "usr");
        usr.mkdirs();
        // An older layout: a Version 1 element, and bytes written in ISO-8859-1 although the
        // header declares UTF-8, so the ü is not valid UTF-8.
        Files.write(new File(usr, "RoleTab.xml").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<RoleTab><Version>1</Version>"
            + "<Item><Name>Pr\u00fcfer</Name><Active>Active</Active><ClientId>0</ClientId><RoleMan>View</RoleMan></Item></RoleTab>\n").getBytes(StandardCharsets.ISO_8859_1));
        try (Client c = new Client(start())) {
            c.login("$Admin", RscTestSupport.ADMIN_PASSWORD);
            assertTrue(c.send("<Command><Id>15</Id></Command>").get("response.xml").contains("<Name><![CDATA[Pr\u00fcfer]]></Name>"));
        }
        // Decoding the file as UTF-8 finds Prüfer, so the file was written back in UTF-8.
        assertTrue("rewritten in the current layout", new String(Files.readAllBytes(new File(usr, "RoleTab.xml").toPath()), StandardCharsets.UTF_8).contains("Pr\u00fcfer"));
    }
}
