/*
 * Turns the ad server's JSON reply into AdItem objects and builds tracking URLs from the first
 * stored item. parseResponse hands the body to parseAds, which fills requestId, resultCode and ads
 * on the base class and maps each ad entry's keys onto an AdItem. Each get...Urls method reads
 * items.get(0), takes one of its URL lists and passes it through fillTemplates, which substitutes
 * six placeholders. Those getters return null when items is empty or its first entry is null.
 */
package com.nordaza.ads.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.nordaza.ads.commonlib.util.Logger;

public class AdResponse extends BaseAdResponse {
    public AdResponse(String id, Map<String, List<String>> params) {
        super(id, params);
    }

    public AdResponse(boolean failed) {
        super(failed);
    }

    @Override
    public void parseResponse(String result) {
        parseAds(result);
    }

    /**
     * Builds a new list in the same order and leaves templates unchanged; String.replace swaps
     * every occurrence, e.g. "a={action}&t={time}" with action "play" and time "12" becomes
     * "a=play&t=12", and a null argument throws NullPointerException.
     */
    @Override
    List<String> fillTemplates(List<String> templates, String action, String playTime,
                                                            String time, String process, String reqTime, String prePlayTime) {
        List<String> result = new ArrayList<>();
        for (String template : templates) {
            template = template.replace("{action}", action);
            template = template.replace("{play_time}", playTime);
            template = template.replace("{time}", time);
            template = template.replace("{process}", process);
            template = template.replace("{req_time}", reqTime);
            template = template.replace("{pre_play_time}", prePlayTime);
            result.add(template);
        }
        return result;
    }

    private boolean parseAds(String result) {
        try {
            JSONObject response = new JSONObject(result);
            // optString yields "" and optInt yields 0 for a missing key, so absent fields never
            // throw; a missing ads array makes ads.length() throw, which the catch turns into
            // false.
            requestId = response.optString("id");
            resultCode = response.optInt("result");//请求状态码
            Logger.debug("request result: " + resultCode);
            ads = response.optJSONArray("ads");
            JSONObject ad;
            for (int i = 0; i < ads.length(); i++) {
                ad = ads.optJSONObject(i);
                AdItem item = new AdItem();
                // Each JSON key maps onto one AdItem field; keys that are absent leave the default
                // empty string, 0 or false.
                item.adSlotId = ad.optInt("adslot_id");
                item.videoName = ad.optString("v_name");
                item.webTemplate = ad.optString("web_temp");
                item.webResource = ad.optString("web_res");
                item.deepUrl = ad.optString("deep_url");
                item.videoFile = ad.optString("v_file");
                item.videoDuration = ad.optInt("v_duration");
                item.videoControl = ad.optInt("v_control");
                item.videoSkip = ad.optInt("v_skip");
                item.clickType = ad.optInt("click_type");
                item.expired = ad.optInt("expired");
                item.productName = ad.optString("p_name");
                item.videoImage = ad.optString("v_img");
                item.logoPosition = ad.optInt("logo_position");
                item.logoUrl = ad.optString("logo_url");
                item.autoRotate = ad.optBoolean("auto_rotate", false);
                item.videoExposureUrls = parseStringList(ad.optJSONArray("video_exposure"));
                item.imageExposureUrls = parseStringList(ad.optJSONArray("image_exposure"));
                // Image exposure URLs merge the "image_exposure" and "exposure" arrays, in that
                // order.
                item.imageExposureUrls.addAll(parseStringList(ad.optJSONArray("exposure")));
                item.imageClickUrls = parseStringList(ad.optJSONArray("image_click"));
                // Image click URLs likewise merge "image_click" followed by "click".
                item.imageClickUrls.addAll(parseStringList(ad.optJSONArray("click")));
                //上报链接
                item.actionUrls = parseStringList(ad.optJSONArray("action_url"));
                //点击上报链接
                item.landingUrls = parseStringList(ad.optJSONArray("click_url"));

                // An item already in items, by its equals, is skipped; the method returns true as
                // soon as one new item is added.
                if (!items.contains(item)) {
                    items.add(item);
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Only the first stored item is used; a returned list holds each action_url template with its
     * placeholders filled.
     */
    public List<String> getActionUrls(String action, String playTime, String time, String process, String reqTime, String preTime) {
        if(items.isEmpty()){
            return null;
        }
        AdItem adItem = (AdItem) items.get(0);
        if(adItem == null){
            return null;
        }else{
            return fillTemplates(adItem.actionUrls, action, playTime, time, process, reqTime, preTime);
        }
    }

    public List<String> getClickUrls(String action, String playTime, String time, String process, String reqTime, String preTime) {
        // Same rules as getActionUrls, but fills the click_url links held in landingUrls.
        return items.isEmpty() ? null : items.get(0)==null?null:fillTemplates(items.get(0).landingUrls, action, playTime, time, process, reqTime, preTime);
    }

    /**
     * Fills the merged image exposure templates of the first item.
     */
    public List<String> getImageExposureUrls(String action, String playTime, String time, String process, String reqTime, String preTime) {
        if(items.isEmpty()){
            return null;
        }
        AdItem adItem = (AdItem) items.get(0);
        if(adItem == null){
            return null;
        }else{
            return fillTemplates(adItem.imageExposureUrls, action, playTime, time, process, reqTime, preTime);
        }

    }

    /**
     * Fills the video_exposure templates of the first item.
     */
    public List<String> getVideoExposureUrls(String action, String playTime, String time, String process, String reqTime, String preTime) {
        if(items.isEmpty()){
            return null;
        }
        AdItem adItem = (AdItem) items.get(0);
        if(adItem == null){
            return null;
        }else{
            return fillTemplates(adItem.videoExposureUrls, action, playTime, time, process, reqTime, preTime);
        }

    }

    /**
     * Fills the merged image click templates of the first item.
     */
    public List<String> getImageClickUrls(String action, String playTime, String time, String process, String reqTime, String preTime) {
        if(items.isEmpty()){
            return null;
        }
        AdItem adItem = (AdItem) items.get(0);
        if(adItem == null){
            return null;
        }else{
            return fillTemplates(adItem.imageClickUrls, action, playTime, time, process, reqTime, preTime);
        }
    }
}
