package sc.com.redenvelopes.model;

/**
 * A purchase record of a city; the o-fields are the previous owner's.
 */
public class BuyInfo extends BaseModel {

    private String cityid;
    private String cityName;
    private String userid;
    private String nick;
    private String headImg;
    private String price;
    private String ouserid;
    private String onick;
    private String oheadImg;
    private String oprice;

    public String getCityid() {
        return cityid;
    }

    public void setCityid(String cityid) {
        this.cityid = cityid;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getHeadImg() {
        return headImg;
    }

    public void setHeadImg(String headImg) {
        this.headImg = headImg;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getOuserid() {
        return ouserid;
    }

    public void setOuserid(String ouserid) {
        this.ouserid = ouserid;
    }

    public String getOnick() {
        return onick;
    }

    public void setOnick(String onick) {
        this.onick = onick;
    }

    public String getOheadImg() {
        return oheadImg;
    }

    public void setOheadImg(String oheadImg) {
        this.oheadImg = oheadImg;
    }

    public String getOprice() {
        return oprice;
    }

    public void setOprice(String oprice) {
        this.oprice = oprice;
    }
}
