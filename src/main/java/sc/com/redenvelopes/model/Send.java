/*
 * Holds the details of one outgoing packet as a plain bean: callers fill it through the setters
 * and read it back through the getters, and the class neither converts nor checks any value.
 */
package sc.com.redenvelopes.model;

/**
 * A red packet sent by a member: message, files, money, count, reach, password and place.
 */
public class Send extends BaseModel {

    private String userid;
    private String userNick;
    private String headImg;
    private String ctx;
    private String files;
    /**
     * Money is kept as text, so a value such as "1.50" comes back exactly as it was set; parsing
     * and validating it happen outside this class.
     */
    private String money;
    /**
     * Also text, so "5" and "05" are stored as different values because nothing here parses them.
     */
    private String snum;
    private String area;
    private String pwd;
    /**
     * Longitude and latitude have separate setters, so one can be set while the other stays null.
     */
    private String lng;
    private String lat;
    private String sheng;
    private String shi;
    private String xian;

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getUserNick() {
        return userNick;
    }

    public void setUserNick(String userNick) {
        this.userNick = userNick;
    }

    public String getHeadImg() {
        return headImg;
    }

    public void setHeadImg(String headImg) {
        this.headImg = headImg;
    }

    public String getCtx() {
        return ctx;
    }

    public void setCtx(String ctx) {
        this.ctx = ctx;
    }

    public String getFiles() {
        return files;
    }

    public void setFiles(String files) {
        this.files = files;
    }

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public String getSnum() {
        return snum;
    }

    public void setSnum(String snum) {
        this.snum = snum;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public void setSheng(String sheng) {
        this.sheng = sheng;
    }

    public void setShi(String shi) {
        this.shi = shi;
    }

    public void setXian(String xian) {
        this.xian = xian;
    }
}
