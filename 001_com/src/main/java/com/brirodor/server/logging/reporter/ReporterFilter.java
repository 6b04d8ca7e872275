/*
 * Decides for a report message whether it passes, from a comma-separated show list and hide list.
 * Each token is classified by length: 1 character for a log level, 3 for a module name, 7 for a
 * message ident whose last four characters parse as an integer; other tokens are ignored. isValid
 * requires a message, then a match against the show rules and no match against the hide rules.
 * Messages that are not LogMessage objects always pass both rules.
 */
package com.brirodor.server.logging.reporter;

import com.elsatra.common.SysTool;
import com.elsatra.report.ReportFilter;
import com.elsatra.report.ReportMessage;
import com.brirodor.server.logging.LogLevel;
import com.brirodor.server.logging.LogMessage;
import com.brirodor.server.logging.StandardLogModule;

import java.util.HashSet;
import java.util.Set;

/** Standard LogMessage-based ReportFilter. */
public class ReporterFilter
    implements ReportFilter
{

    private static final int MSG_MODULE_LEN = 3;
    private static final int MSG_IDENT_LEN = 7;
    private static final String SHOW_ALL = "*";

    private final Set<LogLevel> mShowLevels = new HashSet<LogLevel>();
    private final Set<String> mShowModules = new HashSet<String>();
    private final Set<String> mShowMsgs = new HashSet<String>();
    private final boolean mShowAll;
    private final boolean mShowAllButDbg;

    private final Set<LogLevel> mHideLevels = new HashSet<LogLevel>();
    private final Set<String> mHideModules = new HashSet<String>();
    private final Set<String> mHideMsgs = new HashSet<String>();
    private final boolean mNoHide;

    /**
     * The two specs are the raw show and hide strings; either may be null, and then no tokens come
     * from it.
     */
    public final static ReportFilter.Factory FACTORY = new ReportFilter.Factory() {
        @Override
        public ReporterFilter newInstance(final String showSpec,
                                          final String hideSpec)
        {
            return new ReporterFilter(showSpec, hideSpec);
        }
    };

    private ReporterFilter(final String showSpec, final String hideSpec)
    {
        // fill the "show" Sets
        String[] sp = SysTool.getTokensTrimmed(showSpec, ',', false);
        // A "*" anywhere in the show list makes every show token irrelevant, so the sets are left
        // empty.
        boolean showAll = false;
        if(sp != null)
            for(String s : sp)
                if(s.equals(SHOW_ALL))
                {
                    showAll = true;
                    break;
                }
        mShowAll = showAll;
        if(!mShowAll && sp != null)
            for(String s : sp)
                switch(s.length())
                {
                    case 1:
                        // Single characters that LogLevel.get maps to UNDEF are silently dropped.
                        LogLevel ll = LogLevel.get(s);
                        if(ll != LogLevel.UNDEF)
                            mShowLevels.add(ll);
                        break;
                    case MSG_MODULE_LEN:
                        mShowModules.add(s);
                        break;
                    case MSG_IDENT_LEN:
                        // For example, XYZ1234 is kept because 1234 parses, while XYZ12AB is
                        // dropped.
                        if(isValidMsgIdent(s))
                            mShowMsgs.add(s);
                        break;
                    default:
                        break;
                }

        // True when the show list yielded nothing usable (null, empty or only ignored tokens);
        // then every message except the DBG module is shown.
        mShowAllButDbg =
            !(mShowAll ||
              !mShowLevels.isEmpty() ||
              !mShowModules.isEmpty() ||
              !mShowMsgs.isEmpty());

        // fill the "hide" Sets
        sp = SysTool.getTokensTrimmed(hideSpec, ',', false);
        if(sp != null)
            for(String s : sp)
                switch(s.length())
                {
                    case 1:
                        LogLevel ll = LogLevel.get(s);
                        if(ll != LogLevel.UNDEF)
                            mHideLevels.add(ll);
                        break;
                    case MSG_MODULE_LEN:
                        mHideModules.add(s);
                        break;
                    case MSG_IDENT_LEN:
                        if(isValidMsgIdent(s))
                            mHideMsgs.add(s);
                        break;
                    default:
                        break;
                }

        // With nothing to hide, hideMessage returns at once.
        mNoHide =
            mHideLevels.isEmpty() &&
            mHideModules.isEmpty() &&
            mHideMsgs.isEmpty();
    }

    @Override
    public boolean isValid(final ReportMessage rm)
    {
        if(rm.getMessage() == null)
            return false;

        // Hiding wins over showing, so a hidden level, module or ident is suppressed even with "*"
        // in the show list.
        return showMessage(rm) && !hideMessage(rm);
    }

    private boolean showMessage(final ReportMessage rm)
    {
        if(mShowAll)
            return true;

        if(!(rm.getMessage() instanceof LogMessage))
            return true;
        final LogMessage lm = (LogMessage)rm.getMessage();
        // Applies only when no specific show rule exists, as computed in the constructor.
        if(mShowAllButDbg)
            return lm.getLogModule() != StandardLogModule.DBG;

        if(mShowLevels.contains(lm.getLogLevel()))
            return true;
        if(mShowModules.contains(lm.getLogModule().getName()))
            return true;
        if(mShowMsgs.contains(lm.getMsgIdent()))
            return true;
        // With specific show rules, SYS module messages pass even when no listed level, module or
        // ident matches.
        if(lm.getLogModule() == StandardLogModule.SYS)
            return true;
        return false;
    }

    private boolean hideMessage(final ReportMessage rm)
    {
        if(mNoHide)
            return false;

        if(!(rm.getMessage() instanceof LogMessage))
            return false;
        final LogMessage lm = (LogMessage)rm.getMessage();
        if(mHideLevels.contains(lm.getLogLevel()))
            return true;
        if(mHideModules.contains(lm.getLogModule().getName()))
            return true;
        if(mHideMsgs.contains(lm.getMsgIdent()))
            return true;
        return false;
    }

    private static boolean isValidMsgIdent(final String msgId)
    {
        if(msgId == null || msgId.length() != MSG_IDENT_LEN)
            return false;
        try
        {
            // The part after the three-character module must parse as an int; Integer.parseInt
            // also takes a sign, so ABC-123 counts as valid.
            Integer.parseInt(msgId.substring(MSG_MODULE_LEN));
        }
        catch(NumberFormatException e)
        {
            return false;
        }
        return true;
    }

}
