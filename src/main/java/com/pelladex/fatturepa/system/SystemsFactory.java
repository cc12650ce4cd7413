/*
 * Process-wide singleton that caches one SystemManager per GeneralProps value, so callers with
 * equal properties share one manager and its connection.
 */
package com.pelladex.fatturepa.system;

import com.pelladex.fatturepa.properties.GeneralProps;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SystemsFactory {
	
	private static final SystemsFactory IMPL = new SystemsFactory();
	
	private Map<GeneralProps, SystemManager> managers = new HashMap<>();
	
	private SystemsFactory() {
		
	}
	
	public static SystemsFactory get() {
		return IMPL;
	}
	
	/**
	 * Creates and stores a manager on the first request for props; later requests return the same
	 * instance.
	 */
	public synchronized SystemManager getManager(GeneralProps props) {
		SystemManager mgr = managers.get(props);
		if(mgr != null)
			return mgr;
		synchronized(managers) {
			managers.put(props, mgr = new SystemManager(props));
			return mgr;
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		Iterator<SystemManager> i = managers.values().iterator();
		while(i.hasNext())
			i.next().close();
		super.finalize();
	}

}
