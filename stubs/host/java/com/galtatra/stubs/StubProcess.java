package com.galtatra.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Paths;

/**
 * Runs the backend and config stand-ins (StubServers) in a process of their own, as the real
 * servers would be: the app's host names reach them through the JVM's hosts file. (In the app's
 * own JVM they could not serve: the app puts Conscrypt first among the security providers.)
 */
public final class StubProcess {

    private static Process process;

    private StubProcess() {
    }

    public static void start() throws IOException {
        process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"),
                "-Dstub.keystore=" + System.getProperty("stub.keystore"),
                "-cp", System.getProperty("java.class.path"), "com.galtatra.stubs.StubServers")
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        while ((line = out.readLine()) != null && !line.startsWith("Running")) {
            System.out.println(line);
        }
        if (line == null) {
            throw new IOException("stand-in servers did not start");
        }
        // their log goes on to this one, so that they never wait on a full pipe
        Thread log = new Thread(() -> out.lines().forEach(System.out::println));
        log.setDaemon(true);
        log.start();
    }

    public static void stop() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
