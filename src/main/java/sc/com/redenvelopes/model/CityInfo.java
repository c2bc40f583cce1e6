package sc.com.redenvelopes.model;

/**
 * A city on the partner market (or a province entry of the province list).
 */
public class CityInfo extends BaseModel {

    private String cname;
    private String fullname;
    private String price;
    private String userid;
    private String nick;
    private String headImg;

    public String getCname() {
        return cname;
    }

    public void setCname(String cname) {
        this.cname = cname;
    }

    public String getFullname() {
        return fullname;
    }

    public String getPrice() {
        return price;
    }

    public String getUserid() {
        return userid;
    }

    public String getNick() {
        return nick;
    }

    public String getHeadImg() {
        return headImg;
    }
}
