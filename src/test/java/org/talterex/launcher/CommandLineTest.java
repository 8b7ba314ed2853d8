/*
 * Runs the launcher's main() in a separate JVM through runLauncher and startLauncher, with the
 * `--self-test` or `--launch-game` mode, against the update service that the inherited
 * `@BeforeAll` starts once for this class. Each test checks the exit code, the merged console
 * output and the files under the client directory of its own temporary user home. The service's
 * data file is shared by every test in the class, so a test that edits it puts the text back in a
 * finally block.
 */
package org.talterex.launcher;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CommandLineTest extends LauncherTestSupport {
    @Test
    void selfTestDownloadsVerifiesRecordsAndPrunes(@TempDir Path home) throws Exception {
        Path client = Files.createDirectories(clientDir(home));
        // An older-version file is seeded here so the run can be checked for pruning it; its
        // content is plain text because it is only ever deleted.
        Path older = Files.writeString(client.resolve("Legion-RSPS-Version-2.0.0.jar"), "older client");

        Run run = runLauncher(home, service.manifestUrl(), "--self-test");

        // The expected name carries version 2.0.1, the version in the service's data file.
        Path jar = client.resolve("Legion-RSPS-Version-2.0.1.jar");
        assertEquals(0, run.exitCode(), run.output());
        assertTrue(run.output().contains("Launcher self-test OK"), run.output());
        assertTrue(run.output().contains("Client version: 2.0.1"), run.output());
        assertTrue(run.output().contains("Client jar: " + jar), run.output());
        // The bytes must equal the jar the service serves, whose SHA-256 the service writes into
        // the manifest as the checksum.
        assertArrayEquals(Files.readAllBytes(CLIENT_JAR), Files.readAllBytes(jar));
        // trim() drops any line ending written after the version.
        assertEquals("2.0.1", Files.readString(client.resolve("current-version.txt")).trim());
        assertFalse(Files.exists(older));
    }

    @Test
    void launchGameStartsTheClientInItsOwnJvmOrInProcess(@TempDir Path home) throws Exception {
        Run run = runLauncher(home, service.manifestUrl(), "--launch-game");

        assertEquals(0, run.exitCode(), run.output());
        // (?s) lets . match newlines, so the whole output collapses to the digits after the
        // marker; if the marker is absent, the output is returned unchanged and parseLong throws,
        // which fails the test.
        String pid = run.output().replaceAll("(?s).*Game process pid: (\\d+).*", "$1");
        // ProcessHandle.of gives an empty Optional when no live process has that pid, so a game
        // that already exited fails here.
        ProcessHandle game = ProcessHandle.of(Long.parseLong(pid)).orElseThrow();
        // The command line can be unavailable, and "" then fails the check instead of throwing.
        assertTrue(game.info().commandLine().orElse("").contains("Legion-RSPS-Version-2.0.1.jar"));
        game.destroy();

        // This is a separate output file, read while the launcher is still running.
        Path output = home.resolve("in-process-output.txt");
        // startLauncher moves the -D argument in front of the main class, so it becomes a system
        // property of the launcher JVM rather than a program argument.
        Process launcher = startLauncher(home, output, service.manifestUrl(), "--launch-game",
                "-Dlegion.launcher.forceInProcess=true");
        try {
            // Both the launcher's message and the game client's own startup line must appear;
            // waitFor only stops on a non-null value, hence `? true : null`.
            waitFor(() -> Files.readString(output).contains("Game launched in bundled runtime.")
                    && Files.readString(output).contains("Stand-in game client started") ? true : null);
            // If waitFor returns false, the launcher JVM is still alive after 3 seconds, which the
            // test takes as the in-process game keeping it running.
            assertFalse(launcher.waitFor(3, TimeUnit.SECONDS), "the game ended with the launcher");
        } finally {
            launcher.destroy();
        }
    }

    @Test
    void checksumMismatchKeepsNoJarAndFails(@TempDir Path home) throws Exception {
        // Port 0 lets the system pick a free port. This server only replaces the manifest; the jar
        // URL in the body still points at the shared service.
        HttpServer manifest = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] body = ("{\"client\": {\"version\": \"2.0.1\", \"url\": \"" + service.base
                + "/downloads/game-client.jar\", \"checksum\": \"" + "0".repeat(64) + "\"}}")
                .getBytes(StandardCharsets.UTF_8);
        // Every path gets the same body, so the URL ending in "/" below reaches it.
        manifest.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        manifest.start();
        try {
            Run run = runLauncher(home,
                    "http://127.0.0.1:" + manifest.getAddress().getPort() + "/", "--self-test");

            assertEquals(1, run.exitCode(), run.output());
            assertTrue(run.output().contains("Downloaded client checksum mismatch."), run.output());
            // Files.list would throw if the client directory did not exist; a count of 0 means no
            // file at all, not even a partial download, was left.
            try (var files = Files.list(clientDir(home))) {
                assertEquals(0, files.count());
            }
        } finally {
            manifest.stop(0);
        }
    }

    @Test
    void manifestWithoutClientDetailsOrNon2xxIsRefused(@TempDir Path home) throws Exception {
        // The shared service answers any path other than the manifest and the jar with 404.
        Run run = runLauncher(home, service.base + "/api/missing", "--self-test");
        assertEquals(1, run.exitCode(), run.output());
        assertTrue(run.output().contains("Unexpected manifest response: HTTP 404"), run.output());

        // Renaming the key removes the version field while the service still adds url and
        // checksum; edit changes only the first match.
        service.edit("\"version\": \"2.0.1\"", "\"build\": \"2.0.1\"");
        try {
            run = runLauncher(home, service.manifestUrl(), "--self-test");
        } finally {
            service.edit("\"build\": \"2.0.1\"", "\"version\": \"2.0.1\"");
        }
        // The assertions run after the restore, so a failure cannot leave the data file edited.
        assertEquals(1, run.exitCode(), run.output());
        assertTrue(run.output().contains("Manifest is missing client update details."), run.output());
    }

    @Test
    void changedJarIsDownloadedAgain(@TempDir Path home) throws Exception {
        assertEquals(0, runLauncher(home, service.manifestUrl(), "--self-test").exitCode());
        Path jar = clientDir(home).resolve("Legion-RSPS-Version-2.0.1.jar");
        // The tampered file keeps the expected name, so only a content check can tell that it
        // changed.
        Files.writeString(jar, "tampered");

        Run run = runLauncher(home, service.manifestUrl(), "--self-test");

        assertEquals(0, run.exitCode(), run.output());
        assertArrayEquals(Files.readAllBytes(CLIENT_JAR), Files.readAllBytes(jar));
    }
}
