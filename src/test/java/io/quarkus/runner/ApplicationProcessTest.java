/*
 * Each test builds a Run, which starts ApplicationImpl's main with the test's classpath and some
 * -D settings, and copies the merged output to a buffer on a thread of its own. The test waits for
 * text with await, ends the program with exit, and then checks the exit code and the output. The
 * tests cover a stop on SIGTERM, log settings, an OIDC server that doesn't answer, and an OIDC
 * setting that stops the start.
 */
package io.quarkus.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Starts the program in a JVM of its own, as a user does, and reads what it prints.
 */
class ApplicationProcessTest {

    /**
     * Part of the startup line that doStart prints.
     */
    private static final String STARTED = "on JVM started in";

    /** The program started with the given -D settings, and the output it has printed so far. */
    private static final class Run {
        final Process process;
        /**
         * A StringBuffer, because the reader thread appends to it while the test thread reads it.
         */
        final StringBuffer output = new StringBuffer();
        final Thread reader;

        Run(String... properties) throws IOException {
            // The -D settings go after -cp and before the main class, so the JVM takes them as
            // system properties and not as program arguments.
            List<String> command = new ArrayList<>(List.of(ProcessHandle.current().info().command().get(), "-cp",
                    System.getProperty("java.class.path")));
            command.addAll(List.of(properties));
            command.add(ApplicationImpl.class.getName());
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            // The stream ends when the program exits, and so does this thread.
            reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream())).lines()
                    .forEach(line -> output.append(line).append('\n')));
            reader.start();
        }

        void await(String text) throws InterruptedException {
            // Polls every 20 ms for up to 60 s; if the program dies or time runs out first, it
            // kills the program and fails with its output.
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
            while (!output.toString().contains(text)) {
                if (!process.isAlive() || System.nanoTime() > deadline) {
                    process.destroyForcibly();
                    fail("no '" + text + "' in:\n" + output);
                }
                Thread.sleep(20);
            }
        }

        /** Waits for the program to end, after a SIGTERM when it is to be stopped, and returns its exit code. */
        int exit(boolean stop) throws InterruptedException {
            if (stop) {
                // SIGTERM; Process.destroy would also close this side of the program's output.
                process.toHandle().destroy();
            }
            assertTrue(process.waitFor(60, TimeUnit.SECONDS), "still running:\n" + output);
            // Joined so that all the output is in the buffer before the caller checks it.
            reader.join();
            return process.exitValue();
        }
    }

    @Test
    void startsStaysUpAndStopsOnSigtermWithExitCodeZero() throws Exception {
        Run run = new Run();
        run.await(STARTED);
        // The program must still be running half a second after its startup line.
        Thread.sleep(500);
        assertTrue(run.process.isAlive());
        // The SIGTERM handler in main asks for exit code 0.
        assertEquals(0, run.exit(true), run.output.toString());
        assertTrue(run.output.toString().contains("startup-tasks stopped in"), run.output.toString());
        assertFalse(run.output.toString().contains("ERROR"), run.output.toString());
    }

    @Test
    void consoleFormatAndCategoryLevelsShapeTheLogOutput() throws Exception {
        // The LOGGED prefix marks lines shaped by this format; the quoted category raises that
        // logger to WARN, so its INFO version line must not appear.
        Run run = new Run("-Dquarkus.log.console.format=LOGGED %p [%c] %s%n",
                "-Dquarkus.log.category.\"org.jboss.threads\".level=WARN");
        run.await("LOGGED INFO [io.quarkus] Quarkus");
        run.exit(true);
        assertFalse(run.output.toString().contains("JBoss Threads version"), run.output.toString());
    }

    @Test
    void startsWithTheTenantNotReadyWhenNoOidcServerAnswers() throws Exception {
        int port;
        // A port found free and then closed, so nothing answers there.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Run run = new Run("-Dquarkus.oidc.auth-server-url=http://localhost:" + port + "/realms/quarkus",
                "-Dquarkus.log.category.\"io.quarkus.oidc\".level=DEBUG");
        run.await(STARTED);
        // The program starts and stops with code 0 even though the default tenant could not reach
        // a server.
        assertEquals(0, run.exit(true));
        assertTrue(run.output.toString().contains("Tenant 'Default': 'OIDC server is not available"), run.output.toString());
    }

    @Test
    void failsToStartOnAnOidcSettingThatAServiceApplicationRefuses() throws Exception {
        Run run = new Run("-Dquarkus.oidc.token.refresh-expired=true");
        // No SIGTERM: the program is expected to end on its own, with a non-zero code.
        assertNotEquals(0, run.exit(false));
        assertTrue(run.output.toString().contains("The 'token.refresh-expired' property can only be enabled"),
                run.output.toString());
        // It fails before printing the startup line.
        assertFalse(run.output.toString().contains(STARTED));
    }
}
