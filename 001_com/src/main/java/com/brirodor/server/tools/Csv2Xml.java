/*
 * Converts a semicolon-separated file into an XML request document: the header row supplies
 * variable names and each following row becomes one Data element of Var name/value pairs. The
 * fixed opening elements are written once the header has been read. The finally block writes the
 * matching closing elements whenever the writer was opened, so the document is closed even if a
 * later row fails. Any exception, including IO failures, becomes an ExecutionException.
 */
package com.brirodor.server.tools;

import com.elsatra.common.SysTool;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.csv.CsvReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

public class Csv2Xml extends AbstractTool {

    public static void main(String... pArgs) {
        main(Csv2Xml.class, pArgs);
    }

    @Override
    protected void execute(String[] pArgs) throws ConfigurationException, ExecutionException {
        if (pArgs.length != 2)
            throw new ConfigurationException("wrong number of arguments " + pArgs.length + ", expected 2");

        String[]              s_Fields   = null;
        String[]              s_Values   = null;
        CsvReader             s_Reader   = null;
        PrintWriter           s_Writer   = null;
        try {
            // The input is read in the platform default charset, while the output is declared and
            // written as UTF-8.
            s_Reader = new CsvReader(new InputStreamReader(new FileInputStream(new File(pArgs[0]))), ';', '"', false, false);
            s_Fields = s_Reader.readLine();
            if (s_Fields != null) {
                // The writer is created only after a header row exists, so empty input produces no
                // output file.
                s_Writer = new PrintWriter(pArgs[1], "UTF-8");

                s_Writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                s_Writer.println("<RSDecEng>");
                s_Writer.println("  <Version>2.0</Version>");
                s_Writer.println("  <RequestCalc>");
                s_Writer.println("    <Project>");
                s_Writer.println("      <Name></Name>");

                // read lines
                s_Values = s_Reader.readLine();
                while (s_Values != null) {

                    s_Writer.println("      <Data>");

                    // Pairs stop at the shorter of row and header, e.g. header 'a;b;c' with row
                    // '1;2' yields two Var elements.
                    for (int i = 0, j = Math.min(s_Values.length, s_Fields.length); i < j; i++) {
                        // Values are wrapped in CDATA; field names are escaped.
                        s_Writer.println("        <Var><Name>" + SysTool.escapeXmlSpecialChars(s_Fields[i]) + "</Name><Value><![CDATA[" + String.valueOf(s_Values[i]).replace("]]>", "]]]]><![CDATA[>") + "]]></Value></Var>");
                    }

                    s_Writer.println("      </Data>");

                    s_Values = s_Reader.readLine();
                }
            }
        } catch (Exception ex) {
            throw new ExecutionException(ex.getMessage());
        } finally {
            if (s_Writer != null) {
                s_Writer.println("    </Project>");
                s_Writer.println("  </RequestCalc>");
                s_Writer.println("</RSDecEng>");
                s_Writer.close();
            }
            if (s_Reader != null) {
                // Close failures of the reader are ignored so they cannot replace an exception
                // thrown from the try block.
                try {
                    s_Reader.close();
                } catch (IOException ignored) {
                    // nothing to do
                }
            }
        }
    }

    @Override
    protected void printUsage() {
        logInfo("Convert a CSV file to a BriroDor-Server specific XML file.");
        logInfo();
        logInfo("java -classpath \"lib/*\" " + Csv2Xml.class.getName() + " <CsvFile> <XmlFile>");
        logInfo();
        logInfo("<CsvFile>  = Name of the CSV file");
        logInfo("<XmlFile>  = Name of the XML file");
    }

}
