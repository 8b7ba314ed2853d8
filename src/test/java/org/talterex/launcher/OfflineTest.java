/*
 * Starts the window in the test JVM with a manifest URL on a port where nothing listens, so the
 * manifest request fails. The tests check the fallback to a client jar already in the home, and
 * the error dialog when there is none. This class does not extend LauncherTestSupport, so no
 * update service runs for it. Windows are disposed after each test, so the next test cannot find
 * an old frame or dialog.
 */
package org.talterex.launcher;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFrame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.talterex.launcher.LauncherTestSupport.button;
import static org.talterex.launcher.LauncherTestSupport.clientDir;
import static org.talterex.launcher.LauncherTestSupport.onEdt;
import static org.talterex.launcher.LauncherTestSupport.startWindow;
import static org.talterex.launcher.LauncherTestSupport.texts;
import static org.talterex.launcher.LauncherTestSupport.waitForText;

class OfflineTest {
    @BeforeAll
    static void pointAtAClosedPort() throws Exception {
        // Port 0 gives a free port, and closing the socket at the end of the try leaves nothing
        // listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("legion.launcher.manifest",
                    "http://127.0.0.1:" + socket.getLocalPort() + "/api/client/launcher");
        }
    }

    @AfterEach
    void closeWindows() throws Exception {
        LauncherTestSupport.closeWindows();
    }

    @Test
    void savedClientIsUsedWhenTheServiceIsDown(@TempDir Path home) throws Exception {
        // Only the versioned file name matters here; the content is not a real jar, since Play Now
        // is never clicked.
        Files.writeString(Files.createDirectories(clientDir(home)).resolve("Legion-RSPS-Version-2.0.1.jar"), "saved client");

        JFrame frame = startWindow(home);

        waitForText(frame, "Offline mode ready. Using saved client."::equals);
        assertTrue(texts(frame).contains("READY"));
        // button() finds the button on the EDT, and onEdt then reads isEnabled on the EDT as well.
        assertTrue(onEdt(button(frame, "Play Now")::isEnabled));
    }

    @Test
    void errorIsShownWithoutASavedClient(@TempDir Path home) throws Exception {
        JFrame frame = startWindow(home);

        // The frame's texts are read only after the error dialog has appeared.
        JDialog error = LauncherTestSupport.waitForWindow(JDialog.class);
        List<String> texts = texts(frame);
        assertEquals("Legion RSPS", error.getTitle());
        assertTrue(texts(error).contains("Unable to load the Legion RSPS update manifest."), texts(error)::toString);
        assertTrue(texts.contains("CHECK LOGS"), texts::toString);
        assertFalse(onEdt(button(frame, "Play Now")::isEnabled));
    }
}
