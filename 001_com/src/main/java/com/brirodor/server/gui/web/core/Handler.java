/*
 * Contract for web handlers: handleRequest answers one request given its session, request and
 * response, and terminate is a separate no-argument hook.
 */
package com.brirodor.server.gui.web.core;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public interface Handler
{
	void handleRequest( HttpSession session, HttpServletRequest req, HttpServletResponse rep )
			throws IOException;

	void terminate();
}
