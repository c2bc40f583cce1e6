package sc.com.redenvelopes.model;

/**
 * The signed-in member, as the server returns it (WeChat user-info names).
 */
public class Memeber extends BaseModel {

    private String openid;
    private String unionid;
    private String nickname;
    private String headimgurl;

    public String getOpenid() {
        return openid;
    }

    public String getUnionid() {
        return unionid;
    }

    public String getNickname() {
        return nickname;
    }

    public String getHeadimgurl() {
        return headimgurl;
    }
}
