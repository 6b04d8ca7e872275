/*
 * Process-wide cache of JmsFactory instances keyed by class name, each created on its first
 * request and reused afterwards. startup must run before get, since get dereferences the singleton
 * directly; shutdown simply drops the singleton together with its cache.
 */
package com.brirodor.server.jms;

import com.elsatra.common.ClassLoadException;
import com.elsatra.common.SysTool;
import com.elsatra.profile.Profile;
import com.brirodor.shared.configuration.ConfigurationException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Generic pool for {@link JmsFactory} instances.
 */
public class JmsFactoryPool {

	private static JmsFactoryPool mInstance = null;

	/**
	 * Starts up the pool.
	 * @param profile the server profile
	 */
	public static synchronized void startup(Profile profile) {
		assert mInstance == null;

		mInstance = new JmsFactoryPool(profile);
	}

	/**
	 * Shuts down the pool.
	 */
	public static synchronized void shutdown() {
		mInstance = null;
	}
	
	/**
	 * Synchronizing on the class also serializes access to the plain HashMap in getFactory; the
	 * assertion checks that the stored instance fits the requested type before the unchecked cast.
	 */
	public static synchronized <T extends JmsFactory> T get(Class<T> factoryClass)
	throws ConfigurationException, InterruptedException {
		JmsFactory factory = mInstance.getFactory(factoryClass.getName());

		assert (factory != null && factoryClass.isAssignableFrom(factory.getClass()));
		
		return (T) factory;
	}


	private final Profile mProfile;
	private final Map<String, JmsFactory> mJmsFactories = new HashMap<String, JmsFactory>();

	/**
	 * Private constructor.
	 * @param profile the server profile
	 */
	private JmsFactoryPool(Profile profile) {
		mProfile = profile;
	}

	private JmsFactory getFactory(String factoryClassName)
	throws ConfigurationException, InterruptedException {
		JmsFactory factory = mJmsFactories.get(factoryClassName);
		if (factory == null) {
			try {
				List<Object> cArg = new ArrayList<Object>();
				cArg.add(mProfile);
				// The profile is the only constructor argument handed over; on ClassLoadException
				// nothing is cached, so the next request for the same class tries again.
				factory = (JmsFactory) SysTool.getCheckedInstance(factoryClassName, cArg);
				
				mJmsFactories.put(factoryClassName, factory);
			} catch (ClassLoadException ex0) {
				throw new ConfigurationException("cannot find JmsFactory " + factoryClassName + " because of: " + ex0.getMessage());
			}
		}
		return factory;
	}

}
