/*
 * Waits for the outcome of a request started from StateIdle or replayed by showCachedAd.
 */
package com.nordaza.ads.nativead.core;

import com.nordaza.ads.commonlib.base.AdState;
import com.nordaza.ads.commonlib.util.Logger;

public class StateRequestAd implements AdState {

	private StateMachine stateMachine;

	public StateRequestAd(StateMachine machine) {
		stateMachine = machine;
	}

	@Override
	public void handleEvent(byte command, Object data) {
		NativeAdController controller = stateMachine.getController();

		if (controller == null) {
			Logger.e("StateRequestAd NativeAdController is null.");
		} else {
			// 4: 请求成功, 3: 请求失败
			if (command == 4) {
				// The state changes before preloadAd so that the preload's commands 5 and 10,
				// which only StateReceiveAd handles, find the machine there. A failure (command 3)
				// returns to idle instead.
				stateMachine.toReceiveAd();

				controller.preloadAd();
			}else if (command == 3){
				stateMachine.toIdle();
			}
		}
	}

	@Override
	public String toString() {
		return "StateRequestAd";
	}

}
