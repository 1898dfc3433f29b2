package com.quamera.vcc;

import org.junit.rules.ExternalResource;

import vccstub.StubServer;

/**
 * Starts the stand-in service for each test, with the app pointed at it, and stops it after.
 */
public class StubServiceRule extends ExternalResource {
    private StubServer server;

    @Override
    protected void before() throws Exception {
        server = AppTestSupport.startServer();
    }

    @Override
    protected void after() {
        AppTestSupport.stopServer(server);
    }

    public StubServer server() {
        return server;
    }
}
