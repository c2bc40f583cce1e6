/*
 * Holds one ad parsed from a JSON entry: its text, images, videos, tracking URL templates and
 * timing values, next to the fields it inherits from Criteria; JsonAdResponse fills each field.
 */
package com.nordaza.ads.data;

import java.util.ArrayList;
import java.util.List;

public class AdBean extends Criteria {
    public String title;
    public String description;
    public String icon;
    public String logoUrl;
    public int logoPosition = 0;
    public String buttonText;
    public String resourceUrl;

    /**
     * These lists start empty rather than null, though parsing replaces them.
     */
    public List<String> exposureUrls = new ArrayList<>();
    public List<String> clickUrls = new ArrayList<>();
    public List<String> actionUrls = new ArrayList<>();

    public List<String> imageUrls = new ArrayList<>();
    public List<VideoInfo> videos = new ArrayList<>();

    public String deepUrl;
    public int controlFlag;
    public int refreshInterval;
    public int showDuration;
    public int skipSeconds;
    public int expiredTime;
    public long requestTime;
}
