/*
 * Tests drive tenant administration through an RscTestSupport Client. The client sends one XML
 * request at a time and returns the reply as a map keyed by part name, such as response.xml,
 * warning.txt, info.txt or error.txt. Each test starts a server in its own temporary folder with
 * startWithAlice and closes the client at the end; tearDown then stops the server. The first test
 * walks the whole job from listing commands to setting the configuration active. The second test
 * checks the messages that reject bad edits in the matrix.
 */
package com.brirodor.server.rsc;

import static org.junit.Assert.*;

import com.brirodor.server.multitenancy.MultitenancyManager;
import com.brirodor.server.rsc.RscTestSupport.Client;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Multitenancy administration: the tenant matrix and its sub-tables. */
public class TenantCommandsTest {

    /**
     * A fresh root for each test; after activation the test expects the usr folder below it to
     * hold more than two entries.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Runs even when a test fails, so the next startWithAlice does not meet a running server.
     */
    @After public void tearDown() throws Exception {
        RscTestSupport.stop();
    }

    /**
     * Builds a TenantTab request around one item, for example tenant(68, "<Id>3</Id>") gives
     * <TenantTab><Command><Id>68</Id></Command><Item><Id>3</Id></Item></TenantTab>. The tests use
     * 61 to save an item, 68 to open a tenant's map and 72 to set the configuration active.
     */
    private static String tenant(int cmd, String item) {
        return "<TenantTab><Command><Id>" + cmd + "</Id></Command><Item>" + item + "</Item></TenantTab>";
    }

    /** Job: a tenant added, a variable, its map and a search rule edited, the configuration set active. */
    @Test public void tenantMatrixAndSubTables() throws Exception {
        try (Client c = RscTestSupport.startWithAlice(tmp.getRoot(), null)) {
            // An empty CommandRequest returns the command list, from which commandId picks the id
            // labelled "Client Management".
            String cmds = c.send("<CommandRequest/>").get("response.xml");
            String matrix = c.send("<Command><Id>" + RscTestSupport.commandId(cmds, "Client Management") + "</Id></Command>").get("response.xml");
            assertTrue(matrix, matrix.contains("<RootTag>TenantTab</RootTag>") && matrix.contains("<Value>/Host/</Value>"));
            // Item id 0 with a parent path adds a new child under /Host/; the only reply part
            // expected is the warning that the change is not active yet.
            assertEquals("Changes have to be set active!", c.send(tenant(61, "<Id>0</Id><Name>Shop</Name><Path>/Host/</Path><Comment>first</Comment>")).get("warning.txt"));
            // Command 6 reads the matrix again, now holding Shop at path /Host/Shop/.
            matrix = c.send("<Command><Id>6</Id></Command>").get("response.xml");
            assertTrue(matrix, matrix.contains("<Name>Shop</Name>") && matrix.contains("<Value>/Host/Shop/</Value>"));

            // An empty map means the variable was saved without warning, error or response.
            assertEquals("{}", c.send("<TenantVariablesTab><Command><Id>61</Id></Command><Item><Id>0</Id><Name>AREA</Name></Item></TenantVariablesTab>").toString());
            assertTrue(c.send("<Command><Id>11</Id></Command>").get("response.xml").contains("<Name>AREA</Name>"));
            // Keeps only the digits of the Id element just before a ReadOnly attribute and the
            // column named Shop. If nothing matches, replaceAll leaves the whole matrix text, and
            // the map request below fails.
            String shopId = matrix.replaceAll("(?s).*<Id>(\\d+)</Id>\\s*<Attribute>ReadOnly</Attribute>\\s*</Col>\\s*<Col>\\s*<Name>Shop</Name>.*", "$1");
            // Opening the map now succeeds because the variable AREA exists; tenantRules shows the
            // refusal without variables.
            assertEquals("{}", c.send(tenant(68, "<Id>" + shopId + "</Id>")).toString());
            String map = c.send("<Command><Id>13</Id></Command>").get("response.xml");
            assertTrue(map, map.contains("<Variable>AREA</Variable>"));
            // The greedy (?s).* leaves the last <Id> number in the map listing.
            String varId = map.replaceAll("(?s).*<Id>(\\d+)</Id>.*", "$1");
            assertEquals("{warning.txt=Changes have to be set active!}", c.send("<TenantMapTab><Command><Id>61</Id></Command><Item><Id>" + varId + "</Id><Value>north</Value></Item></TenantMapTab>").toString());
            assertTrue(c.send("<Command><Id>13</Id></Command>").get("response.xml").contains("<Value>north</Value>"));
            assertEquals("{warning.txt=Changes have to be set active!}", c.send("<TenantSearchOrderTab><Command><Id>61</Id></Command><Item><Id>" + varId + "</Id><SortNo>1</SortNo></Item></TenantSearchOrderTab>").toString());
            // The search order list is opened twice. The second listing must still hold the Save
            // command 61 once: split with limit -1 gives one more piece than there are matches, so
            // 2 pieces means exactly one.
            c.send("<Command><Id>12</Id></Command>");
            String searchOrders = c.send("<Command><Id>12</Id></Command>").get("response.xml");
            // each listing holds the Save command once
            assertTrue(searchOrders, searchOrders.contains("<SortNo>1</SortNo>") && searchOrders.split("<Id>61</Id>", -1).length == 2);

            // Command 72 with an empty item puts the edited configuration online, after which the
            // active multitenancy resolves /Host/Shop/.
            assertEquals("Configuration is now online", c.send(tenant(72, "")).get("info.txt"));
            assertNotNull(MultitenancyManager.getInstance().getActiveMultitenancy().getTenant("/Host/Shop/"));
            assertTrue(new File(tmp.getRoot(), "usr").list().length > 2);
        }
    }

    /** Rules of the tenant matrix. */
    @Test public void tenantRules() throws Exception {
        try (Client c = RscTestSupport.startWithAlice(tmp.getRoot(), null)) {
            // Opens the tenant matrix before the edits below.
            c.send("<Command><Id>6</Id></Command>");
            // A name without a path and a path without a name are refused, each with its own
            // message.
            assertEquals("A parent node must be selected for the tenant", c.send(tenant(61, "<Id>0</Id><Name>Shop</Name>")).get("error.txt"));
            assertEquals("Tenant must have a name", c.send(tenant(61, "<Id>0</Id><Path>/Host/</Path>")).get("error.txt"));
            // Adds Shop once so that the same request after it hits the duplicate-name rule.
            c.send(tenant(61, "<Id>0</Id><Name>Shop</Name><Path>/Host/</Path>"));
            assertEquals("A tenant with the stated name 'Shop' already exists", c.send(tenant(61, "<Id>0</Id><Name>Shop</Name><Path>/Host/</Path>")).get("error.txt"));
            // In this fresh server no variable exists, so opening any map is refused.
            assertEquals("Variables must be defined before a map can be edited", c.send(tenant(68, "<Id>1</Id>")).get("error.txt"));
        }
    }
}
