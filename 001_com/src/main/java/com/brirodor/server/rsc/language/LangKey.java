package com.brirodor.server.rsc.language;

/**
 * List of ids used as keys to find messages in language resource files.
 * 
 * The messages looked up with these ids are used for various purposes. They are either used
 * <ul>
 * 	<li>to translate a {@link Warning warning},</li>
 * 	<li>to get the message for a {@link ComplexMessageException},</li>
 * 	<li>to translate an {@link MessageException exception},</li>
 * 	<li>to translate an error code to a printable description string,</li>
 * 	<li>or the be used directly in some java source code without subsequent translation.</li>
 * </ul>
 */
/*
 * in case a new id is added here, it also need to get a default message entry in
 * the default language resource file "English.lang" with the same id as found here
 */
public class LangKey {

	/*
	 * ERRORS
	 */
	/** login to the Server failed, no funtionality has been assigned */
	public static final String SRV_LOGIN_FAILED = "SrvLoginFailed";
	/** invalid Xml options are passed */
	public static final String SRV_INVALID_XML = "SrvInvalidXml";
	/** an operation could not be completed in the Server */
	public static final String SRV_OPERATION_FAILED = "SrvOperationFailed";
	
	/** first part of a message, which asks the user to an interative password change: "Your password"  */
	/* has to be taken together with a LANG_SET_PASSWORD message */
	/* example: "<CHG_SAVE_PASSWORD></CHG_SAVE_PASSWORD> <CHG_SET_PASSWORD></CHG_SET_PASSWORD>" */
	public final static String CMD_CHG_PASSWORD = "CmdChangePassword";
	/** the password of the current user has expired */
	public final static String CMD_PASSWORD_EXPIRED = "CmdPasswordExpired";
	
	/** the command which was sent to the Server is invalid */
	public final static String CFG_INVALID_CMD = "CfgInvalidCmd";
	/** message when MessageMover requests a transfer */
	public final static String CFG_SKIP_MESSAGE = "CfgSkipMessage";
	
	
	/** project does not exist any more */
	public final static String PRJ_NOT_FOUND = "PrjNotFound";
	/** could not create ZIP archive for exported project */
	public final static String PRJ_CREATE_ARCHIVE = "PrjCreateArchive";
	/** could not load project data */
	public final static String PRJ_ACCESS_DATA = "PrjAccessData";
	/** could not load project ZIP file */
	public final static String PRJ_ZIP_NOT_FOUND = "PrjZipNotFound";
	/** the server does not support this operation */
	public final static String PRJ_NOT_SUPPORTED = "PrjNotSupported";
	/** an operation could not be completed */
	public final static String PRJ_OPERATION_FAILED = "PrjOperationFailed";
	/** a property is missing in the project Map */
	public final static String PRJ_NO_PROPS = "PrjNoProps";
	/** an unexpected Client commnicates with the server */
	public final static String PRJ_WRONG_CLIENT = "PrjWrongClient";
	/** wrong project view is used */
	public final static String PRJ_WRONG_PROJECT_VIEW = "PrjWrongProjectView";
	/** project was uploaded in non-UI view but should be committed into UI view */
	public final static String PRJ_WARN_UPLOADED_IN_OTHER_VIEW = "PrjWarnUploadedInOtherView";
	/** the passed project data could not be deserialized */
	public final static String PRJ_DESERIALIZE_ERROR = "PrjDeserializeError";
	/** a project with the given title already exists */
	public final static String PRJ_ALREADY_EXISTS = "PrjAlreadyExists";
	/** the passed matrix data is invalid */
	public final static String PRJ_INVALID_MATRIX = "PrjInvalidMatrix";
	/** there is no such operational revision */
	public final static String PRJ_TOO_FEW_OP_REVISIONS = "PrjTooFewOpRevisions";
	/** there is already the maximum number of operational revisions */
	public final static String PRJ_TOO_MANY_OP_REVISIONS = "PrjTooManyOpRevisions";

	/** in order to create a new operational revision, the oldest operational revision has to be archived */
	public final static String PRJ_WARN_ARCHIVE_OLDEST = "PrjWarnArchiveOldest";
	/** the oldest operational revision could not be archived */
	public final static String PRJ_WARN_ARCHIVE_OLDEST_FAILED = "PrjWarnArchiveOldestFailed";
	/** the io interface in the commit might be different form the one originally used */
	public final static String PRJ_DIFFERENT_IO_INTERFACE = "PrjDifferentIOInterface";
	
	/** the operational revision was modified concurrently */
	public final static String PRJ_CONCURRENT_MODIFICATION = "PrjConcurrentModification";
	/** the operational revision has been uploaded as Challenger Revision */
	public final static String PRJ_UPLOADED_AS_CHALLENGER = "PrjUploadedAsChallenger";
	
	/** start of a Simulation, includes first part of the message "simulation results ("  */
	/* has to be taken together with one PRJ_SIMULATION_RESULT and one PRJ_SIMULATION_MORE message */
	public final static String PRJ_SIMULATION_STARTED = "PrjSimulationStarted";
	/** each simulation result from the start of the simulation, includes last part of the message ") " */
	public final static String PRJ_SIMULATION_RESULT = "PrjSimulationResult";
	/** a Simulation needs to be started to add a simulation result */
	public final static String PRJ_NO_SIMULATION_ALLOWED = "PrjNoSimulationAllowed";
	/** a result for a simulation could not be started */
	public final static String PRJ_CANNOT_START_SIMULATION = "PrjCannotStartSimulation";
	/** there was an internal simulation issue */
	public final static String PRJ_SIMULATION_INTERNAL_ERROR = "PrjSimulationInternalError";
	/** each simulation result from the start of the simulation, includes last part of the message ") " */
	public final static String PRJ_SIMULATION_MORE = "PrjSimulationMore";
	/** the operational revision does not contain any simulation, in this case we have the first simulation result notification */
	public final static String PRJ_EMPTY_SIMULATION = "PrjEmptySimulation";
	
	/** first part of a message, which asks the user to set a new password: "Please enter"  */
	/* has to be taken together with a LANG_SET_PASSWORD message */
	/* example: "<LANG_INIT_PASSWORD></LANG_INIT_PASSWORD> <LANG_SAVE_PASSWORD></LANG_SAVE_PASSWORD> <LANG_SET_PASSWORD></LANG_SET_PASSWORD>" */
	public final static String CHG_SAVE_PASSWORD = "ChgSavePassword";
	/** second part of a message, which asks the user to set a new password: "new password"  */
	/* has to be taken together with a LANG_INIT_PASSWORD message */
	/* example: "<LANG_INIT_PASSWORD></LANG_INIT_PASSWORD> <LANG_SAVE_PASSWORD></LANG_SAVE_PASSWORD> <LANG_SET_PASSWORD></LANG_SET_PASSWORD>" */
	public final static String CHG_SET_PASSWORD = "ChgSetPassword";
	/** second part of a message, which asks the user to verify the password a second time */
	/* has to be taken together with a LANG_INIT_PASSWORD and a LANG_CHG_PASSWORD message */
	public final static String CHG_VERIFY_PASSWORD = "ChgVerifyPassword";
	/** second part of a message, which tells the user that the typed password has an invalid syntax */
	/* has to be taken together with a LANG_INIT_PASSWORD message */
	public final static String CHG_INVALID_PASSWORD = "ChgInvalidPassword";
	/** third part of a message, contains the message "account deleted" */
	/* has to be taken together with LANG_INIT_PASSWORD, LANG_CHG_PASSWORD and LANG_CHG_ACCOUNT_DELETED messages */
	public final static String CHG_ACCOUNT_DELETED = "ChgAccountDeleted";
	/** this error code has to be used whenever the password change failed for internal reasons */
	public final static String CHG_INTERNAL_ERROR = "ChgInternalError";
	
	/** missing login password */
	public final static String USR_LOGIN_PASSWORD = "UsrLoginPassword";
	/** missing username when trying to login */
	public final static String USR_LOGIN_USERNAME = "UsrLoginUsername";
	/** missing new password */
	public final static String USR_CHANGE_PASSWORD = "UsrChangePassword";
	/** missing password when creating a new user */
	public final static String USR_EMPTY_PASSWORD = "UsrEmptyPassword";
	/** invalid password when creating a new user */
	public final static String USR_INVALID_PASSWORD = "UsrInvalidPassword";
	/** the new user has no expiry date */
	public final static String USR_EXPIRYDATE = "UsrExpiryDate";
	/** the new user has no misspelled password on first login attempt */
	public final static String USR_FAILCOUNTER = "UsrFailCounter";
	/** the new user has no no valid role name */
	public final static String USR_INVALID_ROLE = "UsrInvalidRole";
	/** a user with the same name already exists  */
	public final static String USR_EXISTS = "UsrExists";
	/** the password was typed using the wrong language keyboard */
	public final static String USR_VALID_SIGNS = "UsrValidSigns";
	/** the role which should be deleted is still in use and has to be associated with another user role first */
	public final static String USR_ROLE_IN_USE = "UsrRoleInUse";
	/** the user is still in use at the moment, it has to be logged out first */
	public final static String USR_IN_USE = "UsrInUse";
	/** the user which should be deleted no longer exists */
	public final static String USR_UNKNOWN = "UsrUnknown";
	/** user changes will only be applied during the next login to maintain password consistency */
	public final static String USR_CHANGES_ACTIVE_AT_NEXT_LOGIN = "UsrChangesActiveAtNextLogin";

	
	/** Ratio definition is invalid */
	public final static String SIM_INVALID_RATIO = "SimInvalidRatio";
	/** the given Simulation title is no longer unique */
	public final static String SIM_TITLE_EXISTS = "SimTitleExists";
	/** a condition term in the simulation is invalid */
	public final static String SIM_INVALID_CONDITION = "SimInvalidCondition";
	/** a Counter is used in a Ratio or parameter definition and needs to be removed there first */
	public final static String SIM_COUNTER_USED_IN_RATIO = "SimCounterUsedInRatio";
	/** a Counter is used in a Counter filter conditions or matcher settings and needs to be removed there first */
	public final static String SIM_COUNTER_USED_IN_COUNTER = "SimCounterUsedInCounter";
	/** the name of the Simulation contains an invalid characters */
	public final static String SIM_INVALID_SIMULATION = "SimInvalidSimulation";
	/** the mail server name is invalid */
	public final static String SIM_INVALID_MAIL_SERVER = "SimInvalidMailServer";
	/** the format of the email address is invalid */
	public final static String SIM_INVALID_EMAIL = "SimInvalidEmail";
	/** a Counter with the same name already exists*/
	public final static String SIM_COUNTER_EXISTS = "SimCounterExists";
	/** the simulation does not fit into the selected operational revision */
	public final static String SIM_SIMULATION_DOESNT_FIT = "SimSimulationDoesntFit";
	/** there is no defined Simulation in this operational revision */
	public final static String SIM_NO_DEFINED_SIMULATION = "SimNoDefinedSimulation";
	/** there is no chosen Simulation in this operational revision */
	public final static String SIM_NO_CHOSEN_SIMULATION = "SimNoChosenSimulation";
	/** a Counter definition is invalid */
	public final static String SIM_INVALID_COUNTER = "SimInvalidCounter";
	/** first part of a message with more details about an invalid Counter:  "new counters must have a title" */
	/* has to be taken together with a LANG_INVALID_COUNTER message */
	public final static String SIM_COUNTER_WITHOUT_TITLE = "SimCounterWithoutTitle";
	/** the variable used in a counter filter is no longer present in the Select */
	public final static String SIM_NO_SOURCE = "SimNoSource";
	/** the value used in a criterion is no longer valid */
	public final static String SIM_VALUE_NO_MORE_VALID = "SimValueNoMoreValid";
	/** the given Simulation was not found in the given revision */
	public final static String SIM_NOT_FOUND = "SimNotFound";
	/** the given Simulation command is invalid */
	public final static String SIM_INVALID_CMD = "SimInvalidCmd";
	/** invalid or duplicate counter title */
	public final static String SIM_COUNTER_INVALID_TITLE = "SimCounterInvalidTitle";
	/** invalid filter expression in Rawcount format */
	public final static String SIM_INVALID_FILTER = "SimInvalidFilter";
	/** the tenant is no longer valid */
	public final static String SIM_DELETED_TENANT = "SimDeletedTenant";
	
	/** first part of the text to show simulation result: "* Table" */
	/* has to be taken together with a LANG_SIM_RUN_PROCESSING_ERROR message */
	/* example: "<LANG_SIM_RUN_PROCESSING_TABLE></LANG_SIM_RUN_PROCESSING_TABLE> <LANG_SIM_RUN_PROCESSING_ERROR></LANG_SIM_RUN_PROCESSING_ERROR>" */
	public final static String SIM_RUN_PROCESSING_TABLE = "SimRunProcessingTable";
	/** second part of the text to show simulation result: "caused an error" */
	/* example: "<LANG_SIM_RUN_PROCESSING_TABLE></LANG_SIM_RUN_PROCESSING_TABLE> <LANG_SIM_RUN_PROCESSING_ERROR></LANG_SIM_RUN_PROCESSING_ERROR>" */
	public final static String SIM_RUN_PROCESSING_ERROR = "SimRunProcessingError";
	/** first part of the text to show simulation result: "* Table" */
	/* has to be taken together with a LANG_SIM_RUN_PROCESSING_ROWS message */
	/* example: "<LANG_SIM_RUN_PROCESSING_TABLE></LANG_SIM_RUN_PROCESSING_TABLE> <LANG_SIM_RUN_PROCESSING_ROWS></LANG_SIM_RUN_PROCESSING_ROWS>" */
	public final static String SIM_RUN_PROCESSING_ROWS = "SimRunProcessingRows";
	/** first part of the text to show simulation result: "* Simulation result:" */
	/* example: "<LANG_SIM_RUN_SIMULATION_RESULT></LANG_SIM_RUN_SIMULATION_RESULT>" */
	public final static String SIM_RUN_SIMULATION_RESULT = "SimRunSimulationResult";
	/** break part of the text to show simulation result: "* Detailed result:" */
	/* has to be taken together with a LANG_SIM_RUN_SIMULATION_END message */
	/* example: "<LANG_SIM_RUN_DETAILED_RESULT></LANG_SIM_RUN_DETAILED_RESULT> <LANG_SIM_RUN_SEE_DETAILED_RESULT></LANG_SIM_RUN_SEE_DETAILED_RESULT>" */
	public final static String SIM_RUN_DETAILED_RESULT = "SimRunDetailedResult";
	/** second part of the text to show simulation result: "see detailed result at end of simulation" */
	/* has to be taken together with a LANG_SIM_RUN_SIMULATION_DETAILED_RESULT message */
	/* example: "<LANG_SIM_RUN_DETAILED_RESULT></LANG_SIM_RUN_DETAILED_RESULT> <LANG_SIM_RUN_SEE_DETAILED_RESULT></LANG_SIM_RUN_SEE_DETAILED_RESULT>" */
	public final static String SIM_RUN_SEE_DETAILED_RESULT = "SimRunSeeDetailedResult";
	/** break part of the text to show simulation result: "* Simulation finished" */
	/* has to be taken together with a LANG_SIM_RUN_SIMULATION_RESULT message */
	/* example: "<LANG_SIM_RUN_SIMULATION_RESULT></LANG_SIM_RUN_SIMULATION_RESULT> <LANG_SIM_RUN_SIMULATION_END></LANG_SIM_RUN_SIMULATION_END>" */
	public final static String SIM_RUN_SIMULATION_END = "SimRunSimulationEnd";
	/** first part of the text to show simulation result: "will be transferred to" */
	/* has to be taken together with a LANG_SIM_RUN_DETAILED_RESULT and a LANG_SIM_RUN_SIMULATION_END message */
	/* example: "<LANG_SIM_RUN_DETAILED_RESULT></LANG_SIM_RUN_DETAILED_RESULT> <LANG_SIM_RUN_AT_EXIT></LANG_SIM_RUN_AT_EXIT>" */
	public final static String SIM_RUN_AT_EXIT = "SimRunAtExit";
	/** first part of the text to show simulation result: "* Simulation did not run" */
	/* has to be taken together with a LANG_SIM_RUN_SIMULATION_RESULT message */
	/* example: "<LANG_SIM_RUN_DETAILED_RESULT></LANG_SIM_RUN_DETAILED_RESULT> <LANG_SIM_RUN_SIMULATION_NO_SIMULATION></LANG_SIM_RUN_SIMULATION_NO_SIMULATION> <LANG_SIM_RUN_SIMULATION_END></LANG_SIM_RUN_SIMULATION_END>" */
	public final static String SIM_RUN_NO_SIMULATION = "SimRunNoSimulation";

	// commands and formatting
	/** first part of a message with placeholder "Simulation on 'key_value'" */
	/* has to be taken together with a LANG_SIM_RUN_DESC, LANG_SIM_RUN_TRX_NB and a LANG_SIM_RUN_DETAILS message */
	/* example: "<LANG_SIM_RUN_TEXT></LANG_SIM_RUN_TEXT> <LANG_SIM_RUN_DESC></LANG_SIM_RUN_DESC> <LANG_SIM_RUN_TRX_NB></LANG_SIM_RUN_TRX_NB> <LANG_SIM_RUN_DETAILS></LANG_SIM_RUN_DETAILS>" */
	public final static String SIM_RUN_TEXT = "SimRunText";//{0} = key_value
	/** third part of a message with further details: "'detail_value'"  */
	/* example: "<LANG_SIM_RUN_TEXT></LANG_SIM_RUN_TEXT> <LANG_SIM_RUN_DESC></LANG_SIM_RUN_DESC> <LANG_SIM_RUN_TRX_NB></LANG_SIM_RUN_TRX_NB> <LANG_SIM_RUN_DETAILS></LANG_SIM_RUN_DETAILS>" */
	public final static String SIM_RUN_DETAILS = "SimRunDetails";//{0} = detail_value ({1} = side_value)
	/** second part of a message with placeholder "job description will be added"  */
	/* has to be taken together with a LANG_SIM_RUN_TEXT message */
	/* example: "<LANG_SIM_RUN_TEXT></LANG_SIM_RUN_TEXT> <LANG_SIM_RUN_DESC></LANG_SIM_RUN_DESC> <LANG_SIM_RUN_TRX_NB></LANG_SIM_RUN_TRX_NB> <LANG_SIM_RUN_DETAILS></LANG_SIM_RUN_DETAILS>" */
	public final static String SIM_RUN_DESC = "SimRunDesc";
	/** first part of a message, that contains a complete Run description: "job with description 'Table' will be added of path '"  */
	/* has to be taken together with a LANG_SIM_RUN_DESC_3, a LANG_SIM_RUN_DESC_4 and a LANG_SIM_RUN_DESC_5 message */
	/* example: "<LANG_SIM_RUN_FULL_DESC_1></LANG_SIM_RUN_FULL_DESC_1> <LANG_SIM_RUN_FULL_DESC_2></LANG_SIM_RUN_FULL_DESC_2> <LANG_SIM_RUN_FULL_DESC_3></LANG_SIM_RUN_FULL_DESC_3> <LANG_SIM_RUN_FULL_DESC_4></LANG_SIM_RUN_FULL_DESC_4> <LANG_SIM_RUN_FULL_DESC_5></LANG_SIM_RUN_FULL_DESC_5>" */
	public final static String SIM_RUN_FULL_DESC_1 = "SimRunFullDesc1";
	/** second part of a message, that contains a complete Run description: "to Simulation with"  */
	/* example: "<SIM_RUN_FULL_DESC_1></SIM_RUN_FULL_DESC_1> <SIM_RUN_FULL_DESC_2></SIM_RUN_FULL_DESC_2> <SIM_RUN_FULL_DESC_3></SIM_RUN_FULL_DESC_3> <SIM_RUN_FULL_DESC_4></SIM_RUN_FULL_DESC_4> <SIM_RUN_FULL_DESC_5></SIM_RUN_FULL_DESC_5>" */
	public final static String SIM_RUN_FULL_DESC_2 = "SimRunFullDesc2";
	/** third part of a message, that contains a complete Run description: "'"  */
	/* example: "<SIM_RUN_FULL_DESC_1></SIM_RUN_FULL_DESC_1> <SIM_RUN_FULL_DESC_2></SIM_RUN_FULL_DESC_2> <SIM_RUN_FULL_DESC_3></SIM_RUN_FULL_DESC_3> <SIM_RUN_FULL_DESC_4></SIM_RUN_FULL_DESC_4> <SIM_RUN_FULL_DESC_5></SIM_RUN_FULL_DESC_5>" */
	public final static String SIM_RUN_FULL_DESC_3 = "SimRunFullDesc3";
	/** fourth part of a message, that contains a complete Run description: "matching keys of table"  */
	/* example: "<SIM_RUN_FULL_DESC_1></SIM_RUN_FULL_DESC_1> <SIM_RUN_FULL_DESC_2></SIM_RUN_FULL_DESC_2> <SIM_RUN_FULL_DESC_3></SIM_RUN_FULL_DESC_3> <SIM_RUN_FULL_DESC_4></SIM_RUN_FULL_DESC_4> <SIM_RUN_FULL_DESC_5></SIM_RUN_FULL_DESC_5>" */
	public final static String SIM_RUN_FULL_DESC_4 = "SimRunFullDesc4";
	/** fifth part of a message, that contains a complete Run description: "'"  */
	/* example: "<SIM_RUN_FULL_DESC_1></SIM_RUN_FULL_DESC_1> <SIM_RUN_FULL_DESC_2></SIM_RUN_FULL_DESC_2> <SIM_RUN_FULL_DESC_3></SIM_RUN_FULL_DESC_3> <SIM_RUN_FULL_DESC_4></SIM_RUN_FULL_DESC_4> <SIM_RUN_FULL_DESC_5></SIM_RUN_FULL_DESC_5>" */
	public final static String SIM_RUN_FULL_DESC_5 = "SimRunFullDesc5";
	/** second part of a message, that contains a Run description: "without transmission"  */
	/* has to be taken together with a LANG_SIM_RUN_TRX_NB message */
	/* example: "<LANG_SIM_RUN_TEXT></LANG_SIM_RUN_TEXT> <LANG_SIM_RUN_DESC></LANG_SIM_RUN_DESC> <LANG_SIM_RUN_TRX_NB></LANG_SIM_RUN_TRX_NB> <LANG_SIM_RUN_DETAILS></LANG_SIM_RUN_DETAILS>" */
	public final static String SIM_RUN_TRX_NB = "SimRunTrxNb";

	//should only occur when a revision is deleted while a simulation on this exact revision takes place
	public final static String SIM_NO_SIMULATION_ON_REVISION = "SimNoSimulationOnRevision";
	//should only occur when a simulation can not find similarities with the table used to add counters
	public final static String SIM_NO_INTERSECTION = "SimNoIntersection";
	//should only occur when trying to start a simulation without any client path configured
	public final static String SIM_NO_CLIENT_ID_VAR = "SimNoClientIdVar";
	//should only occur when a ratio counter is defined with a non numeric divider
	public final static String SIM_ABSOLUTE_RATIO_VALUE = "SimAbsoluteRatioValue";
	//should only occur when trying to define more than allowed CRITERIA_MAXGROUPBY group bys
	public final static String SIM_NB_GROUP_BY_VALUES = "SimNbGroupByValues";
	
	
	/*
	 * Client Path messages
	 */	
	public final static String CLT_SETACTIVE_DONE = "CltSetActiveDone";
	/**
	 * The string value, not the constant name, is what each language file uses under its Messages
	 * section. Renaming a value breaks every translation of it, while renaming the constant does
	 * not.
	 */
	public final static String CLT_SETACTIVE_PENDING = "CltSetActivePending";
	/**
	 * A key missing from the user's language falls back to the default language and then to the
	 * caller's default string, so a missing entry never fails the lookup.
	 */
	public final static String CLT_SETACTIVE_ERROR = "CltSetActiveError";
	/**
	 * Values must stay distinct; two constants sharing a value would also share one translation.
	 */
	public final static String CLT_MISSING_CLIENTNAME = "CltMissingClientName";
	public final static String CLT_MISSING_CLIENTPATH = "CltMissingClientPath";
	public final static String CLT_INVALID_CLIENTPATH = "CltInvalidClientPath";
	public final static String CLT_MISSING_VARIABLES = "CltMissingVariables";
	/**
	 * Placeholders in these messages use the ${N} syntax with a single digit, expanded by
	 * Language.expandMessage.
	 */
	public final static String CLT_DUPLICATE_CLIENT = "CltDuplicateClient";
	public final static String CLT_DUPLICATE_SEARCHNO = "CltDuplicateSearchNo";
	public final static String CLT_DUPLICATE_MAP = "CltDuplicateMap";	
	public final static String CLT_DELETE_VARIABLE_ERROR = "CltDeleteVariableError";
	public final static String CLT_UNKNOWN_COMMAND = "CltUnknownCommand";
	/**
	 * As with all keys here, a new constant in this group also needs an entry in the default
	 * language file.
	 */
	public final static String CLT_PERSIST_CONFIGURATION_ERROR = "CltPersistConfigurationError";	
	public final static String CLT_DELETE_WITH_SUB_ERROR = "CltDeleteWithSubError";
	public final static String CLT_DELETE_WITH_REF_ERROR = "CltDeleteWithRefError";
	public final static String CLT_CONCURRENT_DELETE = "CltConcurrentDelete";
	/**
	 * The class only holds constants; it is never instantiated.
	 */
	public final static String CLT_TENANT_ASSIGN_ERROR = "CltTenantAssignError";
	
	//hidden constructor
	private LangKey() {}

}
