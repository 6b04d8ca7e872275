package com.brirodor.server.rsc;

import static org.junit.Assert.*;

import com.brirodor.server.rsc.RscTestSupport.Client;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TenantCommandsTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @After public void tearDown() throws Exception {
        RscTestSupport.stop();
    }

    @Test public void tenantMatrixAndSubTables() throws Exception {
        try (Client c = RscTestSupport.startWithAlice(tmp.getRoot(), "MayDeleteTenant = true\n")) {
            System.out.println(c.send("<Command><Id>6</Id></Command>"));
            System.out.println(c.send("<TenantTab><Command><Id>61</Id></Command><Item><Id>0</Id><Name>Shop</Name><Path>/Host/</Path><Comment>first</Comment></Item></TenantTab>"));
            System.out.println(c.send("<Command><Id>6</Id></Command>"));
            System.out.println(c.send("<Command><Id>11</Id></Command>"));
            System.out.println(c.send("<TenantVariablesTab><Command><Id>61</Id></Command><Item><Id>0</Id><Name>AREA</Name></Item></TenantVariablesTab>"));
            System.out.println(c.send("<Command><Id>11</Id></Command>"));
            System.out.println(c.send("<TenantTab><Command><Id>68</Id></Command><Item><Id>1</Id><Name>Shop</Name></Item></TenantTab>"));
            System.out.println(c.send("<Command><Id>13</Id></Command>"));
            System.out.println(c.send("<TenantTab><Command><Id>72</Id></Command><Item></Item></TenantTab>"));
        }
    }
}
