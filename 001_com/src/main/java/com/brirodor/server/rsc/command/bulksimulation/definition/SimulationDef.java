package com.brirodor.server.rsc.command.bulksimulation.definition;

import com.brirodor.server.rsc.command.bulksimulation.core.SimulationException;
import com.brirodor.server.rsc.core.CmdEntry;
import com.brirodor.shared.util.Copyable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The SimulationDef class encapsulates all define simulation information.
 * <li> <em>mTitle</em> - the configuration title of the simulation
 * <li> <em>mConfig</em> - The BulkSimulationCfg to associate this result with
 * <li> <em>mFrom</em> - date from which transactions will be applied
 * <li> <em>mTo</em> - date up to which transactions will be applied
 * <li> <em>mOwner</em> - the owner of the simulation
 * <li> <em>mCounters</em> - all Counters of the simulation definition
 * <li> <em>mGroupByCounters</em> - all GroupByCounters of the simulation definition
 * <li> <em>mRatios</em> - all Ratios of the simulation definition
 * <li> <em>mTenantId</em> - TenantId
 * <li> <em>mFilters</em> - Filters to be applied in the definition
 *
 * @see    CounterDef
 * @see    RatioDef
 */

public class SimulationDef implements Copyable<SimulationDef> {

    private static final String MIDNIGHT =
        " 00:00:00";

    private static final String ONE_SEC_FOR_MIDNIGHT =
        " 23:59:59";

    private static final SimpleDateFormat DATE_FORMAT =
        new SimpleDateFormat("yyyy-MM-dd");

    public static final String XML_TAG_TITLE = "Title";
    public static final String XML_TAG_SOURCE = "Source";
    public static final String XML_TAG_FROM = "From";
    public static final String XML_TAG_TO = "To";
    public static final String XML_TAG_OWNER = "Owner";
    public static final String XML_TAG_CLIENTID = "ClientId";
    public static final String XML_TAG_COUNTERS = "Counters";
    public static final String XML_TAG_COUNTER = "Counter";
    public static final String XML_TAG_RATIOS = "Ratios";
    public static final String XML_TAG_RATIO = "Ratio";
    public static final String XML_TAG_FILTERS = "Filters";
    public static final String XML_TAG_FILTER = "Filter";

    private String mTitle;
    private BulkSimulationCfg mConfig;
    private String mFrom;
    private String mTo;
    private String mOwner;
    private long mTenantId;

    private final Map<String, CounterDef> mCounters =
        new LinkedHashMap<String, CounterDef>();

    private final Map<String, CounterDef> mAbsoluteCounters =
        new LinkedHashMap<String, CounterDef>();

    private final Map<String, CounterDef> mGroupByCounters =
        new LinkedHashMap<String, CounterDef>();

    private final Map<String, List<CounterDef>> mAssociatedGroupByCounters =
        new LinkedHashMap<String, List<CounterDef>>();

    private final Map<String, RatioDef> mRatios =
        new LinkedHashMap<String, RatioDef>();

    private final List<FilterDef> mFilters =
        new ArrayList<FilterDef>();


    /**
     * Constructs a SimulationDef object with default values. Instances are
     * created via {@code valueOf(CmdEntry)} or {@code copy()}.
     */

    private SimulationDef() {
    }


    /**
     * Updated all fields except {@code mCounters}, {@code mRatios} and {@code mFilters}.
     */

    public void updateFrom(SimulationDef def) {

        // Only the scalar fields are taken over; counters, ratios and filters stay as they are, so
        // the derived counter maps remain consistent without a rebuild. The config reference is
        // shared, not copied.
        this.mTitle = def.mTitle;
        this.mConfig = def.mConfig;

        this.mFrom = def.mFrom;
        this.mTo = def.mTo;

        this.mOwner = def.mOwner;
        this.mTenantId = def.mTenantId;
    }


    /**
     * Copies all fields of this simulation definition
     */

    public synchronized SimulationDef copy() {

        // Synchronized on this definition so the source cannot change while its fields and maps
        // are read. Counters, ratios and filters are deep-copied through their own copy().
        final SimulationDef copy = new SimulationDef();

        copy.mTitle = this.mTitle;
        copy.mConfig = this.mConfig;
        copy.mFrom = this.mFrom;
        copy.mTo = this.mTo;
        copy.mOwner = this.mOwner;
        copy.mTenantId = this.mTenantId;

        for (CounterDef co : mCounters.values()) {
            copy.putCounter(co.copy());
        }

        // Build internal mappings after adding the counters
        copy.buildCounterLists();

        // Ratios and filters do not feed the derived counter maps, so adding them after the
        // rebuild is fine.
        for (RatioDef ro : mRatios.values()) {
            copy.putRatio(ro.copy());
        }

        for (FilterDef fi : mFilters) {
            copy.addFilter(fi.copy());
        }

        return copy;
    }


    public String toString() {

        final StringBuilder sb = new StringBuilder();

        sb.append("simulation ");
        sb.append(mTitle);

        return sb.toString();
    }


    /**
     * Returns the title of the simulation.
     *
     * @return The title of this simulation
     */

    public String getTitle() {

        return (mTitle);
    }


    /**
     * Returns the configuration of the simulation.
     */

    public BulkSimulationCfg getConfig() {

        return (mConfig);
    }


    /**
     * Returns the source name of the simulation.
     */

    public String getSourceName() {

        // Null only while no config is assigned; the Source tag written by toCmdEntry comes from
        // here.
        return (mConfig == null) ? null : mConfig.getName();
    }


    /**
     * Returns the date (as a String) from which transactions will be applied
     * when running this simulation.
     *
     * @return the date in <code>yyyy-mm-dd</code> format
     */

    public String getFrom() {

        return (mFrom);
    }


    /**
     * Returns the date (as a Java Date object) from which transactions
     * will be applied when running this simulation.
     *
     * @return the date in java.util.Date format
     *
     * @throws SimulationException when the From value could not be parsed
     *                             into a Date object
     */

    public Date getFromDate() throws SimulationException {

        try {
            // SimpleDateFormat is not thread-safe, so every parse through the shared instance
            // locks on it.
            synchronized (DATE_FORMAT) {
                return (DATE_FORMAT.parse(mFrom));
            }
        } catch (ParseException ex) {
            throw (new SimulationException(ex));
        }
    }


    /**
     * Returns the From date to be used in SQL queries. In order to get
     * transactions which happened exactly at midnight of the From date
     * we need to append {@code 00:00:00} (midnight).
     *
     * @return A String in SQL timestamp format with the from date kept and
     *         00:00:00 appended: 'yyyy-mm-dd 00:00:00'. Note: this String
     *         is not surrounded by quotes like 'yyyy-mm-dd hh:mm:ss', just
     *         add quotes yourself if you need them!
     *
     * @see getFrom
     */

    public String getFromTimestamp() {

        // For a From value in yyyy-mm-dd form the result is that date followed by " 00:00:00";
        // with a null From the result starts with "null".
        return (getFrom() + MIDNIGHT);
    }


    /**
     * Returns the date (as a String) up to which transactions will
     * be applied when running this simulation.
     *
     * @return the date in <code>yyyy-mm-dd</code> format
     */

    public String getTo() {

        return (mTo);
    }


    /**
     * Returns the date (as a Java Date object) up to which transactions
     * will be applied when running this simulation.
     *
     * @return the date in java.util.Date format
     *
     * @throws SimulationException when the To value could not be parsed
     *                             into a Date object
     */

    public Date getToDate() throws SimulationException {

        try {
            synchronized (DATE_FORMAT) {
                return (DATE_FORMAT.parse(mTo));
            }
        } catch (ParseException ex) {
            throw (new SimulationException(ex));
        }
    }


    /**
     * Returns the To date to be used in SQL queries. In order to get
     * all transactions until the end of the To date, but no
     * later, we need to append 23:59:59.
     *
     * @return A String in SQL timestamp format with to date kept and
     *         23:59:59 appended: 'yyyy-mm-dd 23:59:59'. Note: this String
     *         is not surrounded by quotes like 'yyyy-mm-dd hh:mm:ss', just
     *         add quotes yourself if you need them!
     *
     * @see getTo
     */

    public String getToTimestamp() {

        // For a To value in yyyy-mm-dd form the result is that date followed by " 23:59:59", the
        // last full second of that day.
        return (getTo() + ONE_SEC_FOR_MIDNIGHT);
    }


    /**
     * Returns the owner user of this simulation.
     */

    public String getOwner() {

        return (mOwner);
    }


    /**
     * Returns the TenantId of this simulation.
     */

    public long getTenantId() {

        return (mTenantId);
    }


    /**
     * Builds and returns an intermediate object from this object, an CmdEntry, that can
     * be parsed into an XML file.
     *
     * @return a CmdEntry to be parsed into an XML file
     */

    protected CmdEntry toCmdEntry(final String tagName) {

        final CmdEntry cmd = new CmdEntry(tagName);

        // Every child is always written, even empty containers, so valueOf can read back exactly
        // what is stored here. The tenant id goes out as a decimal string under the ClientId tag.
        cmd.addChild(new CmdEntry(XML_TAG_TITLE, getTitle()));
        cmd.addChild(new CmdEntry(XML_TAG_SOURCE, getSourceName()));
        cmd.addChild(new CmdEntry(XML_TAG_FROM, getFrom()));
        cmd.addChild(new CmdEntry(XML_TAG_TO, getTo()));
        cmd.addChild(new CmdEntry(XML_TAG_OWNER, getOwner()));
        cmd.addChild(new CmdEntry(XML_TAG_CLIENTID, String.valueOf(getTenantId())));

        // add the counters, if any
        CmdEntry counterCmd = new CmdEntry(XML_TAG_COUNTERS);
        for (CounterDef counterDef : mCounters.values()) {
            counterCmd.addChild(counterDef.toCmdEntry(XML_TAG_COUNTER));
        }
        cmd.addChild(counterCmd);

        // add the ratios, if any
        CmdEntry ratioCmd = new CmdEntry(XML_TAG_RATIOS);
        for (RatioDef ratioDef : mRatios.values()) {
            ratioCmd.addChild(ratioDef.toCmdEntry(XML_TAG_RATIO));
        }
        cmd.addChild(ratioCmd);

        // add the filters, if any
        CmdEntry filterCmd = new CmdEntry(XML_TAG_FILTERS);
        for (FilterDef filterDef : mFilters) {
            filterCmd.addChild(filterDef.toCmdEntry(XML_TAG_FILTER));
        }
        cmd.addChild(filterCmd);

        return (cmd);
    }


    /**
     * Build a SimulationDef object from an CmdEntry.
     *
     * @param cmd the CmdEntry which contains the information for the object
     *
     * @return a SimulationDef object built from the information contained in
     *         the CmdEntry object
     *
     * @throws SimulationException when the cmd could not be correctly interpreted
     *                             (because mandatory information is missing or invalid)
     */

    public static SimulationDef valueOf(final CmdEntry cmd) throws SimulationException {

        // Title, Source, From, To and Owner are mandatory; ClientId, Counters, Ratios and Filters
        // are optional.
        final SimulationDef def = new SimulationDef();

        final String title = cmd.getProperty(XML_TAG_TITLE);
        final String sourceNm = cmd.getProperty(XML_TAG_SOURCE);
        final String fromStr = cmd.getProperty(XML_TAG_FROM);
        final String toStr = cmd.getProperty(XML_TAG_TO);
        final String owner = cmd.getProperty(XML_TAG_OWNER);
        final String clientStr = cmd.getProperty(XML_TAG_CLIENTID);

        if (title == null) {
            throw (new SimulationException("missing or empty " + XML_TAG_TITLE));
        }

        if (sourceNm == null) {
            throw (new SimulationException("missing or empty " + XML_TAG_SOURCE));
        }

        if (fromStr == null) {
            throw (new SimulationException("missing or empty " + XML_TAG_FROM));
        }

        if (toStr == null) {
            throw (new SimulationException("missing or empty " + XML_TAG_TO));
        }

        if (owner == null) {
            throw (new SimulationException("missing or empty " + XML_TAG_OWNER));
        }

        // Values are trimmed only after the null checks, so a value of blanks passes them and ends
        // up as an empty string.
        def.mTitle = title.trim();

        final String srcNmTrim = sourceNm.trim();
        // The source name is resolved against the live config pool now, so a definition naming a
        // configuration that is no longer there fails here. The error lists the names that are
        // known.
        def.mConfig = BulkSimulationCfgPool.getInstance().getConfig(srcNmTrim);
        if (def.mConfig == null) {
            throw (new SimulationException("unknown "
                                           + XML_TAG_SOURCE
                                           + ": "
                                           + "'"
                                           + srcNmTrim
                                           + "'"
                                           + ". Maybe a BulkSimulation Name has been changed i"
                                           + "n the server configuration. Possible "
                                           + XML_TAG_SOURCE
                                           + " values are: "
                                           + BulkSimulationCfgPool.getInstance().getCfgNames()));
        }

        // The dates are stored as given; they are only parsed by getFromDate, getToDate and
        // isValid.
        def.mFrom = fromStr.trim();
        def.mTo = toStr.trim();
        def.mOwner = owner.trim();

        // Without ClientId the tenant id stays 0. A non-numeric ClientId throws
        // NumberFormatException, not SimulationException.
        if (clientStr != null) {
            def.mTenantId = Long.parseLong(clientStr.trim());
        }

        // clear counters and ratios prior to add them
        def.clearCountersRatiosAndFilters();

        // add the counters
        final CmdEntry counters = cmd.getChild(XML_TAG_COUNTERS);
        if (counters != null) {

            for (Iterator it = counters.getChildren().iterator();
                    it.hasNext();) {

                final CmdEntry counter = (CmdEntry) it.next();

                // Counters are keyed by title, so a later counter with the same title replaces an
                // earlier one.
                def.putCounter(CounterDef.valueOf(counter));
            }
        }

        // build the counter lists once all counters are added
        def.buildCounterLists();

        // add the ratios
        final CmdEntry ratios = cmd.getChild(XML_TAG_RATIOS);
        if (ratios != null) {

            for (Iterator it = ratios.getChildren().iterator(); it.hasNext();) {

                final CmdEntry ratio = (CmdEntry) it.next();

                // Ratios are keyed by title; a duplicate title keeps the last one.
                def.putRatio(RatioDef.valueOf(ratio));
            }
        }

        // add the filters
        final CmdEntry filters = cmd.getChild(XML_TAG_FILTERS);
        if (filters != null) {

            for (Iterator it = filters.getChildren().iterator();
                    it.hasNext();) {

                final CmdEntry filter = (CmdEntry) it.next();

                // Filters keep document order, and duplicates are kept.
                def.addFilter(FilterDef.valueOf(filter));
            }
        }

        return (def);
    }


    /**
     * Add a Counter Definition to the SimulationDef
     *
     * @param counterDef The CounterDef to be added
     */

    public CounterDef putCounter(final CounterDef counterDef) {

        // Keyed by the title at the time of the call, and a counter with an existing title
        // replaces that entry, whose old value is returned. The derived counter maps are not
        // touched; call update() afterwards.
        return (mCounters.put(counterDef.getTitle(), counterDef));
    }


    /**
     * Remove a Counter Definition from the SimulationDef
     *
     * @param counterTitle The counter title
     *
     * @return The removed counter definition
     */

    public CounterDef removeCounter(final String counterTitle) {

        // Only mCounters changes; the counter stays in the derived maps until update() is called.
        return (mCounters.remove(counterTitle));
    }


    /**
     * Call this method everytime a counter has been modified.
     */

    public void update() {

        // Must follow every put, remove or change of a counter, otherwise the absolute and
        // group-by lookups work on stale data.
        buildCounterLists();
    }


    /**
     * Builds the counter lists.
     */

    private void buildCounterLists() {

        // Rebuilt from scratch each time, so the derived maps always mirror mCounters at the time
        // of the call.
        mAbsoluteCounters.clear();
        mGroupByCounters.clear();
        mAssociatedGroupByCounters.clear();

        // add all counters to the respective lists
        for (CounterDef counterDef : mCounters.values()) {
            // Each counter lands in exactly one of the two maps, in the insertion order of
            // mCounters.
            if (counterDef.isGroupByCounter()) {
                mGroupByCounters.put(counterDef.getTitle(), counterDef);
            } else {
                mAbsoluteCounters.put(counterDef.getTitle(), counterDef);
            }
        }

        // build counters with group by
        for (CounterDef counterDef : mGroupByCounters.values()) {
            // A group-by counter is listed under its master title even if no absolute counter of
            // that title exists; isValidCounter rejects that case.
            final String masterCounterTitle = counterDef.getAbsoluteCounter();

            List assocCounters = mAssociatedGroupByCounters
                                    .get(masterCounterTitle);

            if (assocCounters == null) {
                assocCounters = new ArrayList();
                mAssociatedGroupByCounters.put(masterCounterTitle, assocCounters);
            }

            assocCounters.add(counterDef);
        }
    }


    /**
     * Returns the counter definition from the simulation definition for a counter title.
     *
     * @param counterTitle title of the counter to return
     *
     * @return counter definition or null if counter title does not exist
     */

    public CounterDef getCounter(final String counterTitle) {

        return (mCounters.get(counterTitle));
    }


    /**
     * Returns true when the simulation definition contains a counter definition
     * for a given counter title
     */

    public boolean hasCounter(String counterTitle) {

        return (mCounters.containsKey(counterTitle));
    }


    /**
     * Returns all counter definitions from the simulation definition
     */

    public Collection<CounterDef> getCounters() {

        return (mCounters.values());
    }


    /**
     * Returns all counter titles from the simulation definition
     */

    public String[] getCounterTitles() {

        return (mCounters.keySet().toArray(new String[0]));
    }


    /**
     * Returns all absolute counter definitions from the simulation definition
     */

    public Collection<CounterDef> getAbsoluteCounters() {

        return (mAbsoluteCounters.values());
    }


    /**
     * Returns all absolute counter titles from the simulation definition
     */

    public Set<String> getAbsoluteCounterTitles() {

        return (mAbsoluteCounters.keySet());
    }


    /**
     * Gets the Counters With Group by Values.
     */

    public Collection<CounterDef> getGroupByCounters() {

        return (mGroupByCounters.values());
    }


    /**
     * Returns associated group by counters.
     *
     * @param masterCounterTitle Master counter title
     */

    public List<CounterDef> getGroupByCountersFor(String masterCounterTitle) {

        // An unknown master title gives a fresh empty list that is not stored, so adding to it has
        // no effect on this definition.
        List assocCounters = mAssociatedGroupByCounters.get(masterCounterTitle);

        if (assocCounters == null) {
            assocCounters = new ArrayList();
        }

        return (assocCounters);
    }


    /**
     * Tests if the counter definition contains a group by counter that uses the current counter
     * as absolute counter.
     */

    public boolean hasGroupByCounterThatUses(String counterTitle) {

        List associatedCounterList = mAssociatedGroupByCounters.get(counterTitle);

        return ((associatedCounterList != null) && (!associatedCounterList.isEmpty()));
    }


    /**
     * Returns true when the group by counter has an associated absolute counter.
     */

    public boolean hasAbsoluteCounterFor(CounterDef groupByCounterDef) {

        // Checked only when assertions are enabled.
        assert (groupByCounterDef.isGroupByCounter());

        // Compares against the derived map, so the answer is only current after update().
        return (mAbsoluteCounters.keySet().contains(groupByCounterDef.getAbsoluteCounter()));
    }


    /**
     * Add a Ratio Definition to the SimulationDef
     *
     * @param ratioDef The RatioDef to be added
     */

    public RatioDef putRatio(final RatioDef ratioDef) {

        return (mRatios.put(ratioDef.getTitle(), ratioDef));
    }


    /**
     * Remove a Ratio Definition from the SimulationDef
     *
     * @param ratioTitle The ratio title
     *
     * @return The removed RatioDef
     */

    public RatioDef removeRatio(final String ratioTitle) {

        return (mRatios.remove(ratioTitle));
    }


    /**
     * Returns all ratio definitions from the simulation definition.
     */

    public Collection<RatioDef> getRatios() {

        return (mRatios.values());
    }


    /**
     * Returns the ratio definitions from the simulation definition for a ratio title.
     */

    public RatioDef getRatio(final String ratioTitle) {

        return (mRatios.get(ratioTitle));
    }


    /**
     * Returns true when a ratio uses the given counter as dividend or divisor.
     */

    public boolean hasRatioThatUses(final String counterTitle) {

        for (RatioDef ratioDef : mRatios.values()) {
            // Matches on exact title, both sides; a ratio using the counter twice is counted once.
            if (ratioDef.getDividend().equals(counterTitle)
                    || ratioDef.getDivisor().equals(counterTitle)) {
                return (true);
            }
        }
        return (false);
    }


    /**
     * Returns all ratio definitions which use a given counter.
     *
     * @param counterTitle title of the counter
     *
     * @return found ratioes or none
     */

    public Collection<RatioDef> getRatiosFor(final String counterTitle) {

        Collection<RatioDef> ratioList = new ArrayList<RatioDef>();

        for (RatioDef ratioDef : mRatios.values()) {
            if (ratioDef.getDividend().equals(counterTitle)
                    || ratioDef.getDivisor().equals(counterTitle)) {
                ratioList.add(ratioDef);
            }
        }

        return (ratioList);
    }


    /**
     * Returns true when the dividend of the ratio definition is an absolute counter.
     */

    public boolean hasAbsoluteDividend(RatioDef ratioDef) {

        return (getAbsoluteCounterTitles().contains(ratioDef.getDividend()));
    }


    /**
     * Returns true when the divisor of the ratio definition is an absolute counter.
     */

    public boolean hasAbsoluteDivisor(RatioDef ratioDef) {

        return (getAbsoluteCounterTitles().contains(ratioDef.getDivisor()));
    }


    /**
     * Adds a Filtering Function to the SimulationDef
     *
     * @param filterDef The filterDef to be added
     */
    public void addFilter(final FilterDef filterDef) {
        // Filters are kept in insertion order and may repeat.
        mFilters.add(filterDef);
    }


    /**
     * Replaces a Filtering Function of the SimulationDef
     *
     * @param index Index of the filter
     * @param filterDef The filterDef to be set
     */
    public void setFilter(final int index, final FilterDef filterDef) {
        // An index outside 0 to size-1 throws IndexOutOfBoundsException.
        mFilters.set(index, filterDef);
    }

    /**
     * Removes a Filtering Function from the SimulationDef
     *
     * @param index Filter index to be removed
     */
    public void removeFilter(final int index) {
        // Removes by position, so later filters shift down by one.
        mFilters.remove(index);
    }


    /**
     * Returns all filter definitions
     *
     * @return found filters or none
     */

    public List<FilterDef> getFilters() {

        // Returns the live list; changes by the caller alter this definition.
        return mFilters;
    }


    public void clearCountersRatiosAndFilters() {

        mCounters.clear();
        mAbsoluteCounters.clear();
        mGroupByCounters.clear();
        mAssociatedGroupByCounters.clear();
        mRatios.clear();
        mFilters.clear();
    }


    /**
     * Returns true for a valid simulation.
     * <li> title, config, dates and owner must not be null
     * <li> must have a config assigned to the pool
     * <li> if a counter definition exists it must be valid
     * <li> if a ratio definition exists it must be valid
     * <li> if a filter definition exists it must be valid
     * <li> the from date must not be after the to date
     */

    public boolean isValid() {

        if ((mTitle == null) ||
                (mConfig == null) ||
                (mFrom == null) ||
                (mTo == null) ||
                (mOwner == null)) {
            return (false);
        }

        // must reference a valid source
        if (BulkSimulationCfgPool.getInstance().getConfig(mConfig.getName()) == null) {
            // The config may have been removed from the pool since this definition was built, so
            // it is looked up again by name.
            return (false);
        }

        // all counters must be valid
        for (CounterDef counterDef : getCounters()) {
            if (!isValidCounter(counterDef)) {
                return (false);
            }
        }

        // all ratios must exist and be valid
        for (RatioDef ratioDef : getRatios()) {
            if (!isValidRatio(ratioDef)) {
                return (false);
            }
        }

        // all filters must be valid
        for (FilterDef filterDef : getFilters()) {
            if (!isValidFilter(filterDef)) {
                return (false);
            }
        }

        // internal counter consistency checks ...
        for (CounterDef counterDef : mAbsoluteCounters.values()) {
            // These asserts only run with assertions enabled; otherwise invalid derived maps go
            // unnoticed here.
            assert (!counterDef.isGroupByCounter());
        }
        for (CounterDef counterDef : mGroupByCounters.values()) {
            assert (counterDef.isGroupByCounter());
        }
        assert (mAbsoluteCounters.size() + mGroupByCounters.size() == mCounters
                .size());

        // must end on/after from date
        try {
            // Equal From and To is valid and covers one day. Dates are checked last, after the
            // cheaper checks.
            if (getFromDate().after(getToDate())) {
                return (false);
            }
        } catch (SimulationException ex) {
            // unparsable dates make the simulation invalid
            return (false);
        }

        return (true);
    }


    /**
     * Returns true when the counter definition is valid for the current simulation.
     * A counter is valid when
     * <li> it is structurally valid
     * <li> it is an absolute counter OR based on an existing absolute counter
     */

    public boolean isValidCounter(final CounterDef counterDef) {

        if (!counterDef.isValid()) {
            return (false);
        }

        // counters with list items must have a valid associated absolute counter
        if (counterDef.isGroupByCounter()) {
            // A group-by counter is only valid when its master is an absolute counter of this
            // simulation, per the derived map from the last rebuild.
            if (!getAbsoluteCounterTitles().contains(counterDef
                    .getAbsoluteCounter())) {
                return (false);
            }
        }

        return (true);
    }


    /**
     * Returns true when the ratio definition is valid for the current simulation.
     * A ratio definition is valid when
     * <li> it is structurally valid
     * <li> its dividend and divisor exist in this simulation
     * <li> if both are counters with list items, the group by values of both
     *      are the same (so it can be matched)
     *
     * @param ratioDef The ratio definition to check
     *
     * @return true when the ratio is valid or false otherwise
     */

    public boolean isValidRatio(final RatioDef ratioDef) {

        // first, check the ratio itself
        if (!ratioDef.isValid()) {
            return (false);
        }

        // Both operands must be counters of this simulation, absolute or group-by.
        if (!mCounters.containsKey(ratioDef.getDividend())
                || !mCounters.containsKey(ratioDef.getDivisor())) {
            return (false);
        }

        CounterDef dividendDef = mGroupByCounters.get(ratioDef.getDividend());
        CounterDef divisorDef = mGroupByCounters.get(ratioDef.getDivisor());

        // The group-by match is only required when both operands are group-by counters; one
        // absolute and one group-by operand passes.
        if ((dividendDef != null) && (divisorDef != null)) {
            // Order does not matter: {country, channel} and {channel, country} match after
            // sorting, while {country} and {country, channel} do not.
            String[] dividendByValues = dividendDef.getGroupByVariables();
            String[] divisorByValues = divisorDef.getGroupByVariables();

            // arrays must be sorted before we can match the content
            Arrays.sort(dividendByValues);
            Arrays.sort(divisorByValues);

            // if group by values of dividend and divisor don't match return false
            if (!Arrays.equals(dividendByValues, divisorByValues)) {
                return (false);
            }
        }

        return (true);
    }


    /**
     * Returns true when the filter definition is valid.
     */
    public boolean isValidFilter(final FilterDef filterDef) {

        return filterDef.isValid();
    }
}
