/*
 * Reads either one MDR file or every MDR file in a directory, loads each one into a Cuc, and
 * writes a description of its input and output variables as HTML or XML. execute parses the -i,
 * -e, -c and -n options and picks a branch from the path. A path ending in ".mdr" goes straight to
 * buildFileHtml or buildFileXml. Any other path is scanned with MdrFilter by buildHtml, which also
 * writes an index page, or by buildXML. HTML is assembled as strings through getBodyHtml and its
 * append helpers, while XML is produced by JAXB marshalling the nested MdrFile, Variables, Var,
 * Categorical/Matrix and Cat/Item classes. Every Cuc is loaded before it is read and terminated in
 * a finally block, and every MatrixReader is destroyed the same way.
 */
package com.brirodor.server.tools;

import com.brirodor.server.cuc.Status;
import com.brirodor.server.cuc.file.CucFileBytes;
import com.brirodor.server.cuc.pool.Cuc;
import com.brirodor.server.cuc.runtime.Variable;
import com.brirodor.server.cuc.runtime.VariableCategorical;
import com.brirodor.server.cuc.runtime.VariableMatrix;
import com.brirodor.server.plugin.matrix.InvalidMatrixPropertiesException;
import com.brirodor.server.plugin.matrix.MatrixItemDescription;
import com.brirodor.server.plugin.matrix.MatrixReader;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.PropertyException;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

public class ExportCucInterface extends AbstractTool {

    /**
     * Encoding used to write every output file and declared in the HTML meta tag and the XML
     * header; it is independent of the -c charset, which is only handed to the Cuc constructor
     * when an input file is read.
     */
    private static final String CHARSET = "UTF-8";


    /**
     * Selected with -e; the value is upper-cased before valueOf, so "-exml" and "-eXml" both yield
     * XML.
     */
    private enum ExportType {
        HTML, XML
    }

    public static void main(String... args) {
        main(ExportCucInterface.class, args);
    }

    @Override
    protected void execute(String[] args) throws ConfigurationException, ExecutionException {

        // Options are a dash, one letter and the value joined without a space, e.g.
        // "-i/data/a.mdr" sets this to "/data/a.mdr"; a repeated option overrides the earlier one.
        String inputMdrFilePath = null;
        ExportType exportType = ExportType.HTML;
        // Default charset passed to Cuc when no -c option is given.
        String charSet = "ISO-8859-15";
        boolean isTimeStampSuppressed = false;

        if (args != null && args.length > 0) {
            for (int index = 0; index < args.length; index++) {
                String arg = args[index];
                // The length check keeps charAt(1) and substring(2) in range; arguments without a
                // leading dash, and unknown option letters, fall through the switch and are
                // ignored.
                if (arg.length() >= 2 && arg.charAt(0) == '-') {
                    String parameter = arg.substring(2);
                    switch (arg.charAt(1)) {
                        case 'i':
                            inputMdrFilePath = parameter;
                            break;
                        case 'e':
                            try {
                                // "-eHtml" becomes "HTML" and maps to HTML; "-epdf" makes valueOf
                                // throw, and the tool stops with a ConfigurationException naming
                                // the bad value.
                                exportType = ExportType.valueOf(parameter.toUpperCase());
                            } catch (IllegalArgumentException e) {
                                throw new ConfigurationException("Incorrect export type -e<ExportType>. Only HTML or XML are supported, not " + parameter);
                            }
                            break;
                        case 'c':
                            charSet = parameter;
                            break;
                        case 'n':
                            // Only "true", in any case, suppresses timestamps; "-nfalse" or
                            // "-nyes" leave the flag false, so timestamps stay in the output.
                            if (parameter.equalsIgnoreCase("true")) {
                                isTimeStampSuppressed = true;
                            }
                            break;
                    }
                }
            }
        }

        // if no file has been given, take current directory
        if (inputMdrFilePath == null) {
            try {
                // With no -i, the canonical working directory is used, so the directory branch
                // below processes the .mdr files found there.
                inputMdrFilePath = new File(".").getCanonicalPath();
            } catch (IOException e) {
                throw new ExecutionException("Failed to get path of current directory");
            }
        }

        // The suffix test is case-sensitive, so "a.mdr" is exported as a single file while "A.MDR"
        // takes the directory branch.
        if ( !inputMdrFilePath.endsWith(".mdr") ) {
            if (exportType.toString().equals("HTML")) {
                buildHtml(inputMdrFilePath, charSet, isTimeStampSuppressed);
            }
            if (exportType.toString().equals("XML")) {
                buildXML(inputMdrFilePath, charSet, isTimeStampSuppressed);
            }
        } else {
            // The output sits next to the input with the format appended, e.g. "a.mdr" with HTML
            // gives "a.mdr.html".
            String exportFileName = inputMdrFilePath + "." + exportType.toString().toLowerCase();

            if (exportType.toString().equals("HTML")) {
                buildFileHtml(inputMdrFilePath, exportFileName, charSet, isTimeStampSuppressed);
            }
            if (exportType.toString().equals("XML")) {
                buildFileXml(inputMdrFilePath, exportFileName, charSet, isTimeStampSuppressed);
            }
        }
    }


    /**
     * Lower-cases the name before matching, so directory scans pick up "X.MDR" as well as "x.mdr".
     */
    static class MdrFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String filename) {
            return filename.toLowerCase().endsWith(".mdr");
        }
    }


    /**
     * Write an html page for each MDR file of the given directory and an index page linking them.
     */
    private void buildHtml(String inputFileName, String charsetName, boolean isTimeStampSuppressed) throws ExecutionException {
        File dir = new File(inputFileName);
        // listFiles returns null when the path is not a readable directory; the null checks below
        // then yield an index page with an empty list and no frame.
        File[] files = dir.listFiles(new MdrFilter());

        // The index is written into the scanned directory itself; the PrintWriter constructor
        // creates or truncates it.
        String outputFileName = inputFileName + File.separator + "indexFile.html";

        try {
            PrintWriter writer = new PrintWriter(outputFileName, "UTF-8");
            try {
                writer.println("<html>");
                writer.println("  <head>");
                writer.println("    <meta http-equiv=\"Content-Type\" content=\"text/html; charset=" + CHARSET + "\">");
                writer.println("    <title>CucInterfaceIndex</title>");
                writer.println("  </head>");
                writer.println("  <body>");
                writer.println("    <h1>Index page for all given MDR files</h1>");
                writer.println("    <ul style=\"float:left; margin-left:0; margin-right:50px; padding:10px;\">");
                if (files != null) {
                    for (File file : files) {
                        // Each file's page is built before its link is written; an
                        // ExecutionException from buildFileHtml leaves the loop, and the finally
                        // block still closes the partly written index.
                        outputFileName = file.toString() + ".html";
                        buildFileHtml(file.toString(), outputFileName, charsetName, isTimeStampSuppressed);
                        writer.print("      <li><a target=\"MdrWindow\" href=\"");
                        // Only the bare file name is linked, which resolves because each page
                        // lands in the same directory as the index.
                        writer.print(new File(outputFileName).getName());
                        writer.print("\">");
                        writer.print(file.getName());
                        writer.println("</a></li>");
                    }
                }
                writer.println("    </ul>");
                // The frame named MdrWindow is the target of every link and starts on the first
                // listed file's page; listFiles gives no ordering guarantee, so which file that is
                // may vary.
                if (files != null && files.length > 0) {
                    writer.println("    <div>");
                    writer.print("      <iframe src=\"");
                    writer.print(files[0].getName() + ".html");
                    writer.println("\" name=\"MdrWindow\" width=\"100%\" height=\"100%\" frameborder=\"0\">");
                    writer.println("      </iframe>");
                    writer.println("    </div>");
                }
                writer.println("    <p>");
                // The year is read at write time and is not affected by the -n option.
                writer.print("      Copyright \u00a9 " + Calendar.getInstance().get(Calendar.YEAR) + ".");
                writer.print("<a target=\"_top\" href=\"http://www.vendor.example\">Example Software GmbH</a> - ");
                writer.print("<a target=\"_top\" href=\"http://www.vendor.example/products/brirodor/\">Risk &amp; Fraud Division</a>");
                writer.println(". All Rights Reserved.");
                writer.println("    </p>");
                writer.print("  </body>\n");
                writer.print("</html>\n");
            } finally {
                writer.close();
            }
        } catch (FileNotFoundException e) {
            throw new ExecutionException(e.getMessage());
        } catch (UnsupportedEncodingException e) {
            throw new ExecutionException(e.getMessage());
        }
    }

    /**
     * JAXB root element for one file; the private no-argument constructors on these classes exist
     * for JAXB, and each annotated field maps to one attribute or child element.
     */
    @XmlRootElement(name = "MdrFile")
    private static class MdrFile {

        @XmlAttribute(name = "filename")
        private String mFileName;

        @XmlAttribute(name = "revision")
        private String mRevision;

        @XmlAttribute(name = "editor")
        private String mEditor;

        @XmlAttribute(name = "editTime")
        private String mEditTime;

        /**
         * Left null when timestamps are suppressed; JAXB omits null attributes, so repeated runs
         * over the same input can produce identical XML.
         */
        @XmlAttribute(name = "creationTimeStamp")
        private String mTimeStamp;

        @XmlElement(name = "Variables")
        private Variables mVariables;

        private MdrFile() {
        }

        /**
         * Reads header data and variables from the cuc, so it must only be called after cuc.load()
         * has succeeded.
         */
        private MdrFile(Cuc cuc, File file, boolean isTimeStampSuppressed) {
            mFileName = file.getName();
            mRevision = cuc.getRevisionAsString();
            mEditor = cuc.getEditedBy();
            mEditTime = cuc.getEditedOn();
            if (!isTimeStampSuppressed){
                mTimeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
            }
            // Builds the whole variable tree eagerly, so the cuc must stay open until this
            // constructor returns.
            mVariables = new Variables(cuc);
        }
    }

    @XmlRootElement(name = "Variables")
    private static class Variables {

        @XmlElement(name = "Var")
        private List<Var> mVar;

        private Variables() {
        }

        private Variables(Cuc cuc) {
            // Capacity equals the combined variable count; inputs are added before outputs, the
            // same order the HTML table uses.
            mVar = new ArrayList<>(cuc.getInputVariables().length + cuc.getOutputVariables().length);
            for (Variable variable : cuc.getInputVariables()) {
                mVar.add(new Var(cuc,variable,"In"));
            }
            for (Variable variable : cuc.getOutputVariables()) {
                mVar.add(new Var(cuc,variable,"Out"));
            }

        }
    }

    @XmlRootElement(name = "Var")
    private static class Var {

        @XmlAttribute(name = "inOut")
        private String mInOut;

        /**
         * Index reported by the variable itself, not its position in this list.
         */
        @XmlAttribute(name = "index")
        private int mIndex;

        @XmlAttribute(name = "id")
        private String mId;

        @XmlAttribute(name = "name")
        private String mName;

        @XmlAttribute(name = "type")
        private String mType;

        @XmlElement(name = "Default")
        private String mDefault;

        @XmlElement(name = "Min")
        private double mMin;

        @XmlElement(name = "Max")
        private double mMax;

        @XmlElement(name = "Categorical") 
        private Categorical mCategorical;

        @XmlElement(name = "Matrix")
        private Matrix mMatrix;

        private Var() {
        }

        private Var(Cuc cuc, Variable variable, String inOut) {
            mInOut = inOut;
            mIndex = variable.getIndex();
            mId = variable.getID();
            mName = variable.getName();
            mType = variable.getType().toString();
            // The default is the cuc's current value for the variable, rendered with toString.
            mDefault = cuc.getValue(variable).toString();
            mMin = cuc.getMin(variable);
            mMax = cuc.getMax(variable);
            // Type is detected by the name of the type's string form: "DT_U16CAT" variables are
            // cast to VariableCategorical, "DT_MATRIX" variables have their matrix property string
            // looked up by ID, and all other types leave both fields null, so no Categorical or
            // Matrix element is written.
            if (mType.equals("DT_U16CAT")) {
                mCategorical = new Categorical((VariableCategorical)variable);
            }
            if (mType.equals("DT_MATRIX")) {
                mMatrix = new Matrix(cuc.getMatrixProperties(variable.getID()));
            }
        }
    }

    @XmlRootElement(name = "Categorical")
    private static class Categorical {

        @XmlElement(name = "Cat")
        private List<Cat> mCat;

        private Categorical() {
        }

        private Categorical(VariableCategorical variable) {
            // One Cat per entry of getIds(); its index attribute is its position in that array,
            // e.g. three IDs yield indexes 0, 1 and 2.
            int numberOfCategoricals = variable.getIds().length;
            mCat = new ArrayList<Cat>(numberOfCategoricals);
            for (int i = 0; i < numberOfCategoricals; i++) {
                mCat.add(new Cat(variable,i));
            }
        }
    }

    @XmlRootElement(name = "Cat")
    private static class Cat {

        @XmlAttribute(name = "index")
        private int mIndex;

        @XmlAttribute(name = "id")
        private String mID;

        @XmlAttribute(name = "name")
        private String mName;

        private Cat() {
        }

        private Cat(VariableCategorical variable, int index) {
            mIndex = index;
            mID = variable.getIdByIndex(index).toString();
            mName = variable.getNameByIndex(index).toString();
        }
    }

    @XmlRootElement(name = "Matrix")
    private static class Matrix {

        @XmlElement(name = "Item")
        private List<Item> mItem;

        private Matrix() {
        }

        /**
         * If the property string is invalid, the message goes to standard output and mItem stays
         * null, so the Matrix element is written without items; destroy runs in finally even when
         * reading descriptions throws, but is skipped when the reader itself could not be built.
         */
        private Matrix(String matrixProperties) {
            try {
                MatrixReader matrixReader = new MatrixReader(matrixProperties);
                try {
                    MatrixItemDescription[] matrixItemDescriptions = matrixReader.getMatrixItemDescriptions();
                    mItem = new ArrayList<Item>(matrixItemDescriptions.length);
                    for (MatrixItemDescription matrixItemDescription : matrixItemDescriptions) {
                        mItem.add(new Item(matrixItemDescription));
                    }
                } finally {
                    matrixReader.destroy();
                }
            } catch (InvalidMatrixPropertiesException e) {
                System.out.println(" Matrix information could not be loaded because of: " + e.getMessage());
            }
        }
    }

    @XmlRootElement(name = "Item")
    private static class Item {

        @XmlAttribute(name = "name")
        private String mName;

        @XmlAttribute(name = "type")
        private String mType;

        private Item() {
        }

        private Item(MatrixItemDescription matrixItemDescription) {
            mName = matrixItemDescription.getName();
            mType = matrixItemDescription.getDatatype().toString();
        }
    }

    /**
     * Write an xml page for each MDR file of the given directory.
     */
    private void buildXML(String inputFileName, String charsetName, boolean isTimeStampSuppressed) throws ExecutionException {
        // Unlike buildHtml, no index file is produced, and a path that is not a readable directory
        // produces no output at all.
        File dir = new File(inputFileName);
        File[] files = dir.listFiles(new MdrFilter());
        if (files != null) {
            for (File file : files) {
                String outputfileName = file.toString() + ".xml";
                buildFileXml(file.toString(), outputfileName, charsetName, isTimeStampSuppressed);
            }
        }
    }

    /**
     * Get html page for the given MDR file name (inputFileName) and save it in outputFileName.
     */
    private void buildFileHtml(String inputFileName, String outputFileName, String charSet, boolean isTimeStampSuppressed) throws ExecutionException {
        try {
            // The output file is opened before getBodyHtml loads the cuc, so if loading throws an
            // IOException the file is left holding only the head section and the finally block
            // closes it.
            PrintWriter writer = new PrintWriter(outputFileName, "UTF-8");
            try {
                writer.println("<html>");
                writer.println("  <head>");
                writer.println("    <meta http-equiv=\"Content-Type\" content=\"text/html; charset=" + CHARSET + "\">");
                writer.println("    <title>CucInterface</title>");
                writer.println("  </head>");
                writer.println("  <body>");
                // An invalid cuc does not fail this method: getBodyHtml puts the error message in
                // the body, so a page is always written once the file opens.
                writer.print(getBodyHtml(inputFileName, charSet, isTimeStampSuppressed));
                writer.println("  </body>");
                writer.println("</html>");
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            throw new ExecutionException(e.getMessage());
        }
    }

    /**
     * Get xml page for the given MDR file name (inputFileName) and save it in outputFileName.
     */
    private void buildFileXml(String inputFileName, String outputfileName, String charsetName, boolean isTimeStampSuppressed) throws ExecutionException {
        try {
            // create JAXB context and instantiate marshaller
            JAXBContext context = JAXBContext.newInstance(MdrFile.class);
            Marshaller marshaller = context.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_ENCODING, CHARSET);
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            // FRAGMENT false makes the marshaller write the XML declaration carrying the UTF-8
            // encoding.
            marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.FALSE);
            try {
                // Implementation-specific indentation setting; an implementation that does not
                // know it throws PropertyException, which is swallowed so the default indentation
                // applies.
                marshaller.setProperty("com.sun.xml.internal.bind.indentString", "  ");
            } catch (PropertyException ignore) {
                // indentation is only beautifying and not mandatory
            }
    
            File inputFile = new File(inputFileName);
            File outputFile = new File(outputfileName);

            try {
                // charsetName is the -c value; the file name becomes the cuc's name, and the two
                // trailing arguments are passed as null.
                Cuc cuc = new Cuc(new CucFileBytes(inputFile), charsetName, Status.OPERATIONAL, inputFile.getName(), null, null);
                try {
                    cuc.load();
                    // Marshalling happens inside the try so that the MdrFile tree is built while
                    // the cuc is loaded and before terminate releases it.
                    marshaller.marshal(new MdrFile(cuc, inputFile, isTimeStampSuppressed), outputFile);
                } catch (Cuc.InvalidCucException e) {
                    // For an invalid cuc, the message (with HTML tags) goes to standard output, no
                    // XML file is written for this input, and a directory run continues with the
                    // next file.
                    System.out.println("    <b>Project could not be loaded because of: " + e.getMessage() + "</b>");
                } finally {
                    // terminate runs after success, an invalid cuc or a marshalling error alike.
                    cuc.terminate();
                }
            } catch (IOException e) {
                throw new ExecutionException(e.getMessage());
            }
        } catch (JAXBException e) {
            throw new ExecutionException(e.getMessage());
        }
    }


    /**
     * Get html content for the given MDR file name.
     */
    private String getBodyHtml(String filename, String charsetName, boolean isTimeStampSuppressed) throws ExecutionException {
        // Builds the body in memory and returns it; an invalid cuc is reported inside the returned
        // HTML, while I/O failures are rethrown as ExecutionException.
        File inputFile = new File(filename);
        StringBuilder content = new StringBuilder();

        try {
            Cuc cuc = new Cuc(new CucFileBytes(inputFile), charsetName, Status.OPERATIONAL, inputFile.getName(), null, null);
            try {
                cuc.load();

                content.append("    <h1>Cuc Details</h1>\n");
                content.append("    <h2><nobr>Cuc: ").append(inputFile.getName()).append(" (").append(cuc.getRevisionAsString()).append(") ").append("</nobr></h2>\n");
                content.append("    <h3><nobr>Last edit by ").append(cuc.getEditedBy()).append(" at ").append(cuc.getEditedOn()).append("</nobr></h3>\n");
                if ( !isTimeStampSuppressed) {
                    // Pattern gives date and time to the millisecond, taken when the page is
                    // generated rather than from the file.
                    content.append("      <h3><nobr>Interface output created at ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date())).append("</nobr></h3>\n");
                }
                Variable[] inputVariables = cuc.getInputVariables();
                Variable[] outputVariables = cuc.getOutputVariables();

                // The table is only emitted when the file has at least one input or output
                // variable; otherwise the body holds just the headings.
                if ((inputVariables.length > 0) || (outputVariables.length > 0)) {

                    content.append("    <table border=\"1\" cellpadding=\"5\" cellspacing=\"0\" frame=\"border\">\n");

                    StringBuilder headerRow = new StringBuilder();
                    headerRow.append("      <tr>\n");
                    headerRow.append("        <th><nobr>In/Out</nobr></th>\n");
                    headerRow.append("        <th>Index</th>\n");
                    headerRow.append("        <th><nobr>Technical ID</nobr></th>\n");
                    headerRow.append("        <th><nobr>GUI Name</nobr></th>\n");
                    headerRow.append("        <th>Type</th>\n");
                    headerRow.append("        <th>Default</th>\n");
                    headerRow.append("        <th>Min.</th>\n");
                    headerRow.append("        <th>Max.</th>\n");
                    headerRow.append("        <th>Details</th>\n");
                    headerRow.append("      </tr>\n");

                    // The same header row is appended three times (before inputs, between inputs
                    // and outputs, and at the end), framing each section even when one side is
                    // empty.
                    content.append(headerRow);
                    if (inputVariables.length > 0) {
                        appendVariableDetailsHtml(content, "In", cuc, inputVariables);
                    }
                    content.append(headerRow);
                    if (outputVariables.length > 0) {
                        appendVariableDetailsHtml(content, "Out", cuc, outputVariables);
                    }
                    content.append(headerRow);
                    content.append("    </table>\n");
                }

            } catch (Cuc.InvalidCucException e) {
                content.append("    <b>Project could not be loaded because of: " + e.getMessage() + "</b>");
            } finally {
                cuc.terminate();
            }
        } catch (IOException e) {
            throw new ExecutionException(e.getMessage());
        }

        return content.toString();
    }





    /**
     * Writes one row per variable with nine cells in the header's column order; values go through
     * StringBuilder.append, so their text appears exactly as toString renders it.
     */
    private void appendVariableDetailsHtml(StringBuilder content, String inOutType, Cuc cuc, Variable[] variables) {
        for (Variable variable : variables) {
            content.append("      <tr>\n");
            content.append("        <td><nobr>").append(inOutType).append("</nobr></td>\n");
            content.append("        <td><nobr>").append(variable.getIndex()).append("</nobr></td>\n");
            content.append("        <td><nobr>").append(variable.getID()).append("</nobr></td>\n");
            content.append("        <td><nobr>").append(variable.getName()).append("</nobr></td>\n");
            content.append("        <td><nobr>").append(variable.getType()).append("</nobr></td>\n");
            content.append("        <td><nobr>").append(cuc.getValue(variable)).append("</nobr></td>\n");
            content.append("        <td><nobr>").append(cuc.getMin(variable)).append("</nobr></td>\n");
            content.append("        <td><nobr>").append(cuc.getMax(variable)).append("</nobr></td>\n");

            // The Details cell holds a nested category table, a nested matrix item table, or stays
            // empty, mirroring the Categorical and Matrix elements of the XML export.
            if (variable.getType().toString().equals("DT_U16CAT")) {
                VariableCategorical variableCategorical = (VariableCategorical)variable;
                content.append("        <td><nobr>\n");
                appendCategoricalVariableDetailsHtml(content, variableCategorical);
                content.append("        </nobr></td>\n");
            } else {
                if (variable.getType().toString().equals("DT_MATRIX")) {
                    VariableMatrix variableMatrix = (VariableMatrix)variable;
                    content.append("        <td><nobr>\n");
                    // Matrix properties are fetched from the cuc by the variable's ID, as the XML
                    // Var constructor does.
                    appendMatrixVariableDetailsHtml(content, cuc.getMatrixProperties(variableMatrix.getID()));
                    content.append("        </nobr></td>\n");
                } else {
                    content.append("        <td></td>\n");
                }
            }
            content.append("      </tr>\n");
        }
    }

    /**
     * Rows are numbered by loop position i, from 0 up to the number of IDs minus one, with the ID
     * and name looked up at that same index.
     */
    private void appendCategoricalVariableDetailsHtml(StringBuilder content, VariableCategorical variableCategorical) {
        content.append("          <table border=\"2\" cellpadding=\"2\" width=\"100%\" frame=\"box\">\n");
        content.append("            <tr>\n");
        content.append("              <th><nobr>Index</nobr></th>\n");
        content.append("              <th><nobr>ID</nobr></th>\n");
        content.append("              <th><nobr>Name</nobr></th>\n");
        content.append("            </tr>\n");

        for (int i = 0; i < variableCategorical.getIds().length; i++) {
            content.append("            <tr>\n");
            content.append("              <td><nobr>").append(i).append("</nobr></td>\n");
            content.append("              <td><nobr>").append(variableCategorical.getIdByIndex(i)).append("</nobr></td>\n");
            content.append("              <td><nobr>").append(variableCategorical.getNameByIndex(i)).append("</nobr></td>\n");
            content.append("            </tr>\n");
        }

        content.append("          </table>\n");
    }

    private void appendMatrixVariableDetailsHtml(StringBuilder content, String matrixProperties) {
        try {
            // Same reading sequence as the Matrix class, but the output is an HTML table, and an
            // invalid property string leaves its message inline in the cell instead of printing
            // it.
            MatrixReader matrixReader = new MatrixReader(matrixProperties);
            try {
                MatrixItemDescription[] matrixItemDescriptions = matrixReader.getMatrixItemDescriptions();

                content.append("          <table border=\"2\" cellpadding=\"3\" width=\"100%\" frame=\"box\">\n");
                content.append("            <tr>\n");
                content.append("              <th><nobr>Name</nobr></th>\n");
                content.append("              <th><nobr>Type</nobr></th>\n");
                content.append("            </tr>\n");

                for (MatrixItemDescription matrixItemDescription : matrixItemDescriptions) {
                    content.append("            <tr>\n");
                    content.append("              <td><nobr>").append(matrixItemDescription.getName()).append("</nobr></td>\n");
                    content.append("              <td><nobr>").append(matrixItemDescription.getDatatype()).append("</nobr></td>\n");
                    content.append("            </tr>\n");
                }

                content.append("          </table>\n");
            } finally {
                // Destroyed in finally so the reader is released even if reading descriptions
                // fails partway through the table.
                matrixReader.destroy();
            }
        } catch (InvalidMatrixPropertiesException e) {
            content.append("     Matrix information could not be loaded because of: " + e.getMessage() + "</b>");
        }
    }

    @Override
    protected void printUsage() {
        // Printed through logInfo; lists the -i, -e and -c options with their meaning.
        logInfo("Display the cuc interface of one or more MDR files either as HTML or as XML.");
        logInfo();
        logInfo("java -classpath \"lib/*\" " + ExportCucInterface.class.getName() + " [-i<InputMdrFile>] [-e<ExportType>] [-c<Charset>]");
        logInfo();
        logInfo("<InputMdrFile> = Either the explicit name of a MDR file or a directory containing MDR files.");
        logInfo("<ExportType>   = Supported export types are HTML and XML.");
        logInfo("<Charset>      = Charset used to generate cuc.");
    }
}
