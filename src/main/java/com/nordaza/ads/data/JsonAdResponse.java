/*
 * Parses a JSON ad body into one AdBean and expands that ad's URL templates into report URLs. The
 * super constructor calls parseResponse, which reads "id", "result" and the "ads" array, keeps the
 * array in ads, and builds AdBeans until one is added to items. Each get*Urls method takes the
 * first item and runs one of its four URL lists through fillTemplates with the same six values.
 * items stays empty when the body has no ads array or fails to parse, and then every get*Urls
 * method returns null.
 */
package com.nordaza.ads.data;

import android.text.TextUtils;

import com.nordaza.ads.commonlib.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonAdResponse extends BaseAdResponse {

    public JsonAdResponse(boolean failed) {
        super(failed);
    }

    public JsonAdResponse(String response, Map<String, List<String>> headers){
        super(response, headers);
    }

    public JsonAdResponse(String response, long timestamp) {
        super(response, timestamp);
    }

    @Override
    public void parseResponse(String response) {
        parseAds(response);
    }

    @Override
    List<String> fillTemplates(List<String> templates, String action, String playTime, String time, String process, String reqTime, String prePlayTime) {
        // A new list is returned; the templates list itself is left as it was.
        List<String> list = new ArrayList<>();
        // An empty or null process fills {process} with "1".
        if (TextUtils.isEmpty(process)) {
            process = "1";
        }
        // Each placeholder is replaced at every occurrence. Example: "a={action}&t={time}" with
        // action "6" and time "120" gives "a=6&t=120". A null argument makes replace
        // throw.
        for (String template : templates) {
            template = template.replace("{action}", action)
                    .replace("{play_time}", playTime)
                    .replace("{time}", time)
                    .replace("{process}", process)
                    .replace("{req_time}", reqTime)
                    .replace("{pre_play_time}", prePlayTime);
            list.add(template);
        }

        return list;
    }

    // Adds the first ad not yet in items and stops there.
    private boolean parseAds(String response){

        // Any exception, such as a body that is not a JSON object, is printed and the method
        // returns false with items unchanged.
        try {
            JSONObject responseJson = new JSONObject(response);
            // optString and optInt give "" and 0 when "id" or "result" is missing.
            requestId = responseJson.optString("id");
            resultCode = responseJson.optInt("result");
            Logger.debug("request result: " + resultCode);
            JSONArray adArray = responseJson.optJSONArray("ads");
            this.ads = adArray;
            if (adArray != null) {
                for (int i = 0; i < adArray.length(); i++) {
                    // optJSONObject returns null for an entry that is not an object; the next line
                    // then throws, and the catch ends parsing.
                    JSONObject adJson = adArray.optJSONObject(i);
                    AdBean adBean = new AdBean();
                    adBean.adSlotId = adJson.optInt("adslot_id");
                    adBean.resourceUrl = adJson.optString("resource");
                    adBean.controlFlag = adJson.optInt("control");
                    adBean.expiredTime = adJson.optInt("expired");
                    // "click_url" below is stored in landingUrls, which getLandingUrls reads.
                    adBean.clickType = adJson.optInt("click_type");
                    adBean.deepUrl = adJson.optString("deep_url");
                    // These defaults apply only when the key is absent or not a number: refresh
                    // -1, show duration 5 and skip 5. An explicit 0 is kept.
                    adBean.refreshInterval = adJson.optInt("refresh", -1);
                    adBean.showDuration = adJson.optInt("show_duration", 5);
                    adBean.skipSeconds = adJson.optInt("skip", 5);

                    adBean.actionUrls = parseStringList(adJson.optJSONArray("action_url"));
                    adBean.exposureUrls = parseStringList(adJson.optJSONArray("exposure"));
                    adBean.clickUrls = parseStringList(adJson.optJSONArray("click"));
                    adBean.landingUrls = parseStringList(adJson.optJSONArray("click_url"));

                    adBean.logoPosition = adJson.optInt("logo_position");
                    adBean.logoUrl = adJson.optString("logo_url");
                    adBean.title = adJson.optString("title");
                    adBean.description = adJson.optString("desc");
                    adBean.icon = adJson.optString("icon");
                    adBean.buttonText = adJson.optString("button");

                    adBean.imageUrls = parseStringList(adJson.optJSONArray("imgs"));
                    adBean.videos = parseVideos(adJson.optJSONArray("videos"));

                    // Only the (String, long) constructor sets timestamp before parsing, so bodies
                    // parsed through the headers constructor get requestTime 0.
                    adBean.requestTime = timestamp;

                    Logger.debug("adbean.refresh " + adBean.refreshInterval + "   click_url " + adBean.landingUrls);
                    // contains uses the AdBean's equals. On a fresh response items is empty, so
                    // the first entry that parses is the one kept.
                    if (!items.contains(adBean)) {
                        items.add(adBean);
                        return true;
                    }
                }
            } else {
                // ads was set to null just above, so getAds returns null and every get*Urls method
                // returns null.
                Logger.debug("[ads] in response body is null !");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Entries that are not JSON objects are skipped; a missing "file", "shot" or "duration" gives
     * "", "" or 0.
     */
    private List<VideoInfo> parseVideos(JSONArray array) {
        List<VideoInfo> list = new ArrayList<>();
        if (array != null && array.length() > 0) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.optJSONObject(i);
                if (json != null) {
                    VideoInfo videoInfo = new VideoInfo();
                    videoInfo.fileUrl = json.optString("file");
                    videoInfo.shotUrl = json.optString("shot");
                    videoInfo.duration = json.optInt("duration");
                    list.add(videoInfo);
                }
            }
        }
        return list;
    }

    /**
     * Returns null when no ad was parsed; otherwise it returns the first item's filled "exposure"
     * templates. Example: with action "5" and an empty process, "{action}/{process}" becomes
     * "5/1".
     */
    public List<String> getExposureUrls(String action, String playTime, String time, String process, String reqTime, String prePlayTime) {
        if (items.isEmpty()) {
            return null;
        }

        AdBean item = (AdBean) items.get(0);
        if (item == null) {
            return null;
        }

        return fillTemplates(item.exposureUrls, action, playTime, time, process, reqTime, prePlayTime);
    }

    /**
     * Works like getExposureUrls but fills the "click" templates.
     */
    public List<String> getClickUrls(String action, String playTime, String time, String process, String reqTime, String prePlayTime) {
        if (items.isEmpty()) {
            return null;
        }

        AdBean item = (AdBean) items.get(0);
        if (item == null) {
            return null;
        }

        return fillTemplates(item.clickUrls, action, playTime, time, process, reqTime, prePlayTime);
    }

    /**
     * Fills the "action_url" templates, which ReportTask's buildUrls family sends.
     */
    public List<String> getActionUrls(String action, String playTime, String time, String process, String reqTime, String prePlayTime) {
        if (items.isEmpty()) {
            return null;
        }

        AdBean item = (AdBean) items.get(0);
        if (item == null) {
            return null;
        }

        return fillTemplates(item.actionUrls, action, playTime, time, process, reqTime, prePlayTime);
    }

    /**
     * Fills the "click_url" templates that are kept in landingUrls.
     */
    public List<String> getLandingUrls(String action, String playTime, String time, String process, String reqTime, String prePlayTime) {
        if (items.isEmpty()) {
            return null;
        }

        AdBean item = (AdBean) items.get(0);
        if (item == null) {
            return null;
        }

        return fillTemplates(item.landingUrls, action, playTime, time, process, reqTime, prePlayTime);
    }

    /**
     * Narrows the return type to AdBean. Every item parseAds adds is an AdBean, so the cast holds
     * unless other code in the package puts a different Criteria into items.
     */
    @Override
    public AdBean getFirstItem(){
        return items != null && !items.isEmpty() ? (AdBean) items.get(0) : null;
    }
}
