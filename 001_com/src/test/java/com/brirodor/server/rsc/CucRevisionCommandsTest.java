/*
 * Exercises CUC revision management over the RSC protocol against a server started by
 * RscTestSupport with user alice holding all rights. Uploads carry a revision.zip attachment built
 * by revisionZip. revCmd addresses one revision of document Score by a fixed command id, while the
 * upload and summary ids are looked up in the command list. The first test moves two revisions
 * through their statuses and checks the revision list and the summary. The second checks refused
 * uploads and status changes, and that a user whose role has only View on projects gets no upload
 * command.
 */
package com.brirodor.server.rsc;

import static org.junit.Assert.*;

import com.brirodor.server.cuc.CucTestSupport;
import com.brirodor.server.rsc.RscTestSupport.Client;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** CUC revision management through the RSC commands: upload, status changes, download, summary. */
public class CucRevisionCommandsTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @After public void tearDown() throws Exception {
        RscTestSupport.stop();
    }

    /** The attachment revision.zip of an upload, holding the given entries. */
    static Map<String, byte[]> revisionZip(String... entries) throws Exception {
        Map<String, byte[]> files = new LinkedHashMap<>();
        for (String e : entries) {
            String name = e.substring(0, e.indexOf('.'));
            files.put(e, e.endsWith(".mdr") ? CucTestSupport.mdr(name, 30).getBytes(StandardCharsets.UTF_8) : "source".getBytes(StandardCharsets.UTF_8));
        }
        Map<String, byte[]> att = new LinkedHashMap<>();
        att.put("revision.zip", RscTestSupport.zip(files));
        return att;
    }

    /**
     * Sends one command for revision rev of Score and returns the answer files; a success answer
     * is an empty map, shown as {}.
     */
    static Map<String, String> revCmd(Client c, int cmd, int rev) throws Exception {
        return c.send("<CucRevisions><Command><Id>" + cmd + "</Id></Command><Item><Name>Score</Name><Revision>" + rev + "</Revision></Item></CucRevisions>");
    }

    /** Job: two revisions uploaded; RfP, decline, confirm, download, archive, delete; the summary counts them. */
    @Test public void revisionLifeCycle() throws Exception {
        try (Client c = RscTestSupport.startWithAlice(tmp.getRoot(), null)) {
            String cmds = c.send("<CommandRequest/>").get("response.xml");
            int upload = RscTestSupport.commandId(cmds, "Upload Revision");
            int summary = RscTestSupport.commandId(cmds, "Revisions");
            String up = "<Command><Id>" + upload + "</Id><Item><Comment>first</Comment></Item></Command>";
            // Each upload of the same document adds a new challenger revision, numbered 1 and then
            // 2, which the summary reports as challenger 2.
            assertEquals("Uploaded document Score, revision 1 as challenger.", c.send(up, revisionZip("Score.mds", "Score.mdr")).get("info.txt"));
            assertEquals("Uploaded document Score, revision 2 as challenger.", c.send(up, revisionZip("Score.mds", "Score.mdr")).get("info.txt"));
            String sum = c.send("<Command><Id>" + summary + "</Id></Command>").get("response.xml");
            assertTrue(sum, sum.contains("<Name><![CDATA[Score]]></Name>") && sum.contains("<Challenger><![CDATA[2]]></Challenger>"));

            // Command 80 lists the revisions of Score with their status, comment and confirming
            // user.
            String list = c.send("<CucRevisions><Command><Id>80</Id></Command><Item><Name>Score</Name></Item></CucRevisions>").get("response.xml");
            assertTrue(list, list.contains("<Revision><![CDATA[2]]></Revision>") && list.contains("<Comment><![CDATA[first]]></Comment>"));
            // On revision 1, 72 is sent again after 73 and before 74, and the list then shows it
            // operational and confirmed by alice.
            assertEquals("{}", revCmd(c, 72, 1).toString());
            assertEquals("{}", revCmd(c, 73, 1).toString());
            assertEquals("{}", revCmd(c, 72, 1).toString());
            assertEquals("{}", revCmd(c, 74, 1).toString());
            list = c.send("<CucRevisions><Command><Id>80</Id></Command><Item><Name>Score</Name></Item></CucRevisions>").get("response.xml");
            assertTrue(list, list.contains("<Status><![CDATA[operational]]></Status>") && list.contains("<ConfirmedBy><![CDATA[alice]]></ConfirmedBy>"));

            // Command 71 answers with revision.zip. Its raw bytes are taken from mBinary because
            // send returns file contents as UTF-8 text.
            assertTrue(revCmd(c, 71, 1).containsKey("revision.zip"));
            assertTrue(RscTestSupport.unzip(c.mBinary.get("revision.zip")).containsKey("Score.mdr"));

            // 75 on revision 1 and 76 on revision 2 leave one archived revision and no challenger,
            // as the archived list (81) and the summary show.
            assertEquals("{}", revCmd(c, 75, 1).toString());
            assertEquals("{}", revCmd(c, 76, 2).toString());
            list = c.send("<CucRevisions><Command><Id>81</Id></Command><Item><Name>Score</Name></Item></CucRevisions>").get("response.xml");
            assertTrue(list, list.contains("<Status><![CDATA[archived]]></Status>"));
            sum = c.send("<Command><Id>" + summary + "</Id></Command>").get("response.xml");
            assertTrue(sum, sum.contains("<Challenger><![CDATA[0]]></Challenger>") && sum.contains("<Archived><![CDATA[1]]></Archived>"));
        }
    }

    /** Refused uploads and status changes, and the upload right. */
    @Test public void refusedCommands() throws Exception {
        try (Client c = RscTestSupport.startWithAlice(tmp.getRoot(), null)) {
            int upload = RscTestSupport.commandId(c.send("<CommandRequest/>").get("response.xml"), "Upload Revision");
            String up = "<Command><Id>" + upload + "</Id><Item><Comment>x</Comment></Item></Command>";
            // A zip with only the source entry cannot be read, and a request without any
            // attachment gets the missing-archive error.
            assertTrue(c.send(up, revisionZip("Score.mds")).get("error.txt").startsWith("The revision file can not be read."));
            assertEquals("revision data zip archive not found", c.send(up, null).get("error.txt"));
            assertTrue(c.send(up, revisionZip("Score.mds", "Score.mdr")).containsKey("info.txt"));
            // The list is fetched right after the upload; confirming revision 1 then fails as
            // concurrently modified.
            c.send("<CucRevisions><Command><Id>80</Id></Command><Item><Name>Score</Name></Item></CucRevisions>");
            assertEquals("This revision has been concurrently modified by another user.\noperation failed", revCmd(c, 74, 1).get("error.txt"));
            // Revision 9 does not exist, so the change is refused with "revision not found".
            assertEquals("revision not found\noperation failed", revCmd(c, 72, 9).get("error.txt"));

            // Adds a role with only View on PrjMan and a user vera of that role, both sent by
            // alice before the session closes.
            c.send("<RoleTab><Command><Id>61</Id></Command><Item><Name>Viewers</Name><Active>Active</Active><ClientId>0</ClientId><PrjMan>View</PrjMan></Item></RoleTab>");
            c.send("<UserTab><Command><Id>61</Id></Command><Item><Name>vera</Name><Password>Vera#1234</Password><Active>Active</Active><Role>Viewers</Role><ClientId>0</ClientId></Item></UserTab>");
        }
        // The server is still running here, so a new connection reaches it through sRscPort, which
        // the last startWithAlice set.
        try (Client v = new Client(RscTestSupport.sRscPort)) {
            String cmds = v.login("vera", "Vera#1234").get("response.xml");
            assertTrue(RscTestSupport.commandId(cmds, "Revisions") > 0);
            // commandId returns -1 when the list holds no such name, so vera can see Revisions but
            // gets no upload command.
            assertEquals(-1, RscTestSupport.commandId(cmds, "Upload Revision"));
        }
    }
}
