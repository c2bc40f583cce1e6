package sc.com.common.conf;

import com.tencent.mm.opensdk.openapi.IWXAPI;

/**
 * The shared WeChat SDK handle and the result of the last WeChat sign-in.
 */
public class WxConstants {

    public static IWXAPI api;

    //登录结果
    public static boolean loginRes;
    //微信授权码
    public static String code;
    //登录请求标识
    public static String reqId;
}
