/*
 * Starts the window in the test JVM against the shared update service and waits for "Ready to
 * play." before each check. The tests cover the texts the window shows from the manifest, Play
 * Now, Check Updates and the link buttons. Windows are disposed after each test. Tests that edit
 * the shared data file restore it in a finally block once the launcher has read the edited
 * manifest.
 */
package org.talterex.launcher;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFrame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WindowTest extends LauncherTestSupport {
    @BeforeAll
    static void pointAtTheService() {
        // This runs after the inherited startService, so the service is already started.
        System.setProperty("legion.launcher.manifest", service.manifestUrl());
    }

    @AfterEach
    void disposeWindows() throws Exception {
        closeWindows();
    }

    private static JFrame readyWindow(Path home) throws Exception {
        JFrame frame = startWindow(home);
        waitForText(frame, "Ready to play."::equals);
        return frame;
    }

    @Test
    void windowShowsTheManifestAndIsReady(@TempDir Path home) throws Exception {
        JFrame frame = readyWindow(home);

        List<String> texts = texts(frame);
        // containsAll ignores order and extra texts; on failure the message lists every text
        // found.
        assertTrue(texts.containsAll(List.of("READY", "Client version: 2.0.1", "Winter patch",
                "Published 2026-12-09\n\nAdds the winter event and fixes the bank search.",
                "2026-11-20 to 2026-12-09", "2026-12-09 - 2.0.1 - Winter patch", "2026-11-20 - 2.0.0 - Client 2.0",
                "Winter event opens", "Server maintenance")), texts::toString);
        assertTrue(onEdt(button(frame, "Play Now")::isEnabled));
    }

    @Test
    void playStartsTheClientAndClosesTheWindow(@TempDir Path home) throws Exception {
        JFrame frame = readyWindow(home);

        click(button(frame, "Play Now"));

        // The frame stops being displayable once it is disposed, which ends the wait.
        waitFor(() -> onEdt(frame::isDisplayable) ? null : true);
        // children() lists only direct children of the test JVM, so the game must be started
        // directly by the in-process launcher.
        ProcessHandle game = waitFor(() -> ProcessHandle.current().children()
                .filter(child -> child.info().commandLine().orElse("").contains("Legion-RSPS-Version-2.0.1.jar"))
                .findFirst().orElse(null));
        game.destroy();
    }

    @Test
    void checkUpdatesDownloadsAClientPublishedAfterStartUp(@TempDir Path home) throws Exception {
        JFrame frame = readyWindow(home);
        // The edit comes after the window is ready, so the startup saw 2.0.1 and only Check
        // Updates sees 2.0.2; the same jar and checksum are served for either version.
        service.edit("\"version\": \"2.0.1\"", "\"version\": \"2.0.2\"");
        try {
            click(button(frame, "Check Updates"));
            JDialog done = waitForWindow(JDialog.class);
            assertEquals("Update complete", done.getTitle());
        } finally {
            service.edit("\"version\": \"2.0.2\"", "\"version\": \"2.0.1\"");
        }

        waitForText(frame, "Client version: 2.0.2"::equals);
        waitForText(frame, "Client: 2.0.2"::equals);
        assertTrue(Files.exists(clientDir(home).resolve("Legion-RSPS-Version-2.0.2.jar")));
        // The previous version's jar must be removed once the new one is in place.
        assertFalse(Files.exists(clientDir(home).resolve("Legion-RSPS-Version-2.0.1.jar")));
    }

    @Test
    void linkButtonsOpenTheManifestLinksWithTheSiteAsFallback(@TempDir Path home) throws Exception {
        // The test expects each opened link to be written as a line to the file named by this
        // variable; Path.of throws if the variable is unset.
        Path opened = Path.of(System.getenv("LEGION_OPENED_LINKS"));
        Files.deleteIfExists(opened);
        // With an empty vote link, the Vote button has to fall back to the site link.
        service.edit("\"https://updates.example/vote\"", "\"\"");
        JFrame frame;
        try {
            frame = readyWindow(home);
        } finally {
            // The restore comes after readyWindow, so the window was built from the emptied
            // manifest.
            service.edit("\"vote\": \"\"", "\"vote\": \"https://updates.example/vote\"");
        }

        String[] buttons = {"Website", "Discord", "Vote", "Downloads"};
        // Buttons are pressed one at a time, waiting for i+1 lines each time, so the line order
        // matches the button order; `count` is a copy because the lambda needs an effectively
        // final value.
        for (int i = 0; i < buttons.length; i++) {
            click(button(frame, buttons[i]));
            int count = i + 1;
            waitFor(() -> Files.exists(opened) && Files.readAllLines(opened).size() == count ? true : null);
        }
        // The third entry is the site link used in place of the empty vote link.
        assertEquals(List.of("https://updates.example/", "https://updates.example/discord",
                "https://updates.example/", "https://updates.example/downloads"), Files.readAllLines(opened));
    }
}
