/*
 * Runs project W, whose CSV, ListWriter, XmlWriter and FileStorage plugins each write files under
 * the temporary folder, then walks that folder and checks each writer's output. FileStorage files
 * are read back into Transactions and compared as sorted maps. A second test checks that a CSV
 * value with a line break is quoted.
 */
package com.brirodor.server.plugin;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.io.filestorage.FileStorageTransactionReader;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static com.brirodor.server.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** CSV (with its provider), ListWriter, XmlWriter and FileStorage writing files. */
public class FileWriterPluginTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writersWriteFiles() throws Exception {
        File d = tmp.getRoot();
        write(new File(d, "mdr/Unit.mdr"), PluginEnv.UNIT_MDR);
        // Csv writes through the CSVP provider into csv; ListWriter writes a and b separated by
        // ';'; XmlWriter keeps two entries per file; FileStorage stores a and b.
        PluginEnv env = PluginEnv.start(d, "[Provider]\nCSVP=CSVWriterProvider\n[CSVP]\nBaseDir=%D/csv\n",
            "[ProjectW]\nProject=W\nEnable=true\nCuc=Unit\nPlugins=Csv, Lw, Xw, Fs\n"
                + "[Csv]\nPluginClass=CSV\nProvider=CSVP\n"
                + "[Lw]\nPluginClass=ListWriter\nBaseDir=%D/lw\nVariables=a,b\nNoClientId=true\nSepChar=;\n"
                + "[Xw]\nPluginClass=XmlWriter\nBaseDir=%D/xw\nVariables=a,b\nEntries=2\n"
                + "[Fs]\nPluginClass=FileStorage\nBaseDir=%D/fs\nInclude=a,b\n");
        try {
            env.run("W", "AGE", "41", "a", "x1", "b", "y1");
            env.run("W", "AGE", "42", "a", "x2", "b", "y2");
        } finally {
            env.stop();
        }
        // The CSV file name carries today's date. For example, a run on 2 January 2020 writes
        // csv/cur/Unit_0_2020-01-02.csv.
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
        String csv = read(new File(d, "csv/cur/Unit_0_" + today + ".csv"));
        // The header names the three fixed columns followed by the Unit's AGE and SCORE; SCORE
        // stays empty in each row.
        assertTrue(csv, csv.startsWith("<Project>,<Revision>,<DID>,AGE,SCORE\nUnit,0,,41,\nUnit,0,,42,"));
        List<String> lists = new ArrayList<>();
        List<String> xmls = new ArrayList<>();
        List<String> stored = new ArrayList<>();
        // Counts .sem files in every writer's folder; five are expected.
        int sems = 0;
        // Sorts each file by its path: ListWriter CSVs under /lw/, XML files, and FileStorage data
        // files under /fs/.
        for (File f : files(d)) {
            String n = f.getPath();
            sems += n.endsWith(".sem") ? 1 : 0;
            if (n.contains("/lw/") && n.endsWith(".csv")) {
                lists.add(read(f));
            } else if (n.endsWith(".xml")) {
                xmls.add(read(f));
            } else if (n.contains("/fs/") && !n.endsWith(".sem")) {
                Transaction t = new Transaction();
                try (InputStream in = new FileInputStream(f)) {
                    new FileStorageTransactionReader().read(in, t);
                }
                // A TreeMap orders the values by name, so the string does not depend on the
                // Transaction's own ordering.
                stored.add(new java.util.TreeMap<>(t.getValues()).toString());
            }
        }
        // Sorting removes the dependence on the order in which listFiles returns entries.
        java.util.Collections.sort(lists);
        java.util.Collections.sort(stored);
        // ListWriter writes one file per transaction with an a;b header; carriage returns are
        // removed before comparing.
        assertEquals("[a;b\nx1;y1\n, a;b\nx2;y2\n]", lists.toString().replace("\r", ""));
        // Entries=2 puts both transactions in one XML file, which holds b of the first and a of
        // the second.
        assertEquals(1, xmls.size());
        assertTrue(xmls.get(0), xmls.get(0).contains("<Var><Name>b</Name><Value>y1</Value></Var>")
            && xmls.get(0).contains("<Var><Name>a</Name><Value>x2</Value></Var>"));
        assertEquals("[{a=x1, b=y1}, {a=x2, b=y2}]", stored.toString());
        assertEquals(5, sems);
    }

    @Test
    public void csvQuotesValuesWithLineBreaks() throws Exception {
        File d = tmp.getRoot();
        write(new File(d, "mdr/Unit.mdr"), PluginEnv.UNIT_MDR);
        PluginEnv env = PluginEnv.start(d, "[Provider]\nCSVP=CSVWriterProvider\n[CSVP]\nBaseDir=%D/csv\n",
            "[ProjectW]\nProject=W\nEnable=true\nCuc=Unit\nPlugins=Csv\n[Csv]\nPluginClass=CSV\nProvider=CSVP\n");
        try {
            env.run("W", "AGE", "4\n1");
        } finally {
            env.stop();
        }
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
        String csv = read(new File(d, "csv/cur/Unit_0_" + today + ".csv"));
        // The AGE value with a line break is written inside double quotes; "\r\n" is normalised
        // before comparing.
        assertEquals("<Project>,<Revision>,<DID>,AGE,SCORE\nUnit,0,,\"4\n1\",\n", csv.replace("\r\n", "\n"));
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Lists the regular files below dir, descending into every subdirectory.
     */
    static List<File> files(File dir) {
        List<File> result = new ArrayList<>();
        for (File f : dir.listFiles()) {
            if (f.isDirectory()) {
                result.addAll(files(f));
            } else {
                result.add(f);
            }
        }
        return result;
    }
}
