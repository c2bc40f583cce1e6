/*
 * Stand-in for the galribex ad-aggregation host (a host program, not served): the manager of a
 * splash placement, holding the container the splash is shown in.
 */
package com.galribex.manager;

import android.view.ViewGroup;

public class AdViewSpreadManager extends AdViewManager {
	public ViewGroup viewGroup;

	public AdViewSpreadManager(ReportListener listener, ViewGroup viewGroup) {
		super(listener);
		this.viewGroup = viewGroup;
	}
}
