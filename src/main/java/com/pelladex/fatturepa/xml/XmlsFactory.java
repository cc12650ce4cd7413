/*
 * Process-wide singleton that caches one XmlsManager per GeneralProps value, so callers with equal
 * properties reuse the same transformers and parser.
 */
package com.pelladex.fatturepa.xml;

import com.pelladex.fatturepa.properties.GeneralProps;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class XmlsFactory {
	
	private static final XmlsFactory IMPL = new XmlsFactory();
	
	private Map<GeneralProps, XmlsManager> managers = new HashMap<>();
	
	private XmlsFactory() {
		
	}
	
	public static XmlsFactory get() {
		return IMPL;
	}
	
	/**
	 * Builds the manager on first request and propagates its construction errors; later calls
	 * return the cached one.
	 */
	public synchronized XmlsManager getManager(GeneralProps props) throws Exception {
		XmlsManager mgr = managers.get(props);
		if(mgr != null)
			return mgr;
		synchronized(managers) {
			managers.put(props, mgr = new XmlsManager(props));
			return mgr;
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		Iterator<XmlsManager> i = managers.values().iterator();
		while(i.hasNext())
			i.next().close();
		super.finalize();
	}

}
