/*
 * Runs the web GUI on a pooled HTTP server when the profile has a WebServer section. startup
 * builds the single instance, which sets up a session manager and a login service. start then
 * chains session handling, form login and a resource handler that maps .page, .json and menu.js
 * requests to Handler objects cached in the HTTP session. Logins are checked against
 * UserManagement and need the web view right, and the User and profile are then stored in the
 * session for the handlers. When a session is destroyed, its cached handlers are terminated.
 */
package com.brirodor.server.gui.web;

import com.elsatra.JarTool;
import com.elsatra.common.SysTool;
import com.elsatra.profile.Profile;
import com.brirodor.server.gui.web.core.Handler;
import com.brirodor.server.gui.web.model.PerfMonObserver;
import com.brirodor.server.http.RssHttpServer;
import com.brirodor.server.http.RssHttpServerPool;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.server.rsc.language.ComplexMessageException;
import com.brirodor.server.rsc.right.WebServerRightGroup;
import com.brirodor.server.rsc.user.User;
import com.brirodor.server.rsc.user.UserManagement;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.Enumeration;

import javax.security.auth.Subject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.DefaultIdentityService;
import org.eclipse.jetty.security.IdentityService;
import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.security.MappedLoginService;
import org.eclipse.jetty.security.SecurityHandler;
import org.eclipse.jetty.security.authentication.FormAuthenticator;
import org.eclipse.jetty.server.Authentication;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.SessionManager;
import org.eclipse.jetty.server.UserIdentity;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.server.session.HashSessionManager;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.security.Credential;

public class WebServer {
	private static final Logger LOG = Logger.getLogger(WebServer.class);

	private static final String SECTION_WEBSERVER            = "WebServer";
	private static final String CFG_SESSION_TIMEOUT          = "SessionTimeout";

	/**
	 * Session timeout in seconds, as setMaxInactiveInterval expects; the constructor rejects
	 * negative values.
	 */
	private static final int DEF_SESSION_TIMEOUT = 0;

	private static final String CONTEXT_PATH_WILDCARD        = "/*";
	private static final String RES_PATH                     = "web/";

	/**
	 * Role granted to every user who passes login and required by the constraint on all paths, so
	 * it carries no rights of its own.
	 */
	private static final String DUMMY_WEBSERVER_ROLE = "WebServerRole";

	/**
	 * Derived from this class's package, e.g. com.brirodor.server.gui.web.pages.; handlers are
	 * stored in the session under their class name, so these prefixes also pick them out when a
	 * session is destroyed.
	 */
	private static final String PAGE_PACKAGE = WebServer.class.getCanonicalName().
			substring(0, WebServer.class.getCanonicalName().lastIndexOf("."))+".pages.";

	private static final String JSON_PACKAGE = WebServer.class.getCanonicalName().
			substring(0, WebServer.class.getCanonicalName().lastIndexOf("."))+".json.";

	private static final String MENU_CLASS = WebServer.class.getCanonicalName().
			substring(0, WebServer.class.getCanonicalName().lastIndexOf("."))+".menu.Menu";

	/**
	 * Single instance, guarded by the synchronized startup and shutdown.
	 */
	private static WebServer sInstance;

	private final RssHttpServer mRssHttpServer;
	private final SessionManager mSessionManager;
	private final LoginService mLoginService;
	private final Profile mProfile;

	public static synchronized void startup(Profile profile) throws ConfigurationException {
		assert(sInstance==null);
		Configuration config = Configuration.valueOf(profile, SECTION_WEBSERVER);
		// Without the section the web server stays off and sInstance remains null.
		if (config.existsSection()) {
			try {
				sInstance = new WebServer(config);
				sInstance.start();
			} catch (ConfigurationException ex) {
				LOG.log(LogCode.SRV_0023, ex.getMessage());
			} catch (Exception ex) {
				LOG.log(LogCode.SRV_0023, SysTool.getStackTrace(ex));
			}
		}
	}

	public static synchronized void shutdown() throws Exception {
		if (sInstance!=null) {
			sInstance.terminate();
			sInstance = null;
		}
	}

	private WebServer(Configuration config) throws ConfigurationException {
		// The server comes from a pool and may be shared; terminate stops only this context on it.
		mRssHttpServer = RssHttpServerPool.get(config);

		int iTimeOut = config.getValue(CFG_SESSION_TIMEOUT, DEF_SESSION_TIMEOUT);
		if (iTimeOut < 0) {
			throw new ConfigurationException("invalid "+config.getParameter(CFG_SESSION_TIMEOUT)+": "+iTimeOut);
		}
		mSessionManager = new HashSessionManager();
		mSessionManager.setMaxInactiveInterval(iTimeOut);
		mSessionManager.addEventListener(new HttpSessionListener(){
			@Override
			public void sessionCreated(HttpSessionEvent event) {
				// nothing to do...
			}

			@Override
			public void sessionDestroyed(HttpSessionEvent event) {
				HttpSession session = event.getSession();
				Enumeration<String> e = session.getAttributeNames();
				while (e.hasMoreElements()) {
					String sName = e.nextElement();
					// Only attributes named like handler classes hold Handler objects, so other
					// attributes such as the User are never cast.
					if (sName.equals(MENU_CLASS) || sName.startsWith(PAGE_PACKAGE) || sName.startsWith(JSON_PACKAGE)) {
						((Handler)session.getAttribute(sName)).terminate();
					}
				}

				// only print session-destroyed message if user didn't perform a logout...
				if (SecurityHandler.getCurrentSecurityHandler()==null) {
					User user = (User)session.getAttribute("com.brirodor.server.gui.web.core.SessionAttributes.USER");
					if (user!=null) {
						LOG.log(LogCode.SRV_0026, user.getName());
					}
				}
			}
		});

		mLoginService = new WebServerLoginService();
		mRssHttpServer.addBean(mLoginService);
		mProfile = config.getProfile();
	}

	private void start() throws Exception {
		LOG.log(LogCode.SRV_0021);

		// Handlers are nested as session, then security, then resources, so a session exists
		// before login is checked.
		SessionHandler sessionHandler = new SessionHandler(mSessionManager);

		ConstraintSecurityHandler constraintSecurityHandler = new WebServerConstraintSecurityHandler();
		Constraint constraint = new Constraint();
		constraint.setAuthenticate(true);
		constraint.setRoles(new String[]{DUMMY_WEBSERVER_ROLE});
		ConstraintMapping constraintMapping = new ConstraintMapping();
		constraintMapping.setPathSpec(CONTEXT_PATH_WILDCARD);
		constraintMapping.setConstraint(constraint);
		constraintSecurityHandler.setConstraintMappings(Collections.singletonList(constraintMapping));
		// Login page and error page are both /Login.page; the true flag makes Jetty forward to it
		// rather than redirect.
		constraintSecurityHandler.setAuthenticator(new FormAuthenticator("/Login.page", "/Login.page", true));
		constraintSecurityHandler.setLoginService(mLoginService);

		ResourceHandler resourceHandler = new WebServerResourceHandler();
		// Static files are served from the web/ directory under the jar path of this class.
		resourceHandler.setResourceBase(JarTool.getJarPath(getClass()).toString()+RES_PATH);

		sessionHandler.setHandler(constraintSecurityHandler);
		constraintSecurityHandler.setHandler(resourceHandler);

		mRssHttpServer.start(CONTEXT_PATH_WILDCARD, SECTION_WEBSERVER, sessionHandler);
		LOG.log(LogCode.SRV_0022, mRssHttpServer.getPort());
	}

	private void terminate() throws Exception {
		PerfMonObserver.shutdown();
		mRssHttpServer.stop(CONTEXT_PATH_WILDCARD);
		// The pooled server may still run other contexts; it leaves the pool only when stopping
		// this context left it not running.
		if (!mRssHttpServer.isRunning()) {
			RssHttpServerPool.remove(mRssHttpServer.getName());
		}
		mSessionManager.stop();
	}

	private static class WebServerLoginService implements LoginService {
		private IdentityService mIdentityService = new DefaultIdentityService();

		@Override
		public String getName() {
			return SECTION_WEBSERVER;
		}

		@Override
		public UserIdentity login(String userName, Object credentials) {
			// A null credential stays null and is passed on as the password.
			String password = credentials==null ? null : credentials.toString();

			User user;
			try {
				// UserManagement.login signals a bad name or password by throwing, and returning
				// null makes Jetty reject the login.
				user = UserManagement.login(userName, password);
			} catch (ComplexMessageException ex) {
				LOG.log(LogCode.SRV_0025, userName, "invalid user or password");
				return null;
			}

			if (!user.hasRight(WebServerRightGroup.RIGHT_VIEW)) {
				LOG.log(LogCode.SRV_0025, userName, "insufficient privileges.");
				return null;
			}

			LOG.log(LogCode.SRV_0024, userName);

			// Builds a Subject holding the user principal and its password credential, and grants
			// the single dummy role that the path constraint requires.
			final Credential credential = Credential.getCredential(password);
			final MappedLoginService.KnownUser cUserPrincipal = new MappedLoginService.KnownUser(userName, credential);
			final Subject cSubject = new Subject();
			cSubject.getPrincipals().add(cUserPrincipal);
			cSubject.getPrivateCredentials().add(credential);
			return mIdentityService.newUserIdentity(
					cSubject, cUserPrincipal, new String[]{DUMMY_WEBSERVER_ROLE});
		}

		@Override
		public boolean validate(UserIdentity user) {
			// Every identity is accepted on revalidation without asking UserManagement again.
			return true;
		}

		@Override
		public IdentityService getIdentityService() {
			return mIdentityService;
		}

		@Override
		public void setIdentityService(IdentityService service) {
			mIdentityService = service;
		}

		@Override
		public void logout(UserIdentity user) {
			LOG.log(LogCode.SRV_0026, user.getUserPrincipal().getName());
		}
	}

	private class WebServerConstraintSecurityHandler extends ConstraintSecurityHandler {
		@Override
		public void handle(
				String pathInContext,
				Request baseRequest,
				HttpServletRequest request,
				HttpServletResponse response) throws IOException, ServletException {

			// only do user-guards when user attempts to login...
			if (!pathInContext.equals("/j_security_check")) {
				getHandler().handle(pathInContext, baseRequest, request, response);
				return;
			}

			// The session is created if needed so the target URI can be stored before
			// authentication runs.
			HttpSession session = baseRequest.getSession(true);
			// Jetty's form authenticator redirects to this stored URI after a successful login, so
			// each login lands on /Refresh.page.
			session.setAttribute("org.eclipse.jetty.security.form_URI", "/Refresh.page");
			super.handle(pathInContext, baseRequest, request, response);

			// The form authenticator stores the authenticated user under this attribute; when
			// login fails it is absent and nothing is added to the session.
			Authentication.User auth = (Authentication.User)session.getAttribute("org.eclipse.jetty.security.UserIdentity");
			User user = auth==null ? null : UserManagement.getUser(auth.getUserIdentity().getUserPrincipal().getName());
			if (user!=null) {
				// Page handlers read these attributes, and the session listener reads USER to log
				// the user name when a session is destroyed.
				session.setAttribute("com.brirodor.server.gui.web.core.SessionAttributes.USER", user);
				session.setAttribute("com.brirodor.server.gui.web.core.SessionAttributes.PROFILE", mProfile);
			}
		}
	}

	private static class WebServerResourceHandler extends ResourceHandler {
		@Override
		public void handle(
				String path,
				Request req,
				HttpServletRequest httpReq,
				HttpServletResponse httpRes) throws IOException, ServletException {

			// Skips requests an earlier handler already answered.
			if (req.isHandled()) {
				return;
			}

			String sHandlerClassName = getHandlerClassName(path);
			if (sHandlerClassName!=null) {

				HttpSession session = req.getSession(true);
				try {
					// The same Handler instance serves every request for its class within one
					// session.
					getHandler(session, sHandlerClassName).handleRequest(session, httpReq, httpRes);
				} catch (Exception ex) {
					httpRes.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					LOG.log(LogCode.DBG_ERROR, "could not create handler '"+sHandlerClassName+"': "+SysTool.getStackTrace(ex));
				}
				// Marked handled even after an error, so no later handler writes to the response.
				req.setHandled(true);

			} else {
				super.handle(path, req, httpReq, httpRes);
			}
		}

		private Handler getHandler(HttpSession session, String sClassName)
					throws IllegalArgumentException, SecurityException,
					InstantiationException, IllegalAccessException,
					InvocationTargetException, NoSuchMethodException,
					ClassNotFoundException {
			Handler handler = (Handler)session.getAttribute(sClassName);
			if (handler==null) {
				// Handler classes need a public no-argument constructor; a missing class or
				// constructor ends in the 500 response above.
				handler = (Handler)Class.forName(sClassName).getConstructor().newInstance();
				session.setAttribute(sClassName, handler);
			}
			return handler;
		}

		private String getHandlerClassName(String path) {
			// Checked before the suffix rules, e.g. /scripts/menu.js maps to the menu class.
			if (path.endsWith("scripts/menu.js")) {
				return MENU_CLASS;
			}
			String sClassName = path.substring(1);
			if (sClassName.endsWith(".page")) {
				// E.g. /Login.page becomes com.brirodor.server.gui.web.pages.LoginPage, and
				// /status.json becomes the StatusJson class in the json package.
				return PAGE_PACKAGE + sClassName.replaceAll("\\.page$", "Page");
			} else if (sClassName.endsWith(".json")) {
				return JSON_PACKAGE + sClassName.replaceAll("\\.json$", "Json");
			}
			// Any other path is treated as a static file and served from the resource base.
			return null;
		}
	}
}
