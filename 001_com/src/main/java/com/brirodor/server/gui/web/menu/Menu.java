/*
 * Builds the navigation menu as a JavaScript statement assigning a global array named menus, with
 * entries chosen from the session user's rights. Without the view right, including when no user is
 * stored, only a Login menu is written. Otherwise a Status menu is written, then an optional
 * Configuration menu, then a Logout menu. The logging, performance, document and service rights
 * add single items. Because entries are printed one by one, each optional item writes its own
 * separating comma only when an earlier item exists, which keeps the array free of stray commas.
 */
package com.brirodor.server.gui.web.menu;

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
 * Stateless: the constructor and terminate do nothing, and each request reads its rights afresh
 * from the session.
 */
public class Menu implements Handler
{
	public Menu()
	{
	}

	@Override
	public void handleRequest( HttpSession aSession, HttpServletRequest aReq, HttpServletResponse aRep ) throws IOException
	{
		// The body is a script, not JSON, so it uses the JavaScript content type; its keys are
		// unquoted identifiers.
		aRep.setContentType( "application/javascript;charset=UTF-8" );

		/*
		 * Check what the current user is allowed to access
		 */
		User vUser = (User) aSession.getAttribute( SessionAttributes.USER );
		// A null user makes every flag false. The view right gates the whole menu: a user with
		// other rights but not this one still gets only the Login menu.
		boolean vAccessStatus = vUser != null && vUser.hasRight( WebServerRightGroup.RIGHT_VIEW );
		boolean vAccessLogging = vUser != null && vUser.hasRight( WebServerRightGroup.RIGHT_LOG );
		boolean vAccessPerf = vUser != null && vUser.hasRight( WebServerRightGroup.RIGHT_PERF );
		boolean vAccessCucs = vUser != null && vUser.hasRight( WebServerRightGroup.RIGHT_CUC );
		boolean vAccessService = vUser != null && vUser.hasRight( WebServerRightGroup.RIGHT_SRV );

		/*
		 * Output new menu
		 */
		PrintWriter vOut = aRep.getWriter();
		vOut.println( "var menus = [" );
		if (vAccessStatus)
		{
			vOut.println( "              {" );
			vOut.println( "                title : \"Status\"," );
			vOut.println( "                items : []," );
			vOut.println( "                groups: [" );
			vOut.println( "                 {" );
			vOut.println( "                  title : \"Status\"," );
			vOut.println( "                  items : [" );
			vOut.println( "                  {" );
			vOut.println( "                    title : \"Startup Information\"," );
			vOut.println( "                    link  : \"/StartupInfo.page\"" );
			vOut.println( "                  }," );

			vOut.println( "                  {" );
			vOut.println( "                    title : \"System Information\"," );
			vOut.println( "                    link  : \"/SystemInfo.page\"" );
			vOut.println( "                  }," );

			vOut.println( "                  {" );
			vOut.println( "                    title : \"Thread Overview\"," );
			vOut.println( "                    link  : \"/ThreadOverview.page\"" );
			vOut.println( "                  }" );

			// Thread Overview is always the last fixed item and has no trailing comma, so each
			// optional item is preceded by a separate comma line.
			if (vAccessLogging)
			{
				vOut.println( "                  ," );
				vOut.println( "                  {" );
				vOut.println( "                    title : \"Logging\"," );
				vOut.println( "                    link  : \"/Logging.page\"" );
				vOut.println( "                  }" );
			}

			if (vAccessPerf)
			{
				vOut.println( "                  ," );
				vOut.println( "                  {" );
				vOut.println( "                    title : \"Service Monitor\"," );
				vOut.println( "                    link  : \"/ServiceMonitor.page\"" );
				vOut.println( "                  }" );
			}

			vOut.println( "                  ]" );
			vOut.println( "                 }" );
			vOut.println( "               ]" );
			vOut.println( "              }" );

			// The Configuration menu appears only if at least one of its three items will be
			// printed, so its item list is never empty. The logging right also grants the
			// Configuration page.
			if (vAccessLogging || vAccessCucs || vAccessService)
			{
				vOut.println( "              ,{" );
				vOut.println( "                title : \"Configuration\"," );
				vOut.println( "                items : []," );
				vOut.println( "                groups: [{" );
				vOut.println( "                  title : \"Configuration\"," );
				vOut.println( "                  items : [" );

				if (vAccessLogging)
				{
					vOut.println( "                  {" );
					vOut.println( "                    title : \"Configuration\"," );
					vOut.println( "                    link  : \"/Configuration.page\"" );
					vOut.println( "                  }" );
				}

				// A comma is printed only when an item was already written before this one.
				if (vAccessCucs)
				{
					if (vAccessLogging)
					{
						vOut.println( "                  ," );
					}
					vOut.println( "                  {" );
					vOut.println( "                    title : \"RSC Documents\"," );
					vOut.println( "                    link  : \"/CucsOverview.page\"" );
					vOut.println( "                  }" );
				}

				// Services is last, so it needs a comma whenever either earlier item was printed.
				if (vAccessService)
				{
					if (vAccessLogging || vAccessCucs)
					{
						vOut.println( "                  ," );
					}
					vOut.println( "                  {" );
					vOut.println( "                    title : \"Services\"," );
					vOut.println( "                    link  : \"/Services.page\"" );
					vOut.println( "                  }" );
				}

				vOut.println( "                  ]" );
				vOut.println( "                }]" );
				vOut.println( "              }" );
			}

			// Appended after Status, or after Configuration when that is present; its item links
			// to the logout page.
			vOut.println( "             ,{" );
			vOut.println( "                title : \"Logout\"," );
			vOut.println( "                items : []," );
			vOut.println( "                groups: [{" );
			vOut.println( "                  title : \"User\"," );
			vOut.println( "                  items : [" );
			vOut.println( "                  {" );
			vOut.println( "                    title : \"Login\"," );
			vOut.println( "                    link  : \"/Logout.page\"" );
			vOut.println( "                  }" );
			vOut.println( "                  ]" );
			vOut.println( "                }]" );
			vOut.println( "              }" );
		}
		else
		{
			vOut.println( "              {" );
			vOut.println( "                title : \"Login\"," );
			vOut.println( "                items : []," );
			vOut.println( "                groups: [{" );
			vOut.println( "                  title : \"User\"," );
			vOut.println( "                  items : [" );
			vOut.println( "                  {" );
			vOut.println( "                    title : \"Login\"," );
			vOut.println( "                    link  : \"/Login.page\"" );
			vOut.println( "                  }" );
			vOut.println( "                  ]" );
			vOut.println( "                }]" );
			vOut.println( "              }" );
		}
		vOut.println( "            ];" );

		// Flushes so the whole script reaches the client before the handler returns.
		vOut.flush();
	}

	@Override
	public void terminate()
	{
	}
}
