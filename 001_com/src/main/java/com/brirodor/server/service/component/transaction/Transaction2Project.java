/*
 * Fills in project fields of each non-empty transaction, hands it to a ServerProject for
 * processing, then passes it to the parent as the response. With a fixed project name given at
 * construction, start borrows that project once from the pool; otherwise projects are chosen by
 * each transaction's project name and kept in a per-instance cache with a last-used shortcut.
 * finish and terminate give borrowed projects back to the pool. As a pool event listener, the
 * component refuses updates that drop its fixed project and swaps in fresh projects after services
 * are updated. The mutable project fields are guarded by synchronizing on the instance.
 */
package com.brirodor.server.service.component.transaction;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.cuc.Revision;
import com.brirodor.server.logging.LogLevel;
import com.brirodor.server.project.ServerProject;
import com.brirodor.server.project.ServerProjectNotFoundException;
import com.brirodor.server.project.ServerProjectPool;
import com.brirodor.server.project.ServerProjectPoolEvent;
import com.brirodor.server.project.ServerProjectPoolEventListener;
import com.brirodor.server.service.component.ComponentException;
import com.brirodor.server.service.component.InterruptedComponentException;
import com.brirodor.server.service.component.core.AbstractComponent;
import com.brirodor.server.service.component.core.ComponentProperties;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.event.EventException;

import java.util.HashMap;
import java.util.Map;

/**
 * Redirects transactions to the correct project.
 * <p>
 * Configuration keys:
 * <p>
 * {@code ServiceIdVariable=<variable name>,<value>}<br>
 * This is used to set the given transaction variable to the specified constant value
 * 
 */
public class Transaction2Project extends AbstractComponent<Transaction, Void> implements ServerProjectPoolEventListener {

	private static final String CFG_SERVICE_ID_VARIABLE = "ServiceIdVariable"; 
	
	private final ServerProjectPool mServerProjectPool = ServerProjectPool.getInstance();
	private final String mServiceIdVariable;
	private final String mServiceIdValue;
	private final String mDefaultServerProjectName;
	
	private ServerProject mDefaultServerProject; // fixed project
	private Map<String, ServerProject> mServerProjectCache; // project cache for dynamic projects
	private ServerProject mLastServerProject;	// cache the last accessed dynamic project
	
	private String mLastServerProjectName;
	private int mServerProjectPoolRevision;
	private String mProjectName;
	private Revision mRevision;
	
	public Transaction2Project(Configuration configuration) throws ConfigurationException {
		this(configuration, null);
	}
	
	public Transaction2Project(Configuration configuration, String projectName) throws ConfigurationException {
		super(configuration);
		
		String[] serviceIdValues = configuration.getTrimmedCsvValues(CFG_SERVICE_ID_VARIABLE);
		// The key must be absent or hold exactly two values: "serviceId,42" sets variable
		// serviceId to "42"; one or three values are rejected.
		if(serviceIdValues.length != 0 && serviceIdValues.length != 2) throw new ConfigurationException("invalid " + configuration.getParameter(CFG_SERVICE_ID_VARIABLE) + ": " + configuration.getValue(CFG_SERVICE_ID_VARIABLE));
		
		mServiceIdVariable = serviceIdValues.length == 0 ? null : serviceIdValues[0];
		mServiceIdValue = serviceIdValues.length == 0 ? null : serviceIdValues[1];
		// A fixed project that does not exist fails at configuration time rather than at the first
		// transaction.
		if(projectName != null && ! mServerProjectPool.exists(projectName)) {
			throw new ConfigurationException("Server project '" + projectName + "' not found");
		}
		
		mDefaultServerProjectName = projectName;

		// Registered at construction and removed in terminate; each copy registers itself
		// separately.
		ServerProjectPool.addEventListener(this);
	}
	
	@Override
	public synchronized void start() throws ComponentException, InterruptedException {
		super.start();
		if(mDefaultServerProjectName != null) {
			// service for fixed project
			try {
				// getReusable borrows the project; it is returned with reuse in terminate or when
				// replaced after a pool update.
				mDefaultServerProject = mServerProjectPool.getReusable(mDefaultServerProjectName);
			} catch(ServerProjectNotFoundException e) {
				throw new ComponentException(e.getMessage());
			}
			// The revision of the held project is stamped on every transaction handled with it.
			mServerProjectPoolRevision = mDefaultServerProject.getRevision();
		} else {
			// cache for dynamic projects
			mServerProjectCache = new HashMap<String, ServerProject>();
		}
	}
	
	@Override
	public Transaction2Project copy() {
		Transaction2Project component = (Transaction2Project) super.copy();
		// shared resources are undone
		synchronized(component) {
			// The copy must not use or later return the original's borrowed project or cache; it
			// has none until its own start runs.
			component.mDefaultServerProject = null;
			component.mServerProjectCache = null;
		}
		ServerProjectPool.addEventListener(component);
		return component;
	}

	@Override
	public void handleProperty(Object property, Object value) throws ComponentException {
		super.handleProperty(property, value);
		if(property == ComponentProperties.projectNameProperty) {
			mProjectName = (String) value;
			// In fixed mode the name is not validated, because the fixed project overrides the
			// transaction's project name anyway.
			if(mDefaultServerProjectName == null && ! mServerProjectPool.exists(mProjectName)) {
				throw new ComponentException("Server project '" + mProjectName + "' not found");
			}
		} else if(property == ComponentProperties.cucRevisionProperty) {
			mRevision = new Revision((String) value);
		} else if(property == ComponentProperties.assertStaticProject) {
			// A true value demands a fixed project; a dynamic instance refuses it.
			if(((Boolean) value).booleanValue() && mDefaultServerProjectName == null) {
				throw new ComponentException("Server project cannot be dynamic");
			}
		}
	}

	@Override
	public void request(Transaction request) throws ComponentException {
		// Empty transactions skip all processing and go straight to the parent.
		if(request.getValues().size() > 0) {
			
			// set service ID if required and possible
			if(mServiceIdVariable != null) {
				request.set(mServiceIdVariable, mServiceIdValue);
			}
			
			// set CUC properties if known
			if(mProjectName != null) {
				// Only empty fields are filled; in fixed mode the project name is then
				// overwritten, so with property "A" and fixed "F" the project becomes "F" while an
				// unset CUC name becomes "A".
				if(request.getProjectName() == null) request.setProjectName(mProjectName);
				if(request.getCucName() == null) request.setCucName(mProjectName);
			}
			if(mRevision != null) {
				request.setCucRevision(mRevision);
			}
		
			try {
				if(mDefaultServerProjectName != null) {	
					// service for fixed project, fix project name, using the cached server project
					request.setProjectName(mDefaultServerProjectName);
					if(request.getCucName() == null) {
						request.setCucName(mDefaultServerProjectName);
					}
					// The lock keeps an update event from swapping the project between stamping
					// the revision and handling, so both belong together.
					synchronized(this) {
						request.setServerProjectPoolRevision(mServerProjectPoolRevision);
						mDefaultServerProject.handleTrx(request);
					}
				} else {
					// dynamic service, use cached server projects, or ask the server project pool if necessary
					String projectName = request.getProjectName();
					if(projectName == null) throw new ComponentException("transaction without project name and no default project specified");
					synchronized(this) {
						// Consecutive transactions for the same project skip the map lookup.
						if(mLastServerProjectName == null || ! projectName.equals(mLastServerProjectName)) {
							// not the last project, get it from the cache or from the server project pool
							mLastServerProjectName = null;
							mLastServerProject = mServerProjectCache.get(projectName);
							if(mLastServerProject == null) {
								// not in cache, get it from server project pool and cache it
								mLastServerProject = mServerProjectPool.getReusable(projectName);
								// The revision is read only when a project is newly fetched from
								// the pool.
								mServerProjectPoolRevision = mLastServerProject.getRevision();
								mServerProjectCache.put(projectName, mLastServerProject);
							}
							mLastServerProjectName = projectName;
						}
						
						request.setServerProjectPoolRevision(mServerProjectPoolRevision);
						mLastServerProject.handleTrx(request);
					}
				}
			} catch(ServerProjectNotFoundException e) {
				// A missing project is recorded on the transaction and still answered to the
				// parent rather than thrown.
				log(LogLevel.ERROR, e.getMessage());
				request.setErrorMsg(e.getMessage());
			} catch(InterruptedException e) {
				// Interruption is converted to the component's own interruption exception.
				throw new InterruptedComponentException();
			}
		}
		mParent.response(request);
	}

	@Override
	public synchronized void finish() throws ComponentException {
		try {
			super.finish();
		} finally {
			// finish returns dynamic projects and resets per-file properties, but keeps the fixed
			// project and the cache map for the next file.
			mProjectName = null;
			mRevision = null;
			if(mServerProjectCache != null) {
				for(ServerProject serverProject: mServerProjectCache.values()) {
					mServerProjectPool.reuse(serverProject);
				}
				mServerProjectCache.clear();
			}
			mLastServerProject = null;
			mLastServerProjectName = null;
		}
	}

	@Override
	public synchronized void terminate() {
		try {
			super.terminate();
		} finally {
			// terminate unregisters and returns every borrowed project; the cache is set to null,
			// not just cleared.
			ServerProjectPool.removeEventListener(this);
			if(mDefaultServerProject != null) {
				mServerProjectPool.reuse(mDefaultServerProject);
				mDefaultServerProject = null;
			}
			if(mServerProjectCache != null) {
				for(ServerProject serverProject: mServerProjectCache.values()) {
					mServerProjectPool.reuse(serverProject);
				}
				mServerProjectCache = null;
			}
			mLastServerProject = null;
		}
	}

	@Override
	public void onEvent(final ServerProjectPoolEvent event, final Map<String, ServerProject> serverProjectMap) throws EventException {
		switch(event) {
		case BEFORE_UPDATE:
			if(mDefaultServerProjectName != null) {
				// If the fixed project is absent from the map passed with the event, the update is
				// refused by throwing.
				if(! serverProjectMap.containsKey(mDefaultServerProjectName)) {
					throw new EventException("the server project '" + mDefaultServerProjectName + "' is used by [" + mServiceName + "] and cannot be deleted");
				}
			}
			break;
		case AFTER_UPDATE_SERVICES:
			if(mDefaultServerProjectName != null) {
				// fixed project
				synchronized(this) {
					// Only a started, not yet terminated instance holds a project to replace.
					if(mDefaultServerProject != null) {
						// replace the server project and the revision number
						ServerProject oldServerProject = mDefaultServerProject;
						try {
							mDefaultServerProject = mServerProjectPool.getReusable(mDefaultServerProjectName);
						} catch(ServerProjectNotFoundException e) {
							throw new EventException(e.getMessage());
						} catch(InterruptedException e) {
							throw new EventException(e);
						}
						mServerProjectPoolRevision = mDefaultServerProject.getRevision();
						// The old project is returned only after the new one is obtained, so on
						// failure the old one stays in use.
						mServerProjectPool.reuse(oldServerProject);
					}
				}
			} else {
				// dynamic project
				synchronized(this) {
					if(mServerProjectCache != null) {
						// All cached projects are returned so the next transaction fetches current
						// ones from the pool.
						for(ServerProject serverProject: mServerProjectCache.values()) {
							mServerProjectPool.reuse(serverProject);
						}
						mServerProjectCache.clear();
						mLastServerProject = null;
						// The shortcut name is cleared too, or the next matching transaction would
						// reuse a project already returned.
						mLastServerProjectName = null;
					}
				}
			}
			break;
		default:
			break;
		}
	}
	
}
