/*
 * Stand-in for the galribex ad-aggregation host (a host program, not served): the manager of a
 * placement. It maps each placement key to its Activity and passes the adapters' reports to the host.
 */
package com.galribex.manager;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class AdViewManager {

	public interface ReportListener {
		void onReport(String report, String key, Object detail);
	}

	private final Map<String, Context> contexts = new HashMap<String, Context>();
	private final ReportListener listener;

	public AdViewManager(ReportListener listener) {
		this.listener = listener;
	}

	public void setAdRationContext(String suffixKey, Context context) {
		contexts.put(suffixKey, context);
	}

	public Object getAdRationContext(String suffixKey) {
		return contexts.get(suffixKey);
	}

	public void report(String report, String key, Object detail) {
		listener.onReport(report, key, detail);
	}
}
