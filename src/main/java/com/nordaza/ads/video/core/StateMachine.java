/*
 * Each numbered command goes first through handleCommon, which acts the same way in every state,
 * and otherwise to the current state's handleEvent. The states are inner classes sharing the
 * machine's player. changeState records the state left in previousState, which only ConfirmState
 * reads, to return to where the dialog was raised. The usual path is idle, request, loading,
 * ready, video, end, with closeAd, a failure or an install in a shown state going back to idle.
 */
package com.nordaza.ads.video.core;

import com.nordaza.ads.commonlib.base.AdState;
import com.nordaza.ads.commonlib.util.Logger;
import com.nordaza.ads.data.AdItem;
import com.nordaza.ads.data.AdResponse;

/**
 * 功能描述：全屏/窗口视频广告状态机. Commands from VideoAdPlayer: 2 load, 61 response (obj
 * AdResponse), 62 empty response, 22 resources unzipped / video completed, 31 error (the player's
 * errorCode: 204 request, 400 download, 401 playback), 30 window on screen, 45 play asked,
 * 56 window ad ready, 32 play (obj click URL), 51 user ended the video (skip), 26 exit / 50
 * continue from the exit dialog, 28 close after the video, 27 replay, 29 restart, 41 ad clicked
 * (obj click URL), 55/54 download confirmed / refused, 24/25 pause/resume, 37 app installed (obj
 * package), 40/42 pause and 43 resume for AudioReceiver, 48/53 portrait and 52/59 landscape,
 * 49 end-page script message.
 */
public class StateMachine {
    /**
     * Performs every action; the states only choose which player method runs and which state
     * follows.
     */
    VideoAdPlayer player;

    AdState idleState;
    AdState requestState;
    AdState loadingState;
    AdState readyState;
    AdState videoState;
    AdState endState;
    AdState confirmState;

    AdState currentState;
    /**
     * Starts as idle, so a confirm dialog raised before any change returns to idle.
     */
    AdState previousState;

    public StateMachine(VideoAdPlayer player) {
        this.player = player;
        idleState = new IdleState();
        requestState = new RequestState();
        loadingState = new LoadingState();
        readyState = new ReadyState();
        videoState = new VideoState();
        endState = new EndState();
        confirmState = new ConfirmState();
        this.currentState = idleState;
        this.previousState = idleState;
    }

    void changeState(AdState targetState) {
        Logger.debug("changeState " + targetState.toString());
        // Changing to the current state still overwrites previousState with that same state.
        previousState = currentState;
        currentState = targetState;
    }

    /**
     * startPlay has started the video.
     */
    public void onPlayStarted() {
        // Called directly rather than by a command, so this switch bypasses handleCommon.
        changeState(videoState);
    }

    /**
     * Not on Wi-Fi: the download waits for the user's answer in the dialog.
     */
    public void waitForDownloadConfirm() {
        // previousState becomes whatever state was current here, which ConfirmState later returns
        // to.
        changeState(confirmState);
    }

    public void execute(byte cmd) {
        execute(cmd, null);
    }

    public void execute(byte cmd, Object obj) {
        // Commands that handleCommon claims never reach the current state.
        if (!handleCommon(cmd, obj)) {
            currentState.handleEvent(cmd, obj);
        }
    }

    /**
     * Commands that mean the same in every state.
     */
    private boolean handleCommon(byte cmd, Object obj) {
        switch (cmd) {
            case 37: {
                AdItem item = player.getCurrentAdBean();
                // 未展示的广告不理会安装
                boolean shown = currentState == videoState || currentState == endState || currentState == confirmState;
                if (shown && item != null && item.deepUrl.replace("open://", "").equals(obj)) {
                    player.onAppInstalled((String) obj);
                    changeState(idleState);
                }
                return true;
            }
            case 40:
            case 42:
                // Pause and resume act only in the video state; elsewhere they are still swallowed
                // because true is returned.
                if (currentState == videoState) {
                    player.onVideoPause();
                }
                return true;
            case 43:
                if (currentState == videoState) {
                    player.onVideoResume();
                }
                return true;
            case 48:
            case 53:
            case 52:
            case 59:
                player.refreshPicture();
                return true;
            case 49: {
                AdItem item = player.getCurrentAdBean();
                // obj is the script's message; "click" opens the first landing URL and needs a
                // non-empty list, while unknown strings are ignored.
                if ("click".equals(obj) && item != null && !item.landingUrls.isEmpty()) {
                    player.onVideoInteract(item.landingUrls.get(0));
                } else if ("close".equals(obj)) {
                    player.onPlayCheck();
                } else if ("replay".equals(obj)) {
                    player.onVideoRestart();
                }
                return true;
            }
            case 34:
            case 38:
            case 39:
                // Commands 34, 38 and 39 are only logged and never reach any state.
                Logger.debug("video ad command " + cmd + " in " + currentState);
                return true;
            default:
                return false;
        }
    }

    /**
     * The user clicked the ad: an app download, or the landing page.
     */
    private void onAdClick(Object obj) {
        String url = (String) obj;
        // obj must be a String or null; null ignores the click.
        if (url == null) {
            return;
        }
        if (url.startsWith("download://")) {
            player.handleDownloadClick(url);
        } else {
            player.notifyClick(208);
            player.onStatClick(null);
            player.openLandingPage(null);
        }
    }

    private void closeAd(int reason) {
        // The player closes first, then the machine returns to idle, so a later command 2 starts a
        // fresh request.
        player.closeAd(reason);
        changeState(idleState);
    }

    class IdleState implements AdState {
        @Override
        public void handleEvent(byte cmd, Object obj) {
            if (cmd == 2) {
                // State changes first, so a 61, 62 or 31 raised during requestAd reaches
                // RequestState.
                changeState(requestState);
                player.requestAd();
            }
        }

        @Override
        public String toString() {
            return "IdleState";
        }
    }

    class RequestState implements AdState {
        @Override
        public void handleEvent(byte cmd, Object obj) {
            if (cmd == 61) {
                changeState(loadingState);
                // Both downloads start from the same response; LoadingState waits for command 22
                // to mark the ad ready.
                player.startPictureDownload((AdResponse) obj);
                player.startDownload((AdResponse) obj);
            } else if (cmd == 62) {
                // An empty response returns to idle without calling onLoadFailed.
                changeState(idleState);
            } else if (cmd == 31) {
                changeState(idleState);
                if (player.getAdListener() != null) {
                    player.getAdListener().onLoadFailed(player.videoAd, player.errorCode);
                }
            }
        }

        @Override
        public String toString() {
            return "RequestState";
        }
    }

    class LoadingState implements AdState {
        @Override
        public void handleEvent(byte cmd, Object obj) {
            if (cmd == 22) {
                changeState(readyState);
                // Cleared on success and set on error, so it reflects only the latest load.
                player.loadFailedMode = false;
                player.notifyReady();
            } else if (cmd == 31) {
                changeState(idleState);
                player.loadFailedMode = true;
                if (player.getAdListener() != null) {
                    player.getAdListener().onLoadFailed(player.videoAd, player.errorCode);
                }
            }
        }

        @Override
        public String toString() {
            return "LoadingState";
        }
    }

    class ReadyState implements AdState {
        @Override
        public void handleEvent(byte cmd, Object obj) {
            // Reads as (30 and full mode) or 45, since && binds tighter: window-on-screen plays
            // only full-screen ads, 45 plays either kind, and nothing plays without a video
            // window.
            if (cmd == 30 && player.isFullVideoMode() || cmd == 45) {
                // 全屏广告的窗口就绪即播放；窗口广告在自动播放或用户点击时播放
                if (player.videoWindow != null) {
                    player.playVideo();
                }
            } else if (cmd == 56) {
                player.autoPlayPrepared();
            } else if (cmd == 32) {
                // State stays ready here; the video state is entered through onPlayStarted once
                // startPlay has begun.
                player.startPlay();
            } else if (cmd == 2) {
                // A reload with a valid cached ad reports ready again instead of requesting; an
                // invalid one requests anew.
                if (player.isAdValid()) {
                    player.notifyReady();
                } else {
                    changeState(requestState);
                    player.requestAd();
                }
            }
        }

        @Override
        public String toString() {
            return "ReadyState";
        }
    }

    class VideoState implements AdState {
        @Override
        public void handleEvent(byte cmd, Object obj) {
            switch (cmd) {
                case 22: // 播放完成
                    changeState(endState);
                    player.reportPlayTime();
                    player.showEndCard();
                    break;
                case 51: // 跳过
                    changeState(endState);
                    // Skip clears playing itself; completion (22) leaves the flag alone here.
                    player.playing = false;
                    player.skipVideo();
                    player.reportPlayTime();
                    break;
                case 26: // 退出播放
                    player.reportPlayTime();
                    player.reportPlayEnd();
                    changeState(idleState);
                    player.closeFromDialog();
                    break;
                case 50: // 继续播放
                    player.cancelVideoDialog();
                    // Precondition: videoWindow is set while the video state is current.
                    player.videoWindow.resumeVideo();
                    break;
                case 24:
                    player.videoWindow.pauseVideo();
                    break;
                case 25:
                    player.videoWindow.resumeVideo();
                    break;
                case 41:
                    onAdClick(obj);
                    break;
                case 31: // 播放出错
                    player.playing = false;
                    // closeAd passes the player's errorCode, such as 401 for playback, then
                    // returns to idle.
                    closeAd(player.errorCode);
                    break;
                default:
                    break;
            }
        }

        @Override
        public String toString() {
            return "VideoState";
        }
    }

    class EndState implements AdState {
        @Override
        public void handleEvent(byte cmd, Object obj) {
            switch (cmd) {
                case 28: // 结束页关闭
                    player.reportExit();
                    // Closing the end page always reports reason 402.
                    closeAd(402);
                    break;
                case 41:
                    onAdClick(obj);
                    break;
                case 29:
                    // 29 checks the files before playing, while 27 replays at once.
                    player.checkFileAndPlay();
                    break;
                case 27:
                    player.playVideo();
                    break;
                case 32:
                    player.startPlay();
                    break;
                case 2:
                    // A load here requests anew without the validity check ReadyState makes.
                    changeState(requestState);
                    player.requestAd();
                    break;
                default:
                    break;
            }
        }

        @Override
        public String toString() {
            return "EndState";
        }
    }

    /**
     * Waits for the answer to the "not on Wi-Fi, download?" dialog, then goes back.
     */
    class ConfirmState implements AdState {
        @Override
        public void handleEvent(byte cmd, Object obj) {
            if (cmd == 55 || cmd == 54) {
                // Read before changeState, which would overwrite previousState with this confirm
                // state.
                AdState back = previousState;
                player.cancelVideoDialog();
                changeState(back);
                if (cmd == 55) {
                    player.downloadApk(player.getCurrentAdBean().landingUrls.get(0).replace("download://", ""));
                }
                // Only a return to the video state resumes playback.
                if (back == videoState) {
                    player.videoWindow.resumeVideo();
                }
            }
        }

        @Override
        public String toString() {
            return "ConfirmState";
        }
    }
}
