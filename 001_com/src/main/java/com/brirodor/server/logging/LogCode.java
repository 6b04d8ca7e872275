/*
 * Catalogues the server's log messages as enum constants, each pairing a severity level, a module,
 * a message number and an optional printf-style format text. Every constant is built once, during
 * class initialisation, by the four-argument constructor. That constructor stores the four values
 * and turns the format text into a SimpleFormatter. Constants declared without a text go through
 * the three-argument constructor, which passes a null format. Callers read level, module, number
 * and formatter through the LogMessageDescription getters, and toString renders a catalogue line
 * from the same final fields.
 */
package com.brirodor.server.logging;

import static com.brirodor.server.logging.LogLevel.DEBUG;
import static com.brirodor.server.logging.LogLevel.ERROR;
import static com.brirodor.server.logging.LogLevel.FATAL;
import static com.brirodor.server.logging.LogLevel.INFO;
import static com.brirodor.server.logging.LogLevel.TRACE;
import static com.brirodor.server.logging.LogLevel.WARN;
import static com.brirodor.server.logging.StandardLogModule.API;
import static com.brirodor.server.logging.StandardLogModule.ATR;
import static com.brirodor.server.logging.StandardLogModule.DBG;
import static com.brirodor.server.logging.StandardLogModule.RSW;
import static com.brirodor.server.logging.StandardLogModule.SRV;
import static com.brirodor.server.logging.StandardLogModule.STA;
import static com.brirodor.server.logging.StandardLogModule.SYS;
import static com.brirodor.server.logging.StandardLogModule.USR;

import com.brirodor.shared.util.SimpleFormatter;

/**
 * The number in a constant's name is never read; only the third constructor argument sets the
 * message number. Several constants share the same module and number and differ only in level, so
 * lookups must go by constant, not by module and number. Declaration order fixes ordinal() and the
 * order of values(), and inserting constants in the middle shifts both.
 */
public enum LogCode
    implements LogMessageDescription
{
    /**
     * These four entries carry no format text. All four use module SYS and number 0, and only the
     * level tells them apart.
     */
    SYS_0000_FATAL ( FATAL, SYS, 0),
    SYS_0000_ERROR ( ERROR, SYS, 0),
    SYS_0000_WARN  ( WARN, SYS, 0),
    SYS_0000_INFO  ( INFO, SYS, 0),

    /**
     * Like the group above, these have no format text, and SYS_0001 is the INFO member of the
     * group despite lacking a level suffix. The first entry with a format text follows right after
     * them.
     */
    SYS_0001_FATAL ( FATAL, SYS, 1),
    SYS_0001_ERROR ( ERROR, SYS, 1),
    SYS_0001_WARN  ( WARN, SYS, 1),
    SYS_0001       ( INFO, SYS, 1),
    /**
     * The single placeholder is written for an integral value, here the elapsed milliseconds, so
     * the caller passes a number rather than preformatted text.
     */
    SYS_0002       ( INFO, SYS, 2, "startup finished in %,d ms"),
    SYS_0003       ( INFO, SYS, 3, "startup interrupted"),
    /**
     * This is a WARN among INFO neighbours. It takes no arguments, so its text is used as it
     * stands.
     */
    SYS_0004       ( WARN, SYS, 4, "bulk simulation cannot run without connection to BriroDor-Client"),
    SYS_0005       ( INFO, SYS, 5, "shutdown finished in %,d ms"),
    SYS_0006       ( FATAL, SYS, 6, "cannot initialize subsystems: %s"),
    SYS_0007       ( ERROR, SYS, 7, "unable to start any service"),
    /**
     * It takes two arguments in order. The literal newline between the placeholders puts the
     * second argument on its own line, so a multi-line value such as a stack trace starts below
     * the first.
     */
    SYS_0008       ( FATAL, SYS, 8, "%s - throws an uncaught exception\n%s"),
    SYS_0015       ( INFO, SYS, 15, "received %s, terminating system..."),

    /**
     * SYS_0017 and SYS_0018 form a success and failure pair. Only the failure entry has a
     * placeholder, for the cause text.
     */
    SYS_0017       ( INFO, SYS, 17, "successfully reloaded log4j.properties"),
    SYS_0018       ( ERROR, SYS, 18, "failed to reload log4j.properties: %s"),

    SYS_0019       ( INFO, SYS, 19, "successfully reloaded project configuration"),
    SYS_0020       ( ERROR, SYS, 20, "failed to reload project configuration: %s"),

    /**
     * It takes the port as a string placeholder, unlike the d-conversion numbers elsewhere.
     * SYS_0022 takes the port first and then the cause, and SYS_0023 takes the rejected port
     * value.
     */
    SYS_0021       ( INFO, SYS, 21, "Logging-Server started on port %s"),
    SYS_0022       ( ERROR, SYS, 22, "cannot start Logging-Server on port %s: %s"),
    SYS_0023       ( ERROR, SYS, 23, "invalid Logging-Server port: %s"),

    /**
     * The command receiver entries run from 31 to 37 with gaps. SYS_0034 and SYS_0036 quote the
     * command text in single quotes, while SYS_0035 and SYS_0037 take no argument.
     */
    SYS_0031        ( INFO, SYS, 31, "command receiver started on port %s"),
    SYS_0032        ( ERROR, SYS, 32, "could not start command receiver: %s"),
    SYS_0034        ( ERROR, SYS, 34, "received unknown command: '%s'"),
    SYS_0035        ( ERROR, SYS, 35, "no command received"),
    SYS_0036        ( ERROR, SYS, 36, "received not implemented command: '%s'"),
    SYS_0037        ( WARN,  SYS, 37, "received command while shutting down, command will not be processed"),

// forward commands
    SYS_0041        ( INFO, SYS, 41,"successfully processed command '%s' for service '%s'"),
    /**
     * It takes the command, then the service, then the cause. This is the same order as SYS_0041,
     * with the error text appended.
     */
    SYS_0042        ( ERROR, SYS, 42, "failed to process command '%s' for service '%s': %s"),

// reload logging configuration
    SYS_0051       ( INFO, SYS, 51, "successfully reloaded logging configuration"),
    /**
     * This pair duplicates the wording of SYS_0017 and SYS_0018 without naming a file, and uses
     * its own numbers 51 and 52.
     */
    SYS_0052       ( ERROR, SYS, 52, "failed to reload logging configuration: %s"),

// performance monitoring commands
    SYS_0061       ( INFO, SYS, 61, "successfully processed command '%s' for performance monitoring"),
    /**
     * The command goes first and the cause second, and the performance-monitoring target is fixed
     * in the text rather than passed as an argument.
     */
    SYS_0062       ( ERROR, SYS, 62, "failed to process command '%s' for performance monitoring: %s"),

// Module DBG
    DBG_TRACE        ( TRACE, DBG, 0),
    DBG_DEBUG        ( DEBUG, DBG, 0),
    DBG_INFO         ( INFO, DBG ,0),
    DBG_WARN         ( WARN, DBG, 0),
    DBG_ERROR        ( ERROR, DBG, 0),
    DBG_FATAL        ( FATAL, DBG, 0),

// Module SRV
    SRV_0000        ( WARN, SRV, 0),
    SRV_0001        ( WARN, SRV, 1),
    /**
     * SRV_0002 through SRV_0005 are meant to be logged together. The leading spaces and arrow in
     * 0003 to 0005 indent the unused sections and key and value pairs under the file line.
     * SRV_0004 takes the parameter name first and its value second.
     */
    SRV_0002        ( WARN, SRV, 2, "configuration file '%s' contains sections with unused parameters"),
    SRV_0003        ( WARN, SRV, 3, "  unused parameters in section [%s]"),
    SRV_0004        ( WARN, SRV, 4, "    ==> %s = '%s'"),
    SRV_0005        ( WARN, SRV, 5, "  unused section [%s]"),

    /**
     * It shares number 10 with no other SRV entry. The port is passed as a string argument.
     */
    SRV_0010        ( INFO, SRV, 10, "ReportServer started on port %s"),
    SRV_0011        ( INFO, SRV, 11, "service for BriroDor-Client running on port [%s]"),
    SRV_0013        ( FATAL, SRV, 13, "service for BriroDor-Client failed to start on port [%s], because of: %s"),
    SRV_0014        ( ERROR, SRV, 14),
    SRV_0015        ( INFO, SRV, 15),

    SRV_0021        ( INFO, SRV, 21, "starting WebServer..."),
    SRV_0022        ( INFO, SRV, 22, "WebServer started on port %s"),
    SRV_0023        ( FATAL, SRV, 23, "could not start WebServer: %s"),
    SRV_0024        ( INFO, SRV, 24, "[WebServer] user '%s' logged on"),
    SRV_0025        ( INFO, SRV, 25, "[WebServer] user '%s' login failed: %s"),
    SRV_0026        ( INFO, SRV, 26, "[WebServer] user '%s' logged out"),
    /**
     * SRV_0027 and SRV_0028 take three arguments: a bracketed source tag, the peer, and the
     * connection count after the change. They log at DEBUG, while the otherwise identical SRV_1725
     * and SRV_1726 log at INFO.
     */
    SRV_0027        ( DEBUG, SRV, 27, "[%s] new connection from %s, now %s connections"),
    SRV_0028        ( DEBUG, SRV, 28, "[%s] close connection from %s, now %s connections"),
    SRV_0032        ( ERROR, SRV, 32, "[%s] could not process command for host '%s' because of: %s"),
    SRV_0033        ( ERROR, SRV, 33, "[%s] error occurred: %s"),

    /**
     * SRV_0041, SRV_0042 and SRV_0051 consist of a lone placeholder. The caller supplies the full
     * message, and the entry only fixes level, module and number.
     */
    SRV_0041        ( DEBUG, SRV, 41, "%s"),
    SRV_0042        ( DEBUG, SRV, 42, "%s"),

    SRV_0051        ( DEBUG, SRV, 51, "%s"),

    /**
     * It takes four arguments: tag, property, old value, new value. The same wording recurs under
     * 0117/0118 and 1727/1728 with other numbers and, for 1728, a different level.
     */
    SRV_0062        ( ERROR, SRV, 62, "[%s] failed to change %s from %s to %s"),
    SRV_0063        ( INFO, SRV, 63, "[%s] changed %s from %s to %s"),

    SRV_0071        ( INFO, SRV, 71, "MailServer [%s:%s] started"),
    SRV_0072        ( INFO, SRV, 72, "MailServer [%s:%s] terminating..."),
    /**
     * After the host and port pair, the recipient is a string, and the attempt count is a
     * d-conversion, so it must be numeric.
     */
    SRV_0073        ( INFO, SRV, 73, "MailServer [%s:%s] successfully sent mail to '%s' at attempt %,d"),
    SRV_0074        ( ERROR, SRV, 74, "MailServer [%s:%s] %s"),
    SRV_0079        ( FATAL, SRV, 79, "MailServer [%s:%s] terminating because of fatal error: %s"),

    /**
     * Entries 91 to 97 all take the peer name as their first argument, and all but 91 append a
     * cause or count. SRV_0092 takes the count before the name, as its text shows.
     */
    SRV_0091        ( INFO, SRV, 91, "[CucRevisionMaster] cuc revision slave '%s' connected"),
    SRV_0092        ( INFO, SRV, 92, "[CucRevisionMaster] send all (%,d) cuc revisions to slave '%s'"),
    SRV_0093        ( ERROR, SRV, 93, "[CucRevisionMaster] cuc revision slave '%s' connection failed: %s"),
    SRV_0094        ( INFO, SRV, 94, "[CucRevisionMaster] started on port '%s'"),
    SRV_0095        ( ERROR, SRV, 95, "[CucRevisionMaster] terminating cuc revision slave '%s': %s"),
    SRV_0096        ( ERROR, SRV, 96, "[CucRevisionMaster] bad protocol for cuc revision slave '%s': %s"),
    SRV_0097        ( ERROR, SRV, 97, "[CucRevisionMaster] cuc revision slave '%s' disconnected: %s"),

    SRV_0107		( ERROR, SRV, 107, "could not load project config file: %s"),

    SRV_0111        ( WARN, SRV, 111, "service '%s': AccessControl is ignored when using SSL"),
    SRV_0112        ( FATAL, SRV, 112, "service '%s': terminating because of %s"),
    SRV_0113        ( WARN, SRV, 113, "service '%s': refused connection because of %s"),
    SRV_0115        ( WARN, SRV, 115, "service '%s': could not set socket options: %s"),
    SRV_0116        ( FATAL, SRV, 116, "service '%s': could not initialize SSL because of %s"),
    SRV_0117        ( ERROR, SRV, 117, "[%s] cannot change %s from %s to %s"),
    SRV_0118        ( INFO, SRV, 118, "[%s] changed %s from %s to %s"),
    /**
     * This expects five arguments in order: tag, client, local port, current connections and total
     * clients. SRV_0122 below drops the bracketed tag and takes only four.
     */
    SRV_0119        ( INFO, SRV, 119, "[%s] %s: connected with local port %s, now %s connections (total clients: %s)"),
    SRV_0120        ( INFO, SRV, 120, "[%s] %s: client was interrupted ok"),
    SRV_0121        ( FATAL, SRV, 121, "[%s] %s: client exception: %s"),
    /**
     * Unlike its neighbours, this text starts with the client rather than a bracketed tag, so
     * callers pass one argument fewer.
     */
    SRV_0122        ( INFO, SRV, 122, "%s: disconnected with local port %s, now %s connections (total clients: %s)"),
    SRV_0123        ( WARN, SRV, 123, "[%s] %s: client socket timeout"),
    SRV_0126        ( ERROR, SRV, 126, "[%s] %s: component exception: %s"),
    SRV_0127        ( INFO, SRV, 127, "[%s] %s: %s"),

    /**
     * SRV_0131 to SRV_0133 take the remote host and port as two separate placeholders joined by a
     * colon inside quotes. SRV_0133 appends the cause after them.
     */
    SRV_0131        ( INFO, SRV, 131, "[%s] %s: successfully connected to '%s:%s', now %s connections"),
    SRV_0132        ( INFO, SRV, 132, "[%s] %s: disconnected from '%s:%s', now %s connections"),
    SRV_0133        ( ERROR, SRV, 133, "[%s] %s: could not connect to '%s:%s' because of: %s"),
    SRV_0134        ( INFO, SRV, 134, "[%s] %s: terminating..."),

    SRV_0151        ( ERROR, SRV, 151, "[%s] error while processing: %s"),
    SRV_0152        ( INFO, SRV, 152, "[%s] interrupted while processing"),
    /**
     * The text is just a tag and a free message, so the FATAL level here comes entirely from the
     * constant and not from the text.
     */
    SRV_0153        ( FATAL, SRV, 153, "[%s] %s"),
    SRV_0154        ( INFO, SRV, 154, "[%s] processed at %s while scheduled for %s (maybe due to daylight saving time). Rescheduling..."),
    SRV_0155        ( INFO, SRV, 155, "[%s] rescheduled successfully"),

    /**
     * It takes three values: the tag, the actual processing time and the scheduled time. SRV_0155
     * reports the outcome with only the tag.
     */
    SRV_0161        ( FATAL, SRV, 161, "%s"),

    /**
     * SRV_0821 to SRV_0825 embed newlines and list-style dashes so that each access path lands on
     * its own line. SRV_0822 and SRV_0824 take two provider names and two paths.
     */
    SRV_0821        ( WARN,  SRV, 821,  "detected deadlock-prone project configuration regarding LocalVar provider '%s'. Please use MultiLocalVar plug-in for multiple read/write accesses to the same provider:\n - %s"),
    SRV_0822        ( WARN,  SRV, 822,  "detected deadlock-prone project configuration between LocalVar providers '%s' and '%s'. Please reorder the read/write accesses to these providers:\n - %s\n - %s"),
    /**
     * The leading placeholder has no space after it, so whatever prefix the caller passes, such as
     * an empty string or a context followed by a separator, is glued directly to the word dynamic.
     * SRV_0824 and SRV_0825 follow the same pattern.
     */
    SRV_0823        ( WARN,  SRV, 823,  "%sdynamic call to project '%s' induces a deadlock-prone project configuration regarding LocalVar provider '%s'. Please use MultiLocalVar plug-in in the same project for multiple read/write accesses to the same provider:\n - %s"),
    SRV_0824        ( WARN,  SRV, 824,  "%sdynamic call to project '%s' induces a deadlock-prone project configuration between LocalVar providers '%s' and '%s'. Please reorder the read/write accesses to these providers:\n - %s\n - %s"),
    SRV_0825        ( WARN,  SRV, 825,  "%scould not perform LocalVar deadlock detection for dynamic call to project '%s': could not find LocalVarDeadlockCheck instance for revision %s of project configuration (current revisions = %s)"),

    /**
     * The provider lifecycle entries 991 to 996 mirror the service entries 1001 to 1006, and each
     * takes the name first, plus a cause for the FATAL ones.
     */
    SRV_0991        ( INFO, SRV, 991, "provider '%s' started successfully"),
    SRV_0992        ( FATAL, SRV, 992, "could not start provider '%s': %s"),
    SRV_0993        ( INFO, SRV, 993, "provider '%s' interrupted while starting"),

    SRV_0994        ( INFO, SRV, 994, "provider '%s': terminating ..."),
    SRV_0995        ( INFO, SRV, 995, "provider '%s' terminated"),
    SRV_0996        ( FATAL, SRV, 996, "could not terminate provider '%s': %s"),

    /**
     * It has no format text, so toString prints question marks for it.
     */
    SRV_1000        ( INFO, SRV, 1000),

    /**
     * SRV_1001 to SRV_1009 each take the service name as the first argument. Only 1002 and 1006
     * add a cause, and 1007 and 1008 are WARN checks for starting a running service or stopping an
     * idle one.
     */
    SRV_1001        ( INFO, SRV, 1001, "service '%s' started successfully"),
    SRV_1002        ( FATAL, SRV, 1002, "could not start service '%s': %s"),
    SRV_1003        ( INFO, SRV, 1003, "service '%s' interrupted while starting"),
    SRV_1004        ( INFO, SRV, 1004, "service '%s': terminating ..."),
    SRV_1005        ( INFO, SRV, 1005, "service '%s' terminated"),
    SRV_1006        ( FATAL, SRV, 1006, "could not terminate service '%s': %s"),
    SRV_1007        ( WARN, SRV, 1007, "service '%s' is already running"),
    SRV_1008        ( WARN, SRV, 1008, "service '%s' is not running"),
    SRV_1009        ( INFO, SRV, 1009, "service '%s' initialized successfully (manual startup configured)"),

    /**
     * SRV_1013 takes the plugin before the project. Every other entry in this group takes a single
     * project or section name, or none at all.
     */
    SRV_1010        ( INFO, SRV, 1010, "initializing server project '%s' ..."),
    SRV_1011        ( FATAL, SRV, 1011, "invalid server project '%s': %s"),
    SRV_1012        ( FATAL, SRV, 1012, "invalid project section [%s]: %s"),
    SRV_1013        ( INFO, SRV, 1013, "plugin '%s' on project '%s' initialized successfully"),
    SRV_1014        ( INFO, SRV, 1014, "server project '%s' interrupted while initializing"),
    SRV_1015        ( INFO, SRV, 1015, "server project '%s' initialized successfully"),
    SRV_1017        ( INFO, SRV, 1017, "terminating server project pool ..."),
    SRV_1018        ( INFO, SRV, 1018, "loading project configuration file ..."),
    SRV_1019        ( INFO, SRV, 1019, "loaded project configuration file successfully"),
    SRV_1020        ( INFO, SRV, 1020, "unloaded server project '%s'"),

// Plug-in logging
    SRV_1021_FATAL  (FATAL, SRV, 1021),
    SRV_1021_ERROR  (ERROR, SRV, 1021),
    SRV_1021_WARN   (WARN, SRV, 1021),
    SRV_1021_INFO   (INFO, SRV, 1021),
    SRV_1021_DEBUG  (DEBUG, SRV, 1021),

// handling cucs
    SRV_1030        ( INFO, SRV, 1030, "starting service to load cucs, monitoring directory '%s'"),
    /**
     * This takes three values: the scanned directory, the file suffix (shown after an asterisk)
     * and the cause in brackets. SRV_1032 and SRV_1035 take the suffix first and the directory
     * second.
     */
    SRV_1031        ( ERROR, SRV, 1031, "problem scanning %s for cucs (*%s): [%s]"),
    SRV_1032        ( INFO, SRV, 1032, "no cucs (*%s) found in: %s"),
    SRV_1033        ( INFO, SRV, 1033, "loading cuc %s failed, moving file to bad directory and restoring last version running of the cuc..."),
    SRV_1034        ( ERROR, SRV, 1034, "could not add cuc %s to cuc pool: %s"),
    SRV_1035        ( INFO, SRV, 1035, "no new cucs (*%s) found in: %s"),
    SRV_1036        ( FATAL, SRV, 1036, "error during directory scan: %s"),

    SRV_1040        ( ERROR, SRV, 1040, "could not get system charset"),
    /**
     * SRV_1041 to SRV_1044 start with three spaces and pad their labels to one width, so the
     * details line up when logged in sequence. 1041 to 1043 take two values each, and 1044 takes
     * one.
     */
    SRV_1041        ( INFO, SRV, 1041, "   Cuc:          %s (%s)"),
    SRV_1042        ( INFO, SRV, 1042, "   Edited by:    %s at %s"),
    SRV_1043        ( INFO, SRV, 1043, "   Created with: %s - %s"),
    SRV_1044        ( INFO, SRV, 1044, "   Comment:      %s"),
    /**
     * SRV_1046, SRV_1048, SRV_1054 and SRV_1055 take a status word before the cuc name, as the
     * leading placeholder shows.
     */
    SRV_1046  		( INFO, SRV, 1046, "unloaded %s cuc '%s'"),
    SRV_1047  		( ERROR, SRV, 1047, "unloading cuc '%s' failed: %s"),
    SRV_1048  		( INFO, SRV, 1048, "loading %s cuc '%s' ..."),
    SRV_1050		( WARN, SRV, 1050, "the I/O interface definition of cuc '%s' changed (compared to '%s')"),
    SRV_1052  		( WARN, SRV, 1052, "unloaded last operational revision '%s'"),

    SRV_1054        ( INFO, SRV, 1054, "loading %s cuc '%s' done"),
    SRV_1055        ( ERROR, SRV, 1055, "loading %s cuc '%s' failed: %s"),
    SRV_1056        ( WARN, SRV, 1056, "[%s] on CUC [%s]: matrix variable [%s] has been modified"),
    SRV_1060        ( WARN, SRV, 1060, "no <%s> defined, using system default charset: %s"),
    SRV_1061        ( WARN, SRV, 1061, "the revision format of '%s' is deprecated. Please use a simple revision number instead"),
    SRV_1062        ( WARN, SRV, 1062, "invalid revision format '%s': use default revision number 0"),

    SRV_1065        ( INFO, SRV, 1065, "initializing service for cuc revision management, loading cuc revisions..."),
    /**
     * It expects five numeric arguments in order: elapsed milliseconds, then counts for
     * operational, rfp, challenger and archived revisions. Each is a d-conversion, so all must be
     * numbers.
     */
    SRV_1066        ( INFO, SRV, 1066, "loading cuc revisions done in %,d ms: %,d operational, %,d rfp, %,d challenger, %,d archived"),
    /**
     * SRV_1067 and SRV_1068 take the same three values, the limit, the cuc and the oldest
     * revision, and differ only in outcome.
     */
    SRV_1067        ( WARN, SRV, 1067, "reached MaxOperationalRevisions (%s) for cuc '%s' and successfully archived oldest operational revision (%s)"),
    SRV_1068        ( WARN, SRV, 1068, "reached MaxOperationalRevisions (%s) for cuc '%s' but could not archive oldest operational revision (%s)"),
    /**
     * It takes the cuc, the status the caller wanted, and the status found instead.
     */
    SRV_1069        ( WARN, SRV, 1069, "could not update status of cuc '%s' to %s because it has been concurrently updated to %s"),

    SRV_1077        ( WARN, SRV, 1077, "cannot delete CSV file '%s'"),
    SRV_1078        ( INFO, SRV, 1078, "zipping of CSV file '%s' successful"),
    SRV_1079        ( WARN, SRV, 1079, "zipping of CSV file '%s' failed: %s"),

    SRV_1101        ( WARN, SRV, 1101, "[%s] on project '%s': could not send email because of: missing address variable '%s'"),
    SRV_1102        ( INFO, SRV, 1102, "[%s] on project '%s': successfully sent email to '%s'"),
    SRV_1103        ( ERROR, SRV, 1103, "[%s] on project '%s': %s"),

    SRV_1111        ( INFO, SRV, 1111, "summary:\n  total fraud records: %s\n  matched fraud records: %s\n  unmatched fraud records: %s\n  bad fraud records: %s"),
    SRV_1123        ( ERROR, SRV, 1123, "[%s] statistical log generation failed: %s"),

    SRV_1170        ( INFO, SRV, 1170, "[%s] new database connection [%s]: %s (connections: %s)"),
    SRV_1171        ( INFO, SRV, 1171, "[%s] close database connection [%s]: %s (connections: %s)"),
    SRV_1172        ( WARN, SRV, 1172, "[%s] lost database connection [%s] (connections: %s)"),
    SRV_1173        ( WARN, SRV, 1173, "[%s] failed to connect, sleeping for %s milliseconds before retrying..."),
 	/**
 	 * It takes five values: tag, operation kind, error code, SQL state and message. The code and
 	 * state are quoted as strings.
 	 */
 	SRV_1174        ( ERROR, SRV, 1174, "[%s] %s error: code = '%s', SQL state = '%s': %s"),
    SRV_1175        ( ERROR, SRV, 1175, "[%s] create table failed: %s"),
    SRV_1176        ( ERROR, SRV, 1176, "[%s] alter table failed: %s"),
    SRV_1177        ( ERROR, SRV, 1177, "[%s] create index failed: %s"),
    SRV_1178        ( ERROR, SRV, 1178, "[%s] update failed: %s"),
    SRV_1179        ( ERROR, SRV, 1179, "[%s] connect to database failed: %s"),

    /**
     * The master is given as a host and port pair in every connection entry of this block, while
     * 1204 and 1210 take a revision and a cause instead.
     */
    SRV_1201        ( WARN, SRV, 1201, "[CucRevisionSlave] try to reconnect to cuc revision master '%s:%s'..."),
	SRV_1202        ( INFO, SRV, 1202, "[CucRevisionSlave] successfully connected to cuc revision master '%s:%s'"),
	SRV_1203        ( INFO, SRV, 1203, "[CucRevisionSlave] connection to cuc revision master '%s:%s' terminated"),
	SRV_1204        ( ERROR, SRV, 1204, "[CucRevisionSlave] error loading cached cuc revision '%s': %s"),
    SRV_1205        ( WARN, SRV, 1205, "[CucRevisionSlave] could not connect to cuc revision master '%s:%s'"),
    SRV_1207        ( INFO, SRV, 1207, "[CucRevisionSlave] loading cuc revisions from cache files..."),
    SRV_1208        ( INFO, SRV, 1208, "[CucRevisionSlave] %,d cuc revision(s) initially received from cuc revision master"),
    SRV_1209        ( INFO, SRV, 1209, "[CucRevisionSlave] %,d cuc revision(s) initially loaded from local cache"),
    SRV_1210        ( ERROR, SRV, 1210, "[CucRevisionSlave] failed to load cuc revision %s (%s): %s"),

    SRV_1220        ( INFO, SRV, 1220, "[%s] initializing..."),
    SRV_1221        ( FATAL, SRV, 1221, "[%s] cannot save local variable cache: %s"),
    /**
     * The d-conversion placeholders expect two numbers, first the skipped count and then the total
     * examined.
     */
    SRV_1222        ( INFO, SRV, 1222, "[%s] %,d empty variables from %,d skipped"),
    SRV_1223        ( INFO, SRV, 1223, "[%s] save local variable cache..."),
    SRV_1224        ( INFO, SRV, 1224, "[%s] local variable cache is unmodified - nothing to save"),
    /**
     * The trailing placeholder follows saved with no space, so the caller supplies any suffix
     * including its own leading space, or an empty string for none. SRV_1226 ends the same way.
     */
    SRV_1225        ( INFO, SRV, 1225, "[%s] %,d local memory variables saved%s"),
    SRV_1226        ( INFO, SRV, 1226, "[%s] %,d local memory variables loaded from cache, %,d outdated or empty variables skipped%s"),
    SRV_1227        ( INFO, SRV, 1227, "[%s] %,d local memory variables loaded from incremental backup"),
    SRV_1228        ( INFO, SRV, 1228, "[%s] %,d outdated variables from %,d removed"),
    SRV_1229        ( INFO, SRV, 1229, "[%s] shutdown local variable cache..."),
    /**
     * The entry index is a d-conversion and must be numeric.
     */
    SRV_1230        ( ERROR, SRV, 1230, "[%s] unexpected EOF found after entry %,d"),
    SRV_1232        ( WARN, SRV, 1232, "[%s] incomplete last entry in incremental backup files %s and .dat"),
    /**
     * SRV_1233 and SRV_1234 report the waiting-thread count after the change, at DEBUG level.
     */
    SRV_1233        ( DEBUG, SRV, 1233, "[%s] increased contention on key '%s', now %s thread(s) waiting for this key"),
    SRV_1234        ( DEBUG, SRV, 1234, "[%s] reduced contention on key '%s', now %s thread(s) waiting for this key"),

    SRV_1241        ( INFO, SRV, 1241, "successfully connected to logging server '%s:%s'"),
    SRV_1242        ( WARN, SRV, 1242, "cannot connect to logging server '%s:%s'"),
    SRV_1243        ( DEBUG, SRV, 1243, "cannot send to logging server '%s:%s'"),
    /**
     * The placeholder names the kind of socket, not an address.
     */
    SRV_1244        ( WARN, SRV, 1244, "could not set KeepAlive in %s socket"),

    /**
     * SRV_1261 and SRV_1267 share the same wording, but 1261 appends an extra placeholder after a
     * space.
     */
    SRV_1261        ( ERROR, SRV, 1261, "[%s] connection lost while reconnect is disabled %s"),
    SRV_1262        ( WARN, SRV, 1262, "[%s] connection lost, try to reconnect..."),
    SRV_1263        ( INFO, SRV, 1263, "[%s] reconnect successful"),
    SRV_1264        ( ERROR, SRV, 1264, "[%s] could not reconnect, number of reconnect attempts (%s) reached"),
    SRV_1265        ( ERROR, SRV, 1265, "[%s] reconnect failed for a listener because of: %s"),
    SRV_1266        ( ERROR, SRV, 1266, "[%s] error while processing message: %s"),
    SRV_1267        ( ERROR, SRV, 1267, "[%s] connection lost while reconnect is disabled"),
    /**
     * The s right after the d-conversion is plain text marking seconds, so the delay must be a
     * number. The last placeholder adds free detail.
     */
    SRV_1268        ( WARN, SRV, 1268, "[%s] could not reconnect, try to reconnect in %,ds %s..."),
    SRV_1269        ( ERROR, SRV, 1269, "[%s] could not reconnect because of: %s"),

    SRV_1281        ( INFO, SRV, 1281), // reusable for logging messages without prefix

	/**
	 * SRV_1282 to SRV_1284 have no bracketed tag. 1282 shows the unexpected data in brackets, and
	 * 1283 and 1284 take only a cause.
	 */
	SRV_1282        ( ERROR, SRV, 1282, "does not expect to receive any data, but received [%s]"),
	SRV_1283        ( FATAL, SRV, 1283, "unexpectedly finished because of: %s"),
	SRV_1284        ( FATAL, SRV, 1284, "could not write because of: %s"),

	/**
	 * SRV_1301 to SRV_1306 take the section name, except SRV_1305, which takes no argument.
	 */
	SRV_1301        ( INFO, SRV, 1301, "logging section [%s] reloaded"),
    SRV_1302        ( INFO, SRV, 1302, "logging section [%s] added"),
	SRV_1303        ( INFO, SRV, 1303, "logging section [%s] unmodified"),
	SRV_1304        ( INFO, SRV, 1304, "logging section [%s] deleted"),
	SRV_1305        ( INFO, SRV, 1305, "restored original logging configuration"),
	SRV_1306        ( ERROR, SRV, 1306, "logging section [%s] invalid"),

	SRV_1311        ( ERROR, SRV, 1311, "[WebServer] Cuc Details of '%s(%s)' can not be displayed because of: %s"),
	/**
	 * It takes five arguments: two name and revision pairs followed by the cause.
	 */
	SRV_1312        ( ERROR, SRV, 1312, "[WebServer] Cuc Diff of '%s(%s)' and '%s(%s)' can not be displayed because of: %s"),

// Plug-in HandleSCORE
	SRV_1401        ( INFO, SRV, 1401, "reading new file %s ..."),
	/**
	 * The file name comes first and the skipped entry count second, as a number. SRV_1403 and
	 * SRV_1404 follow the same order with an entry count and milliseconds.
	 */
	SRV_1402        ( INFO, SRV, 1402, "reading interrupted file %s, skipping %,d entries ..."),
	SRV_1403        ( INFO, SRV, 1403, "reading file %s was interrupted after %,d entries"),
	SRV_1404        ( INFO, SRV, 1404, "finished reading file %s in %,d ms"),

// Plug-in ISO15022
	SRV_1511        ( ERROR, SRV, 1511, "data format error at position %,d in incoming message: %s"),
	/**
	 * The variable name comes first and the numeric ISO index second. SRV_1522 below uses the same
	 * pair for the outgoing direction.
	 */
	SRV_1512        ( ERROR, SRV, 1512, "missing mandatory variable '%s' for ISO index %,d in incoming message"),
	SRV_1513        ( ERROR, SRV, 1513, "data format error in incoming message: %s"),
	SRV_1514        ( WARN, SRV, 1514, "no configuration for field '%s' in incoming message"),
	/**
	 * Both placeholders are strings: the declared length and the byte count reached.
	 */
	SRV_1515        ( ERROR, SRV, 1515, "invalid incoming message length '%s': already reached end of message after '%s' bytes"),

	SRV_1521        ( ERROR, SRV, 1521, "data format error in outgoing message: %s"),
	SRV_1522        ( ERROR, SRV, 1522, "missing mandatory variable '%s' for ISO index %,d in outgoing message"),

// Plug-in PunishBlockedAcct
    SRV_1601        ( INFO, SRV, 1601, "[%s] initializing..."),
	/**
	 * The count of loaded entries is numeric. SRV_1606 takes a total, an added count and a removed
	 * count, all three numeric.
	 */
	SRV_1602        ( DEBUG, SRV, 1602, "[%s] %,d reminder entries loaded from backup"),
	SRV_1603        ( INFO, SRV, 1603, "[%s] backup reminder entries..."),
	SRV_1604        ( INFO, SRV, 1604, "[%s] backup successful: %,d reminder entries saved"),
	SRV_1605        ( FATAL, SRV, 1605, "[%s] backup failed because of: %s"),
	SRV_1606        ( DEBUG, SRV, 1606, "[%s] %,d reminder entries loaded from incremental backup: %,d added and %,d removed"),

    /**
     * It takes four values: the numeric record index, the reason, and the current and matching
     * records. SRV_1612 keeps just the first two.
     */
    SRV_1611        ( WARN, SRV, 1611, "could not add record %,d to the list (skipping this record): %s (current record: %s, matching record: %s)"),
    SRV_1612        ( WARN, SRV, 1612, "could not add record %,d to the list (skipping this record): %s"),

// Plug-in REST-Monitoring
    SRV_1701        ( ERROR, SRV, 1701, "[%s] request failed: %s"),
    SRV_1702        ( INFO, SRV, 1702, "[%s] new connection from %s:%s"),
    SRV_1721        ( ERROR, SRV, 1721, "[%s] received request from unauthorized host: %s"),
    /**
     * SRV_1722 accepts GET and POST, while the similar RSW_1022 accepts only POST. The method is
     * passed as a string.
     */
    SRV_1722        ( ERROR, SRV, 1722, "[%s] received request with unsupported method: %s. Only GET and POST are accepted"),
    SRV_1723        ( ERROR, SRV, 1723, "[%s] could not process request from '%s': %s"),
    SRV_1724        ( ERROR, SRV, 1724, "[%s] %s"),
    SRV_1725        ( INFO, SRV, 1725, "[%s] new connection from %s, now %s connections"),
    SRV_1726        ( INFO, SRV, 1726, "[%s] close connection from %s, now %s connections"),
    SRV_1727        ( ERROR, SRV, 1727, "[%s] cannot change %s from %s to %s"),
    SRV_1728        ( DEBUG, SRV, 1728, "[%s] changed %s from %s to %s"),

    /**
     * Unlike SRV_1727 it omits the old value, so it takes three arguments rather than four.
     */
    SRV_1729        ( ERROR, SRV, 1729, "[%s] cannot change %s to %s"),

// Plug-in Kafka
    SRV_1801        ( INFO, SRV, 1801, "[%s] %s: connected to '%s', now %s message streams"),
    SRV_1802        ( INFO, SRV, 1802, "[%s] %s: disconnected from '%s', now %s message streams"),
    SRV_1803        ( ERROR, SRV, 1803, "[%s] %s: could not process Kafka message: %s"),
    SRV_1804        ( INFO, SRV, 1804, "[%s] %s: interrupted"),
    SRV_1805        ( FATAL, SRV, 1805, "[%s] %s: terminating because of: %s"),
    SRV_1806        ( ERROR, SRV, 1806, "[%s] %s: error while terminating: %s"),
    SRV_1807        ( WARN, SRV, 1807, "[%s] could not set offset of node '%s' to '%s': %s"),
    SRV_1808        ( INFO, SRV, 1808, "[%s] %s: received 'OffsetOutOfRange' error code, requesting for '%s' offset..."),
    SRV_1809        ( ERROR, SRV, 1809, "[%s] %s: received an old offset '%s' while expecting offsets from '%s'"),
    SRV_1810        ( ERROR, SRV, 1810, "[%s] %s: could not fetch data from '%s', looking for a new leading broker...: %s"),
    SRV_1811        ( ERROR, SRV, 1811, "[%s] %s: could not fetch data offset from '%s': %s"),
    SRV_1812        ( ERROR, SRV, 1812, "[%s] %s: error communicating with broker '%s' to find leader for [%s, %s]: %s"),
    SRV_1813        ( INFO, SRV, 1813, "[%s] %s: successfully found new leading broker '%s'"),
    /**
     * It takes six arguments: tag, label, the kind of offset, the offset, and the pair shown in
     * brackets.
     */
    SRV_1814        ( INFO, SRV, 1814, "[%s] %s: received '%s' offset '%s' for [%s, %s]"),

// Plug-in HandleFraudDataFromBriroDor
	SRV_1900        ( ERROR, SRV, 1900, "project '%s' aborted transaction because of: %s"),
	SRV_1901        ( WARN,  SRV, 1901, "project '%s': CUC [%s] not found"),
	SRV_1902        ( WARN,  SRV, 1902, "project '%s': CUC [%s] removed"),

// Plug-in AseEventDb
    SRV_2000        ( INFO, SRV, 2000),
    SRV_2001        ( FATAL, SRV, 2001, "[%s] on project '%s': failed to create a new case %s"),
    SRV_2002        ( INFO, SRV, 2002, "[%s] on project '%s': successfully created a new case %s"),
    SRV_2006        ( ERROR, SRV, 2006, "[%s] on project '%s': error while storing: %s"),
    SRV_2007        ( ERROR, SRV, 2007, "[%s] on project '%s': update of MarkLastRow failed for %s because of: %s"),
    SRV_2009        ( INFO, SRV, 2009, "[%s] on project '%s': queue (%s) is empty"),
    SRV_2010        ( INFO, SRV, 2010, "[%s] on project '%s': queue (%s) contains %,d entries, shutting down..."),
    /**
     * The doubled percent sign after the placeholder is printf notation for a literal percent
     * character and consumes no argument. The call therefore takes five values: tag, project,
     * queue, percentage and entry count.
     */
    SRV_2011        ( INFO, SRV, 2011, "[%s] on project '%s': queue (%s) reached %s%% (%,d entries) ..."),
    SRV_2012        ( INFO, SRV, 2012, "[%s] on project '%s': queue shutdown finished"),
    SRV_2013        ( ERROR, SRV, 2013, "[%s] on project '%s': cannot find create file '%s'"),
    SRV_2014        ( ERROR, SRV, 2014, "[%s] on project '%s': execute script failed because of: %s"),
    SRV_2015        ( INFO, SRV, 2015, "[%s] on project '%s': queue (%s) decreased to: %,d entries"),
    SRV_2016        ( INFO, SRV, 2016, "[%s] on project '%s': queue (%s) recovered to LowerBound: %,d"),
    SRV_2017        ( ERROR, SRV, 2017, "[%s] %s"),
    SRV_2018        ( ERROR, SRV, 2018, "[%s] on project '%s': queue consumer (%s) could not commit pendings: %s"),
    SRV_2019 		( WARN, SRV, 2019, "[%s] on project '%s': queue (%s) is busy!"),
    /**
     * It takes the numeric entry count fourth and the configured warn level fifth, as a string.
     */
    SRV_2020 		( WARN, SRV, 2020, "[%s] on project '%s': queue (%s) contains %,d entries - WarnLevel: %s"),

    /**
     * The d-conversions expect three numbers: the attempt made, the maximum attempts and the wait
     * in seconds. SRV_2042 takes attempts and seconds as two numbers.
     */
    SRV_2041        ( INFO, SRV, 2041, "[%s] on project '%s': %,d attempt (of %,d) failed, waiting %,d seconds for next attempt"),
    SRV_2042        ( INFO, SRV, 2042, "[%s] on project '%s': recovered from error after %,d attempts (%,d seconds)"),
    SRV_2043        ( ERROR, SRV, 2043, "[%s] on project '%s': %s"),

// Plug-in FileTransfer
    SRV_7006            (ERROR, SRV, 7006, "error creating semaphore file [%s]: %s"),
    SRV_7007            (INFO, SRV, 7007, "moved [%s] to [%s] (bad)"),
    SRV_7008            (ERROR, SRV, 7008, "cannot move [%s] to [%s] (bad): %s"),
    SRV_7009            (ERROR, SRV, 7009, "error processing [%s]: %s"),

// Module USR
    USR_0001       ( INFO, USR,     1, "User '%s' logged on"),
    USR_0002       ( INFO, USR,     2, "User '%s' logged out"),
    USR_0003       ( INFO, USR,     3, "User '%s' login failed"),
    USR_0004       ( INFO, USR,     4, "User '%s' change password successful"),
    USR_0005       ( INFO, USR,     5, "User '%s' change password failed"),
    USR_0006       ( INFO, USR,     6, "User '%s' password expired"),

    /**
     * USR_0081, USR_0161 and USR_0201 have identical text but distinct numbers. The number, not
     * the wording, identifies which one fired.
     */
    USR_0081       ( INFO, USR,    81, "User '%s' entered %s"),

    /**
     * Each action here has an even-numbered success entry and an odd-numbered failure entry, and
     * the failure entry appends colon failed. The argument lists are identical within each pair.
     */
    USR_0086	   ( INFO, USR,	   86, "User '%s' set '%s' as revision %s to ready for production"),
    USR_0087	   ( INFO, USR,    87, "User '%s' set '%s' as revision %s to ready for production: failed"),
    USR_0088	   ( INFO, USR,    88, "User '%s' rejected '%s' as revision %s to %s"),
    USR_0089	   ( INFO, USR,    89, "User '%s' rejected '%s' as revision %s to %s: failed"),
    USR_0090	   ( INFO, USR,	   90, "User '%s' confirmed '%s' as revision %s to %s"),
    USR_0091	   ( INFO, USR,    91, "User '%s' confirmed '%s' as revision %s to %s: failed"),
    USR_0092	   ( INFO, USR,    92, "User '%s' archived '%s' as revision %s from status %s"),
    USR_0093	   ( INFO, USR,    93, "User '%s' archived '%s' as revision %s from status %s: failed"),
    USR_0094	   ( INFO, USR,    94, "User '%s' deleted '%s' as revision %s from status %s"),
    USR_0095	   ( INFO, USR,    95, "User '%s' deleted '%s' as revision %s from status %s: failed"),

    USR_0161       ( INFO, USR,   161, "User '%s' entered %s"),

    USR_0201       ( INFO, USR,   201, "User '%s' entered %s"),
    /**
     * It takes the user, a kind, and a quoted name. The failure partner 0203 takes the same three.
     */
    USR_0202       ( INFO, USR,   202, "User '%s' created %s '%s'"),
    USR_0203       ( INFO, USR,   203, "User '%s' created %s '%s': failed"),
    USR_0204       ( INFO, USR,   204, "User '%s' changed %s '%s'"),
    USR_0205       ( INFO, USR,   205, "User '%s' changed %s '%s': failed"),
    USR_0206       ( INFO, USR,   206, "User '%s' deleted %s '%s'"),
    USR_0207       ( INFO, USR,   207, "User '%s' deleted %s '%s': failed"),
    USR_0208       ( INFO, USR,   208, "User '%s' set initial password for user '%s'"),
    USR_0209       ( INFO, USR,   209, "User '%s' set initial password for user '%s': failed"),

// Module ATR
    ATR_0082       ( INFO, ATR,    82, "User '%s' opened '%s' / revision %s / status %s"),
    ATR_0083       ( INFO, ATR,    83, "User '%s' opened '%s' / revision %s / status %s: failed"),
    ATR_0084       ( INFO, ATR,    84, "User '%s' uploaded '%s' with revision %s as challenger"),
    ATR_0085       ( INFO, ATR,    85, "User '%s' uploaded cuc: failed"),

    ATR_0095	   ( INFO, ATR,    95, "User '%s' started bulk simulation on '%s' / revision %s / status %s"),
    ATR_0096	   ( INFO, ATR,    96, "User '%s' started bulk simulation on '%s' / revision %s / status %s: failed"),

    /**
     * The wording equals USR_0208, but the module differs. The two entries are kept apart by
     * module and number.
     */
    ATR_0200       ( INFO, ATR,   200, "User '%s' set initial password for user '%s'"),
    /**
     * ATR_0201 and ATR_0202 add a fourth placeholder for extra detail after the name, unlike the
     * USR counterparts.
     */
    ATR_0201       ( INFO, ATR,   201, "User '%s' created %s '%s': %s"),
    ATR_0202       ( INFO, ATR,   202, "User '%s' changed %s '%s': %s"),
    ATR_0203       ( INFO, ATR,   203, "User '%s' deleted %s '%s'"),

// Module STA
    STA_0000       ( INFO, STA,    0),

// Module STA, Format 2
    STA_1801       ( DEBUG, STA,    1801),
    STA_1802       ( DEBUG, STA,    1802),
    STA_1803       ( DEBUG, STA,    1803),

// Module API
    API_0000       ( INFO, API,    0),

// Module RSW
    RSW_1001       ( INFO, RSW, 1001, "initializing service for BriroDor RuleManagement, loading RuleSets..."),
    RSW_1002       ( INFO, RSW, 1002, "loading RuleSets done: %s RuleSet(s)"),
    RSW_1003       ( INFO, RSW, 1003, "loading RuleSet '%s' ..."),
    RSW_1004       ( INFO, RSW, 1004, "   RuleSet:   %s"),
    RSW_1005       ( INFO, RSW, 1005, "   TenantId:  %s"),
    RSW_1006       ( INFO, RSW, 1006, "   Version:   %s"),
    RSW_1007       ( INFO, RSW, 1007, "loading RuleSet '%s' done"),
    RSW_1008       ( WARN, RSW, 1008, "loading RuleSet '%s' failed: %s"),

    /**
     * The two placeholders are joined with no separator, so the caller supplies the port and the
     * context path so they read as one string.
     */
    RSW_1020       ( INFO, RSW, 1020, "service for BriroDor RuleManagement running on port/context [%s%s]"),
    RSW_1021       ( FATAL, RSW, 1021, "service for BriroDor RuleManagement failed to start on port [%s], because of: %s"),
    RSW_1022       ( ERROR, RSW, 1022, "[%s] received request with unsupported method: %s. Only POST is accepted"),
    RSW_1023       ( ERROR, RSW, 1023, "[%s] received request with unsupported encoding: %s. Only UTF-8 is accepted"),
    RSW_1024       ( ERROR, RSW, 1024, "[%s] received request with invalid RuleSet: %s"),
    RSW_1025       ( FATAL, RSW, 1025, "[%s] could not terminate service: %s"),
    /**
     * It takes the tag, the received size and the limit.
     */
    RSW_1026       ( ERROR, RSW, 1026, "[%s] received request with too large content: %s bytes (max. %s bytes)"),
    RSW_1027       ( ERROR, RSW, 1027, "[%s] received request without content"),
    /**
     * The semicolon closes the list of constants. New entries must go before it, and the field and
     * method declarations that follow must stay after it.
     */
    RSW_1028       ( ERROR, RSW, 1028, "[%s] could not process request from '%s': %s");

    // End of enumeration

// member fields ///////////////////////////////////////////////////////////////////////////////////////////////////////

    private final LogLevel mLevel;
    private final LogModule mModule;
    private final int mMsgNr;
    private final String mMsgFormat;
    private final SimpleFormatter mMsgFormatter;

// static fields ///////////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * formatter used by toString method
   */
   private static final SimpleFormatter TOSTRING_FORMATTER =
        SimpleFormatter.valueOf("%1$s%2$4[0]s\t%3$s\t%4$s");

// constructors //////////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * constructor for LogCode without message format
   */
    private LogCode(LogLevel aLevel, LogModule aModule, int aMsgNr)
    {
        // It delegates with a null format, so toString falls back to question marks for these
        // entries.
        this(aLevel, aModule, aMsgNr, null);
    }

  /**
   * constructor for LogCode
   */
    private LogCode(LogLevel aLevel, LogModule aModule, int aMsgNr, String aMsgFormat)
    {
        // Level, module and number are stored without checks, and every constant passes non-null
        // values for the first two.
        mLevel = aLevel;
        mModule = aModule;
        mMsgNr = aMsgNr;
        mMsgFormat = aMsgFormat;
        // The formatter is created once per constant here and then shared by every caller of
        // getMsgFormatter.
        mMsgFormatter = SimpleFormatter.valueOf(aMsgFormat);
    }

// implementation of LogMessageDescription /////////////////////////////////////////////////////////////////////////////

  /**
   * @see LogMessageDescription#getLogLevel()
   */
    @Override
    public LogLevel getLogLevel()
    {
        // It returns the level fixed at construction.
        return mLevel;
    }

  /**
   * @see LogMessageDescription#getLogModule()
   */
    @Override
    public LogModule getLogModule()
    {
        // It returns the module passed in, which toString uses for its name.
        return mModule;
    }

  /**
   * @see LogMessageDescription#getMsgNr()
   */
    @Override
    public int getMsgNr()
    {
        // It returns the stored number, which can repeat across constants of the same module with
        // different levels.
        return mMsgNr;
    }

  /**
   * @see LogMessageDescription#getMsgFormatter()
   */
    @Override
    public SimpleFormatter getMsgFormatter()
    {
        // It returns the formatter built from the constant's format text when the enum was loaded.
        return mMsgFormatter;
    }

///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * @see java.lang.Object#toString()
   */
    @Override
    public String toString()
    {
        // It builds one tab-separated line from the module name and number, then the level, then
        // the raw format or question marks when the format is null. Because toString is
        // overridden, it no longer returns the constant name, so code needing a value accepted by
        // valueOf must use name() instead.
        return TOSTRING_FORMATTER.format(
            mModule.getName(), mMsgNr, mLevel,
            mMsgFormat == null ? "???" : mMsgFormat);
    }

// eof /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
}
