package com.galtatra;

import com.galtatra.stubs.StubProcess;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * The app against the backend and config stand-ins, which run before its application starts.
 */
public abstract class ServerAppTest extends AppTest {

    @BeforeClass
    public static void startServers() throws Exception {
        StubProcess.start();
    }

    @AfterClass
    public static void stopServers() throws Exception {
        StubProcess.stop();
    }
}
