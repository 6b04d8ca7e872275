/*
 * Turns each data row of a comma-separated file into a raw HTTP GET request written to an output
 * file, using the header row as parameter names. execute parses dash-prefixed options and reads
 * the CSV in the platform default charset. For every following row it writes a request line whose
 * query string pairs header names with non-empty values, both URL-encoded as UTF-8, then Host,
 * Accept-Charset and User-Agent headers and a blank line. Reader and writer are closed in nested
 * finally blocks, and any IOException becomes an ExecutionException.
 */
package com.brirodor.server.tools;

import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.csv.CsvReader;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;
import java.nio.charset.Charset;

public class Csv2Http extends AbstractTool {

    public static void main(String... pArgs) {
        main(Csv2Http.class, pArgs);
    }

    @Override
    protected void execute(String[] pArgs) throws ConfigurationException, ExecutionException {
        String    s_InputCsvFile  = null;
        String    s_OutputHttpFile = "request.http";
        String    s_Url           = "/";
        String    s_Host          = "localhost";
        String    s_UserAgent     = "Csv2Http";
        // The input is decoded with this default charset while the output and query encoding use
        // UTF-8, so the CSV must be in the default charset to decode correctly.
        String    s_Charset       = Charset.defaultCharset().name();

        logInfo("using charset = " + s_Charset);

        if (pArgs != null && pArgs.length > 0) {
            String  s_Argument;
            for (int i = 0; i < pArgs.length; i++) {
                // Each option is a dash, one letter and a directly attached value, e.g. '-u/calc'
                // sets the path; arguments shorter than two characters or without a dash are
                // skipped, and unknown letters are ignored.
                if (pArgs[i].length() < 2 || pArgs[i].charAt(0) != '-')
                    continue;
                s_Argument = pArgs[i].substring(2);
                switch (pArgs[i].charAt(1)) {
                    case 'a':
                        s_UserAgent = s_Argument;
                        break;
                    case 'h':
                        s_Host = s_Argument;
                        break;
                    case 'i':
                        s_InputCsvFile = s_Argument;
                        break;
                    case 'o':
                        s_OutputHttpFile = s_Argument;
                        break;
                    case 'u':
                        s_Url = s_Argument;
                        break;
                    default:
                        // ignore parameter
                        break;
                }
            }
        }

        if (s_InputCsvFile == null) {
            throw new ConfigurationException("missing mandatory parameter -i<InputCsvFile>");
        }

        String[]              s_Fields   = null;
        String[]              s_Values   = null;
        String                s_Value    = null;
        CsvReader             s_Reader   = null;
        BufferedWriter        s_Writer   = null;
        try {
            s_Reader = new CsvReader(new InputStreamReader(new FileInputStream(new File(s_InputCsvFile)), s_Charset), ',', '"', false, false);
            try {
                s_Fields = s_Reader.readLine();
                // A file without a header row creates no output file.
                if (s_Fields != null) {
                    s_Writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(s_OutputHttpFile), "UTF-8"));

                    try {
                        // read lines
                        s_Values = s_Reader.readLine();
                        while (s_Values != null) {

                            s_Writer.write("GET ");
                            s_Writer.write(s_Url);
                            // '?' is written even when every value is empty, giving 'GET /?
                            // HTTP/1.1'.
                            s_Writer.write('?');
                            boolean s_HasParameter = false;

                            // Only the first min(header, row) columns are used. For header 'a,b,c'
                            // and row '1,,3' the query becomes 'a=1&c=3'; values beyond the header
                            // are dropped.
                            for (int i = 0; i < Math.min(s_Fields.length, s_Values.length); i++) {
                                s_Value = s_Values[i];
                                if (s_Value.isEmpty())
                                    continue;
                                // '&' goes before every pair except the first one written, so
                                // skipped empty values leave no '&&'.
                                if (s_HasParameter) {
                                    s_Writer.write('&');
                                }
                                s_HasParameter = true;
                                s_Writer.write(URLEncoder.encode(s_Fields[i], "UTF-8"));
                                s_Writer.write('=');
                                // URLEncoder turns spaces into '+', so 'A B' is sent as 'A+B'.
                                s_Writer.write(URLEncoder.encode(s_Value, "UTF-8"));
                            }

                            s_Writer.write(" HTTP/1.1");
                            s_Writer.newLine();
                            s_Writer.write("HOST: ");
                            s_Writer.write(s_Host);
                            s_Writer.newLine();
                            s_Writer.write("Accept-Charset: UTF-8");
                            s_Writer.newLine();
                            s_Writer.write("User-Agent: ");
                            s_Writer.write(s_UserAgent);
                            s_Writer.newLine();
                            // The second line break ends the header block and separates
                            // consecutive requests.
                            s_Writer.newLine();

                            s_Values = s_Reader.readLine();
                        }
                    } finally {
                        s_Writer.close();
                    }
                }
            } finally {
                s_Reader.close();
            }
        } catch (IOException ex) {
            throw new ExecutionException(ex.getMessage());
        }
    }

    @Override
    protected void printUsage() {
        logInfo("Convert a CSV file into a HTTP file with url-encoded data.");
        logInfo();
        logInfo("java -classpath \"lib/*\" " + Csv2Http.class.getName() + " -i<InputCsvFile> [-o<OutputHttpFile>] [-u<URL>] [-h<Host>] [-a<UserAgent>]");
        logInfo();
        logInfo("<InputCsvFile>   = Name of the source CSV file.");
        logInfo("<OutputHttpFile> = Name of the destination HTTP file. If the file already exists, it will be overridden.");
        logInfo("<URL>            = Context path of the HttpService that should handle the request.");
        logInfo("<Host>           = Name or IP address of the machine where the BriroDor-Server is running.");
        logInfo("<UserAgent>      = Value of the HTTP header field 'User-Agent'.");
    }

}
