/*
 * Holds the fields shared by model classes such as VersionLog: two id strings, a creation date
 * kept as text, a numeric display order and a status string. All are reached through plain getters
 * and setters.
 */
package sc.com.redenvelopes.model;

public class BaseModel {

    //实体ID
    private String scid;
    private String scid1;
    //创建时间
    private String scCreateDate;
    //显示顺序
    private long scShowOrder;

    private String scStatus;

    public String getScid() {
        return scid;
    }

    public void setScid(String scid) {
        this.scid = scid;
    }

    public String getScid1() {
        return scid1;
    }

    public void setScid1(String scid1) {
        this.scid1 = scid1;
    }

    public String getScCreateDate() {
        return scCreateDate;
    }

    public void setScCreateDate(String scCreateDate) {
        this.scCreateDate = scCreateDate;
    }

    /**
     * scShowOrder is a primitive long, so it reads as 0 until it is set.
     */
    public long getScShowOrder() {
        return scShowOrder;
    }

    public void setScShowOrder(long scShowOrder) {
        this.scShowOrder = scShowOrder;
    }

    public String getScStatus() {
        return scStatus;
    }

    public void setScStatus(String scStatus) {
        this.scStatus = scStatus;
    }
}
