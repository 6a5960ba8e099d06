package com.valrotia.cryptomessenger;

import chatserver.ChatServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the stand-in chat server on a free loopback port for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestCase {

    protected ChatServer server;
    protected String address;

    @Before
    public void startServer() throws Exception {
        server = new ChatServer(0);
        address = "http://127.0.0.1:" + server.getPort();
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
