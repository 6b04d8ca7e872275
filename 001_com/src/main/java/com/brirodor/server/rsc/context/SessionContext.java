package com.brirodor.server.rsc.context;

import com.brirodor.server.multitenancy.Tenant;
import com.brirodor.server.rsc.core.MessageType;
import com.brirodor.server.rsc.language.Language;
import com.brirodor.server.rsc.user.User;
import com.brirodor.shared.compression.ByteFile;
import com.brirodor.shared.compression.TransportFile;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The state of one RSC session: the logged-in user and his language, the messages and files
 * collected for the next response, and scratch values of the commands.
 */
public class SessionContext {

	/** system property which turns off the warning about old client protocol versions */
	private static final String PROP_LENIENT_PROTOCOL = "com.brirodor.server.rsc.LenientOnProtocolVersion";

	/** first client protocol version with the separate upload command */
	private static final int NEW_UPLOAD_PROTOCOL_VERSION = 3;

	/** language of the session user */
	public Language mLang = Language.getDefaultLanguage();

	private User mUser = null;
	private int mClientProtocolVersion = 0;
	private Tenant mTenant = null;
	private SessionContextLocation mLocation = null;

	private final Map<MessageType, StringBuilder> mMessages = new EnumMap<MessageType, StringBuilder>(MessageType.class);
	private final List<ByteFile> mByteFiles = new ArrayList<ByteFile>();
	private final List<TransportFile> mFiles = new ArrayList<TransportFile>();
	private final Map<String, Object> mProperties = new HashMap<String, Object>();

	public static boolean isLenientOnProtocolVersion() {
		return Boolean.getBoolean(PROP_LENIENT_PROTOCOL);
	}

	public User getUser() {
		return mUser;
	}

	public void setUser(User user) {
		mUser = user;
	}

	public String getUsername() {
		return mUser == null ? User.UNKNOWN_USER : mUser.getName();
	}

	public int getClientProtocolVersion() {
		return mClientProtocolVersion;
	}

	public void setClientProtocolVersion(int version) {
		mClientProtocolVersion = version;
	}

	/**
	 * Clients before protocol version 3 upload revisions through the revision summary.
	 */
	public boolean useOldUpload() {
		return mClientProtocolVersion < NEW_UPLOAD_PROTOCOL_VERSION;
	}

	public void addFatal(String id, String msg, Object... args) {
		addMessage(MessageType.FATAL, id, msg, args);
	}

	public void addError(String id, String msg, Object... args) {
		addMessage(MessageType.ERROR, id, msg, args);
	}

	public void addWarning(String id, String msg, Object... args) {
		addMessage(MessageType.WARNING, id, msg, args);
	}

	public void addInfo(String id, String msg, Object... args) {
		addMessage(MessageType.INFO, id, msg, args);
	}

	public void addDebug(String id, String msg, Object... args) {
		addMessage(MessageType.DEBUG, id, msg, args);
	}

	/**
	 * Translates the message into the session language and appends it, on a new line, to the
	 * messages of its type.
	 */
	private synchronized void addMessage(MessageType type, String id, String msg, Object... args) {
		String text = (mLang == null) ? msg : mLang.getMessage(id, msg, args);
		if (text == null) return;
		StringBuilder sb = mMessages.get(type);
		if (sb == null) {
			mMessages.put(type, new StringBuilder(text));
		} else {
			sb.append('\n').append(text);
		}
	}

	/**
	 * Returns the collected messages per type and clears them.
	 */
	public synchronized Map<MessageType, String> getMessages() {
		Map<MessageType, String> messages = new EnumMap<MessageType, String>(MessageType.class);
		for (Map.Entry<MessageType, StringBuilder> entry : mMessages.entrySet()) {
			messages.put(entry.getKey(), entry.getValue().toString());
		}
		mMessages.clear();
		return messages;
	}

	public synchronized void add(TransportFile file) {
		mFiles.add(file);
	}

	/**
	 * Returns the byte files for the response, null if there are none.
	 */
	public synchronized ByteFile[] getByteFiles(boolean clear) {
		ByteFile[] files = mByteFiles.isEmpty() ? null : mByteFiles.toArray(new ByteFile[mByteFiles.size()]);
		if (clear) mByteFiles.clear();
		return files;
	}

	/**
	 * Returns the transport files for the response, null if there are none.
	 */
	public synchronized TransportFile[] getFiles(boolean clear) {
		TransportFile[] files = mFiles.isEmpty() ? null : mFiles.toArray(new TransportFile[mFiles.size()]);
		if (clear) mFiles.clear();
		return files;
	}

	public Tenant getTenant() {
		// the logged-in user's tenant until a command sets another
		return (mTenant == null && mUser != null) ? mUser.getTenant() : mTenant;
	}

	public void setTenant(Tenant tenant) {
		mTenant = tenant;
	}

	public boolean isLocation(SessionContextLocation location) {
		return mLocation == location;
	}

	public void setLocation(SessionContextLocation location) {
		mLocation = location;
	}

	public synchronized Object getProperty(String name) {
		return mProperties.get(name);
	}

	public synchronized void setProperty(String name, Object value) {
		if (value == null) {
			mProperties.remove(name);
		} else {
			mProperties.put(name, value);
		}
	}

}
