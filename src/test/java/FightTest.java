/*
 * Plays bouts through the running MIDlet with the key, command and timer helpers of Game, and
 * checks the fight's progress in the static fields of FightCanvas. One test walks an exhibition
 * bout from the end of its intro through real punches to two forced round wins. Another wins each
 * match of a tournament until the fight screen 90 gives way. A third pauses and resumes the fight
 * by its commands and by hiding the display. assertFrozen and assertRuns judge a pause by whether
 * frameCount moves over 300 ms.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Bouts played through the running MIDlet, each from a new start. */
public class FightTest extends Game.FromStart {

    @Test
    public void exhibitionBoutIsFoughtToTwoRoundWinsAndReturnsToTheMenu() {
        Game.bout(false, 0);
        Fighter player = FightCanvas.player1, computer = FightCanvas.player2;
        // The first character of the selection grid comes out as player index 1, and the computer
        // is always someone else.
        assertEquals(1, FightCanvas.player1Index);
        assertTrue(FightCanvas.player2Index != 1);
        // The intro lasts until frame 110, the same mark skipIntro jumps past by setting 111, so
        // both fighters then stand at full health.
        while (FightCanvas.frameCount <= 110) {
            Game.sleep(50);
        }
        assertEquals(70, player.health);
        assertEquals(70, computer.health);
        // Walk up to the computer and punch until both have been hurt.
        for (int i = 0; i < 500 && (computer.health == 70 || player.health == 70); ++i) {
            int distance = computer.x - player.x;
            // Example: a gap of 40 pixels presses RIGHT, a gap of -40 presses LEFT, and a gap of
            // 20 presses FIRE. The loop gives up after 500 presses, about 30 s.
            Game.press(Math.abs(distance) > 26 ? (distance > 0 ? Game.RIGHT : Game.LEFT) : Game.FIRE);
            Game.sleep(60);
        }
        assertTrue(computer.health < 70 && FightCanvas.player2HealthBar < 50);
        assertTrue(player.health < 70);
        assertTrue(FightCanvas.player1PowerBar > 0);
        // knockOut returns only once roundNumber has moved on, so the round count and the win can
        // be read at once.
        Game.knockOut(computer);
        assertEquals(2, FightCanvas.roundNumber);
        assertEquals(1, FightCanvas.player1Wins);
        Game.skipIntro();
        Game.knockOut(computer);
        // A second round win ends the match, and the game goes back to the menu, screen 12.
        Game.waitScreen(12);
        assertEquals(2, FightCanvas.player1Wins);
    }

    @Test
    public void tournamentMeetsTheFourOthersInTurnThenTheHallOfFame() {
        Game.bout(true, 2);
        Vector opponents = new Vector();
        // Each pass records the current opponent and wins both of its rounds, until the tournament
        // leaves the fight screen.
        while (Game.screen.screenId == 90) {
            opponents.addElement(new Integer(FightCanvas.player2Index));
            Game.skipIntro();
            Game.knockOut(FightCanvas.player2);
            Game.skipIntro();
            Game.knockOut(FightCanvas.player2);
        }
        // With the character at index 2 picked, the opponents are the four other indices, met in
        // ascending order.
        assertEquals("[1, 2, 4, 5]", opponents.toString());
        Game.waitScreen(50);
        // Slot 1 of the hall of fame holds the tournament total just won.
        assertEquals(FightCanvas.totalScore, Game.screen.scores.values[1]);
    }

    @Test
    public void boutPausesAndResumesByItsCommandsAndWhenHiddenAndLeavesForTheMenu() {
        Game.bout(false, 1);
        Game.skipIntro();
        Game.command(Game.midlet.cmdFight);
        assertFrozen();
        Game.command(Game.midlet.cmdResume);
        assertRuns();

        // Hidden, as by a call, and shown again: the bout stays paused until Resume.
        Game.midlet.display.setCurrent(new Form("Call"));
        Game.sleep(300);
        Game.midlet.display.setCurrent(Game.screen);
        // Six seconds shown again still leave the bout frozen, so being shown alone never resumes
        // it.
        Game.sleep(6000);
        assertFrozen();
        Game.command(Game.midlet.cmdResume);
        assertRuns();

        Game.command(Game.midlet.cmdFight);
        // Pause, given while already paused, leaves the bout for the menu.
        Game.command(Game.midlet.cmdPause);
        Game.waitScreen(12);
    }

    private static void assertFrozen() {
        assertTrue(Game.screen.paused);
        int frame = FightCanvas.frameCount;
        Game.sleep(300);
        assertEquals(frame, FightCanvas.frameCount);
    }

    private static void assertRuns() {
        // The pause flag gets up to 40 × 50 ms = 2 s to clear before the frame count must be seen
        // to rise.
        for (int i = 0; i < 40 && Game.screen.paused; ++i) {
            Game.sleep(50);
        }
        assertFalse(Game.screen.paused);
        int frame = FightCanvas.frameCount;
        Game.sleep(300);
        assertTrue(FightCanvas.frameCount > frame);
    }
}
