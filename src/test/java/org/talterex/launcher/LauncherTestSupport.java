/*
 * Helpers shared by the launcher tests. A class that extends this one gets one update service
 * process, started in a `@BeforeAll` from a copy of the data file and closed through `@AutoClose`
 * after its tests. runLauncher and startLauncher run main() in a child JVM with its own user.home
 * and manifest URL. The Swing helpers drive a window in the test JVM itself: startWindow calls
 * main(), and waitFor polls for a window or text. onEdt performs each component read on the event
 * dispatch thread, and click performs each button press there. OfflineTest only statically imports
 * these helpers, so it starts no service.
 */
package org.talterex.launcher;

import org.junit.jupiter.api.AutoClose;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import static org.junit.jupiter.api.Assertions.fail;

/** Helpers for driving the launcher; a test class that extends it gets the stand-in update service. */
abstract class LauncherTestSupport {
    /**
     * The path is resolved against the test JVM's working directory, so the tests must run from
     * the project root.
     */
    static final Path STUBS = Path.of("stubs").toAbsolutePath();
    static final Path CLIENT_JAR = STUBS.resolve("target/game-client.jar");

    @TempDir
    static Path serviceDir;
    @AutoClose
    static UpdateService service;

    @BeforeAll
    static void startService() throws Exception {
        // JUnit runs this superclass method before a subclass's own `@BeforeAll`, so WindowTest
        // can read service.manifestUrl() there.
        service = new UpdateService(serviceDir);
    }

    /** The stand-in update service, started the README's way, serving a copy of the data file. */
    static final class UpdateService implements AutoCloseable {
        final Path data;
        final String base;
        private final Process process;

        UpdateService(Path dir) throws IOException {
            // The tests edit this copy, leaving the file under stubs unchanged.
            data = Files.copy(STUBS.resolve("update-service.json"), dir.resolve("update-service.json"));
            // Port "0" lets the service pick a free port; its stderr goes to the test output, and
            // its stdout is read below.
            process = new ProcessBuilder("bash", STUBS.resolve("start-update-service.sh").toString(), "0", data.toString())
                    .redirectError(ProcessBuilder.Redirect.INHERIT)
                    .start();
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            // readLine blocks until the first line is printed; if the process exits first, it
            // gives null.
            String line = out.readLine();
            if (line == null || !line.contains("listening on port ")) {
                throw new IOException("Update service stand-in did not start: " + line);
            }
            base = "http://127.0.0.1:" + line.substring(line.lastIndexOf(' ') + 1);
        }

        String manifestUrl() {
            return base + "/api/client/launcher";
        }

        void edit(String from, String to) throws IOException {
            // Pattern.quote makes `from` literal, but `to` is a replacement string, in which $ and
            // \ are special. A `from` that does not match leaves the file unchanged.
            Files.writeString(data, Files.readString(data).replaceFirst(Pattern.quote(from), to));
        }

        @Override
        public void close() {
            // destroy() asks the process to end and does not wait for it.
            process.destroy();
        }
    }

    record Run(int exitCode, String output) {
    }

    /** Runs the launcher's main() in a JVM of its own, as a user runs its command-line modes. */
    static Run runLauncher(Path home, String manifestUrl, String... args) throws Exception {
        // Each call in the same home reuses this file, and the redirect truncates it, so only the
        // latest run's output is returned.
        Path output = home.resolve("launcher-output.txt");
        Process process = startLauncher(home, output, manifestUrl, args);
        // After 60 seconds the JVM is killed, and fail() throws, so exitValue() is never called on
        // a live process.
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            fail("Launcher did not exit:\n" + Files.readString(output));
        }
        return new Run(process.exitValue(), Files.readString(output));
    }

    /** Starts it with its output in a file, which a game that it starts writes to as well. */
    static Process startLauncher(Path home, Path output, String manifestUrl, String... args) throws IOException {
        // The launcher JVM uses the same java binary and classpath as the tests, so LegionLauncher
        // is found. Setting user.home moves the launcher's files into the test's temporary
        // directory.
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                "-Duser.home=" + home,
                "-Dlegion.launcher.manifest=" + manifestUrl));
        // Arguments starting with -D go before the main class as JVM options, and the rest go
        // after it, each group in its given order. For example, "--launch-game", "-Dx=true" gives
        // `java ... -Dx=true LegionLauncher --launch-game`.
        command.addAll(Arrays.stream(args).filter(arg -> arg.startsWith("-D")).toList());
        command.add(LegionLauncher.class.getName());
        command.addAll(Arrays.stream(args).filter(arg -> !arg.startsWith("-D")).toList());
        // stderr is merged into stdout, and both are written to the output file.
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output.toFile()).start();
    }

    static Path clientDir(Path home) {
        return home.resolve(".legion-rsps").resolve("client");
    }

    /** Starts the window as main() does, with its own user.home, and returns its frame. */
    static JFrame startWindow(Path home) throws Exception {
        // This sets the property for the whole test JVM until a later call changes it.
        System.setProperty("user.home", home.toString());
        // main() returns before the window shows, hence the wait for it below.
        LegionLauncher.main(new String[0]);
        return waitForWindow(JFrame.class);
    }

    static <T extends Window> T waitForWindow(Class<T> type) throws Exception {
        // Window.getWindows also lists windows that are disposed or hidden, so only showing ones
        // count, and the first match wins.
        return waitFor(() -> Arrays.stream(Window.getWindows())
                .filter(window -> type.isInstance(window) && window.isShowing())
                .map(type::cast)
                .findFirst().orElse(null));
    }

    static void closeWindows() throws Exception {
        SwingUtilities.invokeAndWait(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
    }

    /** Every text that the window shows: labels, text blocks and buttons. */
    static List<String> texts(Container root) throws Exception {
        // The whole tree is walked depth-first on the EDT; components of other types and null
        // texts are dropped.
        return onEdt(() -> components(root).stream()
                .map(component -> component instanceof JLabel label ? label.getText()
                        : component instanceof JTextComponent text ? text.getText()
                        : component instanceof AbstractButton button ? button.getText() : null)
                .filter(Objects::nonNull)
                .toList());
    }

    static void waitForText(Container root, Predicate<String> expected) throws Exception {
        waitFor(() -> texts(root).stream().anyMatch(expected) ? true : null);
    }

    static AbstractButton button(Container root, String text) throws Exception {
        // A missing button makes orElseThrow throw inside onEdt, where the exception is wrapped
        // and rethrown by invokeAndWait.
        return onEdt(() -> components(root).stream()
                .filter(component -> component instanceof AbstractButton button && text.equals(button.getText()))
                .map(AbstractButton.class::cast)
                .findFirst().orElseThrow());
    }

    private static List<Component> components(Component root) {
        // The root itself comes first, then each child's subtree in child order.
        List<Component> all = new ArrayList<>(List.of(root));
        if (root instanceof Container container) {
            for (Component child : container.getComponents()) {
                all.addAll(components(child));
            }
        }
        return all;
    }

    static void click(AbstractButton button) throws Exception {
        // invokeAndWait returns only after doClick and its listeners have run on the EDT.
        SwingUtilities.invokeAndWait(button::doClick);
    }

    static <T> T onEdt(Callable<T> read) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(read.call());
            } catch (Exception ex) {
                // A Runnable cannot throw checked exceptions, so they are wrapped; invokeAndWait
                // then reports them as an InvocationTargetException.
                throw new IllegalStateException(ex);
            }
        });
        return result.get();
    }

    /** Polls until the check gives a value, for at most 30 seconds. */
    static <T> T waitFor(Callable<T> check) throws Exception {
        // nanoTime is used because it is unaffected by changes to the wall clock.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (System.nanoTime() < deadline) {
            T value = check.call();
            if (value != null) {
                return value;
            }
            Thread.sleep(100);
        }
        fail("Timed out waiting");
        // This line is never reached, because fail() always throws; Java still needs the return
        // statement.
        return null;
    }
}
