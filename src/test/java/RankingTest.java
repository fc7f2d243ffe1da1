/*
 * Drives the online ranking through the Options list against RankingServer, run from its source
 * file as a separate Java process on port 8765. The server keeps its scores in memory, so every
 * test that calls startServer begins with an empty ranking, and stopServer ends the process after
 * the test. options picks item 0 (world ranking, shown on the hall of fame, screen 50) or item 1
 * (submit score, answered on screen 94). The checks read the hall of fame values, the parsed
 * ranking rows and the status message. Without a server, they check the back buffer for the error
 * text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Test;

/** The online ranking through the Options command, against the stand-in server of stubs/. */
public class RankingTest extends Game.FromStart {
    /**
     * Null in tests that run with no server, which stopServer then skips.
     */
    private Process server;

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            server.destroy();
            // Waiting for the process to end frees port 8765 before the next test starts its own
            // server.
            server.waitFor();
        }
    }

    private void startServer() throws Exception {
        // The java launcher of the running JDK runs the single source file directly. Its output
        // goes to a log file, so it can't fill a pipe and stall.
        server = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                                    "stubs/RankingServer.java", "8765")
                 .redirectErrorStream(true).redirectOutput(new File("target/ranking-server.log")).start();
        // Polls up to 200 × 100 ms = 20 s until the port accepts a connection. If it never does,
        // startServer returns anyway, and the ranking checks then fail.
        for (int i = 0; i < 200; ++i) {
            try {
                new Socket("localhost", 8765).close();
                return;
            } catch (Exception ex) {
                Game.sleep(100);
            }
        }
    }

    private static void options(int item) {
        Game.command(Game.midlet.cmdOptions);
        List options = (List) shown(List.class);
        options.setSelectedIndex(item, true);
        // Sends the implicit List's SELECT_COMMAND with the index already selected, as a pick on
        // the device would.
        Game.midlet.commandAction(List.SELECT_COMMAND, options);
    }

    /** Waits until the display shows a screen of that kind. */
    private static Object shown(Class kind) {
        // Polls up to 100 × 20 ms = 2 s, then returns whatever is current.
        for (int i = 0; i < 100 && !kind.isInstance(Game.midlet.display.getCurrent()); ++i) {
            Game.sleep(20);
        }
        return Game.midlet.display.getCurrent();
    }

    /** Whether the line of small text at y holds any of the text's yellow. */
    private static boolean textIn(int y) {
        int[] line = new int[128 * 11];
        // Reads a strip 128 pixels wide and 11 high from row y. The alpha byte is masked off
        // before each pixel is compared with pure yellow.
        FightCanvas.backBuffer.getRGB(line, 0, 128, 0, y, 128, 11);
        for (int i = 0; i < line.length; ++i) {
            if ((line[i] & 0xffffff) == 0xffff00) {
                return true;
            }
        }
        return false;
    }

    private static void worldRanking() {
        options(0);
        Game.waitScreen(50);
    }

    private static void submitScore(String name) {
        options(1);
        ((TextBox) shown(TextBox.class)).setString(name);
        Game.command(Game.midlet.cmdOk);
        Game.waitScreen(94);
    }

    private static String rankingOf(String name) {
        // Searches the rows from index 2 on. A name not found gives null, which fails the callers'
        // equality checks.
        for (int i = 2; i < Game.screen.rankings.length; ++i) {
            if (Game.screen.rankings[i][0].equals(name)) {
                return Game.screen.rankings[i][1];
            }
        }
        return null;
    }

    @Test
    public void worldRankingSendsTheTournamentScoreAndTheHighestFollowsTheRanking() throws Exception {
        startServer();
        // Another player's score, higher than any here.
        HttpURLConnection other = (HttpURLConnection) new URL("http://localhost:8765/ranking").openConnection();
        other.setDoOutput(true);
        OutputStream out = other.getOutputStream();
        // Posts in the key=value line format the server splits on the first '='. It is ranked
        // because its score is above 0.
        out.write("gid=1\nuid=7\nscore=999999\nname=Best\n".getBytes("UTF-8"));
        out.close();
        assertEquals(200, other.getResponseCode());

        int total = HighScoreTest.leaveTournamentAfterARound();
        // The unsent tournament total waits in lastScore, and the world ranking request clears it
        // to 0 once sent.
        assertEquals(total, Game.screen.scores.lastScore);
        HighScoreTest.openHallOfFame();
        worldRanking();
        assertFalse(Game.screen.showError);
        assertEquals(0, Game.screen.scores.lastScore);
        assertEquals("999999", rankingOf("Best"));
        // The game sent its total under the name Player, since no name was entered.
        assertEquals("" + total, rankingOf("Player"));
        // The highest in the hall of fame takes the ranking's top score, 999999, instead of any
        // local one.
        assertEquals(999999, Game.screen.scores.values[0]);
        assertEquals(total, Game.screen.scores.values[1]);
    }

    @Test
    public void submitScoreWithANameShowsTheAnswerAndTheNameIsInTheNextRanking() throws Exception {
        startServer();
        int total = HighScoreTest.leaveTournamentAfterARound();
        Game.menu();
        Game.menuItem(4);
        Game.waitScreen(41);
        submitScore("Ann Lee");
        assertFalse(Game.screen.showError);
        // Rank 1, because this fresh server holds only this one score.
        assertEquals("Score submitted, rank 1", Game.screen.statusMessage);
        // KEY_NUM5 leaves the status screen for the menu.
        Game.press(53);
        Game.waitScreen(12);
        HighScoreTest.openHallOfFame();
        worldRanking();
        assertEquals("" + total, rankingOf("Ann Lee"));
    }

    @Test
    public void withNoServerTheGameGoesOnWithAConnectionError() {
        HighScoreTest.openHallOfFame();
        int highest = Game.screen.scores.values[0];
        worldRanking();
        assertTrue(Game.screen.showError);
        assertEquals("Connection error...", Game.screen.statusMessage);
        // The failed request leaves the local highest as it was.
        assertEquals(highest, Game.screen.scores.values[0]);
        // A key dismisses the error, and the back command returns to the menu.
        Game.press(53);
        Game.command(Game.midlet.cmdBackToMenu);
        Game.menuItem(5);
        Game.waitScreen(42);
        submitScore("Ann Lee");
        assertTrue(Game.screen.showError);
        assertEquals("Connection error...", Game.screen.statusMessage);
        // Under it the JAD's email, longer than a line and with no space: up to '@', then the rest.
        Game.sleep(200);
        // The two rows, 11 pixels apart, are the two lines the email wraps onto.
        assertTrue(textIn(57) && textIn(68));
        Game.press(53);
        Game.waitScreen(12);
    }
}
