package sc.com.common;

/**
 * App-wide settings and the last location fix.
 */
public class ScGlobal {

    //服务器地址, ends with "/"; points at the local stand-in server by default
    public static String basePath = "http://localhost:8090/";

    //最近一次定位
    public static String lng;
    public static String lat;
    public static String sheng;
    public static String shi;
    public static String xian;
}
