/*
 * Read-only record of one city purchase: which city, the buyer's nick, avatar and price paid, and
 * in the o-prefixed fields the same details of the owner before. userid is kept but has no getter.
 */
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
    /**
     * Prices are kept as strings, as in CityInfo, not as numbers.
     */
    private String price;
    private String onick;
    private String oheadImg;
    private String oprice;

    public String getCityid() {
        return cityid;
    }

    public String getCityName() {
        return cityName;
    }

    public String getNick() {
        return nick;
    }

    public String getHeadImg() {
        return headImg;
    }

    public String getPrice() {
        return price;
    }

    public String getOnick() {
        return onick;
    }

    public String getOheadImg() {
        return oheadImg;
    }

    public String getOprice() {
        return oprice;
    }
}
