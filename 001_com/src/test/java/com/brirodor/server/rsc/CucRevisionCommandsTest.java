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

public class CucRevisionCommandsTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @After public void tearDown() throws Exception {
        RscTestSupport.stop();
    }

    static Map<String, byte[]> revisionZip(String name, int ageDefault) throws Exception {
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put(name + ".mds", ("source of " + name).getBytes(StandardCharsets.UTF_8));
        files.put(name + ".mdr", CucTestSupport.mdr(name, ageDefault).getBytes(StandardCharsets.UTF_8));
        Map<String, byte[]> att = new LinkedHashMap<>();
        att.put("revision.zip", RscTestSupport.zip(files));
        return att;
    }

    @Test public void revisionLifeCycle() throws Exception {
        try (Client c = RscTestSupport.startWithAlice(tmp.getRoot(), null)) {
            String cmds = c.send("<CommandRequest/>").get("response.xml");
            System.out.println(cmds);
            int upload = RscTestSupport.commandId(cmds, "Upload Revision");
            int summary = RscTestSupport.commandId(cmds, "Revisions");
            System.out.println(c.send("<Command><Id>" + upload + "</Id><Item><Comment>first</Comment></Item></Command>", revisionZip("Score", 30)));
            System.out.println(c.send("<Command><Id>" + upload + "</Id><Item><Comment>second</Comment></Item></Command>", revisionZip("Score", 40)));
            System.out.println(c.send("<Command><Id>" + summary + "</Id></Command>"));
            System.out.println(c.send("<CucRevisionSummary><Command><Id>80</Id></Command><Item><Name>Score</Name></Item></CucRevisionSummary>"));
            System.out.println(c.send("<CucRevisions><Command><Id>80</Id></Command><Item><Name>Score</Name></Item></CucRevisions>"));
            System.out.println(c.send("<CucRevisions><Command><Id>72</Id></Command><Item><Name>Score</Name><Revision>1</Revision></Item></CucRevisions>"));
            System.out.println(c.send("<CucRevisions><Command><Id>74</Id></Command><Item><Name>Score</Name><Revision>1</Revision></Item></CucRevisions>"));
            System.out.println(c.send("<CucRevisions><Command><Id>71</Id></Command><Item><Name>Score</Name><Revision>1</Revision></Item></CucRevisions>").keySet());
        }
    }
}
