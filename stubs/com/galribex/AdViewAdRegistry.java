/*
 * Stand-in for the galribex ad-aggregation host (a host program, not served): the registry of
 * adapter classes. Only what the adapters and a host need: register a class, create a registered adapter.
 */
package com.galribex;

import com.galribex.adapters.AdViewAdapter;

import java.util.HashMap;
import java.util.Map;

public class AdViewAdRegistry {
	private final Map<String, Class<? extends AdViewAdapter>> classes = new HashMap<String, Class<? extends AdViewAdapter>>();

	public void registerClass(String key, Class<? extends AdViewAdapter> cls) {
		classes.put(key, cls);
	}

	/** A new adapter of the class registered under key ("<networkType>_<kind>"), or null. */
	public AdViewAdapter create(String key) throws Exception {
		Class<? extends AdViewAdapter> cls = classes.get(key);
		return cls == null ? null : cls.newInstance();
	}
}
