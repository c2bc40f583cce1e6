/*
 * Builds and sends one ad request. The constructor reads slot, ad type and video size from the
 * request's AdConfig. collectDeviceInfo then fills fields from device services and the shared
 * AdSettings singleton, caching the operator name, MCC/MNC and location there. doInBackground
 * checks connectivity, and doPostRequest POSTs the JSON from buildPostContent to
 * AdSettings.bidUrl. It wraps the body as AdResponse for video and in-stream types, or as
 * JsonAdResponse otherwise. onPostExecute turns a null result into error -1 and a failed one into
 * error 1, and hands any other result to the request's listener.
 */
package com.nordaza.ads.data;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.nordaza.ads.commonlib.AdSettings;
import com.nordaza.ads.commonlib.core.AdType;
import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.ConnectionUtils;
import com.nordaza.ads.commonlib.util.DeviceInfo;
import com.nordaza.ads.commonlib.util.IoUtils;
import com.nordaza.ads.commonlib.util.Logger;
import com.nordaza.ads.commonlib.util.SignUtils;

public class AdRequestTask
		extends
		com.nordaza.ads.commonlib.util.BackgroundTask<Void, Integer, BaseAdResponse> {
	/**
	 * Set only by buildPostContent and attached to successful responses as their request JSON.
	 */
	private JSONObject requestJson = null;
	private AdType adType = null;

	/**
	 * Starts as the builder's slot id and is replaced by params.getSlotType() unless that is -1.
	 * It is sent as ad_block_key and set as the response position.
	 */
	private int blockKey;
	/**
	 * Screen sides are used only when there are no params; otherwise the AdConfig video size
	 * replaces them.
	 */
	private int adWidth = DeviceInfo.screenShortSide;
	private int adHeight = DeviceInfo.screenLongSide;
	
	private int upperBound = -1;

	private int lowerBound = -1;

	private float ratio = 0.0F;

	private boolean useAlternate = false;
	/**
	 * Defaults to 5.0.1 when Build.VERSION.RELEASE is not a number; missing parts keep 0 and 1.
	 */
	private int osMajor =  5;
	private int osMinor = 0;
	private int osMicro = 1;

	private int networkType;

	private float latitude;
	private float longitude;
	private String locationAge;
	private String locationAccuracy;

	private String orientation;
	private String platform;
	private String androidId;
	private String model;
	private String brand;

	private boolean testMode;

	private String userAgent;
	private String networkOperatorName;
	/** Whether the app is in first launch */
	private boolean firstLaunch;

	private String mobileCountryCode;
	private String mobileNetworkCode;

	private String language;
	private long detectedTime;
	private String timeZone;

	private String autoPlay;
	private String adVideoFlag;
	private ArrayList<Pair<String, String>> extraParams;
	private boolean isTablet = false;
	
	private String keywords;
	
	private Context appContext;
	
	static HashSet<String> pendingKeys = null;

	private final AdRequest request;
	private final AdConfig params;

	/**
	 * All device data is gathered here, when the task is created, not when it runs.
	 */
	public AdRequestTask(Context context,int slotId, AdRequest request) {
		super();
		appContext = context;
		blockKey = slotId;
		this.request = request;
		params = request.getRequestParams();
		if (params != null) {
			// With slotId 5 and slot type 12, 12 is sent; a slot type of -1 keeps 5.
			if (params.getSlotType() != -1) {
				blockKey = params.getSlotType();
			}
			adType = params.getAdType();
			if (params.getContext() != null) {
				appContext = params.getContext();
			}
			
			adWidth = params.getVideoWidth();
			adHeight = params.getVideoHeight();
		} else {
			Logger.error("AdRequestTask RequestParameters is null.");
		}

		collectDeviceInfo();
	}

	private void collectDeviceInfo() {
		AdSettings settings = AdSettings.getInstance();
		Location location = null;
		// A location saved in AdSettings is reused as is, without querying providers.
		Location savedLocation = AdSettings.getInstance().location;
		if (AdSettings.getInstance().locationEnabled) {
			if (savedLocation != null) {
				location = savedLocation;
			} else {
				try {
					if ((com.nordaza.ads.commonlib.util.AppUtils.appContext.checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED)
							|| (AppUtils.appContext
									.checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED)) {
						LocationManager manager = (LocationManager) AppUtils.appContext
								.getSystemService(Context.LOCATION_SERVICE);
						// keep the newest last known location over all providers
						for (String provider : manager.getProviders(true)) {
							Location curLocation = manager
									.getLastKnownLocation(provider);
							// The first non-null fix is taken. A later provider's fix replaces it
							// only when both times are positive and the new one is strictly later,
							// e.g. times 1000 then 2000 keep 2000.
							if (curLocation != null
									&& ((location == null)
											|| ((curLocation.getTime() > 0L)
											&& (location.getTime() > 0L) && (curLocation
											.getTime() > location.getTime())))) {
								location = curLocation;
							}
						}

					} else {
						Logger.debug("permissions_missing_location");
					}
				} catch (Exception e) {
					Logger.error("check android.permission.ACCESS_FINE_LOCATION fail:"
							+ e.getMessage());
				}
			}
		}
		// Reference comparison: a reused saved fix is not rounded again, and a new fix is rounded
		// and stored. When location is off but a fix is saved, null is passed, which clears it.
		if (savedLocation != location) {
			applyLocation(location);
		}

		if (location != null) {
			// Coordinates are copied as they are, already rounded when settings.locationDecimals is not -1.
			latitude = (float) location.getLatitude();
			longitude = (float) location.getLongitude();
			locationAccuracy = "" + location.getAccuracy();
			// Age of the fix in milliseconds, clamped to 0 when the fix time lies in the future.
			locationAge = ""
					+ Math.max(0L, System.currentTimeMillis()
							- location.getTime());
		} else {
			locationAge = "";
			locationAccuracy = "";
		}

		try {
			// If the permission is missing, or the check throws, error 0 is dispatched and the
			// remaining fields keep their defaults.
			if (AppUtils.appContext
					.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") != PackageManager.PERMISSION_GRANTED) {
				Logger.error("string.permissions_missing_network_state)");
				// This runs inside the constructor, so the listener gets error 0 before execute is
				// even called.
				notifyError(0);
				cancel(true);
				return;
			}
		} catch (Exception e) {
			Logger.error("check android.permission.ACCESS_NETWORK_STATE fail:"
					+ e.getMessage());
			notifyError(0);
			cancel(true);
			return;
		}
		// orientation
		settings = AdSettings.getInstance();
		// Landscape is sent as "h". All other values are sent as "v".
		orientation = AppUtils.appContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "h"
				: "v";
		// May be null; buildPostContent leaves out android_id when it is empty.
		androidId = Settings.Secure.getString(AppUtils.appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		// 操作系统信息
		platform = DeviceInfo.manufacturer;
		model = DeviceInfo.model;
		brand = DeviceInfo.brand;

		testMode = settings.logEnabled;
		// The operator name is cached in settings.networkOperatorName. A SecurityException caches
		// "", so the lookup is not retried.
		if (settings.networkOperatorName == null) {
			TelephonyManager manager = (TelephonyManager) AppUtils.appContext.getSystemService("phone");
			try {
				settings.networkOperatorName = manager.getNetworkOperatorName();
			} catch (SecurityException e) {
				settings.networkOperatorName = "";
			}
		}

		networkOperatorName = settings.networkOperatorName;
		firstLaunch = settings.firstLaunch;
		userAgent = settings.userAgent;

		if (params != null) {
			if (useAlternate) {
				lowerBound = params.getTimeout();
				upperBound = params.getDuration();
				if ((upperBound > 0) && (lowerBound <= 0)) {
				}
			} else {
				lowerBound = params.getTimeoutSeconds();
				upperBound = params.getDurationSeconds();
			}
		}

		// MCC / MNC
		if (settings.mobileCountryCode == null || settings.mobileNetworkCode == null) {
			TelephonyManager telephonyManager = (TelephonyManager) AppUtils.appContext.getSystemService("phone");
			String networkOperator = telephonyManager.getNetworkOperator();
			// On CDMA phones with a ready SIM, the SIM operator is used instead of the network
			// operator.
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA
					&& telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
				networkOperator = telephonyManager.getSimOperator();
			}

			// Shorter than 6 characters leaves the cache null, so the next request tries again.
			// "123456" gives MCC "123" and MNC "456".
			if ((networkOperator == null) || (networkOperator.length() < 6)) {
			} else {
				settings.mobileCountryCode = networkOperator.substring(0, 3);
				settings.mobileNetworkCode = networkOperator.substring(3);
			}
		}
		mobileCountryCode = settings.mobileCountryCode;
		mobileNetworkCode = settings.mobileNetworkCode;
		// Network Type
		networkType = ConnectionUtils.getNetworkType(AppUtils.appContext);
		if (TextUtils.isEmpty(AdSettings.getInstance().timeZoneOffset)) {
			timeZone = "+0800";
		} else {
			timeZone = AdSettings.getInstance().timeZoneOffset;
		}

		if (params != null) {
			autoPlay = params.isAutoPlay() ? "1" : "0";
			ratio = params.getRatio();
			// A positive ratio forces adVideoFlag to "0"; otherwise it follows isSkippable.
			if (ratio <= 0) {
				adVideoFlag = params.isSkippable() ? "1" : "0";
			} else {
				adVideoFlag = "0";
			}
			extraParams = params.getHeaderPairs();
		}
		mobileCountryCode = settings.mobileCountryCode;
		mobileNetworkCode = settings.mobileNetworkCode;
		language = settings.language;
		// request keyword
		StringBuilder reqSubject = new StringBuilder();
		// Joins AdSettings.visitedUrls with commas, e.g. "a" and "b" become "a,b".
		Iterator<String> iterator = settings.visitedUrls.iterator();
		while(iterator.hasNext()) {
			if(reqSubject.length() > 0) {
				reqSubject.append(",");
			}
			reqSubject.append(iterator.next());
		}
		keywords = reqSubject.toString();
        isTablet = DeviceInfo.isLargeScreen(AppUtils.appContext);
		try {
			// "7.1" gives 7, 1 and micro 1. A single part such as "10" gives 10, minor 0 and micro
			// 1. A part that is not a number throws, and any parts parsed before it keep their new
			// values.
			String ver=Build.VERSION.RELEASE;
			String[] vers=ver.split("\\.");
			if(vers.length >= 3){
				this.osMajor = Integer.valueOf(vers[0]);
				this.osMinor = Integer.valueOf(vers[1]);
				this.osMicro = Integer.valueOf(vers[2]);
			}else if(vers.length >= 2){
				this.osMajor = Integer.valueOf(vers[0]);
				this.osMinor = Integer.valueOf(vers[1]);
			}else{
				this.osMajor = Integer.valueOf(vers[0]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rounds to settings.locationDecimals decimal places, changing the passed Location itself. With 2,
	 * 39.90923 becomes round(3990.923) / 100 = 39.91. When location is disabled, the stored fix is
	 * cleared.
	 */
	public static void applyLocation(Location location) {
		AdSettings settings = AdSettings.getInstance();
		if (AdSettings.getInstance().locationEnabled) {
			if ((settings.locationDecimals != -1) && (location != null)) {
				double digits = Math.pow(10.0D, settings.locationDecimals);
				location.setLatitude(Math
						.round(location.getLatitude() * digits)
						/ digits);
				location.setLongitude(Math.round(location.getLongitude()
						* digits)
						/ digits);
			}
			// With location enabled, a null fix also clears the stored one.
			settings.location = location;
		} else {
			settings.location = null;
		}
	}

	@Override
	protected BaseAdResponse doInBackground(Void... voids) {
		BaseAdResponse result = null;
		// Without a network, null is returned and onPostExecute reports error -1.
		if (!ConnectionUtils.isNetworkAvailable(AppUtils.appContext)) {
			Logger.debug("AdRequestTask NetWork not connect.");
		} else {
			result = doPostRequest();
		}
		return result;
	}

	private BaseAdResponse doPostRequest() {
		HttpURLConnection urlConnection = null;
		BaseAdResponse baseAdResponse = null;
		URL url = null;
		try {
			url = new URL(AdSettings.bidUrl);
		} catch (MalformedURLException e) {
			Logger.debug("String convert to URL exception");
			// A malformed bidUrl returns the empty response without opening a connection.
			if (adType == AdType.VIDEO_AD || adType == AdType.INSTREAM_AD) {
				baseAdResponse = AdRequest.emptyVideoResponse;
			} else {
				baseAdResponse = AdRequest.emptyResponse;
			}
			return baseAdResponse;
		}

		try {
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setUseCaches(false);
			urlConnection.setInstanceFollowRedirects(true);
			// 60 s to connect and 30 s per read; a timeout raises IOException and ends in the
			// empty response.
			urlConnection.setConnectTimeout(60000);
			urlConnection.setReadTimeout(30000);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Connection", "Keep-Alive");
			urlConnection.setRequestProperty("Charset", "UTF-8");
			String postContent = buildPostContent();
			 Logger.debug("PostContent " + postContent);
			// The length is the UTF-8 byte count, not the character count, e.g. two CJK characters
			// count as 6 bytes.
			urlConnection.setRequestProperty("Content-Length",
					String.valueOf(postContent.getBytes("UTF-8").length));
			urlConnection.setRequestProperty("Content-Type",
					"application/json;charset=UTF-8");
			urlConnection.connect();
			OutputStream outputStream = urlConnection.getOutputStream();
			BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(outputStream, "UTF-8"));
			writer.write(postContent);
			writer.flush();
			writer.close();
			outputStream.close();
			int responseCode = urlConnection.getResponseCode();
			// Any status other than 200 logs the error body, if there is one, and returns the
			// empty response.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				Logger.debug("errorResponseCode = "
						+ urlConnection.getResponseCode());
				if (urlConnection.getErrorStream() != null) {
					Logger.debug("errorResponseCode = "
							+ IoUtils.readStream(
									urlConnection.getErrorStream(), "UTF-8"));
				}

				if (adType == AdType.VIDEO_AD || adType == AdType.INSTREAM_AD) {
					baseAdResponse = AdRequest.emptyVideoResponse;
				} else {
					baseAdResponse = AdRequest.emptyResponse;
				}
			} else {
				// Get response header
				Map<String, List<String>> headerFields = urlConnection.getHeaderFields();

	            // Get response result
	            String responseBody = null;
	            InputStream inStream = urlConnection.getInputStream();
	            // readLine drops line breaks, so the body is the lines joined together, decoded
	            // with the platform's default charset.
	            BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
	            StringBuffer strBuf = new StringBuffer();
	            String line = null;
	            while ((line = reader.readLine()) != null) {
	                strBuf.append(line);
	            }
	            inStream.close();
	            reader.close();
	            responseBody = strBuf.toString();
	            if (adType == AdType.VIDEO_AD || adType == AdType.INSTREAM_AD) {
					baseAdResponse = new AdResponse(responseBody, headerFields);
				}else {
				    baseAdResponse = new JsonAdResponse(responseBody, headerFields);
				}
	            // Only fresh responses get the request JSON, block key and timestamp; the shared
	            // empty responses are never changed.
	            baseAdResponse.setJson(getRequestJson());
	            baseAdResponse.setPosition(blockKey);
				baseAdResponse.timestamp = System.currentTimeMillis();
			}
		} catch (IOException e) {
			Logger.debug("doPostRequest " + e.toString());
			if (adType == AdType.VIDEO_AD || adType == AdType.INSTREAM_AD) {
				baseAdResponse = AdRequest.emptyVideoResponse;
			} else {
				baseAdResponse = AdRequest.emptyResponse;
			}
		} catch (Exception e) {
			Logger.debug("doPostRequest " + e.toString());
			if (adType == AdType.VIDEO_AD || adType == AdType.INSTREAM_AD) {
				baseAdResponse = AdRequest.emptyVideoResponse;
			} else {
				baseAdResponse = AdRequest.emptyResponse;
			}
		} finally {
			// The connection is released on every path, including failures.
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return baseAdResponse;
	}

	private String buildPostContent() throws JSONException {
		JSONObject postData = new JSONObject();
		JSONArray adslots = new JSONArray();
		JSONObject adslot = null;
		JSONObject mobile = null;

		JSONObject geo = new JSONObject();
		JSONObject mobileApp = null;

		postData.put("sdk_version", "3.2.0");
		// is_test is sent only when adsEnabled is set; otherwise the key is absent.
		if(AdSettings.getInstance().adsEnabled) {
			postData.put("is_test", false);
		}
		if (!TextUtils.isEmpty(language)) {
			postData.put("detected_language", language);
		}
		// Seconds since the epoch. It must be set before buildSign runs below, because the
		// signature includes it.
		detectedTime = System.currentTimeMillis() / 1000L;
		postData.put("detected_time", detectedTime);
		if (!TextUtils.isEmpty(timeZone)) {
			postData.put("time_zone", timeZone);
		}

		postData.put("geo", geo);

		geo.put("latitude", latitude);
		geo.put("longitude", longitude);

		adslot = new JSONObject();

		adslot.put("ad_block_key", blockKey);
		adslot.put("adslot_type", adType.getType());
		adslot.put("width", adWidth);
		adslot.put("height", adHeight);
		adslots.put(adslot);
		postData.put("adslot", adslots);

		mobile = new JSONObject();
		if (!TextUtils.isEmpty(androidId)) {
			mobile.put("android_id", androidId);
		}
		// 2 for large screens and 1 otherwise; platform is always 2.
		mobile.put("device_type", isTablet ? 2 : 1);
		mobile.put("platform", 2);

		JSONObject os_version = new JSONObject();
		os_version.put("os_version_major", osMajor);
		os_version.put("os_version_minor", osMinor);
		os_version.put("os_version_micro", osMicro);
		mobile.put("os_version", os_version);

		mobile.put("brand", brand);
		mobile.put("model", model);

		mobile.put("screen_width", DeviceInfo.screenShortSide);
		mobile.put("screen_height", DeviceInfo.screenLongSide);

		int carrierId = 0;
		// MCC "123" and MNC "45" give carrier_id 12345; a non-numeric pair leaves 0.
		if (!TextUtils.isEmpty(mobileCountryCode)
				&& !TextUtils.isEmpty(mobileNetworkCode)) {
			String carrierStr = mobileCountryCode + mobileNetworkCode;
			try {
				carrierId = Integer.parseInt(carrierStr);
			} catch (Exception e) {
				Logger.debug("parseInt " + e.toString());
			}
		}
		mobile.put("carrier_id", carrierId);

		mobile.put("wireless_network_type", networkType);
		mobile.put("for_advertising_id", DeviceInfo.imei);

		mobileApp = new JSONObject();
		mobileApp.put("app_bundle_id", AdSettings.getInstance().packageName);
		mobileApp.put("first_launch", firstLaunch);
		mobileApp.put("sign", buildSign());
		if(TextUtils.isEmpty(AdSettings.getInstance().appId)) {
			Logger.debug("app_id is null !");
		}
		// An empty or non-numeric appId throws here. The log line above does not stop it, so
		// the request ends with the empty response.
		mobileApp.put("app_id", Integer.valueOf(AdSettings.getInstance().appId));
		mobile.put("mobile_app", mobileApp);
		
		postData.put("mobile", mobile);

		// Stored before returning so doPostRequest can attach it to the response.
		requestJson = postData;
		return postData.toString();
	}

	public JSONObject getRequestJson() {
		return requestJson;
	}

	/**
	 * Signs appKey + appSecret + detectedTime. It depends on detectedTime from the current
	 * buildPostContent call.
	 */
	private String buildSign() {
		StringBuffer sign = new StringBuffer();
		sign.append(AdSettings.getInstance().appKey)
			.append(AdSettings.getInstance().appSecret)
			.append(detectedTime);
		return SignUtils.sign(sign.toString());
	}

	@Override
	protected void onPostExecute(BaseAdResponse result) {
		// Null comes only from doInBackground when there is no network.
		if (result == null) {
			// check for invalid responses
			Logger.debug("check for invalid responses");
			notifyError(-1);
		} else if (result.isFailed()) {
			Logger.debug("result.isHttpError()");
			notifyError(1);
		} else {
			if (request != null) {
				request.dispatchResponse(result);
			}
		}
	}

	/**
	 * A null request makes error reporting a no-op.
	 */
	private void notifyError(int errorCode) {
		if (request != null) {
			request.dispatchError(errorCode);
		}
	}

}
