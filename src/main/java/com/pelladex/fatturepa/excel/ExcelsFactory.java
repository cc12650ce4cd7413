/*
 * Singleton that caches one ExcelManager per GeneralProps key, building it on the first request
 * and returning the cached one afterwards; finalize closes every cached manager.
 */
package com.pelladex.fatturepa.excel;

import com.pelladex.fatturepa.properties.GeneralProps;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ExcelsFactory {

	private final static ExcelsFactory IMPL = new ExcelsFactory();
	
	private Map<GeneralProps, ExcelManager> managers = new HashMap<GeneralProps, ExcelManager>();
	
	private ExcelsFactory() {
		
	}
	
	public static ExcelsFactory get() {
		return IMPL;
	}

	public synchronized ExcelManager getManager(GeneralProps props) {
		
		// Cache hits depend on how GeneralProps defines equals and hashCode.
		ExcelManager mgr = managers.get(props);
		if (mgr != null) return mgr;
		
		synchronized (managers) {
	
			managers.put(props, mgr = new ExcelManager(props));
			
		}
		
		return mgr;
		
	}
	
	@Override
	protected void finalize() throws Throwable {
		
		Iterator<ExcelManager> i = managers.values().iterator();
		while (i.hasNext()) i.next().close();
		
		super.finalize();
		
	}
	
}
