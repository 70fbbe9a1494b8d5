package net.norvotra.android.host;

import android.app.Application;

import net.norvotra.server.NewsServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** Tests of the app against the news server stand-in, started fresh for each test. */
public abstract class WithServer {

    protected NewsServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        server = NewsServer.launch();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
