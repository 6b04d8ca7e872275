/*
 * Fully qualified key strings under which the session holds its user and profile.
 */
package com.brirodor.server.gui.web.core;

public class SessionAttributes
{
	public static final String USER = "com.brirodor.server.gui.web.core.SessionAttributes.USER";
	public static final String PROFILE = "com.brirodor.server.gui.web.core.SessionAttributes.PROFILE";
}
