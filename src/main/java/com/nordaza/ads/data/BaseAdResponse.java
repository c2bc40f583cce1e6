/*
 * Base for parsed ad responses. A constructor stores the raw body and calls the subclass's
 * parseResponse, which fills requestId, resultCode, ads and items; the failure constructor only
 * sets the flag. Subclasses also supply fillTemplates, which turns a first item's URL templates
 * into report URLs. Equality and hashing use requestId alone. Because parseResponse runs inside
 * the super constructor, a subclass's own field initializers have not yet run when it executes.
 */
package com.nordaza.ads.data;

import android.text.TextUtils;

import com.nordaza.ads.commonlib.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseAdResponse {
    String response;
    /**
     * Starts as "", so an unparsed response compares and hashes without a null; two failure
     * responses of the same class are therefore equal.
     */
    String requestId = "";
    int resultCode;
    HashMap<String, Object> extras = new HashMap<>();
    boolean valid = false;
    boolean failed = false;
    List<Criteria> items = new ArrayList<>();
    int position = 0;
    JSONArray ads = null;
    public long timestamp;

    private JSONObject json;
    /**
     * A null or empty result skips parsing and logging, leaving response null, items empty and
     * failed false.
     */
    public BaseAdResponse(String result, Map<String, List<String>> headers){
        if(!TextUtils.isEmpty(result)) {
            response = result;
            Logger.debug("response  " + response);
            logHeaders(headers);
            parseResponse(response);
        }
    }

    /**
     * Unlike the other string constructor, this one parses even a null or empty body. timestamp is
     * set first so that parsing can read it.
     */
    public BaseAdResponse(String response, long timestamp) {
        this.response = response;
        this.timestamp = timestamp;
        Logger.debug("response  " + response);
        parseResponse(response);
    }

    public BaseAdResponse(boolean failed) {
        this.failed = failed;
    }

    private void logHeaders(Map<String, List<String>> headers) {
        if(headers != null){
            Logger.debug("服务器返回Headers:  " + headers.toString());
        }
    }

    /**
     * A null or empty array gives an empty list, not null; each element is read with optString.
     */
    List<String> parseStringList(JSONArray array) {
        List<String> list = new ArrayList<>();
        if (array != null && array.length() > 0) {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.optString(i));
            }
        }
        return list;
    }

    abstract List<String> fillTemplates(List<String> templates, String action, String playTime, String time,
                                        String process, String reqTime, String prePlayTime);

    abstract public void parseResponse(String response);

    public String getResponse(){
        return response != null ? response : "";
    }

    public boolean isFailed(){
        return failed;
    }

    public int getResultCode(){
        return resultCode;
    }

    public String getRequestId(){
        return requestId;
    }

    public Criteria getFirstItem(){
        return items != null && !items.isEmpty() ? items.get(0) : null;
    }

    public JSONArray getAds(){
        return ads;
    }

    public List<Criteria> getItems(){
        return items;
    }

    public void setPosition(int position){
        this.position = position;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        BaseAdResponse that = (BaseAdResponse) obj;

        // Only requestId counts, so two responses of one class with the same id but different
        // bodies are equal.
        return requestId.equals(that.requestId);

    }

    @Override
    public int hashCode() {
        return requestId.hashCode();
    }

    public void setJson(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJson() {
        return json;
    }
}
