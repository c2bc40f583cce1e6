package sc.com.redenvelopes;

import org.junit.After;
import org.junit.Before;

import sc.com.common.ScGlobal;
import standin.AppServer;

/** Base of the app's tests: for each test, the app's server stand-in in-process on a free port, and the app pointed at it. */
public abstract class AppTest {
    protected AppServer server;

    @Before
    public void startServer() {
        server = AppServer.start(0);
        ScGlobal.basePath = server.getBaseUrl();
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
