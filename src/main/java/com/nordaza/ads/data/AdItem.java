package com.nordaza.ads.data;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * Filled by AdResponse from one JSON ad entry. adSlotId comes from Criteria.
 */
public class AdItem extends Criteria {
    /**
     * 产品id
     */
    public int productId;
    public String productName;
    /**
     * 供应商
     */
    public String vendorName;
    /**
     * 广告素材名称
     */
    public String videoName;
    /**
     * 视频文件
     */
    public String videoFile;
    /**
     * 视频曝光地址
     */
    public List<String> videoExposureUrls = new ArrayList<>();
    /**
     * 页面模板
     */
    public String webTemplate;
    /**
     * 页面资源
     */
    public String webResource;
    /**
     * 详情页地址
     */
    public String productUrl;
    /**
     * deeplink
     */
    public String deepUrl;
    /**
     * 视频时长
     */
    public int videoDuration;
    /**
     * 视频控制
     */
    public int videoControl;
    /**
     * 视频跳过
     */
    public int videoSkip;
    /**
     * 过期
     */
    public int expired;
    /**
     * 视频预览图
     */
    public String videoImage;
    /**
     * 图片曝光地址
     */
    public List<String> imageExposureUrls = new ArrayList<String>();
    /**
     * 图片点击地址
     */
    public List<String> imageClickUrls = new ArrayList<String>();

    /**
     * Action report templates, filled by AdResponse.fillTemplates. They start empty so an unparsed
     * item holds no null list.
     */
    public List<String> actionUrls = new ArrayList<>();
    /**
     * 广告logo位置
     */
    public int logoPosition = 0;
    public String logoUrl;

    /**
     * image is not set by AdResponse parsing.
     */
    public Bitmap image;
    /**
     * Defaults to false, the same default used when parsing auto_rotate.
     */
    public boolean autoRotate = false;
    /**
     * Local end page and video, set after the resources are unzipped.
     */
    public String landingPath;
    public String videoPath;

    @Override
    public String toString() {
        return "ad_id " + adSlotId + " vender_id  product_id " + productId + " v_name " + videoName
                + "web_temp " + webTemplate + " web_res " + webResource + " deep_url " + deepUrl + " v_file " + videoFile
                + " v_duration " + videoDuration + " v_control " + videoControl + " auto_rotate " + autoRotate;
    }
}
