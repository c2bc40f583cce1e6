package sc.com.redenvelopes.model;

/**
 * The result of opening a packet: the amount and the rice grains received.
 */
public class Receive extends BaseModel {

    private String money;
    private String miNum;

    public String getMoney() {
        return money;
    }

    public String getMiNum() {
        return miNum;
    }
}
