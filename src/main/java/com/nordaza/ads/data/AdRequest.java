/*
 * Holds one ad request's slot id, context, AdConfig and listener, built through Builder. execute
 * hands the request to a new AdRequestTask, and the task reports back through dispatchResponse or
 * dispatchError, which forward to the listener.
 */
package com.nordaza.ads.data;

import android.content.Context;

/**
 *	请求广告类
 */
public class AdRequest {

	/**
	 * Shared instances that AdRequestTask returns on failure: JsonAdResponse for most ad types,
	 * AdResponse for video and in-stream types.
	 */
	public static final BaseAdResponse emptyResponse = new JsonAdResponse(true);
	public static final BaseAdResponse emptyVideoResponse = new AdResponse(true);
	private int slotId;
    private Context context;
	private AdConfig requestParams = null;
	private BaseAdResponse response = null;
	private RequestListener listener = null;

	private AdRequest(Builder builder) {
		this.listener = builder.listener;
		this.requestParams = builder.params;
		this.slotId = builder.slotId;
		this.context = builder.context;
	}

	/**
	 * Without a listener, both dispatch methods drop the result.
	 */
	public void dispatchResponse(BaseAdResponse response) {
		if (listener != null) {
			listener.onSuccess(response);
		}
	}
	
	public void dispatchError(int error) {
		if (listener != null) {
			listener.onError(this, error);
		}
	}

	/**
	 * Each call builds a new task, and the task collects device info in its constructor at this
	 * point.
	 */
	public void execute() {
		new AdRequestTask(context, slotId ,this).execute();
	}

	public AdConfig getRequestParams() {
		return requestParams;
	}

	public static class Builder {
		private final Context context;
		private RequestListener listener = null;
		private AdConfig params = null;
		/**
		 * Defaults to 0 when setSlotId is not called.
		 */
		private int slotId;

		public Builder(Context context){
			this.context = context;
		}
		public Builder setSlotId(int slotId) {
			this.slotId = slotId;
			return this;
		}

		public Builder setParams(AdConfig params) {
			this.params = params;
			return this;
		}

		public Builder setListener(RequestListener listener) {
			this.listener = listener;
			return this;
		}

		public AdRequest build() {
			return new AdRequest(this);
		}
	}

}
