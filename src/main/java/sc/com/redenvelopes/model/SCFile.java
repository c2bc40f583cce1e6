package sc.com.redenvelopes.model;

/**
 * An uploaded file; the path is relative to the server's base path.
 */
public class SCFile {

    private String fname;
    private String path;

    public String getFname() {
        return fname;
    }

    public void setFname(String fname) {
        this.fname = fname;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
