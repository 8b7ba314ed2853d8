/*
 * Checks a remote JSON manifest, keeps a SHA-256-verified copy of the game client jar in a
 * per-user data folder, and starts that jar. The Swing window and the command-line flags both go
 * through the same steps: fetchManifest fills the shared manifest field, updateClient downloads or
 * reuses the jar and sets readyClientJar, and startGameProcess runs it in a separate JVM or, when
 * no java executable is found, inside this JVM. Network and disk work runs on CompletableFuture
 * pool threads, and every widget change is queued back onto the Swing event thread. If the
 * manifest or download fails, the most recently modified saved jar is used instead.
 */
package org.talterex.launcher;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.RenderingHints;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicProgressBarUI;

public final class LegionLauncher {
    private static final String PRODUCT_NAME = "Legion RSPS";
    /**
     * The manifest address can be replaced at startup with the legion.launcher.manifest system
     * property; the second argument is used only when that property is unset.
     */
    private static final String MANIFEST_URL = System.getProperty(
            "legion.launcher.manifest", "https://updates.example/api/client/launcher");
    /**
     * Dark theme palette shared by every card, pill, button and progress bar below.
     */
    private static final Color BACKGROUND = new Color(12, 14, 16);
    private static final Color PANEL = new Color(24, 28, 31);
    private static final Color PANEL_SOFT = new Color(34, 39, 43);
    private static final Color PANEL_DEEP = new Color(17, 20, 23);
    private static final Color BORDER = new Color(56, 63, 67);
    private static final Color TEXT = new Color(246, 239, 225);
    private static final Color MUTED = new Color(174, 183, 185);
    private static final Color GOLD = new Color(224, 177, 83);
    private static final Color EMERALD = new Color(67, 191, 131);
    private static final Color RED = new Color(213, 87, 84);

    private final Gson gson = new Gson();
    /**
     * Redirect.NORMAL follows redirects except from HTTPS to HTTP. The 15 second limit covers only
     * opening the connection; each request sets its own overall timeout.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(15))
            .build();
    private final JFrame frame = new JFrame(PRODUCT_NAME);
    private final JLabel statusLabel = new JLabel("Checking for updates...");
    private final JLabel versionLabel = new JLabel("Client version: checking");
    /**
     * Header pill whose text and colours are switched between SYNCING, UPDATING, READY and CHECK
     * LOGS by setStatus, setReady and showError.
     */
    private final JLabel statusBadge = new JLabel("SYNCING", SwingConstants.CENTER);
    private final JLabel headlineSubtitle = new JLabel("Syncing latest client and patch notes...");
    private final JLabel latestClientLabel = new JLabel("Client: checking");
    private final JLabel launcherBuildLabel = new JLabel("Launcher: " + launcherVersion());
    private final JLabel updateModeLabel = new JLabel("Updates: automatic");
    /**
     * Kept as a field so renderChangelog can replace its text with the date range of the loaded
     * changelog after the header has been built.
     */
    private final JLabel changelogScopeLabel = new JLabel("Dated timeline", SwingConstants.CENTER);
    private final JProgressBar progressBar = new JProgressBar(0, 100);
    /**
     * Both buttons start disabled in buildLaunchPanel and are only enabled by setReady, or by
     * showError for the update button.
     */
    private final JButton playButton = button("Play Now", true);
    private final JButton updateButton = button("Check Updates", false);
    private final JLabel spotlightTitle = new JLabel("Loading update feed...");
    private final JTextArea spotlightBody = textBlock(
            "Contacting Oakridge Studios for the newest client and patch notes.", 6, 44);
    private final JPanel changelogList = listPanel();
    private final JPanel newsList = listPanel();
    /**
     * Field initializers run in declaration order, so appDataDir must stay above clientDir and
     * versionFile, which are resolved from it.
     */
    private final Path appDataDir = resolveAppDataDir();
    private final Path clientDir = appDataDir.resolve("client");
    /**
     * Holds the version string of the last downloaded jar; updateClient compares it with the
     * manifest before deciding to skip a download.
     */
    private final Path versionFile = clientDir.resolve("current-version.txt");

    /**
     * Written from background threads and read on the event thread when rendering and when link
     * buttons are clicked; null until the first successful fetch.
     */
    private LauncherManifest manifest;
    /**
     * Jar that Play starts; set only after a verified download, a matching existing jar, or the
     * newest-saved-jar fallback.
     */
    private Path readyClientJar;

    /**
     * Builds the whole window without showing it, so command-line mode also constructs the frame
     * and disposes of it afterwards.
     */
    private LegionLauncher() {
        buildUi();
        wireActions();
    }

    public static void main(String[] args) {
        // Either flag runs a headless update without showing the window; --launch-game also starts
        // the client once the jar is ready.
        if (hasArg(args, "--self-test") || hasArg(args, "--launch-game")) {
            boolean launchGame = hasArg(args, "--launch-game");
            LegionLauncher launcher = new LegionLauncher();
            int exitCode = launcher.runCommandLine(launchGame);
            // Worked cases: a failure or plain --self-test exits at once; a successful launch in a
            // child JVM also exits, since the child runs as its own process. Only an in-process
            // launch returns without exiting, so the client's non-daemon thread keeps this JVM
            // alive.
            if (exitCode != 0 || !launchGame || launcher.resolveJavaExecutable() != null) {
                System.exit(exitCode);
            }
            return;
        }

        // Swing components are created and shown on the event thread; the look and feel is set
        // first so the widgets built in the constructor pick it up.
        SwingUtilities.invokeLater(() -> {
            try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (Exception ignored) {
            }
            LegionLauncher launcher = new LegionLauncher();
            launcher.frame.setVisible(true);
            launcher.loadManifestAndUpdate();
        });
    }

    /**
     * Matches whole arguments only, so a flag with extra text attached is not recognised.
     */
    private static boolean hasArg(String[] args, String expected) {
        for (String arg : args) {
            if (expected.equals(arg)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the process exit code: 0 when a jar was verified (and launched if asked), 1 after
     * printing the stack trace of any failure.
     */
    private int runCommandLine(boolean launch) {
        try {
            manifest = fetchManifest();
            // updateClient(false) returns true even when it falls back to a saved jar, so this
            // only fails when no jar at all is available.
            if (!updateClient(false)) {
                throw new IOException("Client update did not produce a verified jar.");
            }
            System.out.println("Launcher self-test OK");
            System.out.println("Client version: " + readVersion());
            System.out.println("Client jar: " + readyClientJar);
            if (launch) {
                Process process = startGameProcess();
                // A null process means startGameProcess ran the client on a thread in this JVM.
                System.out.println(process == null ? "Game launched in bundled runtime." :
                        "Game process pid: " + process.pid());
            }
            return 0;
        } catch (Exception ex) {
            ex.printStackTrace();
            return 1;
        } finally {
            // The frame was built by the constructor but never shown; disposing it releases its
            // native resources in every outcome.
            frame.dispose();
        }
    }

    /**
     * Lays out a header bar on top, the fixed-width launch panel on the left and the scrollable
     * dashboard filling the rest.
     */
    private void buildUi() {
        frame.setMinimumSize(new Dimension(1080, 680));
        frame.setPreferredSize(new Dimension(1120, 720));
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setLocationByPlatform(true);
        frame.setLayout(new BorderLayout());
        frame.getContentPane().setBackground(BACKGROUND);

        JPanel root = new JPanel(new BorderLayout(18, 18));
        root.setBackground(BACKGROUND);
        root.setBorder(new EmptyBorder(20, 22, 20, 22));
        frame.add(root, BorderLayout.CENTER);

        root.add(buildTopBar(), BorderLayout.NORTH);

        JPanel main = new JPanel(new BorderLayout(18, 0));
        main.setOpaque(false);
        root.add(main, BorderLayout.CENTER);
        main.add(buildLaunchPanel(), BorderLayout.WEST);
        // Horizontal scrolling is turned off so the dashboard is sized to the viewport width and
        // its text areas wrap instead of widening; the unit increment sets 18 pixels per wheel
        // step.
        JScrollPane dashboard = new JScrollPane(buildDashboard());
        dashboard.setBorder(BorderFactory.createEmptyBorder());
        dashboard.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        dashboard.getViewport().setOpaque(false);
        dashboard.setOpaque(false);
        dashboard.getVerticalScrollBar().setUnitIncrement(18);
        main.add(dashboard, BorderLayout.CENTER);

        // pack applies the preferred 1120 by 720 size, and the minimum size keeps the user from
        // shrinking the window below 1080 by 680.
        frame.pack();
    }

    private JPanel buildTopBar() {
        JPanel topBar = card(new BorderLayout(16, 0), PANEL_DEEP);
        topBar.setBorder(new EmptyBorder(14, 16, 14, 16));

        JPanel brand = new JPanel(new BorderLayout(12, 0));
        brand.setOpaque(false);
        brand.add(new JLabel(loadLogo(76, 52)), BorderLayout.WEST);

        JPanel text = new JPanel();
        text.setOpaque(false);
        text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));
        JLabel title = label(PRODUCT_NAME, 24f, Font.BOLD, TEXT);
        JLabel subtitle = label("Native launcher by Oakridge Studios", 13f, Font.PLAIN, MUTED);
        text.add(title);
        text.add(Box.createVerticalStrut(3));
        text.add(subtitle);
        brand.add(text, BorderLayout.CENTER);
        topBar.add(brand, BorderLayout.WEST);

        stylePill(statusBadge, "SYNCING", GOLD, new Color(23, 17, 8));
        topBar.add(statusBadge, BorderLayout.EAST);
        return topBar;
    }

    /**
     * The 330 preferred width fixes the column in BorderLayout.WEST; the zero height is ignored
     * because the west region stretches to the full height.
     */
    private JPanel buildLaunchPanel() {
        JPanel panel = card(new BorderLayout(0, 18), PANEL);
        panel.setPreferredSize(new Dimension(330, 0));
        panel.setBorder(new EmptyBorder(24, 24, 24, 24));

        JPanel hero = new JPanel();
        hero.setOpaque(false);
        hero.setLayout(new BoxLayout(hero, BoxLayout.Y_AXIS));
        JLabel logo = new JLabel(loadLogo(230, 150), SwingConstants.CENTER);
        logo.setAlignmentX(Component.CENTER_ALIGNMENT);
        hero.add(logo);
        hero.add(Box.createVerticalStrut(18));
        JLabel title = label("Ready To Play", 24f, Font.BOLD, TEXT);
        title.setAlignmentX(Component.CENTER_ALIGNMENT);
        hero.add(title);
        hero.add(Box.createVerticalStrut(8));
        headlineSubtitle.setForeground(MUTED);
        headlineSubtitle.setFont(headlineSubtitle.getFont().deriveFont(13f));
        headlineSubtitle.setAlignmentX(Component.CENTER_ALIGNMENT);
        hero.add(headlineSubtitle);
        hero.add(Box.createVerticalStrut(20));
        statusLabel.setForeground(TEXT);
        statusLabel.setFont(statusLabel.getFont().deriveFont(Font.BOLD, 14f));
        statusLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        hero.add(statusLabel);
        versionLabel.setForeground(MUTED);
        versionLabel.setFont(versionLabel.getFont().deriveFont(12f));
        versionLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        hero.add(versionLabel);
        hero.add(Box.createVerticalStrut(12));
        progressBar.setStringPainted(true);
        progressBar.setString("Preparing");
        progressBar.setForeground(EMERALD);
        progressBar.setBackground(PANEL_SOFT);
        progressBar.setBorder(BorderFactory.createEmptyBorder());
        // The custom UI returns the light text colour for the percentage string over both the
        // filled and the empty part of the bar, so it stays readable on the dark theme.
        progressBar.setUI(new BasicProgressBarUI() {
            @Override
            protected Color getSelectionForeground() {
                return TEXT;
            }

            @Override
            protected Color getSelectionBackground() {
                return TEXT;
            }
        });
        progressBar.setAlignmentX(Component.CENTER_ALIGNMENT);
        hero.add(progressBar);
        panel.add(hero, BorderLayout.NORTH);

        JPanel actions = new JPanel();
        actions.setOpaque(false);
        actions.setLayout(new BoxLayout(actions, BoxLayout.Y_AXIS));
        playButton.setEnabled(false);
        playButton.setAlignmentX(Component.CENTER_ALIGNMENT);
        actions.add(playButton);
        actions.add(Box.createVerticalStrut(10));
        updateButton.setEnabled(false);
        updateButton.setAlignmentX(Component.CENTER_ALIGNMENT);
        actions.add(updateButton);
        actions.add(Box.createVerticalStrut(18));
        JPanel stats = new JPanel(new GridLayout(3, 1, 0, 8));
        stats.setOpaque(false);
        stats.add(compactStat(latestClientLabel));
        stats.add(compactStat(launcherBuildLabel));
        stats.add(compactStat(updateModeLabel));
        actions.add(stats);
        panel.add(actions, BorderLayout.CENTER);

        JPanel links = new JPanel(new GridLayout(2, 2, 8, 8));
        links.setOpaque(false);
        // Each link is resolved when clicked rather than when built, so addresses from a manifest
        // loaded later are used.
        links.add(linkButton("Website", () -> openLink(link("site"))));
        links.add(linkButton("Discord", () -> openLink(link("discord"))));
        links.add(linkButton("Vote", () -> openLink(link("vote"))));
        links.add(linkButton("Downloads", () -> openLink(link("downloads"))));
        panel.add(links, BorderLayout.SOUTH);
        return panel;
    }

    private JPanel buildDashboard() {
        JPanel dashboard = new JPanel();
        dashboard.setLayout(new BoxLayout(dashboard, BoxLayout.Y_AXIS));
        dashboard.setBackground(BACKGROUND);
        dashboard.setBorder(new EmptyBorder(0, 0, 0, 0));

        addDashboardCard(dashboard, buildSpotlightCard());
        addDashboardCard(dashboard, buildChangelogCard());
        addDashboardCard(dashboard, buildNewsCard());
        addDashboardCard(dashboard, buildAboutCard());
        return dashboard;
    }

    /**
     * An unbounded maximum size lets the vertical BoxLayout stretch each card to the full
     * dashboard width; every card gets the same left alignment so BoxLayout lines them up, and
     * each card is followed by a 16 pixel gap.
     */
    private void addDashboardCard(JPanel dashboard, JPanel card) {
        card.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        dashboard.add(card);
        dashboard.add(Box.createVerticalStrut(16));
    }

    private JPanel buildSpotlightCard() {
        JPanel card = card(new BorderLayout(0, 14), PANEL);
        card.setBorder(new EmptyBorder(22, 22, 22, 22));
        card.add(sectionHeader("Latest Update", "Live feed"), BorderLayout.NORTH);

        JPanel body = new JPanel(new BorderLayout(0, 10));
        body.setOpaque(false);
        spotlightTitle.setForeground(TEXT);
        spotlightTitle.setFont(spotlightTitle.getFont().deriveFont(Font.BOLD, 24f));
        body.add(spotlightTitle, BorderLayout.NORTH);
        body.add(spotlightBody, BorderLayout.CENTER);
        card.add(body, BorderLayout.CENTER);
        return card;
    }

    private JPanel buildNewsCard() {
        JPanel card = card(new BorderLayout(0, 14), PANEL);
        card.setBorder(new EmptyBorder(22, 22, 22, 22));
        card.add(sectionHeader("News", "Community"), BorderLayout.NORTH);
        card.add(newsList, BorderLayout.CENTER);
        return card;
    }

    private JPanel buildChangelogCard() {
        JPanel card = card(new BorderLayout(0, 14), PANEL);
        card.setBorder(new EmptyBorder(22, 22, 22, 22));
        card.add(sectionHeader("Update Timeline", changelogScopeLabel), BorderLayout.NORTH);
        card.add(changelogList, BorderLayout.CENTER);
        return card;
    }

    private JPanel buildAboutCard() {
        JPanel card = card(new BorderLayout(0, 10), PANEL_DEEP);
        card.setBorder(new EmptyBorder(18, 20, 18, 20));
        card.add(label("Auto-update flow", 15f, Font.BOLD, TEXT), BorderLayout.NORTH);
        JTextArea copy = textBlock(
                "Every launch checks updates.example, downloads the latest verified game client, " +
                        "and keeps a saved copy available if the update service is temporarily unavailable.",
                3,
                44);
        card.add(copy, BorderLayout.CENTER);
        return card;
    }

    private JPanel sectionHeader(String title, String pill) {
        return sectionHeader(title, new JLabel(pill, SwingConstants.CENTER));
    }

    /**
     * The badge keeps its current text and only gets the pill styling, which lets callers pass a
     * label they update later.
     */
    private JPanel sectionHeader(String title, JLabel badge) {
        JPanel header = new JPanel(new BorderLayout(12, 0));
        header.setOpaque(false);
        header.add(label(title, 15f, Font.BOLD, TEXT), BorderLayout.WEST);
        stylePill(badge, badge.getText(), PANEL_SOFT, GOLD);
        header.add(badge, BorderLayout.EAST);
        return header;
    }

    private JPanel compactStat(JLabel value) {
        JPanel stat = card(new BorderLayout(), PANEL_SOFT);
        stat.setBorder(new EmptyBorder(10, 12, 10, 12));
        value.setForeground(TEXT);
        value.setFont(value.getFont().deriveFont(Font.BOLD, 12f));
        stat.add(value, BorderLayout.CENTER);
        return stat;
    }

    private JPanel listPanel() {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        return panel;
    }

    private JPanel card(LayoutManager layout, Color color) {
        return new RoundedPanel(layout, color);
    }

    private JLabel label(String text, float size, int style, Color color) {
        JLabel label = new JLabel(text);
        label.setForeground(color);
        label.setFont(label.getFont().deriveFont(style, size));
        return label;
    }

    private JTextArea textBlock(String text) {
        return textBlock(text, 3, 44);
    }

    /**
     * The text is hard-wrapped first at max(42, columns + 16) characters (60 for 44 columns) and
     * the area also soft-wraps on words, so long paragraphs fit either way. The area is read-only,
     * transparent and cannot take focus.
     */
    private JTextArea textBlock(String text, int rows, int columns) {
        JTextArea pane = new JTextArea(wrapText(text, Math.max(42, columns + 16)));
        pane.setEditable(false);
        pane.setOpaque(false);
        pane.setForeground(MUTED);
        pane.setFont(pane.getFont().deriveFont(13f));
        pane.setLineWrap(true);
        pane.setWrapStyleWord(true);
        pane.setColumns(columns);
        pane.setRows(rows);
        pane.setFocusable(false);
        pane.setBorder(BorderFactory.createEmptyBorder());
        return pane;
    }

    /**
     * Splits on any line break, keeping empty lines because of the -1 limit, trims each line and
     * breaks lines longer than maxChars. A null input gives an empty string.
     */
    private String wrapText(String text, int maxChars) {
        if (text == null) {
            return "";
        }
        StringBuilder wrapped = new StringBuilder();
        for (String sourceLine : text.split("\\R", -1)) {
            String line = sourceLine.trim();
            while (line.length() > maxChars) {
                // Searches backwards from index maxChars for a space. Example with maxChars 60: a
                // space at index 55 splits there; if the last space is before index 30, the line
                // is cut at exactly 60 characters instead.
                int splitAt = line.lastIndexOf(' ', maxChars);
                if (splitAt < maxChars / 2) {
                    splitAt = maxChars;
                }
                wrapped.append(line, 0, splitAt).append(System.lineSeparator());
                // Trimming drops the space the split landed on, so the next line does not start
                // with a blank.
                line = line.substring(splitAt).trim();
            }
            wrapped.append(line).append(System.lineSeparator());
        }
        // Removes the separator appended after the last line.
        return wrapped.toString().stripTrailing();
    }

    /**
     * Sets the text and colours and gives the label an opaque fill with a thin border line and 7
     * by 12 pixel padding.
     */
    private void stylePill(JLabel label, String text, Color background, Color foreground) {
        label.setText(text);
        label.setOpaque(true);
        label.setBackground(background);
        label.setForeground(foreground);
        label.setFont(label.getFont().deriveFont(Font.BOLD, 12f));
        label.setBorder(new CompoundBorder(BorderFactory.createLineBorder(BORDER), new EmptyBorder(7, 12, 7, 12)));
    }

    /**
     * Both actions run on a pool thread so network and disk work never blocks the event thread;
     * their UI updates go back through invokeLater.
     */
    private void wireActions() {
        playButton.addActionListener(event -> CompletableFuture.runAsync(this::launchGame));
        updateButton.addActionListener(event -> CompletableFuture.runAsync(() -> updateClient(true)));
    }

    /**
     * Startup path for the window. updateClient catches its own errors, so this catch only handles
     * a failed manifest fetch or render; it then uses the newest saved jar, or shows an error if
     * none exists.
     */
    private void loadManifestAndUpdate() {
        CompletableFuture.runAsync(() -> {
            try {
                setStatus("Checking for updates...", 8, true);
                manifest = fetchManifest();
                renderManifest();
                updateClient(false);
            } catch (Exception ex) {
                Path fallback = findNewestLocalJar();
                if (fallback != null) {
                    readyClientJar = fallback;
                    setReady("Offline mode ready. Using saved client.");
                    return;
                }
                showError("Unable to load the Legion RSPS update manifest.", ex);
            }
        });
    }

    /**
     * Swing components must only be changed on the event thread, so both feed renders are queued
     * there.
     */
    private void renderManifest() {
        SwingUtilities.invokeLater(() -> {
            renderChangelog();
            renderNews();
        });
    }

    /**
     * Sends a GET with a 20 second overall timeout and parses the body with Gson. Any non-2xx
     * status, an empty body that parses to null, or a client block without url or version raises
     * IOException.
     */
    private LauncherManifest fetchManifest() throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(MANIFEST_URL))
                .timeout(Duration.ofSeconds(20))
                .header("Accept", "application/json")
                .GET()
                .build();
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new IOException("Unexpected manifest response: HTTP " + response.statusCode());
        }
        LauncherManifest loaded = gson.fromJson(response.body(), LauncherManifest.class);
        if (loaded == null || loaded.client == null || isBlank(loaded.client.url) || isBlank(loaded.client.version)) {
            throw new IOException("Manifest is missing client update details.");
        }
        return loaded;
    }

    /**
     * Fetches the manifest again when asked manually or when none is loaded, then reuses the
     * versioned jar if it is current or downloads it. Returns true whenever some jar is ready,
     * including the saved-jar fallback, and false only when no jar can be found.
     */
    private boolean updateClient(boolean manual) {
        try {
            if (manifest == null || manual) {
                manifest = fetchManifest();
                renderManifest();
            }
            Files.createDirectories(clientDir);
            // One jar per manifest version, so a new version always gets a new file name and the
            // old files can be pruned.
            Path target = clientDir.resolve("Legion-RSPS-Version-" + manifest.client.version + ".jar");
            // Reuse needs all three checks: the file exists, its SHA-256 matches the manifest (a
            // blank expected checksum counts as a match), and the version file records the same
            // version.
            boolean current = Files.exists(target)
                    && checksumMatches(target, manifest.client.checksum)
                    && Objects.equals(readVersion(), manifest.client.version);
            if (!current) {
                downloadClient(target);
                // The version file is written only after the download has been verified and moved
                // into place.
                writeVersion(manifest.client.version);
                pruneOldClientJars(target);
            } else {
                setStatus("Client is up to date.", 100, false);
            }
            readyClientJar = target;
            setReady("Ready to play.");
            if (manual) {
                info("Update complete", "Legion RSPS is up to date.");
            }
            return true;
        } catch (Exception ex) {
            // On any failure the most recently modified saved jar is used, and an error dialog
            // still explains that the update did not finish.
            Path fallback = findNewestLocalJar();
            if (fallback != null) {
                readyClientJar = fallback;
                setReady("Update failed. Using saved client.");
                showError("The update could not finish, so the saved client will be used.", ex);
                return true;
            }
            showError("Unable to update the Legion RSPS client.", ex);
            return false;
        }
    }

    /**
     * Streams the jar into a temporary file while hashing it, checks the hash against the
     * manifest, then moves the file over the target. The target is only replaced when the full
     * download succeeded.
     */
    private void downloadClient(Path target) throws IOException, InterruptedException {
        setStatus("Downloading client " + manifest.client.version + "...", 0, true);
        HttpRequest request = HttpRequest.newBuilder(URI.create(manifest.client.url))
                .timeout(Duration.ofMinutes(5))
                .GET()
                .build();
        HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            // The unread body is closed so the connection is released before the exception is
            // thrown.
            response.body().close();
            throw new IOException("Unexpected download response: HTTP " + response.statusCode());
        }

        // The temporary file sits in the client folder itself, so the atomic move below stays on
        // the same file store.
        Path temp = Files.createTempFile(clientDir, "legion-client-", ".jar.tmp");
        // Without a Content-Length header total is -1 and copyWithProgress skips percentage
        // updates.
        long total = response.headers().firstValueAsLong("content-length").orElse(-1L);
        MessageDigest digest = sha256();
        // DigestInputStream updates the digest with every byte read, so the hash is ready once the
        // copy ends without reading the file a second time.
        try (InputStream in = new DigestInputStream(response.body(), digest)) {
            copyWithProgress(in, temp, total);
        } catch (IOException ex) {
            Files.deleteIfExists(temp);
            throw ex;
        }
        String actual = toHex(digest.digest());
        if (!isBlank(manifest.client.checksum) && !actual.equalsIgnoreCase(manifest.client.checksum)) {
            Files.deleteIfExists(temp);
            throw new IOException("Downloaded client checksum mismatch.");
        }
        // ATOMIC_MOVE means the target is either the old file or the complete new one, never a
        // partly written jar.
        Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        setStatus("Client downloaded and verified.", 100, false);
    }

    /**
     * Copies in 128 KiB chunks and reports progress after each chunk when the size is known.
     */
    private void copyWithProgress(InputStream in, Path target, long total) throws IOException {
        byte[] buffer = new byte[1024 * 128];
        long copied = 0L;
        try (OutputStream out = Files.newOutputStream(target)) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                copied += read;
                if (total > 0) {
                    // Capped at 99 so 100 is reached only after verification in downloadClient.
                    // Example: 1,310,720 of 2,000,000 bytes gives 131,072,000 / 2,000,000 = 65%.
                    int percent = (int) Math.min(99L, (copied * 100L) / total);
                    setStatus("Downloading client " + percent + "%...", percent, false);
                }
            }
        }
    }

    /**
     * Runs on a pool thread from the Play button. A missing jar triggers a manual update first,
     * which can show its own dialogs, and the window is disposed only after the client has
     * started.
     */
    private void launchGame() {
        try {
            if (readyClientJar == null || !Files.exists(readyClientJar)) {
                updateClient(true);
            }
            // Checked again because the update may have failed without leaving any saved jar
            // behind.
            if (readyClientJar == null || !Files.exists(readyClientJar)) {
                throw new IOException("No verified client jar is available.");
            }

            startGameProcess();
            SwingUtilities.invokeLater(frame::dispose);
        } catch (Exception ex) {
            showError("Unable to launch Legion RSPS.", ex);
        }
    }

    /**
     * Starts the jar with the java binary of the running runtime, with the data folder as working
     * directory and output shared with this process. Returns null after an in-process start, which
     * callers read as launched.
     */
    private Process startGameProcess() throws IOException {
        if (readyClientJar == null || !Files.exists(readyClientJar)) {
            throw new IOException("No verified client jar is available.");
        }
        Path javaExecutable = resolveJavaExecutable();
        if (javaExecutable == null) {
            startGameInProcess();
            return null;
        }
        return new ProcessBuilder(javaExecutable.toString(), "-jar", readyClientJar.toString())
                .directory(appDataDir.toFile())
                .redirectOutput(ProcessBuilder.Redirect.INHERIT)
                .redirectError(ProcessBuilder.Redirect.INHERIT)
                .start();
    }

    /**
     * Returns null when the legion.launcher.forceInProcess system property is true or no
     * executable java binary exists under java.home/bin. On Windows javaw.exe is preferred because
     * it opens no console window, with java.exe as the fallback.
     */
    private Path resolveJavaExecutable() {
        if (Boolean.getBoolean("legion.launcher.forceInProcess")) {
            return null;
        }
        Path javaHome = Paths.get(System.getProperty("java.home"));
        boolean windows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
        Path preferred = javaHome.resolve("bin").resolve(windows ? "javaw.exe" : "java");
        if (Files.isExecutable(preferred)) {
            return preferred;
        }
        Path fallback = javaHome.resolve("bin").resolve(windows ? "java.exe" : "java");
        if (Files.isExecutable(fallback)) {
            return fallback;
        }
        return null;
    }

    /**
     * Loads the jar through its own class loader whose parent is the platform loader, so the
     * client does not see the launcher's classpath, then calls its static main with no arguments
     * on a new thread.
     */
    private void startGameInProcess() throws IOException {
        String mainClass = readMainClass(readyClientJar);
        URL jarUrl = readyClientJar.toUri().toURL();
        URLClassLoader loader = new URLClassLoader(new URL[]{jarUrl}, ClassLoader.getPlatformClassLoader());
        Thread thread = new Thread(() -> {
            try {
                // Setting the context class loader lets client code that looks up resources or
                // services through the thread find them in its own jar.
                Thread.currentThread().setContextClassLoader(loader);
                Class<?> main = Class.forName(mainClass, true, loader);
                main.getMethod("main", String[].class).invoke(null, (Object) new String[0]);
            } catch (InvocationTargetException ex) {
                // Reflection wraps exceptions thrown by the client's main; the underlying cause is
                // reported when there is one.
                Throwable cause = ex.getCause() == null ? ex : ex.getCause();
                cause.printStackTrace();
                SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(
                        frame,
                        "Unable to launch Legion RSPS.\n\n" + cause.getMessage(),
                        PRODUCT_NAME,
                        JOptionPane.ERROR_MESSAGE));
            } catch (Exception ex) {
                ex.printStackTrace();
                SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(
                        frame,
                        "Unable to launch Legion RSPS.\n\n" + ex.getMessage(),
                        PRODUCT_NAME,
                        JOptionPane.ERROR_MESSAGE));
            }
        }, "Legion RSPS Client");
        // A non-daemon thread keeps the JVM running after the launcher window is disposed, for as
        // long as the client runs.
        thread.setDaemon(false);
        thread.start();
    }

    /**
     * Reads Main-Class from the jar manifest; a jar without a manifest or with a blank Main-Class
     * raises IOException.
     */
    private String readMainClass(Path jar) throws IOException {
        try (JarFile jarFile = new JarFile(jar.toFile())) {
            Manifest manifest = jarFile.getManifest();
            if (manifest == null || isBlank(manifest.getMainAttributes().getValue("Main-Class"))) {
                throw new IOException("Client jar does not declare a Main-Class.");
            }
            return manifest.getMainAttributes().getValue("Main-Class");
        }
    }

    /**
     * Windows uses APPDATA, or the home folder when APPDATA is unset or blank; macOS uses
     * Library/Application Support; any other system uses a hidden folder in the home directory.
     */
    private Path resolveAppDataDir() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String home = System.getProperty("user.home");
        if (os.contains("win")) {
            String appData = System.getenv("APPDATA");
            return Paths.get(appData != null && !appData.isBlank() ? appData : home, "Legion RSPS");
        }
        if (os.contains("mac")) {
            return Paths.get(home, "Library", "Application Support", "Legion RSPS");
        }
        return Paths.get(home, ".legion-rsps");
    }

    /**
     * Runs on the event thread. The first changelog entry drives the spotlight: its title, else a
     * generated title from the client version; the client release notes only when that entry has
     * no body; then a published line and the body; and a fixed sentence if all of these are empty.
     */
    private void renderChangelog() {
        latestClientLabel.setText("Client: " + manifest.client.version);
        launcherBuildLabel.setText("Launcher: " + launcherVersion());
        ChangelogItem first = manifest.changelog == null || manifest.changelog.isEmpty() ? null : manifest.changelog.get(0);
        String title = first == null || isBlank(first.title) ? "Client " + manifest.client.version + " is live" : first.title;
        StringBuilder spotlight = new StringBuilder();
        if (!isBlank(manifest.client.releaseNotes) && (first == null || isBlank(first.body))) {
            spotlight.append(manifest.client.releaseNotes).append("\n\n");
        }
        if (first != null && !isBlank(first.publishedAt)) {
            spotlight.append("Published ").append(formatDate(first.publishedAt)).append("\n\n");
        }
        if (first != null && !isBlank(first.body)) {
            spotlight.append(first.body);
        }
        if (spotlight.length() == 0) {
            spotlight.append("The latest Legion RSPS client is ready.");
        }
        spotlightTitle.setText(title);
        spotlightBody.setText(spotlight.toString().trim());
        spotlightBody.setCaretPosition(0);
        changelogScopeLabel.setText(changelogScope());

        // The list is cleared before each render, so repeated fetches replace rows instead of
        // adding duplicates; revalidate and repaint make the layout pick up the new children.
        changelogList.removeAll();
        if (manifest.changelog != null && !manifest.changelog.isEmpty()) {
            for (ChangelogItem item : manifest.changelog) {
                String version = isBlank(item.version) ? "Update" : item.version;
                String date = isBlank(item.publishedAt) ? "Undated" : formatDate(item.publishedAt);
                // Each row title reads date, version, then title, with placeholders for any blank
                // part.
                String rowTitle = date + " - " + version + " - " + (isBlank(item.title) ? "Client update" : item.title);
                changelogList.add(feedRow(rowTitle, item.body));
                changelogList.add(Box.createVerticalStrut(10));
            }
        } else {
            changelogList.add(feedRow("No patch notes yet", "The launcher is connected, but no changelog items were published."));
        }
        changelogList.revalidate();
        changelogList.repaint();
    }

    /**
     * Compares publishedAt values as plain strings, which matches date order for ISO yyyy-MM-dd
     * values. Entries without a date are skipped; no dated entry gives the default label, one
     * distinct date gives that date, and otherwise the result is oldest to newest.
     */
    private String changelogScope() {
        if (manifest == null || manifest.changelog == null || manifest.changelog.isEmpty()) {
            return "Dated timeline";
        }
        String newest = null;
        String oldest = null;
        for (ChangelogItem item : manifest.changelog) {
            if (isBlank(item.publishedAt)) {
                continue;
            }
            if (newest == null || item.publishedAt.compareTo(newest) > 0) {
                newest = item.publishedAt;
            }
            if (oldest == null || item.publishedAt.compareTo(oldest) < 0) {
                oldest = item.publishedAt;
            }
        }
        if (oldest == null || Objects.equals(oldest, newest)) {
            return newest == null ? "Dated timeline" : formatDate(newest);
        }
        return formatDate(oldest) + " to " + formatDate(newest);
    }

    private void renderNews() {
        newsList.removeAll();
        if (manifest.news != null && !manifest.news.isEmpty()) {
            for (NewsItem item : manifest.news) {
                newsList.add(newsRow(item));
                newsList.add(Box.createVerticalStrut(10));
            }
        } else {
            newsList.add(feedRow("No news yet", "Announcements will appear here when they are published."));
        }
        newsList.revalidate();
        newsList.repaint();
    }

    /**
     * Generic row with a bold title and a body text block, capped at 180 pixels tall so one long
     * entry cannot stretch the list.
     */
    private JPanel feedRow(String title, String body) {
        JPanel row = card(new BorderLayout(0, 8), PANEL_SOFT);
        row.setBorder(new EmptyBorder(14, 14, 14, 14));
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 180));
        row.add(label(title, 14f, Font.BOLD, TEXT), BorderLayout.NORTH);
        row.add(textBlock(firstNonBlank(body, "Details coming soon."), 4, 46), BorderLayout.CENTER);
        return row;
    }

    /**
     * The pill shows the category, or the formatted date when the category is blank. The body
     * starts with the date line, and a Read More button is added only when the item has a URL.
     */
    private JPanel newsRow(NewsItem item) {
        JPanel row = card(new BorderLayout(0, 8), PANEL_SOFT);
        row.setBorder(new EmptyBorder(14, 14, 14, 14));
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 260));
        JPanel header = new JPanel(new BorderLayout(8, 0));
        header.setOpaque(false);
        header.add(label(firstNonBlank(item.title, "Legion RSPS News"), 14f, Font.BOLD, TEXT), BorderLayout.CENTER);
        JLabel category = new JLabel(firstNonBlank(item.category, formatDate(item.publishedAt)), SwingConstants.CENTER);
        stylePill(category, category.getText(), PANEL_DEEP, GOLD);
        header.add(category, BorderLayout.EAST);
        row.add(header, BorderLayout.NORTH);
        String body = formatDate(item.publishedAt) + "\n" + firstNonBlank(item.excerpt, "Read the latest Legion RSPS update.");
        row.add(textBlock(body, 6, 46), BorderLayout.CENTER);

        if (!isBlank(item.url)) {
            JButton open = linkButton("Read More", () -> openLink(item.url));
            open.setPreferredSize(new Dimension(140, 36));
            JPanel footer = new JPanel(new BorderLayout());
            footer.setOpaque(false);
            footer.add(open, BorderLayout.WEST);
            row.add(footer, BorderLayout.SOUTH);
        }
        return row;
    }

    /**
     * Primary buttons get the gold fill and larger sizes, 245 by 46 preferred and 265 by 48
     * maximum; the maximum keeps BoxLayout from stretching them across the panel.
     */
    private JButton button(String text, boolean primary) {
        JButton button = new JButton(text);
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        button.setFocusPainted(false);
        button.setPreferredSize(new Dimension(primary ? 245 : 150, primary ? 46 : 38));
        button.setMaximumSize(new Dimension(primary ? 265 : 170, primary ? 48 : 40));
        button.setFont(button.getFont().deriveFont(Font.BOLD, 15f));
        button.setOpaque(true);
        button.setBorderPainted(false);
        button.setContentAreaFilled(true);
        button.setBorder(new EmptyBorder(10, 14, 10, 14));
        if (primary) {
            button.setBackground(GOLD);
            button.setForeground(new Color(28, 18, 8));
        } else {
            button.setBackground(PANEL_SOFT);
            button.setForeground(TEXT);
        }
        return button;
    }

    private JButton linkButton(String text, Runnable action) {
        JButton button = button(text, false);
        button.addActionListener(event -> action.run());
        return button;
    }

    private ImageIcon loadLogo() {
        return loadLogo(210, 140);
    }

    /**
     * Scales the bundled logo to fit inside width by height while keeping its aspect ratio.
     * Example: a 400 by 300 source in a 76 by 52 box uses scale min(0.19, 0.173) and becomes 69 by
     * 52. A missing or unreadable image gives an empty icon.
     */
    private ImageIcon loadLogo(int width, int height) {
        try (InputStream in = LegionLauncher.class.getResourceAsStream("/legion-logo.png")) {
            if (in == null) {
                return new ImageIcon();
            }
            ImageIcon source = new ImageIcon(in.readAllBytes());
            int sourceWidth = source.getIconWidth();
            int sourceHeight = source.getIconHeight();
            if (sourceWidth <= 0 || sourceHeight <= 0) {
                return new ImageIcon();
            }
            double scale = Math.min((double) width / sourceWidth, (double) height / sourceHeight);
            int scaledWidth = Math.max(1, (int) Math.round(sourceWidth * scale));
            int scaledHeight = Math.max(1, (int) Math.round(sourceHeight * scale));
            Image image = source.getImage().getScaledInstance(scaledWidth, scaledHeight, Image.SCALE_SMOOTH);
            return new ImageIcon(image);
        } catch (IOException ex) {
            return new ImageIcon();
        }
    }

    /**
     * Before a manifest with links is loaded every key returns the default site address;
     * afterwards each key falls back to the manifest's site link when its own entry is blank.
     */
    private String link(String key) {
        if (manifest == null || manifest.links == null) {
            return "https://updates.example";
        }
        return switch (key) {
            case "discord" -> firstNonBlank(manifest.links.discord, manifest.links.site);
            case "vote" -> firstNonBlank(manifest.links.vote, manifest.links.site);
            case "downloads" -> firstNonBlank(manifest.links.downloads, manifest.links.site);
            default -> firstNonBlank(manifest.links.site, "https://updates.example");
        };
    }

    /**
     * Does nothing when the desktop browse API is unsupported; a malformed URL or browser failure
     * shows an error dialog.
     */
    private void openLink(String url) {
        try {
            if (!Desktop.isDesktopSupported()) {
                return;
            }
            Desktop.getDesktop().browse(URI.create(url));
        } catch (Exception ex) {
            showError("Unable to open link.", ex);
        }
    }

    private boolean checksumMatches(Path file, String expected) throws IOException {
        return isBlank(expected) || sha256(file).equalsIgnoreCase(expected);
    }

    /**
     * Reads the whole file in 128 KiB chunks through a digest stream and returns the lowercase hex
     * SHA-256.
     */
    private String sha256(Path file) throws IOException {
        MessageDigest digest = sha256();
        try (InputStream in = Files.newInputStream(file);
             DigestInputStream digestIn = new DigestInputStream(in, digest)) {
            byte[] buffer = new byte[1024 * 128];
            // Reading through the stream feeds the digest.
            while (digestIn.read(buffer) != -1) {
            }
        }
        return toHex(digest.digest());
    }

    /**
     * SHA-256 is a required algorithm on every Java platform, so the catch only wraps the checked
     * exception.
     */
    private MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException("SHA-256 unavailable", ex);
        }
    }

    /**
     * Two lowercase hex digits per byte, with negative bytes shown as their unsigned value, so a
     * SHA-256 digest becomes 64 characters.
     */
    private String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }

    /**
     * A missing or unreadable version file reads as empty, which never equals a manifest version
     * and so forces a download.
     */
    private String readVersion() {
        try {
            return Files.exists(versionFile) ? Files.readString(versionFile).trim() : "";
        } catch (IOException ex) {
            return "";
        }
    }

    private void writeVersion(String version) throws IOException {
        Files.writeString(versionFile, version + System.lineSeparator());
    }

    /**
     * Deletes every versioned client jar except keep; the listing is collected first so files are
     * deleted after the directory scan has finished.
     */
    private void pruneOldClientJars(Path keep) throws IOException {
        try (Stream<Path> stream = Files.list(clientDir)) {
            for (Path path : stream
                    .filter(p -> p.getFileName().toString().startsWith("Legion-RSPS-Version-"))
                    .filter(p -> p.getFileName().toString().endsWith(".jar"))
                    .filter(p -> !p.equals(keep))
                    .collect(Collectors.toList())) {
                Files.deleteIfExists(path);
            }
        }
    }

    /**
     * Picks the versioned jar with the latest modification time rather than the highest version in
     * its name; returns null when the folder is missing, empty or unreadable.
     */
    private Path findNewestLocalJar() {
        if (!Files.isDirectory(clientDir)) {
            return null;
        }
        try (Stream<Path> stream = Files.list(clientDir)) {
            return stream
                    .filter(path -> path.getFileName().toString().startsWith("Legion-RSPS-Version-"))
                    .filter(path -> path.getFileName().toString().endsWith(".jar"))
                    .max(Comparator.comparing(path -> path.toFile().lastModified()))
                    .orElse(null);
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Enables both buttons and fills the bar. The version line is refreshed from the version file
     * only once a manifest is loaded, and can be empty after a fallback to a jar with no version
     * file.
     */
    private void setReady(String message) {
        SwingUtilities.invokeLater(() -> {
            statusLabel.setText(message);
            headlineSubtitle.setText("Latest client verified. Jump in when ready.");
            stylePill(statusBadge, "READY", EMERALD, new Color(4, 26, 18));
            progressBar.setIndeterminate(false);
            progressBar.setValue(100);
            progressBar.setString("Ready");
            playButton.setEnabled(true);
            updateButton.setEnabled(true);
            if (manifest != null && manifest.client != null) {
                versionLabel.setText("Client version: " + readVersion());
            }
        });
    }

    /**
     * Indeterminate mode shows the message inside the bar and the SYNCING badge; determinate mode
     * shows the percentage and the UPDATING badge.
     */
    private void setStatus(String message, int progress, boolean indeterminate) {
        SwingUtilities.invokeLater(() -> {
            statusLabel.setText(message);
            headlineSubtitle.setText(message);
            stylePill(statusBadge, indeterminate ? "SYNCING" : "UPDATING", GOLD, new Color(23, 17, 8));
            progressBar.setIndeterminate(indeterminate);
            if (!indeterminate) {
                progressBar.setValue(progress);
                progressBar.setString(progress + "%");
            } else {
                progressBar.setString(message);
            }
        });
    }

    /**
     * Prints the stack trace at once, then on the event thread marks the error, re-enables the
     * update button for a retry and shows a modal dialog with the exception message.
     */
    private void showError(String message, Exception ex) {
        ex.printStackTrace();
        SwingUtilities.invokeLater(() -> {
            statusLabel.setText(message);
            headlineSubtitle.setText("The launcher could not complete the latest update check.");
            stylePill(statusBadge, "CHECK LOGS", RED, new Color(35, 7, 7));
            progressBar.setIndeterminate(false);
            progressBar.setString("Error");
            updateButton.setEnabled(true);
            JOptionPane.showMessageDialog(frame, message + "\n\n" + ex.getMessage(), PRODUCT_NAME, JOptionPane.ERROR_MESSAGE);
        });
    }

    private void info(String title, String message) {
        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(frame, message, title, JOptionPane.INFORMATION_MESSAGE));
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    /**
     * Uses the Implementation-Version from the launcher jar's manifest, then the
     * jpackage.app-version system property, and finally dev.
     */
    private static String launcherVersion() {
        String version = LegionLauncher.class.getPackage().getImplementationVersion();
        if (!isBlank(version)) {
            return version;
        }
        version = System.getProperty("jpackage.app-version");
        return isBlank(version) ? "dev" : version;
    }

    private String firstNonBlank(String first, String second) {
        return isBlank(first) ? second : first;
    }

    private String escape(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * A blank value shows as Latest; an ISO date is parsed and printed back in the same form, and
     * any other text is returned unchanged.
     */
    private String formatDate(String value) {
        if (isBlank(value)) {
            return "Latest";
        }
        try {
            return LocalDate.parse(value).toString();
        } catch (DateTimeParseException ignored) {
            return value;
        }
    }

    /**
     * Gson fills these fields by name from the manifest JSON. The lists start empty, so a manifest
     * that leaves out news or changelog gives empty lists, yet the render code still checks them
     * for null.
     */
    private static final class LauncherManifest {
        private ClientPackage client;
        private Links links;
        private List<NewsItem> news = new ArrayList<>();
        private List<ChangelogItem> changelog = new ArrayList<>();
    }

    private static final class ClientPackage {
        private String version;
        private String url;
        private String checksum;
        private String releaseNotes;
    }

    private static final class Links {
        private String site;
        private String discord;
        private String vote;
        private String downloads;
    }

    private static final class NewsItem {
        private String title;
        private String category;
        private String excerpt;
        private String publishedAt;
        private String url;
    }

    private static final class ChangelogItem {
        private String version;
        private String title;
        private String publishedAt;
        /**
         * The JSON key for this field is description, not body.
         */
        @SerializedName("description")
        private String body;
    }

    /**
     * Panel painted as a filled rounded rectangle with a one-pixel outline in the border colour;
     * it is non-opaque so Swing does not paint a square background behind the corners.
     */
    private static final class RoundedPanel extends JPanel {
        private static final int RADIUS = 18;
        private final Color fill;

        private RoundedPanel(LayoutManager layout, Color fill) {
            super(layout);
            this.fill = fill;
            setOpaque(false);
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            // Painting uses a copy of the Graphics so antialiasing and colour changes do not leak
            // into the children painted afterwards.
            Graphics2D g = (Graphics2D) graphics.create();
            try {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setColor(fill);
                // Width and height are reduced by one so the outline's right and bottom edges fall
                // inside the component's bounds.
                g.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, RADIUS, RADIUS);
                g.setColor(BORDER);
                g.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, RADIUS, RADIUS);
            } finally {
                g.dispose();
            }
            super.paintComponent(graphics);
        }
    }
}
