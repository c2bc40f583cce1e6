/*
 * Holds one version record on top of the BaseModel fields: a version number, a creation time, an
 * attachment file name and a description. All are strings with plain getters and setters.
 */
package sc.com.redenvelopes.model;

public class VersionLog extends BaseModel {

    private String vno;//版本号
    private String ctime;//创建时间
    private String files;//附件文件名
    private String vdesc;//版本描述

    public String getVno() {
        return vno;
    }

    public void setVno(String vno) {
        this.vno = vno;
    }

    public String getCtime() {
        return ctime;
    }

    public void setCtime(String ctime) {
        this.ctime = ctime;
    }

    public String getFiles() {
        return files;
    }

    public void setFiles(String files) {
        this.files = files;
    }

    public String getVdesc() {
        return vdesc;
    }

    public void setVdesc(String vdesc) {
        this.vdesc = vdesc;
    }
}
