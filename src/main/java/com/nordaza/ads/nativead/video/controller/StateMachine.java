/*
 * Holds one instance of each ad state, built with this machine so each state can reach the
 * controller and switch states. Every dispatched command goes to the current state, which may move
 * the machine through the to... methods. A new machine starts in the idle state.
 */
package com.nordaza.ads.nativead.video.controller;

import com.nordaza.ads.commonlib.base.AdState;
import com.nordaza.ads.commonlib.util.Logger;

/**
 * 功能描述： 视频原生广告管理状态机
 */
public class StateMachine {
    VideoNativeAdController controller;

    AdState idleState;
    AdState requestAdState;
    AdState receiveAdState;
    AdState displayState;
    AdState playingState;
    AdState installState;

    AdState currentState;
    AdState previousState;

    public StateMachine(VideoNativeAdController controller) {
        // The state fields are still null at this point. The real starting state is assigned after
        // the states are built below.
        this.currentState = this.idleState;
        this.previousState = this.idleState;

        this.controller = controller;
        idleState = new StateIdle(this);
        requestAdState = new StateRequestAd(this);
        receiveAdState = new StateReceiveAd(this);
        displayState = new StateDisplay(this);
        playingState = new StatePlaying(this);
        installState = new StateInstall(this);

        this.currentState = idleState;
        this.previousState = idleState;
    }

    public VideoNativeAdController getController() {
        return controller;
    }

    public void toIdle() {
        changeState(idleState);
    }

    public void toRequestAd() {
        changeState(requestAdState);
    }

    public void toReceiveAd() {
        changeState(receiveAdState);
    }

    public void toDisplay() {
        changeState(displayState);
    }

    public void toPlaying() {
        changeState(playingState);
    }

    public void toInstall() {
        changeState(installState);
    }

    /**
     * previousState keeps the state being left. A null target throws on the toString call.
     */
    public void changeState(AdState targetState) {
        Logger.info("changeState " + targetState.toString());
        previousState = currentState;
        currentState = targetState;
    }

    /**
     * Commands sent this way carry a null payload.
     */
    public void dispatch(byte commandId) {
        dispatch(commandId, null);
    }

    public void dispatch(byte commandId, Object obj) {
        // Handling runs synchronously on the caller's thread. A state switch made inside a handler
        // decides where any nested or later dispatch goes.
        currentState.handleEvent(commandId, obj);
    }
}
