/*
 * Launches the stub server as a child JVM and blocks until localhost accepts a TCP connection on
 * its port; the static process field limits this to one launch per test JVM.
 */
package com.miritix.sfisoncwane;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

/** Starts the stub server of stubs/ once for the test run, with the README's command. */
final class StubServerProcess {

    static final int PORT = 8765;
    static final String BASE = "http://localhost:" + PORT;

    private static Process process;

    private StubServerProcess() {
    }

    static synchronized void start() throws Exception {
        // A server already listening on the port, such as one started by hand, is reused and
        // nothing is launched.
        if (process != null || listening()) {
            return;
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        process = new ProcessBuilder(java, "stubs/StubServer.java", String.valueOf(PORT))
                .inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Waits at most 300 polls of 100 ms, about 30 s.
        for (int i = 0; i < 300 && !listening(); i++) {
            Thread.sleep(100);
        }
        if (!listening()) {
            throw new IllegalStateException("stub server did not start");
        }
    }

    private static boolean listening() {
        try (Socket socket = new Socket("localhost", PORT)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
