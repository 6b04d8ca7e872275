/*
 * Command-line tool that resends mails stored as entries of a zip file through MailServer. execute
 * parses the -i, -z and -m options and loads the profile into a Configuration. It then starts
 * MailServer with that configuration and uses a MailLogReader on the zip to pick the entries
 * selected by the mail ID, sending each one without retry. The reader is terminated and MailServer
 * shut down in nested finally blocks, so both happen even when a send fails. The first failing
 * entry aborts the remaining ones.
 */
package com.brirodor.server.tools;

import com.elsatra.common.SysTool;
import com.elsatra.profile.Profile;
import com.brirodor.server.mail.MailLogReader;
import com.brirodor.server.mail.MailObject;
import com.brirodor.server.mail.MailServer;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;

import javax.mail.MessagingException;

public class MailLogSender extends AbstractTool {

    //-------------------------------------------------------------------------
    // C o n s t a n t s

    private static final String DEF_INI_FILE = "MailLog.ini";
    /**
     * Profile keys: To is the recipient handed to the reader for every mail, and NewDate (default
     * false) makes every resent mail carry the current time as its date.
     */
    private static final String KEY_TO = "To";
    private static final String KEY_NEW_DATE = "NewDate";

    //-------------------------------------------------------------------------
    // M e t h o d s

    public static void main(String[] args) {
        main(MailLogSender.class, args);
    }

    @Override
    protected void execute(String[] args) throws ConfigurationException, ExecutionException {

        String iniFileName = DEF_INI_FILE;
        String zipFileName = null;
        // Stays 0 when -m is absent, which selects the last entry of the zip.
        long mailId = 0;
        String par = null;

        if (args != null) {
            for (String arg : args) {
                // Every argument must be a dash, an option letter and at least one more character,
                // so a bare "-z" or "-m" is rejected here.
                if (arg == null || arg.length() <= 2 || arg.charAt(0) != '-') {
                    throw new ConfigurationException("invalid argument: " + arg);
                }
                switch (arg.charAt(1)) {
                    case 'i':
                        iniFileName = SysTool.trim2Null(arg.substring(2));
                        break;
                    case 'm':
                        par = SysTool.trim2Null(arg.substring(2));
                        try {
                            // The ID is parsed as hexadecimal and may be negative: "-m1A" gives
                            // 26, and "-m-1" gives -1, which later selects all entries.
                            mailId = Long.parseLong(par, 16);
                        } catch (NumberFormatException e) {
                            throw new ConfigurationException("invalid MailId argument: " + arg);
                        }
                        break;
                    case 'z':
                        zipFileName = SysTool.trim2Null(arg.substring(2));
                        break;
                    default:
                        throw new ConfigurationException("invalid argument: " + arg);
                }
            }
        }

        // Check if ZipFileName argument exists.

        if (zipFileName == null) {
            throw new ConfigurationException("missing ZipFileName argument");
        }

        // Check if ZipFileName argument is valid.

        File zipFile = new File(zipFileName);

        // Only existence is checked here; failures opening or reading the zip surface later as
        // IOException.
        if (!zipFile.exists()) {
            throw new ConfigurationException("invalid ZipFileName argument: " + zipFileName + " does not exist");
        }

        // Read ToolConfig.

        try {

            Configuration cfg = Configuration.valueOf(new Profile(iniFileName), "");
            String to = cfg.getTrimmedValue(KEY_TO);
            boolean newDate = cfg.getValue(KEY_NEW_DATE, false);

            // MailServer must be started before MailServer.getInstance is used in the loop; the
            // matching shutdown runs in the outer finally.
            MailServer.startup(cfg);

            try {

                MailLogReader reader = new MailLogReader(zipFile);

                try {

                    String entryPrefix = reader.getEntryName(mailId);
                    // matchingOnly becomes true only for a negative ID (send all); it is passed to
                    // getZipEntries together with the prefix.
                    boolean matchingOnly = false;

                    if (mailId > 0) {
                        logInfo("sending mail entry '" + zipFile + "/" + entryPrefix + "' ...");
                    } else if (mailId < 0) {
                        logInfo("sending all mail entries in '" + zipFile + "' ...");
                        matchingOnly = true;
                    } else {
                        logInfo("sending last mail entry '" + zipFile + "/" + entryPrefix + "' ...");
                    }

                    List<ZipEntry> zipEntries = reader.getZipEntries(entryPrefix, matchingOnly);

                    for (ZipEntry zipEntry : zipEntries) {
                        try {
                            MailObject mo = reader.read(zipEntry, to);
                            // A stored mail without a date always gets the current time, even when
                            // NewDate is false.
                            if (newDate || mo.getDate() == null) {
                                mo.setDate(new Date());
                            }
                            // One attempt per mail; any of the exceptions below wraps the entry
                            // name into an ExecutionException and leaves later entries unsent.
                            MailServer.getInstance().sendWithoutRetry(mo);
                        } catch (IOException e) {
                            throw new ExecutionException(String.format("sending '%s' failed: %s", zipEntry, e.getMessage()));
                        } catch (ParseException e) {
                            throw new ExecutionException(String.format("sending '%s' failed: %s", zipEntry, e.getMessage()));
                        } catch (IllegalArgumentException e) {
                            throw new ExecutionException(String.format("sending '%s' failed: %s", zipEntry, e.getMessage()));
                        } catch (MessagingException e) {
                            throw new ExecutionException(String.format("sending '%s' failed: %s", zipEntry, e.getMessage()));
                        }
                    }

                    // Reaching this point means every selected entry was sent, so the entry count
                    // equals the number of mails sent.
                    int mails = zipEntries.size();

                    if (mails == 0) {
                        logInfo("no mails sent");
                    } else if (mails == 1) {
                        logInfo("one mail sent");
                    } else {
                        logInfo(String.format("%,d mails send", mails));
                    }

                } finally {
                    reader.terminate();
                }
            } finally {
                MailServer.shutdown();
            }

        } catch (ParseException e) {
            throw new ConfigurationException(e.getMessage());
        } catch (IOException e) {
            throw new ExecutionException(e.getMessage());
        } catch (InterruptedException e) {
            throw new ExecutionException("interrupted");
        }
    }

    @Override
    protected void printUsage() {
        logInfo("Sends mails previously stored in *.zip files by MailServer.");
        logInfo();
        logInfo("java -classpath lib/rss.jar " + MailLogSender.class.getName() + " [-i<Profile>] -z<ZipFile> [-m<Mail-ID>]");
        logInfo();
        logInfo("<Profile>  = Name and (relative) path of the tool initialisation file (default=" + DEF_INI_FILE + ").");
        logInfo("<ZipFile>  = Name and (relative) path to the *.zip file containing the mail that shall be send.");
        logInfo("<Mail-ID>  = Each mail in a <Zipfile> has a unique hexadecimal ID starting with 1 for the first, 2 for the second mail and so on. If omitted the last mail in the <ZipFile> will be send, if set to -1 all mails in the <ZipFile> will be read and send.");
    }
}
