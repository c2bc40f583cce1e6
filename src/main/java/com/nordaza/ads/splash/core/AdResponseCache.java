/*
 * Persists a FIFO queue of splash ad responses in SharedPreferences, so a response loaded by one
 * splash instance can be shown by a later one. The single eager instance loads the stored JSON
 * array lazily, once per process, on the first add or on a poll that finds the queue empty. Every
 * change to the queue rewrites the whole array. Entries are appended by addResponse, taken from
 * the front by pollResponse and dropped by removeResponse.
 */
package com.nordaza.ads.splash.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.Logger;
import com.nordaza.ads.data.JsonAdResponse;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdResponseCache {
    private static AdResponseCache instance = new AdResponseCache();
    private final String prefsName = "nordaza_model_name";
    private final String prefsKey = "nordaza_ads_splash";
    private LinkedList<JsonAdResponse> responses = new LinkedList<JsonAdResponse>();
    /**
     * Static flag: once set, the disk copy is not read again and the in-memory list is the source
     * of truth.
     */
    private static boolean dataLoaded = false;


    public static AdResponseCache getInstance() {
        return instance;
    }

    private AdResponseCache() {

    }

    public JsonAdResponse pollResponse() {
        // Reading clears the list first, so it only runs while nothing has been queued in memory.
        if (responses.isEmpty() && dataLoaded == false) {
            readDataFromDisk();
        }
        if (responses.isEmpty()) {
            return null;
        }
        // The head is removed even if the caller later finds it expired, so stale entries leave
        // the queue one per call.
        JsonAdResponse res = responses.poll();
        saveDataToDisk();
        return res;
    }

    public void removeResponse(JsonAdResponse response) {
        if (response != null) {
            if (responses.remove(response)) {
                saveDataToDisk();
            }
        }
    }


    public void addResponse(JsonAdResponse response) {
        // The load must come before the append because readDataFromDisk clears the list; it also
        // makes the duplicate check cover stored entries.
        if (dataLoaded == false) {
            readDataFromDisk();
        }
        // contains relies on JsonAdResponse equality; a response already queued is neither added
        // again nor rewritten to disk.
        if (responses.contains(response)) return;
        responses.addLast(response);
        saveDataToDisk();
    }

    /**
     * Each entry is stored as an object with a time field (the response timestamp) and a response
     * field (the raw response); editor.apply commits in the background.
     */
    private synchronized void saveDataToDisk() {
        SharedPreferences sp = AppUtils.appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        JSONArray entries = new JSONArray();
        for (JsonAdResponse resp : responses) {
            JSONObject entry = new JSONObject();
            try {
                entry.put("time", resp.timestamp);
                entry.put("response", resp.getResponse());
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error("save Data error " + e.toString());
            }
            entries.put(entry);
        }
        String data = entries.toString();
        Logger.info("saveDataToDisk " + data);
        editor.putString(prefsKey, data);
        editor.apply();
    }

    private synchronized void readDataFromDisk() {
        dataLoaded = true;
        responses.clear();
        SharedPreferences sp = AppUtils.appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // When nothing was stored, the default leaves the queue empty.
        String data = sp.getString(prefsKey, "");
        Logger.info("readDataFromDisk " + data);
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONArray arr = new JSONArray(data);
                // An exception anywhere in parsing ends the loop; entries already added stay
                // queued, and dataLoaded stays true, so the data is not read again.
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject entry = arr.optJSONObject(i);
                    long time = entry.optLong("time");
                    String response = entry.optString("response");
                    // The stored time becomes the response timestamp, which SplashController's
                    // expiry check measures from.
                    responses.add(new JsonAdResponse(response, time));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
