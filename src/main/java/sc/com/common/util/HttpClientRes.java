package sc.com.common.util;

/**
 * Receives the body of a successful request, on the main thread.
 */
public interface HttpClientRes {

    void onSuccess(String res);
}
