/*
 * Sends ad event reports as HTTP GET requests. Each report method builds one URL list from the
 * response's templates, stores it in pendingUrls and calls execute. doInBackground tries each URL
 * up to three times and caches in ReportCache any URL that ends with a network error or a
 * malformed address. An event that needs several URL lists starts an extra ReportTask for each
 * additional list, since one instance holds only one pendingUrls. Template values come from an
 * action code, an index or "0", the current Unix seconds, the session state, and two durations
 * built from static start and end times shared by all tasks.
 */
package com.nordaza.ads.data;

import android.text.TextUtils;

import com.nordaza.ads.commonlib.AdSettings;
import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.BackgroundTask;
import com.nordaza.ads.commonlib.util.IoUtils;
import com.nordaza.ads.commonlib.util.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ReportTask extends BackgroundTask<Void, Integer, Void> {

    /**
     * When this is null, every build method returns null and doInBackground sends nothing.
     */
    private BaseAdResponse adResponse = null;
    private List<String> pendingUrls = null;
    /**
     * Only reportLastReports sets this. It tags log lines and lets a successful send drop the URL
     * from the cache.
     */
    private boolean retrying = false;

    // Results of a single send: sent, failed and worth caching, rejected by the server.
    private final int successCode = 200;
    private final int retryCode = 100;
    private final int serverErrorCode = 400;

    /**
     * Public statics shared by every ReportTask; getSendDuration and getDisplayDuration subtract
     * each start time from its end time.
     */
    public static long sendStartTime = 0;
    public static long sendEndTime = 0;

    public static long displayStartTime = 0;
    public static long displayEndTime = 0;

    /**
     * Action codes written into {action}; combined events pass them joined by commas, as in "1,6".
     */
    public final int TYPE_DOWNLOAD = 1;
    public final int TYPE_INSTALL = 2;
    public final int TYPE_START = 3;
    public final int TYPE_THIRD_VIDEO = 4;
    public final int TYPE_IMAGE_IMPRESSION = 5;
    public final int TYPE_CLICK = 6;
    public final int TYPE_SKIP = 7;
    public final int TYPE_EXIT = 8;
    public final int TYPE_CUSTOM = 9;
    public final int TYPE_CLOSE_VIDEO = 101;
    public final int TYPE_WINDOW_FULL = 102;

    /**
     * The same response is passed to any follow-up tasks this one starts.
     */
    public ReportTask(BaseAdResponse adResponse) {
        this.adResponse = adResponse;
    }

    public void reportDownload(){
        pendingUrls = buildUrls(TYPE_DOWNLOAD);
        Logger.debug("reportDownload :" + pendingUrls);
        execute();
    }

    public void reportInstall() {
        pendingUrls = buildUrls(TYPE_INSTALL);
        Logger.debug("reportInstall :" + pendingUrls);
        execute();
    }

    public void reportDownloadAndClick() {
        // The actions string is "1,6", filled in as one value for {action}.
        pendingUrls = buildUrlsForActions(TYPE_DOWNLOAD + "," + TYPE_CLICK);
        Logger.debug("reportDownloadAndClick :" + pendingUrls);
        execute();
    }

    public void reportStart(){
        pendingUrls = buildUrls(TYPE_START);
        Logger.debug("reportStart :" + pendingUrls);
        execute();
    }

    /**
     * suffix is appended directly to the code: "" gives action "6", and "3" gives "63".
     */
    public void reportClick(String suffix){
        pendingUrls = buildUrlsWithSuffix(TYPE_CLICK, suffix);
        Logger.debug("reportClick :" + pendingUrls);
        execute();
        // A fresh task carries the second list, leaving this task's pendingUrls alone while it
        // sends; that task sends the click templates through reportLanding.
        new ReportTask(adResponse).reportLanding();
    }

    public void reportDefaultClick() {
        reportClick("");
    }

    public void reportExit(){
        pendingUrls = buildUrls(TYPE_EXIT);
        execute();
    }

    public void reportSkip() {
        pendingUrls = buildUrls(TYPE_SKIP);
        execute();
    }

    public void reportImpression() {
        pendingUrls = buildUrls(TYPE_IMAGE_IMPRESSION);
        execute();
        // The action templates go out with code 5 first, then a fresh task sends the exposure
        // templates with the same code.
        new ReportTask(adResponse).reportThirdImpression();
    }

    public void reportThirdImpression() {
        pendingUrls = buildExposureUrls(TYPE_IMAGE_IMPRESSION);
        execute();
        Logger.debug(" reportThirdImpression " + pendingUrls);
    }

    public void reportLanding() {
        // For a JsonAdResponse this sends the "click" templates (clickUrls), not landingUrls; an
        // AdResponse supplies getImageClickUrls.
        pendingUrls = buildClickUrls(TYPE_CLICK);
        execute();
    }

    /**
     * Sends the action templates with code 6 and no suffix, like reportDefaultClick but without
     * the follow-up reportLanding task.
     */
    public void reportClickEvent() {
        pendingUrls = buildUrls(TYPE_CLICK);
        Logger.debug("reportClick: " + pendingUrls);
        execute();
    }

    /**
     * The URL is sent as given, with no placeholders filled, and is cached on a network failure
     * like any other URL.
     */
    public void reportScaledPicture(String url) {
        List<String> list = new ArrayList<>();
        list.add(url);
        pendingUrls = list;
        Logger.debug("reportScalePictureInDetail :" + pendingUrls);
        execute();
    }

    public void reportCloseVideo() {
        pendingUrls = buildUrls(TYPE_CLOSE_VIDEO);
        execute();
        Logger.debug("reportCloseVideo :");
    }

    public void reportWindowToFull() {
        pendingUrls = buildUrls(TYPE_WINDOW_FULL);
        execute();
        Logger.debug("reportWindowToFull!");
    }

    /**
     * Example: index 2 fills {action} with "7,5" and {play_time} with "2"; a second task then
     * sends the image exposure templates with the same index.
     */
    public void reportSkipAndImage(int index){
        // index goes into the playTime argument, which fills {play_time}.
        pendingUrls = buildUrlsWithIndex(TYPE_SKIP + "," + TYPE_IMAGE_IMPRESSION, index);
        execute();
        new ReportTask(adResponse).reportImageImpression(index);
        Logger.debug("reportSkipAndImage!");
    }

    /**
     * Three lists go out, each from its own task: the action templates with "4,5", the video
     * exposure templates and the image exposure templates.
     */
    public void reportVideoAndImage(int index){
        pendingUrls = buildUrlsWithIndex(TYPE_THIRD_VIDEO + "," + TYPE_IMAGE_IMPRESSION, index);
        execute();
        new ReportTask(adResponse).reportThirdVideoImpression(index);
        new ReportTask(adResponse).reportImageImpression(index);
        Logger.debug("reportVideoAndImage!");
    }

    public void reportThirdVideoImpression(int index) {
        // Only an AdResponse yields video exposure templates; for a JsonAdResponse the list is
        // null and nothing is sent.
        pendingUrls = buildVideoExposureUrls(TYPE_THIRD_VIDEO, index);
        Logger.debug("reportThirdVideoImpression:" + pendingUrls);
        execute();
    }

    public void reportImageImpression(int index){
        // index fills {play_time} of the exposure templates, as in reportSkipAndImage.
        pendingUrls = buildExposureUrlsWithIndex(TYPE_IMAGE_IMPRESSION, index);
        execute();
    }


    /**
     * For AdResponse this builds click URLs. Otherwise it builds the first item's landing URLs
     * (landingUrls), where the empty process makes {process} "1".
     */
    public List<String> buildLandingUrls(int type) {
        if (adResponse != null) {
            if (adResponse instanceof AdResponse) {
                AdResponse ar = (AdResponse) adResponse;
                // Argument order: action, playTime "0", time as current Unix seconds,
                // process as sessionState, then display duration and send duration.
                return ar.getClickUrls("" + type, "0", "" + getCurrentTimeSeconds(), "" + getSessionState(), "" + getDisplayDuration(), "" + getSendDuration());
            } else {
                JsonAdResponse jar = (JsonAdResponse) adResponse;
                return jar.getLandingUrls("" + type, "0", "" + getCurrentTimeSeconds(), "", "" + getDisplayDuration(), "" + getSendDuration());
            }
        }
        return null;
    }

    /**
     * Read again at each build, so URLs built at different moments can carry different states.
     */
    private int getSessionState(){

        return AppUtils.sessionState;
    }

    /**
     * Marks this task as a resend and sends every URL cached at this moment, in the set's
     * iteration order.
     */
    public void reportLastReports() {
        Logger.debug("reportLastReport!");
        retrying = true;
        // Sending walks this copy, so removeReport and addReport during the loop change only the
        // cached set, not the list being iterated.
        Set<String> set = ReportCache.getInstance().getPendingReports();
        pendingUrls = new ArrayList<>();
        for (String url : set) {
            pendingUrls.add(url);
        }
        execute();
    }


    /**
     * Precondition for this and every other build method: a response that is not an AdResponse
     * must be a JsonAdResponse, or the cast throws ClassCastException.
     */
    private List<String> buildUrls(int type) {
        if (adResponse != null) {
            if (adResponse instanceof AdResponse) {
                AdResponse ar = (AdResponse) adResponse;
                return ar.getActionUrls("" + type, "0", "" + getCurrentTimeSeconds(), "" + getSessionState(), "" + getDisplayDuration(), "" + getSendDuration());
            } else {
                JsonAdResponse jar = (JsonAdResponse) adResponse;
                // For a JsonAdResponse, {req_time} receives the display duration and
                // {pre_play_time} the send duration.
                return jar.getActionUrls("" + type, "0", "" + getCurrentTimeSeconds(), "", "" + getDisplayDuration(), "" + getSendDuration());
            }
        }
        return null;
    }

    private List<String> buildUrlsForActions(String actions){
        if (adResponse != null) {
            if (adResponse instanceof AdResponse) {
                AdResponse ar = (AdResponse) adResponse;
                return ar.getActionUrls(actions, "0", "" + getCurrentTimeSeconds(), "" + getSessionState(), "" + getDisplayDuration(), "" + getSendDuration());
            } else {
                JsonAdResponse jar = (JsonAdResponse) adResponse;
                return jar.getActionUrls(actions, "0", "" + getCurrentTimeSeconds(), "", "" + getDisplayDuration(), "" + getSendDuration());
            }
        }
        return null;
    }

    private List<String> buildUrlsWithIndex(String actions, int index) {
        if (adResponse != null) {
            if (adResponse instanceof AdResponse) {
                AdResponse ar = (AdResponse) adResponse;
                return ar.getActionUrls(actions, "" + index, "" + getCurrentTimeSeconds(), "" + getSessionState(), "" + getDisplayDuration(), "" + getSendDuration());
            } else {
                JsonAdResponse jar = (JsonAdResponse) adResponse;
                return jar.getActionUrls(actions, "" + index, "" + getCurrentTimeSeconds(), "", "" + getDisplayDuration(), "" + getSendDuration());
            }
        }
        return null;
    }

    private List<String> buildUrlsWithSuffix(int type, String suffix) {
        if (adResponse != null) {
            if (adResponse instanceof AdResponse) {
                AdResponse ar = (AdResponse) adResponse;
                // A null suffix gives "6null" through string concatenation.
                return ar.getActionUrls(type + suffix, "0", "" + getCurrentTimeSeconds(), "" + getSessionState(), "" + getDisplayDuration(), "" + getSendDuration());
            } else {
                JsonAdResponse jar = (JsonAdResponse) adResponse;
                return jar.getActionUrls(type + suffix, "0", "" + getCurrentTimeSeconds(), "", "" + getDisplayDuration(), "" + getSendDuration());
            }
        }
        return null;
    }

    /**
     * An AdResponse supplies its image exposure templates; a JsonAdResponse supplies its
     * "exposure" list.
     */
    private List<String> buildExposureUrls(int type) {
        if (adResponse != null) {
            if (adResponse instanceof AdResponse) {
                AdResponse ar = (AdResponse) adResponse;
                return ar.getImageExposureUrls("" + type, "0", "" + getCurrentTimeSeconds(), "" + getSessionState(), "" + getDisplayDuration(), "" + getSendDuration());
            } else {
                JsonAdResponse jar = (JsonAdResponse) adResponse;
                return jar.getExposureUrls("" + type, "0", "" + getCurrentTimeSeconds(), "", "" + getDisplayDuration(), "" + getSendDuration());
            }
        }
        return null;
    }

    private List<String> buildExposureUrlsWithIndex(int type, int index) {
        if (adResponse != null) {
            if (adResponse instanceof AdResponse) {
                AdResponse ar = (AdResponse) adResponse;
                return ar.getImageExposureUrls("" + type, "" + index, "" + getCurrentTimeSeconds(), "" + getSessionState(), "" + getDisplayDuration(), "" + getSendDuration());
            } else {
                JsonAdResponse jar = (JsonAdResponse) adResponse;
                return jar.getExposureUrls("" + type, "" + index, "" + getCurrentTimeSeconds(), "", "" + getDisplayDuration(), "" + getSendDuration());
            }
        }
        return null;
    }

    private List<String> buildVideoExposureUrls(int type, int index) {
        if (adResponse != null && adResponse instanceof AdResponse) {
            AdResponse ar = (AdResponse) adResponse;
            return ar.getVideoExposureUrls("" + type, "" + index, "" + getCurrentTimeSeconds(), "" + getSessionState(), "" + getDisplayDuration(), "" + getSendDuration());
        }
        return null;
    }

    private List<String> buildClickUrls(int type) {
       if (adResponse != null) {
            if (adResponse instanceof AdResponse) {
                AdResponse ar = (AdResponse) adResponse;
                return ar.getImageClickUrls("" + type, "0", "" + getCurrentTimeSeconds(), "" + getSessionState(), "" + getDisplayDuration(), "" + getSendDuration());
            } else {
                JsonAdResponse jar = (JsonAdResponse) adResponse;
               return jar.getClickUrls("" + type, "0", "" + getCurrentTimeSeconds(), "", "" + getDisplayDuration(), "" + getSendDuration());
            }
        }
        return null;
    }

    private long getCurrentTimeSeconds() {
        // Integer division truncates: 12999 ms gives 12.
        return System.currentTimeMillis() / 1000;
    }


    private int getSendDuration() {
        // Example: start 1000 and end 1500 give 500; an end of 0 with start 1000 gives -1000,
        // which is clamped to 0. The int cast drops the high bits of values outside the int range.
        long duration = sendEndTime - sendStartTime;
        duration = (duration >= 0) ? duration : 0;
        return (int) duration;
    }

    private int getDisplayDuration(){
        long duration = displayEndTime - displayStartTime;
        duration = duration >= 0 ? duration : 0;
        return (int) duration;
    }

    private int sendReport(String url) {
        Logger.debug("report url " + url + (retrying ? "(上次发送失败本次重发)" : ""));
        URL reportUrl = null;
        try {
            // A malformed URL returns retryCode, so doInBackground caches it as if the network had
            // failed.
            reportUrl = new URL(url);
        } catch (MalformedURLException e) {
            Logger.error("String convert to URL exception");
            return retryCode;
        }

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) reportUrl.openConnection();
            // Waits up to 60 s to connect and 30 s per read; a timeout comes up as an IOException
            // and returns retryCode.
            conn.setConnectTimeout(60 * 1000);
            conn.setReadTimeout(30 * 1000);
            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(true);
            conn.setDoInput(true);
            conn.setRequestProperty("User-Agent", AdSettings.getInstance().userAgent);

            // Any status other than 200 returns serverErrorCode, which doInBackground logs without
            // caching.
            int responseCode = conn.getResponseCode();
            if(responseCode != HttpURLConnection.HTTP_OK) {
                Logger.debug("errorResponseCode = " + conn.getResponseCode());
                if (conn.getErrorStream() != null) {
                    Logger.debug("errorResponseCode = " + IoUtils.readStream(conn.getErrorStream(), "UTF-8"));
                }
                return serverErrorCode;
            } else {
                Logger.debug("report success!");
                return successCode;
            }
        } catch (MalformedURLException e) {
            Logger.debug("String convert to URL exception");
        } catch (IOException e) {
            Logger.debug("doGetRequest " + e.toString());
        } finally {
            // Runs on every path, including the early returns above.
            if(conn != null){
                conn.disconnect();
            }
        }

        // Reached only after an exception was caught above, so network failures return retryCode.
        return retryCode;

    }

    @Override
    protected Void doInBackground(Void... objects) {

        int code = retryCode;
        if (pendingUrls != null) {
            for (String url : pendingUrls) {
                if (!TextUtils.isEmpty(url)) {
                    // The loop breaks only on success, so a 400 is retried too, and code keeps the
                    // result of the last attempt. Example: 100, 100, 200 ends as success; 400,
                    // 100, 100 ends as retry, and the URL is cached.
                    for (int i = 0; i < 3; ++i) {
                        code = sendReport(url);
                        if (code == successCode) {
                            break;
                        }
                    }
                    // Adding a URL that is already cached leaves the set unchanged but restarts
                    // the delayed write.
                    if (code == retryCode) {
                        ReportCache.getInstance().addReport(url);
                        Logger.debug("发送失败保存本条发送数据" + url);
                    } else if (code == serverErrorCode) {
                        Logger.error("发送失败，因为是服务器错误，所以不保存");
                    }

                    // During a resend, a 400 leaves the URL in the cache, so later resends still
                    // find it.
                    if (retrying && code == successCode) {
                        ReportCache.getInstance().removeReport(url);
                        Logger.debug("report last record success");
                    }
                }
            }
        }

        return null;
    }
}
