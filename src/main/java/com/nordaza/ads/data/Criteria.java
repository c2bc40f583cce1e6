package com.nordaza.ads.data;

import java.util.ArrayList;
import java.util.List;

public class Criteria {
	public List<String> labels = new ArrayList<String>();
	public int code;
	public int weight;
	@Override
	public int hashCode() {
		return code + 31;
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
		if (code != other.code)
			return false;
		return true;
	}
}
