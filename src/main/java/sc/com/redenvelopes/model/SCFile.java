package sc.com.redenvelopes.model;

/**
 * An uploaded file; the path is relative to the server's base path.
 */
public class SCFile {

    private String path;

    public String getPath() {
        return path;
    }
}
