import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;

import org.junit.After;
import org.junit.Before;
import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator's headless runner and plays it by its keys and commands. */
public final class Game {
    /** A test class whose every test starts the MIDlet anew and ends it after. */
    public abstract static class FromStart {
        @Before
        public void startMidlet() {
            start();
        }

        @After
        public void stopMidlet() {
            stop();
        }
    }

    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static MainMidlet midlet;
    static FightCanvas screen;

    static {
        // The record stores are files under the emulator's home, new for each test class, so
        // that they outlive a restart of the MIDlet.
        System.setProperty("user.home", new File("target/home-" + System.nanoTime()).getAbsolutePath());
    }

    /** Starts the MIDlet and waits for the title screen. */
    static void start() {
        Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", "MainMidlet",
                                     "--propertiesjad", "target/fight.jad" });
        midlet = FightCanvas.midlet;
        screen = midlet.screen;
        waitScreen(11);
    }

    /** Ends the MIDlet as its exit screen does. */
    static void stop() {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }

    /** Waits until the screen is shown and takes keys. */
    static void waitScreen(int id) {
        for (int i = 0; i < 300 && !(screen.screenId == id && FightCanvas.inputEnabled); ++i) {
            sleep(50);
        }
        assertTrue("screen " + id + ", not " + screen.screenId, screen.screenId == id && FightCanvas.inputEnabled);
    }

    static void press(int key) {
        screen.keyPressed(key);
        screen.keyReleased(key);
    }

    static void command(Command c) {
        midlet.commandAction(c, midlet.display.getCurrent());
    }

    /** From the title, goes on to the menu. */
    static void menu() {
        if (screen.screenId == 11) {
            press(53);
        }
        waitScreen(12);
    }

    /** From the title or the menu, opens the menu item at index. */
    static void menuItem(int index) {
        menu();
        while (screen.menuIndex != index) {
            press(DOWN);
            waitScreen(12);
        }
        press(FIRE);
    }

    /** Opens exhibition or tournament and picks the character at index 0..4. */
    static void bout(boolean tournament, int character) {
        menuItem(tournament ? 1 : 0);
        waitScreen(70);
        for (int i = 0; i < 100 && FightCanvas.titleY != 0; ++i) {
            sleep(50);
        }
        for (int i = 0; i < character; ++i) {
            press(RIGHT);
        }
        command(midlet.cmdSelect);
        waitScreen(90);
    }

    /** Runs the task on the game's timer between two of its ticks, none half done, and waits for it. */
    static void betweenTicks(final Runnable task) {
        final CountDownLatch done = new CountDownLatch(1);
        screen.timer.schedule(new TimerTask() {
            public void run() {
                task.run();
                done.countDown();
            }
        }, 0);
        try {
            assertTrue(done.await(5, TimeUnit.SECONDS));
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }

    /** Ends the intro of a round at once with full health. */
    static void skipIntro() {
        betweenTicks(new Runnable() {
            public void run() {
                FightCanvas.player1.health = FightCanvas.player2.health = 70;
                FightCanvas.frameCount = 111;
            }
        });
    }

    /** Knocks out the loser and waits until the next round, match or screen has begun. */
    static void knockOut(final Fighter loser) {
        int round = FightCanvas.roundNumber, match = FightCanvas.matchCount;
        betweenTicks(new Runnable() {
            public void run() {
                loser.health = 0;
            }
        });
        for (int i = 0; i < 400 && FightCanvas.roundNumber == round && FightCanvas.matchCount == match
             && screen.screenId == 90; ++i) {
            // Past the scoring tick the end-of-round display is cut short.
            if (FightCanvas.roundPhase > 1 && FightCanvas.roundPhase < 79) {
                FightCanvas.roundPhase = 79;
            }
            sleep(50);
        }
        // The tick that began it has set it up in full.
        betweenTicks(new Runnable() {
            public void run() {
            }
        });
    }
}
