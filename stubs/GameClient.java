// Stand-in for the game client that the launcher downloads and starts, which does not exist here:
// it opens a small window titled as the stand-in and prints its working directory. Nothing more.
// stubs/start-update-service.sh packs it into the jar that the stand-in update service serves.

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public final class GameClient {
    public static void main(String[] args) {
        String workingDirectory = System.getProperty("user.dir");
        System.out.println("Stand-in game client started in " + workingDirectory);
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame("Stand-in game client");
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.add(new JLabel("Stand-in game client: " + workingDirectory, SwingConstants.CENTER));
            frame.setSize(420, 160);
            frame.setVisible(true);
        });
    }
}
