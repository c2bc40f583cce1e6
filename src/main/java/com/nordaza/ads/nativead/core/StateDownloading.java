/*
 * Handles commands while an APK download runs. A click goes to NativeAdController.handleClick,
 * which reports and then shows a toast while the URL is still downloading. Command 9 hides the
 * view.
 */
package com.nordaza.ads.nativead.core;

import com.nordaza.ads.commonlib.base.AdState;
import com.nordaza.ads.commonlib.util.Logger;

public class StateDownloading implements AdState {

	private StateMachine stateMachine;

	public StateDownloading(StateMachine machine) {
		stateMachine = machine;
	}

	@Override
	public void handleEvent(byte command, Object data) {
		NativeAdController controller = stateMachine.getController();

		if (controller == null) {

			Logger.e("stateIdle NativeAdController is null.");

		} else {
			// 9: 广告视图移除, 7: 点击广告
			if (command == 9) {
				controller.hideAdView();
			}
			else if (command == 7) {
				controller.handleClick();
			}
		}
	}

	@Override
	public String toString() {
		return "StateDownloading";
	}

}
