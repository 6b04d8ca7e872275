/*
 * Builds an HTML performance report from a performance counter log: execute checks the
 * command-line options and ini settings, runs Log2Csv to turn the log into a CSV in the
 * performanceCounter subdirectory, and readData parses that CSV into per-project totals plus the
 * per-project plug-in map mProjectsData. The totals are sorted by PCData's order (transactions per
 * second, then name) and written by createJqxPieChartJson, createJqxTableJson and
 * createJqxPieChartAndTableHtml as a chart .js file, a table .js file and an .html page. This
 * happens first for the project overview, then for each project, then for all plug-ins together,
 * and each page is added as an item to one HtmlReport menu group before generate is called. Shares
 * below the configured Cut percentage are folded into an Others slice, while the tables keep every
 * entry except some Misc. rows in the plug-in overview.
 */
package com.brirodor.server.tools;

import com.elsatra.common.SysTool;
import com.elsatra.profile.Profile;
import com.brirodor.server.tools.report.HtmlReport;
import com.brirodor.server.tools.report.HtmlReport.Group;
import com.brirodor.server.tools.report.HtmlReport.Item;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.csv.CsvReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class PerformanceCounterReport extends AbstractTool  {

    /**
     * Project name to plug-in name to accumulated counters, filled by readData from plug-in rows.
     * execute then adds Misc. entries and finally renames every entry with its project prefix, so
     * the per-project output has to be written before the all-plug-ins pass.
     */
    private final Map<String, Map<String, PCData>> mProjectsData = new HashMap<>();

    /**
     * Encoding of every generated .js and .html file, matching the meta charset written into the
     * pages; it is independent of the Charset setting used to read the CSV.
     */
    private static final String CHARSET = "UTF-8";


    /**
     * Hands the class and the raw arguments to the inherited static main.
     */
    public static void main(String...args) {
        main(PerformanceCounterReport.class, args);
    }

    /**
     * Options and ini settings are all checked before any conversion starts, so misconfiguration
     * fails with ConfigurationException. Every IOException from the conversion or from writing
     * files is rethrown as ExecutionException with its message.
     */
    @Override
    protected void execute(String[] args) throws ConfigurationException, ExecutionException {
        String                 inifile;
        String                 section;
        String                 logFileName;
        String                 reportDir;
        Profile                pcProfile;
        HtmlReport             htmlReport;
        Item                   item;
        Group                  groupReport;
        Locale                 locale;
        String                 log2CsvInifile;
        Profile                log2CsvProfile;
        String                 log2CsvSection;
        String                 reportName;
        File                   csvLog;
        File                   pciDir;
        Log2Csv                log2Csv;
        File                   plugInChartJsonFile;
        File                   allPlugInChartJsonFile;
        File                   pcPlugInChartJsonFile;
        File                   allProjectChartJsonFile;
        File                   allProjectTableJsonFile;
        File                   allPlugInTableJsonFile;
        File                   pcPlugInTableJsonFile;
        Map<String, PCData>    plugInData;
        Map<String, PCData>    projectData;
        boolean                showMisc;
        Charset                charset = null;
        double                 cut;

        Configuration configuration;

        // This locale parses numbers in the CSV, formats the Others labels and title suffixes, and
        // picks the decimal separator written into charts and tables.
        locale = Locale.getDefault();
        inifile     = "pcreport.ini";
        section     = "";
        logFileName = null;
        reportDir   = "pcreport";

        // Each option is a dash, a letter and its value with no space, e.g. -opcreport2 or
        // -lserver.log. Arguments shorter than two characters, without a leading dash or with
        // another letter are ignored, and a repeated option keeps its last value.
        if (args != null && args.length > 0) {
            for (int i = 0; i < args.length; i++) {
                if (args[i].length() >= 2 && args[i].charAt(0) == '-') {
                    String oParam = args[i].substring(2);
                    switch (args[i].charAt(1)) {
                        case 'o':
                            reportDir = oParam;
                            break;

                        case 's':
                            section = SysTool.trim2Null(oParam);
                            break;

                        case 'i':
                            inifile = oParam;
                            break;

                        case 'l':
                            logFileName = oParam;
                            break;
                    }
                }
            }
        }

        // The log file is the only mandatory option and must name an existing regular file.
        if (logFileName == null) {
            throw new ConfigurationException("missing mandatory parameter -l<LogFile>");
        }
        else {
            if (!new File(logFileName).isFile()) {
                throw new ConfigurationException("invalid mandatory parameter -l<LogFile>: " + logFileName + " does not exist");
            }
        }

        // The output directory may already exist or is created together with its parents; only an
        // existing plain file of that name is rejected.
        File rootDir = new File(reportDir);
        if (rootDir.isFile()) {
            throw new ConfigurationException("invalid parameter -o<outputDir>: " + rootDir + " is a file, but a directory is expected");
        }
        if (!rootDir.exists()){
            rootDir.mkdirs();
        }

        try {
            pcProfile = new Profile(inifile);
        }
        catch(ParseException pex) {
            throw new ConfigurationException(pex.getMessage());
        }
        catch(IOException ioe) {
            throw new ConfigurationException(ioe.getMessage());
        }

        // The section named by -s must exist in the ini file; without -s the empty section name is
        // looked up.
        if (!pcProfile.existsSection(section)) {
            throw new ConfigurationException("configuration section [" + section + "] not found");
        }

        configuration  = Configuration.valueOf(pcProfile, section);

        logInfo("reading configuration");

        log2CsvInifile = configuration.getValue("Log2CsvIni", "log2csv.ini");

        log2CsvSection = configuration.getValue("Log2CsvSection", "");

        reportName = configuration.getValue("ReportName", "Performance");

        showMisc = configuration.getValue("ShowMisc", false);

        // Unknown or malformed charset names surface from Charset.forName as
        // IllegalArgumentException subclasses and are reported together with the parameter name.
        try {
            charset = Charset.forName(configuration.getTrimmedValue("Charset", Charset.defaultCharset().toString()));
        }
        catch(IllegalArgumentException iae) {
            throw new ConfigurationException("invalid " + configuration.getParameter("Charset") + " : " + configuration.getValue("Charset"));
        }

        // Cut is a percentage of processing time, e.g. 0.5 means half of one percent; both 0 and
        // 100 are accepted.
        cut = configuration.getValue("Cut", 0.5);
        if (cut < 0 || cut > 100) {
            throw new ConfigurationException("invalid parameter Cut:" + cut + " (only values between 0(%) and 100(%) are valid)");
        }

        // The Log2Csv ini is loaded here as well because its SepChar, StringDelim and Trim
        // settings are needed to read back the CSV that Log2Csv writes.
        try {
            log2CsvProfile = new Profile(log2CsvInifile);
        }
        catch(IOException ioe) {
            throw new ConfigurationException("could not read initialization file '" + log2CsvInifile + "': " + ioe.getMessage());
        }
        catch(ParseException pex) {
            throw new ConfigurationException("could not read initialization file '" + log2CsvInifile + "': " + pex.getMessage());
        }

        // All generated chart, table and page files go into this subdirectory, and menu items link
        // to them relative to the report root.
        pciDir = new File(rootDir, "performanceCounter");
        if (!pciDir.exists()){
            pciDir.mkdir();
        }

        try {
            htmlReport  = new HtmlReport(rootDir);

            // create report group
            groupReport = htmlReport.getMenu("Report").getGroup(reportName);

            log2Csv = new Log2Csv();

            // The CSV name is the log's file name plus the Log2Csv section, e.g. server.log with
            // section PC gives server.log.PC.csv; an empty section gives server.log..csv.
            csvLog = new File(pciDir, new File(logFileName).getName() + "." + log2CsvSection + ".csv");

            // create csv
            logInfo();
            logInfo("execute log2csv");
            // Log2Csv receives its options in the same dash-letter form; with no section an empty
            // string is passed in place of -s.
            log2Csv.execute(
                    new String[] {
                            log2CsvSection.equals("")? "" : "-s" + log2CsvSection,
                            "-l" + logFileName,
                            "-o" + csvLog,
                            "-i" + log2CsvInifile
                    }
            );
            logInfo("successfully executed log2csv");
            logInfo();

            // read infos from csv
            Configuration log2CsvConfig;
            Map<String, PCData> allProjectData;

            log2CsvConfig = Configuration.valueOf(log2CsvProfile, log2CsvSection);

            // The parsing settings come from the same Log2Csv section used for the conversion,
            // defaulting to comma, double quote and no trimming.
            char sChar = log2CsvConfig.getValue("SepChar", ',');
            char sDelim = log2CsvConfig.getValue("StringDelim", '"');
            boolean isTrim = log2CsvConfig.getValue("Trim", false);

            allProjectData = new HashMap<>();

            // A single pass fills allProjectData with project-level rows and mProjectsData with
            // plug-in rows.
            readData(csvLog, sChar, sDelim, isTrim, NumberFormat.getInstance(locale), charset, allProjectData);

            // sort data
            Map<String, PCData> allProjectDataSorted = sortByValues(allProjectData);

            // This synthetic total only ever accumulates processing time and transactions; its tps
            // and time statistics stay at their unset values, and only its processing time is read
            // later.
            PCData total = new PCData("total");
            // Maps each slice label to its processing time in insertion order, which becomes the
            // pie's slice order; the variable is reassigned for each chart.
            Map<String, Double> lessThenPercent = new LinkedHashMap<>();

            // sum up the totals of all projects
            for (PCData project : allProjectDataSorted.values()) {
                total.mProcessTime += project.mProcessTime;
                total.mTransactions  += project.mTransactions;

            }

            // Projects below Cut share one Others slice. For example, with a total of 1000 ms and
            // Cut 0.5, a 4 ms project (0.4 %) goes to Others and a 10 ms project (1 %) gets its
            // own slice. When the total is zero, every project gets its own slice.
            double projectTimeSum = 0;
            for (PCData project : allProjectDataSorted.values()) {
                double totalTime   = total.getProcessTime();
                double projectTime = project.getProcessTime();
                if (totalTime <= 0.0 || !((projectTime / totalTime) * 100.0 < cut)) {
                    lessThenPercent.put(project.getName(), projectTime);
                }
                else {
                  projectTimeSum += projectTime;
                }
            }
            // Others is added only when something was folded, and its label shows Cut in the
            // report locale, e.g. Others (<0.50%) in English.
            if (projectTimeSum > 0.0){
                lessThenPercent.put("Others (<" + String.format(locale, "%,.2f", cut) + "%)", projectTimeSum);
            }

            allProjectChartJsonFile = new File(pciDir, "allProjects_chart");
            allProjectTableJsonFile = new File(pciDir, "allProjects_table");

            // create project overview chart
            logInfo("creating project overview chart");
            // Passing -1 as tps leaves the overview title without a tps and percentage suffix.
            createJqxPieChartJson(
                    pciDir,
                    lessThenPercent,
                    total.mProcessTime,
                    allProjectChartJsonFile,
                    "Project Overview",
                    -1,
                    0.0,
                    locale);

            // create project oveview table
            logInfo("creating project overview table");
            createJqxTableJson(pciDir, allProjectDataSorted, total.mProcessTime, locale, allProjectTableJsonFile, "Project", "All projects_table");

            // create project overview page
            logInfo("creating project overview page");
            // The page name differs from the two data file names, so allProjects.html,
            // allProjects_chart.js and allProjects_table.js sit side by side.
            plugInChartJsonFile = new File(pciDir, "allProjects");
            createJqxPieChartAndTableHtml(pciDir, plugInChartJsonFile, allProjectChartJsonFile, allProjectTableJsonFile);
            // Menu links are relative to the report root, hence the subdirectory name in front of
            // the page name.
            item = new Item("Project Overview",  pciDir.getName() + '/' + plugInChartJsonFile.getName() + ".html");
            groupReport.addItem(item);

            // iterate over projects
            for (PCData project : allProjectDataSorted.values()) {
                String projectName  = project.getName();
                lessThenPercent = new LinkedHashMap<>();

                // A project with only a project-level row has no entry in mProjectsData. Its
                // plug-in map and sorted copy are then null, so it gets no plug-in slices (a Misc.
                // slice is still possible) and no table is written for it.
                Map<String, PCData> pluginData = mProjectsData.get(projectName);
                Map<String, PCData> pluginDataSorted = sortByValues(pluginData);
                double pluginTimeSum = 0.0;
                double allPluginTimeSum = 0.0;

                // Copying the values into a LinkedHashSet keeps the sorted order; an absent
                // plug-in map gives an empty set.
                Set<PCData> evaluatedPlugInData = (pluginDataSorted != null)? new LinkedHashSet<>(pluginDataSorted.values()) : new LinkedHashSet<>();
                // Plug-in shares are measured against the project's own time, not the grand total.
                // With zero project time no slice is recorded, but allPluginTimeSum still grows.
                for (PCData plugin : evaluatedPlugInData) {
                    double pluginProcesTime = plugin.getProcessTime();
                    allPluginTimeSum = allPluginTimeSum + pluginProcesTime;
                    if (project.mProcessTime > 0.0) {
                        if ((pluginProcesTime / project.mProcessTime) * 100.0 < cut) {
                            pluginTimeSum += pluginProcesTime;
                        }
                        else {
                            lessThenPercent.put(plugin.getName(), pluginProcesTime);
                        }
                    }
                }

                // add misc
                if (showMisc && project.mProcessTime > allPluginTimeSum){
                    // Misc. covers project time not attributed to any plug-in, e.g. a 500 ms
                    // project whose plug-ins sum to 420 ms gets an 80 ms Misc. entry. It is never
                    // passed to update, so its tps stays -1 and its Tps and Trx table cells print
                    // empty.
                    PCData miscPlugin = new PCData("Misc.");
                    miscPlugin.mProcessTime = project.mProcessTime - allPluginTimeSum;
                    miscPlugin.mTransactions = -1L; // always -1
                    double miscPluginProcessTime = miscPlugin.getProcessTime();
                    // Misc. follows the same Cut rule as the plug-ins, measured against the
                    // project time.
                    if (!(project.mProcessTime > 0.0) || !((miscPluginProcessTime / project.mProcessTime) * 100.0 < cut)) {
                        lessThenPercent.put(miscPlugin.getName(), miscPluginProcessTime);
                    }
                    else {
                        pluginTimeSum += miscPluginProcessTime;
                    }

                    // The sorted map is a separate copy, so Misc. is also stored in mProjectsData,
                    // which carries it into the all-plug-ins overview.
                    if (pluginDataSorted != null) {
                        pluginDataSorted.put(miscPlugin.getName(), miscPlugin);
                        mProjectsData.get(projectName).put(miscPlugin.getName(), miscPlugin);
                    }
                }

                // The project's Others slice collects plug-ins and Misc. below Cut, labelled with
                // Cut as in the project overview.
                if (pluginTimeSum > 0){
                    lessThenPercent.put("Others (<" + String.format(locale, "%,.2f", cut) + "%)", pluginTimeSum);
                }

                pcPlugInChartJsonFile = new File(pciDir, projectName + "_chart");
                pcPlugInTableJsonFile = new File(pciDir, projectName + "_table");
                // create plug-in chart for individual project
                logInfo("creating chart for project: " + projectName);

                // This is the project's share of the grand total shown in the chart title, e.g.
                // 250 ms of 1000 ms gives 25.00 %; a zero total shows 100 %.
                double procent = 100.0;
                if (total.getProcessTime() > 0.0){
                    procent = (project.getProcessTime()/total.getProcessTime()) * 100;
                }

                // allProjectData.get(projectName) is the same object as project, so slice shares
                // are relative to the project's own time, and the project's tps goes into the
                // title suffix.
                createJqxPieChartJson(
                        pciDir,
                        lessThenPercent,
                        allProjectData.get(projectName).getProcessTime(),
                        pcPlugInChartJsonFile,
                        projectName,
                        project.getTps(),
                        procent,
                        locale);

                // create separate table for each project
                if (pluginDataSorted != null) {
                    logInfo("creating table for project: " + projectName);
                    // The table map is re-sorted, which places an added Misc. entry, with its tps
                    // of -1, ahead of any plug-in with a non-negative tps.
                    createJqxTableJson(pciDir, sortByValues(pluginDataSorted), allProjectData.get(projectName).getProcessTime(), locale, pcPlugInTableJsonFile, "Plugin", projectName + "_table");
                }

                //create html
                logInfo("creating page for project: " + projectName);
                // The page is named after the project itself and sits beside its _chart and _table
                // files.
                File projectPageFile = new File(pciDir, projectName);
                createJqxPieChartAndTableHtml(pciDir, projectPageFile, pcPlugInChartJsonFile, pcPlugInTableJsonFile);
                // Per-project items are marked with a bullet and kept on one line in the menu.
                item = new Item("<nobr>\u2022 " + projectName + "</nobr>", pciDir.getName() + '/' + projectPageFile.getName() + ".html");

                groupReport.addItem(item);
            }

            // collect the plug-in data of all projects
            lessThenPercent = new LinkedHashMap<>();

            // pluginTimeSum restarts here to collect the Others share of the all-plug-ins chart.
            double pluginTimeSum = 0.0;
            plugInData = new HashMap<>();

            // Each plug-in is renamed in place to project.plugin and keyed the same way, so
            // equally named plug-ins of different projects stay apart. This mutates the objects in
            // mProjectsData, so it must come after the per-project tables above, which print the
            // short names.
            for (String s : mProjectsData.keySet()) {
                projectData = mProjectsData.get(s);
                for (Map.Entry<String, PCData> entry : projectData.entrySet()) {
                    PCData pcData = entry.getValue();

                    pcData.addProjectPrefixToName(s);
                    plugInData.put(s + "." + entry.getKey(), pcData);
                }
            }

            Map<String, PCData> plugInDataSorted = sortByValues(plugInData);

            // threshold is 0.005 percent; together with Cut it splits plug-ins into three bands by
            // share of the grand total.
            double threshold = 0.5/100;
            List<String> transactionTypeKeys = new ArrayList<>();
            // Below the lower band edge, an entry goes to Others, and a Misc. entry is also
            // dropped from the table. Between the edges, Misc. always goes to Others (dropped from
            // the table only when Cut is under the threshold), while other plug-ins get a slice
            // only when Cut is under the threshold. At or above the upper edge, every entry gets
            // its own slice. With the default Cut 0.5, plug-ins at 0.001 % and 0.1 % both go to
            // Others, one at 2 % gets a slice, and only a Misc. entry at 0.001 % leaves the table.
            for (PCData pcData : plugInDataSorted.values()) {
                String pcDataName   = pcData.getName();
                double processTime  = pcData.getProcessTime();
                // Any name containing Misc. counts here, which includes the project-prefixed Misc.
                // entries added above.
                boolean isProjectMisc = pcDataName.contains("Misc.");

                // With a zero grand total, no plug-in is put into a slice or into Others.
                if (total.mProcessTime > 0.0) {
                    double percent = processTime / total.mProcessTime * 100;

                    if (percent < Math.min(cut, threshold)) {
                        pluginTimeSum += processTime;
                        if (isProjectMisc){
                            transactionTypeKeys.add(pcDataName);
                        }
                    }
                    else if (percent > Math.min(cut, threshold) && percent < Math.max(cut, threshold)) {
                        if (isProjectMisc){
                            pluginTimeSum += processTime;
                            if (cut < threshold){
                                transactionTypeKeys.add(pcDataName);
                            }
                        }
                        else{
                            if (cut < threshold) {
                                lessThenPercent.put(pcDataName, processTime);
                            } else if (threshold < cut) {
                                pluginTimeSum += processTime;
                            }
                        }
                    }
                    else {
                        lessThenPercent.put(pcDataName, processTime);
                    }
                }
            }

            // remove misc
            if (transactionTypeKeys.size() > 0){
                // Removal only affects the table map; the folded time is already counted in
                // Others.
                for (String key : transactionTypeKeys){
                    plugInDataSorted.remove(key);
                }
            }

            // add the combined small shares
            if (pluginTimeSum > 0){
                // The combined small shares get one slice labelled with Cut, as in the other
                // charts.
                lessThenPercent.put("Others (<" + String.format(locale, "%,.2f", cut) + "%)", pluginTimeSum);
            }

            allPlugInChartJsonFile = new File(pciDir, "allPlugins_chart");
            allPlugInTableJsonFile = new File(pciDir, "allPlugins_table");

            // create plug-in overview chart
            logInfo("creating plugin overview chart");
            createJqxPieChartJson(pciDir, lessThenPercent, total.mProcessTime, allPlugInChartJsonFile, "Plugin Overview", -1, 0.0, locale);

            // create plug-in overview table
            logInfo("creating plugin overview table");
            // The map is re-sorted because the prefix changed the names, and ties in tps are
            // ordered by name.
            createJqxTableJson(pciDir, sortByValues(plugInDataSorted), total.mProcessTime, locale, allPlugInTableJsonFile, "Plugin", "All plugins_table");

            // create plug-in overview page
            logInfo("creating plugin overview page");
            plugInChartJsonFile = new File(pciDir, "allPlugins");
            createJqxPieChartAndTableHtml(pciDir, plugInChartJsonFile, allPlugInChartJsonFile, allPlugInTableJsonFile);
            // The plug-in overview page is linked from the same menu group as the project pages.
            item = new Item("Plugin Overview",  pciDir.getName() + '/' + plugInChartJsonFile.getName() + ".html");
            groupReport.addItem(item);

            logInfo("generating report");
            htmlReport.generate();
            logInfo("report created");
        }
        catch(IOException ioe) {
            throw new ExecutionException("failed to create report: " + ioe.getMessage());
        }
    }

    /**
     * Reads the Log2Csv output. The header locates the name, trx, ms, avg, min and max columns,
     * and each row whose field count matches the header is routed by the part of its name before
     * the first dot. A project row with no further dot, e.g. project.orders, updates the project
     * totals in out. A plugin row, or a project row with more dots, is split after the type into
     * at most three parts and needs all three, e.g. plugin.orders.x.Parser gives project orders
     * and plug-in Parser; the middle part is ignored, the third keeps any further dots, and the
     * row updates mProjectsData.
     */
    private void readData(
            File csvFile,
            char sChar,
            char sDelim,
            boolean isTrim,
            NumberFormat nf,
            Charset charset,
            Map<String, PCData> out
    ) throws ConfigurationException, ExecutionException {
        String[]  header;
        String[]  record;
        CsvReader reader;
        int       nameIndex;
        int       trxIndex;
        int       processIndex;
        int       avgIndex;
        int       minIndex;
        int       maxIndex;
        String[]  arName;
        String    pidType;
        String    pidName;

        logInfo("reading csv file");
        try {
            reader = new CsvReader(new InputStreamReader(new FileInputStream(csvFile), charset), sChar, sDelim, isTrim, false);

            try {
                header = reader.readLine();
                // A CSV without even a header line yields no data and no error.
                if (header != null) {
                    nameIndex = getHeaderIndex(header, "name");

                    trxIndex     = getHeaderIndex(header, "trx");
                    processIndex = getHeaderIndex(header, "ms");
                    avgIndex = getHeaderIndex(header, "avg");
                    minIndex = getHeaderIndex(header, "min");
                    maxIndex = getHeaderIndex(header, "max");

                    record = reader.readLine();
                    while (record != null) {
                        // Rows whose field count differs from the header are skipped silently,
                        // which also keeps the column indexes below in range.
                        if (record.length == header.length) {
                            arName = record[nameIndex].split("\\.", 2);
                            if (arName.length > 1) {
                                pidType = arName[0];
                                pidName = arName[1];

                                // Other row types are skipped, and repeated names add up in the
                                // same entry; an unparsable number aborts the whole run with
                                // ExecutionException.
                                if (pidType.equals("project") && pidName.split("\\.").length < 2){
                                    PCData p = buildAllProjectsData(out, pidName);
                                    try {
                                        p.update(record, trxIndex, processIndex, avgIndex, maxIndex, minIndex, nf);
                                    }
                                    catch(ParseException pex) {
                                        throw new ExecutionException(pex.getMessage());
                                    }
                                }
                                else if (pidType.equals("plugin") || (pidType.equals("project") && pidName.split("\\.").length >= 2)) {
                                    arName = pidName.split("\\.", 3);
                                    if(arName.length > 2){
                                        PCData p = buildProjectsData(mProjectsData, arName[0], arName[2]);
                                        try {
                                            p.update(record, trxIndex, processIndex, avgIndex, maxIndex, minIndex, nf);
                                        }
                                        catch(ParseException pex) {
                                            throw new ExecutionException(pex.getMessage());
                                        }
                                    }
                                }
                            }
                        }
                        record = reader.readLine();
                    }
                }
            }
            finally {
                // The reader is closed even when a parse error is thrown.
                reader.close();
            }
        }
        catch(IOException ioe) {
            throw new ExecutionException(ioe.getMessage());
        }
    }

    /**
     * Returns a new insertion-ordered map sorted by PCData.compareTo, ascending by tps and then
     * name. A null map gives null, which execute relies on for projects without plug-ins. Changes
     * to the returned map do not touch the input map.
     */
    public static LinkedHashMap<String, PCData> sortByValues(Map<String, PCData> map) {
        if (map == null) {
            return null;
        }
        List<Entry<String, PCData>> list = new LinkedList<>(map.entrySet());

        // sorting the list elements
        Collections.sort(list, new Comparator<Entry<String, PCData>>() {
            @Override
            public int compare(Entry<String, PCData> entry1,
                               Entry<String, PCData> entry2) {
                return entry1.getValue().compareTo(entry2.getValue());
            }

        });


        LinkedHashMap<String, PCData> results = new LinkedHashMap<>();
        for (Entry<String, PCData> entry : list) {
            results.put(entry.getKey(), entry.getValue());
        }
        return results;
    }

    /**
     * Returns the entry for the name, creating an empty one on first use, so that repeated CSV
     * rows for a project add up.
     */
    private PCData buildAllProjectsData(Map<String, PCData> diffAllProjects, String allProjectName) {
        if (diffAllProjects.get(allProjectName) == null) {
            diffAllProjects.put(allProjectName, new PCData(allProjectName));
        }
        return diffAllProjects.get(allProjectName);
    }

    /**
     * Same get-or-create as above, one level deeper: the project's plug-in map is created first,
     * then the plug-in entry inside it.
     */
    private PCData buildProjectsData(Map<String, Map<String, PCData>> perfCounterData, String projectName, String pluginName) {
        if (perfCounterData.get(projectName) == null){
            perfCounterData.put(projectName, new HashMap<String, PCData>());
        }

        if (perfCounterData.get(projectName).get(pluginName) == null){
            perfCounterData.get(projectName).put(pluginName, new PCData(pluginName));
        }

        return perfCounterData.get(projectName).get(pluginName);
    }

    /**
     * Matching lowercases only the header side, so Name or NAME match the lowercase field. If a
     * field occurs more than once the last column wins, and a missing field fails the run with
     * ConfigurationException.
     */
    private int getHeaderIndex(String[] record, String field) throws ConfigurationException {
        int index = -1;

        for (int i  = 0; i < record.length; i++) {
            if (record[i].toLowerCase().equals(field)) {
                index = i;
            }
        }

        if (index == -1) {
            throw new ConfigurationException("invalid csv file - could not find field '" + field + "'");
        }

        return index;
    }

    /**
     * Writes <chart name>.js into the given directory, defining title, data_chart, source_chart,
     * type and series for the pie. Each Share is the slice's time as a percentage of projectTime,
     * printed as an unformatted double; if projectTime is zero or below, every Share is empty. A
     * tps of zero or more appends a suffix, e.g. tps 1234.6 at 25 % in English gives (1,235 tps;
     * 25.00%), while -1 omits it.
     */
    private void createJqxPieChartJson(File diffAllProjects, Map<String, Double> data, double projectTime, File allProjectsChart, String projectName, double tPS, double tpsPercent, Locale locale) throws FileNotFoundException, IOException {
        PrintWriter pw;
        int         index;
        String      suffix = "";
        File chartFile = new File(diffAllProjects, allProjectsChart.getName() + ".js");

        // An existing file of that name is replaced.
        pw = new PrintWriter(chartFile, CHARSET);

        try {
            if (tPS >= 0.0) {

                suffix = " (" + String.format(locale, "%,.0f", tPS) + " tps;  " + String.format(locale, "%,.2f", tpsPercent) + "%)";
            }
            pw.println("var title = \"" + projectName + suffix + "\";");
            pw.println("var data_chart = [");

            index = 0;
            for (Map.Entry<String, Double> dataEntry : data.entrySet()) {
                if (index > 0) {
                    pw.println(",");
                }
                pw.print("  { Project: \"");
                pw.print(dataEntry.getKey());
                pw.print("\", Share: \"");
                if (projectTime > 0) {
                    pw.print((dataEntry.getValue().doubleValue() / projectTime) * 100.00);
                }
                pw.print("\" }");

                index++;
            }
            if (index > 0) {
                pw.println();
            }
            pw.println("];");
            pw.println();
            pw.println("var source_chart = {");
            pw.println("  datatype: \"json\",");
            pw.println("  datafields: [");
            pw.print("    { name: \"Project\" }");
            pw.println(",");
            pw.print("    { name: \"Share\" }");
            pw.println();
            pw.println("  ],");
            pw.println("  localdata: data_chart");
            pw.println("};");
            pw.println("var type = \"pie\";");
            pw.println("var series = [");
            pw.println("    { dataField: \"Share\", ");
            pw.println("      displayText: \"Project\",");
            pw.println("      initialAngle: 15,");
            pw.println("      labelLinesEnabled: true,");
            pw.println("      labelLinesAngles: true,");
            pw.println("      centerOffset: 0,");
            pw.println("      radius: '80%',");
            // Chart labels use a dot as decimal separator only when the locale's language is
            // English, otherwise a comma; the format function below applies the same swap to the
            // percentage text.
            pw.println("      formatSettings: {decimalPlaces: 2, decimalSeparator:" + ((locale.getLanguage().equals(Locale.ENGLISH.getLanguage()))? "\".\"" : "\",\"") + "},");
            pw.println("      formatFunction: function (value) {");
            pw.println("          if(isNaN(value))");
            pw.println("            return value;");
            pw.println("          var percent = parseFloat(value).toFixed(2);");
            if (!locale.getLanguage().equals(Locale.ENGLISH.getLanguage())) {
                pw.println("          percent = percent.replace(\".\",\",\");");
            }
            pw.println("          return percent + \"%\";");
            pw.println("      },");
            pw.println(" }");
            pw.println("];");

        } finally {
            pw.close();
        }
    }

    /**
     * Writes <table name>.js defining data, source, tpsRenderer, columns and localizationobj for a
     * data table. Cell values are always printed in English format, while localizationobj switches
     * the displayed separators by the report locale.
     */
    private void createJqxTableJson(File diffAllProjects, Map<String, PCData> data, double allProjectsProcessTime, Locale locale, File allProjectsTable, String abrName, String titel) throws FileNotFoundException, IOException {
        PrintWriter pw;
        int         index;

        File dataFile = new File(diffAllProjects, allProjectsTable.getName() + ".js");
        pw = new PrintWriter(dataFile, CHARSET);

        try {
            pw.println("var data = [");
            index = 0;
            for (PCData pcData : data.values()) {
                if (index > 0) {
                    pw.println(",");
                }
                pw.print("  { \"Name\": \"");
                pw.print(pcData.getName());
                pw.print("\", \"Tps\": \"");
                pw.print(pcData.getTpsAsString(Locale.ENGLISH));
                pw.print("\", Trx: \"");
                pw.print(pcData.getTrxAsString(Locale.ENGLISH));
                pw.print("\", Time: \"");
                pw.print(pcData.getProcessTimeAsString(Locale.ENGLISH));
                pw.print("\", Percent: \"");
                // Percent is the entry's share of allProjectsProcessTime, e.g. 250 of 1000 ms
                // prints 25.00. When that base is zero, an entry with nonzero time prints n/a and
                // one without prints 0.
                pw.print(allProjectsProcessTime > 0.0 ? String.format(Locale.ENGLISH, "%,.2f", (pcData.getProcessTime() / allProjectsProcessTime) * 100) : ((pcData.getProcessTime() != 0.0) ? "n/a" : 0));
                pw.print("\", avg: \"");
                pw.print(pcData.getAvgTimeAsString(Locale.ENGLISH));
                pw.print("\", min: \"");
                pw.print(pcData.getMinTimeAsString(Locale.ENGLISH));
                pw.print("\", max: \"");
                pw.print(pcData.getMaxTimeAsString(Locale.ENGLISH));
                pw.print("\" }");

                index++;
            }
            if (index > 0) {
                pw.println();
            }
            pw.println("];");

            pw.println();
            pw.println("var source = {");
            pw.println("  datatype: \"json\",");
            pw.println("  datafields: [");
            pw.println("    { name: \"Name\", type: \"string\" },");
            pw.println("    { name: \"Tps\", type: \"number\" },");
            pw.println("    { name: \"Trx\", type: \"number\" },");
            pw.println("    { name: \"Time\", type: \"number\" },");
            pw.println("    { name: \"Percent\", type: \"number\" },");
            pw.println("    { name: \"avg\", type: \"number\" },");
            pw.println("    { name: \"min\", type: \"number\" },");
            pw.println("    { name: \"max\", type: \"number\" }");
            pw.println("  ],");
            pw.println("  localdata: data");
            pw.println("};");
            pw.println();
            // tpsRenderer prefixes a value with > when it reads one billion with dot or comma
            // grouping, the tps that update stores when the processing time is zero.
            pw.println("var tpsRenderer = function(row, column, value){");
            pw.println("  if(value == \"1.000.000.000\" || value == \"1,000,000,000\"){");
            pw.println("    return \"> \" + value;");
            pw.println("  };");
            pw.println("  return value;");
            pw.println("};");
            pw.println();
            pw.println("var columns = [");
            pw.println("  { text: \"" + abrName + "\", datafield: \"Name\", width: \"27%\"},");
            pw.println("  { text: \"Tps\", datafield: \"Tps\", width: \"13%\", cellsalign: \"right\", cellsformat: \"d0\", cellsrenderer: tpsRenderer},");
            pw.println("  { text: \"Transactions\", dataField: \"Trx\", width: \"13%\", cellsalign: \"right\", cellsformat: \"d0\"},");
            pw.println("  { text: \"ProcessingTime[ms]\", dataField: \"Time\", width: \"13%\", cellsalign: \"right\", cellsformat: \"d0\"},");
            pw.println("  { text: \"Percent of Time\", dataField: \"Percent\", width: \"13%\", cellsalign: \"right\", cellsformat: \"p2\"},");
            pw.println("  { text: \"avg[ms]\", dataField: \"avg\", width: \"7%\", cellsalign: \"right\", cellsformat: \"d2\"},");
            pw.println("  { text: \"min[ms]\", dataField: \"min\", width: \"7%\", cellsalign: \"right\", cellsformat: \"d2\"},");
            pw.println("  { text: \"max[ms]\", dataField: \"max\", width: \"7%\", cellsalign: \"right\", cellsformat: \"d2\"}");
            pw.println("];");

            pw.println();
            pw.println("var localizationobj = {};");
            pw.println("localizationobj.decimalseparator = " + ((locale.getLanguage().equals(Locale.ENGLISH.getLanguage()))? "\".\"" : "\",\"") + ";");
            pw.println("localizationobj.thousandsseparator = " + ((locale.getLanguage().equals(Locale.ENGLISH.getLanguage()))? "\",\"" : "\".\"") + ";");

        } finally {
            pw.close();
        }
    }

    /**
     * Writes <page name>.html. The page loads the shared styles, jQuery and jqwidgets scripts from
     * the report root via ../, then the chart data file before ../scripts/piechart.js and the
     * table data file before ../scripts/table.js, and provides the chartContainer and table
     * elements. Only the data files' names are used, so they must lie in the same directory as the
     * page, as every caller here arranges.
     */
    private void createJqxPieChartAndTableHtml(File diffAllProjects, File allPlugInChart, File plugInChartJsonFile, File plugInTableJsonFile) throws FileNotFoundException, IOException {
        PrintWriter pw;

        pw = new PrintWriter(new File(diffAllProjects, allPlugInChart.getName() + ".html"), CHARSET);

        try {
            pw.println("<!DOCTYPE html>");
            pw.println("<html>");
            pw.println();
            pw.println("  <head>");
            pw.println("    <meta charset=\"UTF-8\">");
            pw.println("    <title>BriroDor-Server Performance counter report</title>");
            pw.println("    <link rel='stylesheet' type='text/css' href='../styles/rss.css'>");
            pw.println("    <link rel='stylesheet' type='text/css' href='../styles/chart.css'>");
            pw.println("    <link rel='stylesheet' type='text/css' href='../jqwidgets/styles/jqx.base.css'>");
            pw.println("    <link rel='stylesheet' type='text/css' href='../styles/rs-jqwidgets.css'>");
            pw.println("    <script type='text/javascript' src='../scripts/jquery-1.11.1.min.js'></script>");
            pw.println("    <script type='text/javascript' src='../jqwidgets/jqxcore.js'></script>");
            pw.println("    <script type='text/javascript' src='../jqwidgets/jqxdata.js'></script>");
            pw.println("    <script type='text/javascript' src='../jqwidgets/jqxdraw.js'></script>");
            pw.println("    <script type='text/javascript' src='../jqwidgets/jqxchart.core.js'></script>");
            pw.println("    <script type='text/javascript' src='../jqwidgets/jqxbuttons.js'></script>");
            pw.println("    <script type='text/javascript' src='../jqwidgets/jqxscrollbar.js'></script>");
            pw.println("    <script type='text/javascript' src='../jqwidgets/jqxmenu.js'></script>");
            pw.println("    <script type='text/javascript' src='../jqwidgets/jqxpanel.js'></script>");
            pw.println("    <script type='text/javascript' src='../jqwidgets/jqxdatatable.js'></script>");
            pw.println("    <script type='text/javascript' src='../jqwidgets/jqxlistbox.js'></script>");
            pw.println("    <script type='text/javascript' src='../jqwidgets/jqxdropdownlist.js'></script>");
            pw.println("    <script type='text/javascript' src='" + plugInChartJsonFile.getName() + ".js'></script>");
            pw.println("    <script type='text/javascript' src='../scripts/piechart.js'></script>");
            pw.println("    <script type='text/javascript' src='" + plugInTableJsonFile.getName() + ".js'></script>");
            pw.println("    <script type='text/javascript' src='../scripts/table.js'></script>");
            pw.println("  </head>");
            pw.println();
            pw.println("  <body>");
            pw.println("    <div id='chartContainer' style='width:94%;height:35%;position:absolute;left:3%;top:3%'>");
            pw.println("    </div>");
            pw.println("    <div id='table' style='position:absolute;left:3%;top:41%;border-color:#ffffff'></div>");
            pw.println("  </body>");
            pw.println();
            pw.println("</html>");
        } finally {
            pw.close();
        }
    }

    /**
     * Prints the command syntax, the expected CSV fields and the ini parameters through logInfo.
     */
    @Override
    protected void printUsage() {
        logInfo("The PerfomanceCounterReport tool takes a performance counter LOG file converts it into a CSV file and generates tables and pie charts for each project, displaying the project specific performance data of each plug-in. The log file is internally transformed into a CSV file using the Log2Csv tool. The CSV file has to contain the following fields which are separated by a separation character.");
        logInfo();
        logInfo("| name     | The performance counter logger name suffixes, that is the performance counter logger names without the prefix 'PerformanceCounter.com.brirodor.server.'. For a list of possible names see the 'Performance' chapter in the manual.");
        logInfo("| trx      | The number of processed transactions.");
        logInfo("| ms       | The total processing time in milliseconds.");
        logInfo("| avg      | The average time in milliseconds needed to process one transaction.");
        logInfo("| min      | The minimum time in milliseconds needed to process one transaction.");
        logInfo("| max      | The maximum time in milliseconds needed to process one transaction.");
        logInfo();
        logInfo("java -classpath \"lib/*\"" + PerformanceCounterReport.class.getName() + "[-i<iniFile>] [-s<section>] -l<logFile> [-o<outputDir>]");
        logInfo();
        logInfo("<iniFile>   = Name and (relative or absolute) path of the initialization file. The default is 'pcreport.ini'");
        logInfo("<section>   = Name of the section in <iniFile> where the configuration parameters are defined. If not specified, it will be assumed that the parameters are defined in the default section of the initialization file.");
        logInfo("<logFile>   = Name and (relative or absolute)  path of the PerformanceCounter log file.");
        logInfo("<outputDir> = Name and (relative or absolute) path of the report directory that should be generated. The default directory name is 'pcreport'.");
        logInfo();
        logInfo("The sections in the initialization file (pcreport.ini) contain the following parameters:");
        logInfo();
        logInfo("  [<section>]");
        logInfo("  ReportName          = Name of the generated report. Default is 'Performance'");
        logInfo("  Log2CsvIni          = Name and (relative or absolute) path of the initialization file which is used to convert the LOG file to CSV. The default is 'log2csv.ini'.");
        logInfo("  Log2CsvSection      = Name of the section in the Log2CsvIni file which should be used for the convertion.");
        logInfo("  ShowMisc            = If set to 'true', the processing time used for miscellaneous processing is displayed in the table and chart. The default is false.");
        logInfo("  Cut                 = Percentage limit with respect to the processing time. In the pie chart of a single project, each plug-in whose share is smaller than this percentage will not be displayed individually but in the combined value 'others'. The default is '0.5'. The table will still hold the exact information for each plug-in.");
        logInfo("  Charset             = Character set of the PerformanceCounter log file. Character set of the PerformanceCounter log file. It must have the same value as in Log2CsvIni. The default is the system default charset");
        logInfo();
    }

    /**
     * Holds the counters for one project or plug-in, accumulated row by row through update. Unset
     * values are marked by sentinels (-1 for tps, avg and max, Double.MAX_VALUE for min), which
     * the string getters turn into empty cells or n/a. Ordering, equality and hash all rest on tps
     * and name.
     */
    private static final class PCData implements Comparable<PCData> {
        private String mName;
        private long mTransactions;
        private double mProcessTime;
        private double mTps          = -1.0;
        private double mAvgTime      = -1.0;
        private double mMinTime      = Double.MAX_VALUE;
        private double mMaxTime      = -1.0;

        private PCData(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }

        /**
         * Changing the name also changes sort order, equality and hash; execute calls this once
         * per plug-in entry, after the per-project output.
         */
        public void addProjectPrefixToName(String prefix){
            mName = prefix + "." + mName;
        }

        /**
         * Misc. entries are given -1 transactions and so print an empty cell.
         */
        public String getTrxAsString(Locale locale) {
            if (mTransactions < 0) {
                return "";
            }
            return String.format(locale, "%d", mTransactions);
        }

        public double getProcessTime() {
            return mProcessTime;
        }

        public String getProcessTimeAsString(Locale locale) {
            return String.format(locale, "%.0f", mProcessTime);
        }

        public double getTps() {
            return mTps;
        }

        /**
         * A negative tps means update never ran; Misc. entries then show an empty cell and all
         * others show n/a.
         */
        public String getTpsAsString(Locale locale) {
            if (mTps < 0 && mName.contains("Misc.")) {
                return "";
            }
            else if (mTps < 0) {
                return "n/a";
            }
            return String.format(locale, "%.0f", mTps);
        }

        public String getMinTimeAsString(Locale locale) {
            if (mMinTime == Double.MAX_VALUE) {
                return "";
            }
            return String.format(locale, "%.2f", mMinTime);
        }

        public String getMaxTimeAsString(Locale locale) {
            if (mMaxTime < 0) {
                return "";
            }
            return String.format(locale, "%.2f", mMaxTime);
        }

        public String getAvgTimeAsString(Locale locale) {
            if (mAvgTime < 0) {
                return "";
            }
            return String.format(locale, "%.2f", mAvgTime);
        }

        /**
         * Folds one CSV row into the totals. The average is weighted by transactions, e.g. 10 at 2
         * ms plus 30 at 4 ms gives (20 + 120) / 40 = 3.5 ms; on the first row the -1 sentinel is
         * multiplied by zero transactions and drops out, and the result is 0 when both counts are
         * zero. tps is transactions per second over the summed milliseconds, e.g. 40 in 200 ms
         * gives 200, and a summed time of exactly zero stores one billion instead. If a parse
         * fails, fields assigned before it keep their new values.
         */
        public void update(String[] record, int trxIndex, int processIndex, int avgIndex, int maxIndex, int minIndex, NumberFormat nf) throws ParseException {
            long transactions       = nf.parse(record[trxIndex]).longValue();
            double avgTime          = nf.parse(record[avgIndex]).doubleValue();
            mAvgTime                = (mTransactions + transactions) != 0L? ((mAvgTime * mTransactions) + (avgTime * transactions)) / (mTransactions + transactions) : 0;
            mMinTime                = Math.min(mMinTime, nf.parse(record[minIndex]).doubleValue());
            mMaxTime                = Math.max(mMaxTime, nf.parse(record[maxIndex]).doubleValue());
            mTransactions          += nf.parse(record[trxIndex]).longValue();
            mProcessTime           += nf.parse(record[processIndex]).doubleValue();
            if (mProcessTime > 0){
                mTps = ((mTransactions / mProcessTime) * 1000);
            }

            if (mProcessTime == 0) {
                mTps = 1000000000;
            }
        }

        /**
         * Ascending by tps with ties broken by name, so sorted maps list Misc. entries at -1 first
         * and one-billion sentinels last.
         */
        @Override
        public int compareTo(PCData other) {
            if (mTps > other.mTps) {
                return 1;
            }
            else if (mTps < other.mTps) {
                return -1;
            }
            return mName.compareTo(other.mName);
        }

        /**
         * Equality matches compareTo, and hashCode uses the same two fields, so both agree.
         */
        @Override
        public boolean equals(Object obj) {
            return (obj instanceof PCData)? compareTo((PCData)obj) == 0 : false;
        }

        @Override
        public int hashCode() {
            int hash = 17;
            hash = 31 * hash + Double.valueOf(mTps).hashCode();
            hash = 31 * hash + mName.hashCode();
            return hash;
        }
    }
}
