/*
 * Stand-in for the galribex ad-aggregation host (a host program, not served): one native ad as
 * the host receives it from an adapter.
 */
package com.galribex.natives;

import com.galribex.util.obj.Ration;

public class NativeAdInfo {
	public Ration ration;
	public Object origin;
	public String title;
	public String iconUrl;
	public String description;
	public String imageUrl;
	public String adLogoFlag;

	public void setRation(Ration ration) {
		this.ration = ration;
	}

	public void setOrigin(Object origin) {
		this.origin = origin;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setAdLogoFlag(String adLogoFlag) {
		this.adLogoFlag = adLogoFlag;
	}

	@Override
	public String toString() {
		return "NativeAdInfo{title=" + title + ", description=" + description + ", iconUrl=" + iconUrl
				+ ", imageUrl=" + imageUrl + ", adLogoFlag=" + adLogoFlag + "}";
	}
}
