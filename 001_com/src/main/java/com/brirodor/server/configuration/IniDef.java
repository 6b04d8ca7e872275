/*
 * Collects the file names and configuration key texts as string constants, grouped into one nested
 * class per section. Most nested classes give the section name in SECTION and the key names used
 * inside it; a few declare only SECTION, and AccessControl declares keys but no SECTION. Only the
 * string values matter to readers of the configuration, so changing a value changes which entry is
 * read, while renaming a constant does not.
 */
package com.brirodor.server.configuration;

public final class IniDef {

    /**
     * Ends with a slash so that plain concatenation works: CONFIG_DIR + DEF_PROJECT_CONFIG gives
     * "config/project.ini".
     */
    public static final String CONFIG_DIR = "config/";
    public static final String DEF_PROJECT_CONFIG = "project.ini";

    /**
     * Holds constants only, so no instance is created.
     */
    private IniDef() {
    }

	/**
	 * Declares keys but no SECTION; its ACCESS_CONTROL text "AccessControl" is the same as the
	 * ACCESS_CONTROL key in ConsumerServer, Client and ClientLogging.
	 */
	public static class AccessControl {
        /**
         * Key texts such as "BindAddress" and "Port" recur in several nested classes as separate
         * constants, so changing one copy leaves the others as they are.
         */
        public static final String BIND_ADDRESS = "BindAddress";
        public static final String HOST = "Host";
        public static final String PORT = "Port";
        public static final String USERNAME = "Username";
        public static final String PASSWORD = "Password";
        public static final String RECONNECT = "Reconnect";
        public static final String ACCESS_CONTROL = "AccessControl";
    }
	
	public static class GeneralSettings {
	    /**
	     * SECTION here and in the other nested classes holds the section name, while the other
	     * constants hold key names inside that section.
	     */
	    public static final String SECTION = "GeneralSettings";
	    public static final String SERVER_PORT = "ServerPort";
	    public static final String PROJECT_CONFIG = "ProjectConfig";
	    public static final String CALC_UNIT_CHARSET = "CalcUnitCharset";
        public static final String MDR_POLL_TIME = "MdrPollTime";
        public static final String MDR_DIR = "MdrDir";
        public static final String MDR_BAD_DIR = "MdrBadDir";
        public static final String CACHE_CAPACITY = "CacheCapacity";
        public static final String CACHE_EXPIRATION = "CacheExpiration";
        public static final String SHOW_ENVIRONMENT = "ShowEnvironment";
        /**
         * The text is "CustomerId"; keys are matched by this exact text, letter case included as
         * written.
         */
        public static final String CUSTOMER_ID = "CustomerId";
	}

	public static class CommandReceiver {
        public static final String SECTION = "CommandReceiver";
        public static final String PORT = "Port";
    }

	public static class ConsumerServer {
        public static final String SECTION = "ConsumerServer";
        public static final String ACCESS_CONTROL = "AccessControl";
        public static final String BIND_ADDRESS = "BindAddress";
        public static final String TCP_NODELAY = "TcpNoDelay";
        public static final String REUSE_ADDRESS = "ReuseAddress";
        public static final String KEEP_ALIVE = "KeepAlive";
        public static final String SOCKET_TIMEOUT = "SocketTimeout";
        public static final String SOCKET_SHUTDOWN_TIMEOUT = "SocketShutdownTimeout";
        public static final String INPUT_BUFFER = "InputBuffer";
        public static final String OUTPUT_BUFFER = "OutputBuffer";
        public static final String USE_SSL = "UseSSL";
        public static final String SSL_MUTUAL_AUTHENTICATION = "SSLMutualAuthentication";
        /**
         * Constant name and key text differ in case ("EotByte"); the text is what counts.
         */
        public static final String EOT_BYTE = "EotByte"; 
    }
    
	public static class Services {
        public static final String SECTION = "Services";
        public static final String MANUAL_STARTUP = "ManualStartup";
    }
    
	public static class Provider {
        /**
         * Declares only the section name and no key constants, like Languages, the logging
         * sections and StatisticMonitor.
         */
        public static final String SECTION = "Provider";
    }
    
	public static class CucRevisionMaster {
        public static final String SECTION = "CucRevisionMaster";
        public static final String BIND_ADDRESS = "BindAddress";
        public static final String PORT = "Port";
        public static final String STATUS = "Status";
    }
    
	public static class CucRevisionSlave {
        public static final String SECTION = "CucRevisionSlave";
        public static final String HOST = "Host";
        public static final String PORT = "Port";
        public static final String RECONNECT = "Reconnect";
        public static final String CACHE_DIR = "CacheDir";
    }
    
	public static class MailServer {
        public static final String SECTION = "MailServer";
        public static final String HOST = "Host";
        public static final String PORT = "Port";
        public static final String USERNAME = "Username";
        public static final String PASSWORD = "Password";
        public static final String FROM = "From";
        public static final String CHARSET = "Charset";
        public static final String XMAILER = "XMailer";
        /**
         * The constant name is shorter than its text; this key is "RepeatMailTime", and ATTEMPTS
         * below is "RepeatMailAttempts".
         */
        public static final String TIME = "RepeatMailTime";
        public static final String ATTEMPTS = "RepeatMailAttempts";
        public static final String USE_MAIL_LOG = "UseMailLog";
    }
    
	public static class Client {
        public static final String SECTION = "Client";
        public static final String ACCESS_CONTROL = "AccessControl";
        public static final String PORT = "Port";
        public static final String BIND_ADDRESS = "BindAddress";
        /**
         * Here too the name and the text differ: the key is "UserCfgDirBase".
         */
        public static final String USR_CONFIG_DIR = "UserCfgDirBase";
        public static final String INIT_PASSWD = "InitPassword";
        public static final String MAY_DEL_USER = "MayDeleteUser";
        public static final String MAY_DEL_ROLE = "MayDeleteRole";
        public static final String MAY_DEL_TENANT = "MayDeleteTenant";
        /**
         * The key text is "MayDeclineOwnCucRevision"; ARCH_ and DEL_ below follow the same pattern
         * for archive and delete.
         */
        public static final String DEC_OWN_CUC_REVISION = "MayDeclineOwnCucRevision";
        public static final String ARCH_OWN_CUC_REVISION = "MayArchiveOwnCucRevision";
        public static final String DEL_OWN_CUC_REVISION = "MayDeleteOwnCucRevision";
        public static final String MAX_LOGINS = "MaxInvalidLogins";
        public static final String MIN_PASSWD_LEN = "MinPasswordLength";
        /**
         * The key text is "PasswordHistory", not "History".
         */
        public static final String HISTORY = "PasswordHistory";
        public static final String PW_COMPLEXITY = "MinPasswordComplexity";
        public static final String MAX_IDLE_TIME = "MaxSessionIdleTime";
        public static final String DATABASES = "Databases";
        public static final String MIN_OP_REV = "MinOperationalRevisions";
        public static final String MAX_OP_REV = "MaxOperationalRevisions";
        public static final String AUTO_ARCHIVE = "AutoArchive";
        public static final String MAX_TRANSFER_SIZE = "MaxTransferSize";
        public static final String CUC_REVISION_DIR = "CucRevisionDir";
        /**
         * RSX_PHYSICAL_DELETION holds the key text "CucRevisionPhysicalDeletion".
         */
        public static final String RSX_PHYSICAL_DELETION = "CucRevisionPhysicalDeletion";
        public static final String PEER_CONFIRMATION = "PeerConfirmation";
    }

    public static class Rule {
	    public static final String SECTION = "Rule";
	    public static final String RULE_DIR = "RuleDir";
	    public static final String HTTP_SERVER = "HttpServer";
	    public static final String CONTEXT_PATH = "ContextPath";
	    public static final String MAX_CONTENT_LENGTH = "MaxContentLength";
    }

    public static class Languages {
        public static final String SECTION = "Languages";
    }

	public static class ConsoleLogging {
        public static final String SECTION = "ConsoleLogging";
    }

    public static class FileLogging {
        public static final String SECTION = "FileLogging";
    }

    public static class EmailLogging {
	    public static final String SECTION = "EmailLogging";
    }

    public static class EventLogging {
	    public static final String SECTION = "EventLogging";
    }

	public static class ClientLogging {
        public static final String SECTION = "ClientLogging";
        /**
         * Uses the same Host, Port, Username and Password texts as MailServer, kept apart only by
         * the section name.
         */
        public static final String HOST= "Host";
        public static final String PORT = "Port";
        public static final String USERNAME = "Username";
        public static final String PASSWORD = "Password";
        public static final String ACCESS_CONTROL = "AccessControl";
        public static final String BIND_ADDRESS = "BindAddress";
        public static final String TCP_NODELAY = "TcpNoDelay";
    }

	public static class RemoteLogging {
        public static final String SECTION = "RemoteLogging";
        public static final String HOST= "Host";
        public static final String PORT = "Port";
    }

	public static class LoggingServer {
        public static final String SECTION = "LoggingServer";
        public static final String BIND_ADDRESS = "BindAddress";
        public static final String PORT = "Port";
    }

	public static class PerformanceCounter {
        public static final String SECTION = "PerformanceCounter";
        /**
         * "AutoLogTime" is also a key in PerformanceMonitor; the two are separate entries in
         * different sections.
         */
        public static final String AUTO_LOG_TIME = "AutoLogTime";
        public static final String CHUNK = "Chunk";
    }

    public static class PerformanceMonitor {
	    public static final String SECTION = "PerformanceMonitor";
        public static final String ENABLE = "Enable";
        public static final String AUTO_LOG_TIME = "AutoLogTime";
    }

    public static class StatisticMonitor {
        public static final String SECTION = "StatisticMonitor";
    }

    public static class ClusterServer {
	    public static final String SECTION = "ClusterServer";
	    /**
	     * The ClusterServer keys hold only the names; their values are read elsewhere from this
	     * section.
	     */
	    public static final String MULTICAST_ADDR = "MulticastAddr";
	    public static final String MULTICAST_PORT = "MulticastPort";
	    public static final String MULTICAST_TTL = "MulticastTTL";
	    public static final String SENDER_PORT = "SenderPort";
	    public static final String CLUSTER_NODES = "ClusterNodes";

    }

}
