/*
 * Handles commands when no ad is in progress. Both load (2) and show (1) start a new request and
 * move to StateRequestAd, so showing from idle first fetches an ad. Command 9 hides the view.
 */
package com.nordaza.ads.nativead.core;

import com.nordaza.ads.commonlib.base.AdState;
import com.nordaza.ads.commonlib.util.Logger;

public class StateIdle implements AdState {

	private StateMachine stateMachine;

	public StateIdle(StateMachine machine) {
		stateMachine = machine;
	}

	@Override
	public void handleEvent(byte command, Object data) {
		NativeAdController controller = stateMachine.getController();

		if (controller == null) {

			Logger.e("stateIdle NativeAdController is null.");

		} else {
			// 2: 加载广告, 1: 展示广告, 9: 广告视图移除
			if (command == 2
					|| command == 1) {
				controller.loadAd();
				stateMachine.toRequestAd();
			} else if (command == 9) {
				controller.hideAdView();
			}
		}
	}

	@Override
	public String toString() {
		return "StateIdle";
	}

}
