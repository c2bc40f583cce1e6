/*
 * Stand-in for the galribex ad-aggregation host (a host program, not served): one mediation entry
 * of a placement. key: the ad network's ad-unit id; key2: its app key; suffixKey: the placement key.
 */
package com.galribex.util.obj;

public class Ration {
	public String key;
	public String key2;
	public String suffixKey;
}
