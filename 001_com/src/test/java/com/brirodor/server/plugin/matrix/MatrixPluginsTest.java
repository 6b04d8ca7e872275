/*
 * Builds matrices from CSV and XML text with a Builder unit and with Data2Matrix. Project M then
 * runs the Sample unit on the matrix, converts the result back to XML and CSV, iterates over its
 * records, adds a record with MatrixUpdater, and finally reads the XML back into ORDERS. Project
 * MX builds from XML where each item is identified by name. A third test checks the error reported
 * when a category value is unknown.
 */
package com.brirodor.server.plugin.matrix;

import static com.brirodor.server.TestSupport.*;
import static com.brirodor.server.cuc.CucTestSupport.*;
import static org.junit.Assert.*;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.plugin.PluginEnv;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job: the matrix plugins (Matrix, Data2Matrix, Matrix2Data, MatrixIterator, MatrixUpdater) with CSV
 * and XML matrices, in a project whose units come from .mdr files.
 */
public class MatrixPluginsTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static PluginEnv env;

    @BeforeClass
    public static void start() throws Exception {
        File dir = tmp.getRoot();
        write(new File(dir, "mdr/Sample.mdr"), mdr("Sample", 30));
        // Amount is a DOUBLE and Product a category with ids A and B. Input and output of the
        // Builder unit share this item definition.
        String items = "items Amount:DOUBLE,Product:U16CAT(A=Apple/B=Banana):A | max 3";
        write(new File(dir, "mdr/Builder.mdr"), "MDR 1\nname = Builder\nin MIN | MIN | MATRIX | " + items
            + "\nin Amount | Amount | DOUBLE\nin Product | Product | U16CAT | cats A=Apple,B=Banana\n"
            + "out MOUT | MOUT | MATRIX | " + items + " | append MIN,Amount,Product\n");
        // The chain runs Build (csv to built), D2M (csv to ORDERS), Cuc (giving ORDOUT), M2D
        // (ORDOUT to XML), It (Acc once per record), Upd, M2C (ORDOUT to CSV) and Back (XML to
        // ORDERS), in that order.
        env = PluginEnv.start(dir, "MdrBadDir = %D/bad\n", "[Project1]\nProject = M\nEnable = true\nCuc = Sample\n"
            + "Plugins = Build, D2M, Cuc, M2D, It(Acc), Upd, M2C, Back\n"
            + "[Build]\nPluginClass = Matrix\nCucName = Builder\nInputMatrix = MIN\nOutputMatrix = MOUT\n"
            + "Format = CSV\nOrgVariables = csv\nNewVariables = built\n"
            + "[D2M]\nPluginClass = Data2Matrix\nFormat = CSV\nOrgVariables = csv\nNewVariables = ORDERS\n"
            + "[M2D]\nPluginClass = Matrix2Data\nFormat = XML\nOrgVariables = ORDOUT\nNewVariables = xml\n"
            + "[Acc]\nPluginClass = Concat\nOrgVariables = seen, Product, Amount\nNewVariable = seen\n"
            + "[It]\nPluginClass = MatrixIterator\nMatrixVariable = ORDOUT\n"
            + "[Upd]\nPluginClass = MatrixUpdater\nOrgVariable = ORDOUT\nNewVariable = upd\n"
            + "MatrixVariables = newAmount, newProduct\nMatrixItems = Amount, Product\n"
            + "[Back]\nPluginClass = Data2Matrix\nFormat = XML\nOrgVariables = xml\nNewVariables = ORDERS\n"
            + "[M2C]\nPluginClass = Matrix2Data\nFormat = CSV\nOrgVariables = ORDOUT\nNewVariables = ordCsv\n"
            + "[Project2]\nProject = MX\nEnable = true\nCuc = Sample\nPlugins = BuildXml\n"
            + "[BuildXml]\nPluginClass = Matrix\nCucName = Builder\nInputMatrix = MIN\nOutputMatrix = MOUT\n"
            + "Format = XML\nOrgVariables = xml\nNewVariables = built\n");
    }

    @AfterClass
    public static void stop() {
        env.stop();
    }

    /**
     * Presets newAmount and newProduct for MatrixUpdater, and an empty seen so the first Concat
     * has a value to extend.
     */
    static Transaction run(String csv) throws Exception {
        Transaction trx = new Transaction();
        trx.set("csv", csv);
        trx.set("newAmount", "3");
        trx.set("newProduct", "Banana");
        trx.set("seen", "");
        return env.run("M", trx);
    }

    @Test
    public void csvToMatrixAndBackAsXml() throws Exception {
        Transaction trx = run("Amount;Product|1.5;Apple|2;Banana");
        assertNull(trx.getErrorMsg());
        // In matrix text, records are separated by | and items by ;. Categories appear as ids, and
        // the DOUBLE 2 is printed as 2.0.
        assertEquals("1.5;A|2.0;B|", trx.getValueAsString("built"));
        assertEquals("1.5;A|2.0;B|", trx.getValueAsString("ORDOUT"));
        String xml = trx.getValueAsString("xml");
        // The XML form numbers its records and writes values under item ids i1 and i2, with the
        // category name Apple.
        assertTrue(xml, xml.contains("<Record no=\"1\"><Value itemId=\"i1\">1.5</Value><Value itemId=\"i2\">Apple</Value></Record>"));
        // Acc runs once per record in order and appends Product and Amount: "" + "Apple1.5", then
        // + "Banana2.0".
        assertEquals("Apple1.5Banana2.0", trx.getValueAsString("seen"));
        // The added record 3.0;B comes before the existing ones.
        assertEquals("3.0;B|1.5;A|2.0;B|", trx.getValueAsString("upd"));
        assertEquals("Amount;Product|1.5;Apple|2.0;Banana", trx.getValueAsString("ordCsv"));
        // ORDERS is read back from the XML and equals the original matrix, so the XML round trip
        // keeps both records.
        assertEquals("1.5;A|2.0;B|", trx.getValueAsString("ORDERS"));
        trx.terminate();
    }

    @Test
    public void xmlMatrixWithNameOnMatrixLevel() throws Exception {
        Transaction trx = new Transaction();
        // Here each item carries a Name element instead of an itemId attribute.
        trx.set("xml", "<Matrix><Name>orders</Name><Record><Item><Name>Amount</Name><Value>1.5</Value></Item>"
            + "<Item><Name>Product</Name><Value>Apple</Value></Item></Record></Matrix>");
        trx = env.run("MX", trx);
        assertNull(trx.getErrorMsg());
        assertEquals("1.5;A|", trx.getValueAsString("built"));
        trx.terminate();
    }

    @Test
    public void badItemsAreReported() throws Exception {
        Transaction trx = run("Amount;Product|1;Cherry");
        // The message starts with the instance name [D2M] and the project, followed by the reason.
        assertEquals("[D2M] on project 'M': could not create the matrix variable ORDERS because of: "
            + "value Cherry is no valid categorical NAME", trx.getErrorMsg());
        trx.terminate();
    }
}
