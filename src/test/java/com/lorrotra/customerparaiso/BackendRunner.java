/*
 * Ties the backend.BackendServer process to the JUnit run: testRunStarted launches it on the ports
 * given by the backend.port and backend.socksPort system properties and keeps the Process, and
 * testRunFinished destroys it. start is public and static and takes extra command-line options,
 * and it returns only after the port accepts a connection.
 */
package com.lorrotra.customerparaiso;

import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

/**
 * Starts the backend stand-in (stubs/backend) in its own JVM before the tests run and stops it
 * after them. The test JVM reaches it through the proxy settings in the pom's argLine.
 */
public class BackendRunner extends RunListener {
    private Process backend;

    @Override
    public void testRunStarted(Description description) throws Exception {
        // Both properties must be set; if either is missing Integer.getInteger yields null and
        // unboxing it to int throws.
        backend = start(Integer.getInteger("backend.port"), Integer.getInteger("backend.socksPort"));
    }

    @Override
    public void testRunFinished(Result result) {
        backend.destroy();
    }

    /** Starts a stand-in on these ports, with any further options, and waits until it answers. */
    public static Process start(int port, int socksPort, String... options) throws Exception {
        // The server runs on the same Java installation as the tests, found under java.home; its
        // classpath, data directory and keystore all come from system properties.
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("backend.classes"), "backend.BackendServer",
                "--data", System.getProperty("backend.data"),
                "--keystore", System.getProperty("backend.keystore"),
                "--port", String.valueOf(port), "--socks-port", String.valueOf(socksPort)));
        command.addAll(Arrays.asList(options));
        // Output and errors are appended to backend.log beside the keystore, so successive runs
        // add to one log.
        File log = new File(new File(System.getProperty("backend.keystore")).getParentFile(), "backend.log");
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
        for (int i = 0; i < 200; i++) {
            try {
                new Socket("127.0.0.1", port).close();
                return process;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        // A server that never answered is killed before the failure is thrown, so no stray process
        // outlives the run.
        process.destroy();
        throw new IllegalStateException("The backend stand-in did not start");
    }
}
