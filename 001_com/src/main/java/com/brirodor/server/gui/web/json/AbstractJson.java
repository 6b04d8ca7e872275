package com.brirodor.server.gui.web.json;

import com.brirodor.server.gui.web.core.Handler;
import com.brirodor.server.gui.web.core.SessionAttributes;
import com.brirodor.server.rsc.right.WebServerRightGroup;
import com.brirodor.server.rsc.user.User;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Base for JSON data sources polled by the pages. It writes the response headers and lets the
 * subclass write the JSON object; sessions without the performance right get 403.
 */
public abstract class AbstractJson implements Handler
{
	public abstract void writeJson( HttpSession session, PrintWriter out );

	@Override
	public void handleRequest( HttpSession session, HttpServletRequest req, HttpServletResponse rep ) throws IOException
	{
		User user = (User) session.getAttribute( SessionAttributes.USER );
		if (user == null || !user.hasRight( WebServerRightGroup.RIGHT_PERF ))
		{
			rep.sendError( HttpServletResponse.SC_FORBIDDEN );
			return;
		}

		// Must come before getWriter(), which fixes the charset.
		rep.setContentType( "application/json;charset=UTF-8" );
		rep.setHeader( "Cache-Control", "no-cache" );
		PrintWriter out = rep.getWriter();
		writeJson( session, out );
		out.flush();
	}

	@Override
	public void terminate()
	{
	}
}
