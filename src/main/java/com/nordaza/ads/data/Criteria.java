/*
 * Groups landing URLs and a click type under an ad slot id. Equality and hash use only adSlotId,
 * so two criteria for the same slot match whatever their URLs.
 */
package com.nordaza.ads.data;

import java.util.ArrayList;
import java.util.List;

public class Criteria {
	public List<String> landingUrls = new ArrayList<String>();
	public int adSlotId;
	public int clickType;
	@Override
	public int hashCode() {
		return adSlotId + 31;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Criteria other = (Criteria) obj;
		if (adSlotId != other.adSlotId)
			return false;
		return true;
	}
}
