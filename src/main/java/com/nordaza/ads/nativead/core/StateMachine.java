/*
 * Holds one instance of each of the six native ad states and the controller they act on, and
 * forwards every command to whichever state is current. States move the machine by calling the
 * to... methods, which record the old state in previousState before switching. No transition rules
 * are checked here, so any state can follow any other.
 */
package com.nordaza.ads.nativead.core;

import com.nordaza.ads.commonlib.base.AdState;

public class StateMachine {

    AdState currentState;
    AdState previousState;

    NativeAdController controller;

    AdState idleState;
    AdState requestAdState;
    AdState receiveAdState;
    AdState displayState;
    AdState downloadingState;
    AdState installState;

    public StateMachine(NativeAdController controller) {
        currentState = idleState;
        previousState = idleState;

        this.controller = controller;

        idleState = new StateIdle(this);
        requestAdState = new StateRequestAd(this);
        receiveAdState = new StateReceiveAd(this);
        displayState = new StateDisplay(this);
        downloadingState = new StateDownloading(this);
        installState = new StateInstall(this);

        // Setting both fields after the states exist makes a new machine start in StateIdle.
        currentState = idleState;
        previousState = idleState;
    }
    
    public NativeAdController getController(){
    	return this.controller;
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

    public void toDownloading() {
        changeState(downloadingState);
    }

    public void toInstalling() {
        changeState(installState);
    }

    public void changeState(AdState next) {
        previousState = currentState;
        currentState = next;
    }

    public void handleEvent(byte command, Object data) {
        // The current state is never null after construction, so every command reaches exactly one
        // state's handler.
        currentState.handleEvent(command, data);
    }

}
