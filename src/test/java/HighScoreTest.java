import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The hall of fame, from new starts of the MIDlet over one record store. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HighScoreTest extends Game.FromStart {

    /** Wins the first round of a tournament, then leaves it from pause; answers its total. */
    static int leaveTournamentAfterARound() {
        Game.bout(true, 0);
        Game.skipIntro();
        Game.knockOut(FightCanvas.player2);
        int total = FightCanvas.totalScore;
        assertTrue(total > 0);
        Game.command(Game.midlet.cmdFight);
        Game.command(Game.midlet.cmdPause);
        return total;
    }

    static void openHallOfFame() {
        Game.menuItem(2);
        Game.waitScreen(50);
    }

    @Test
    public void beforeAnyGameTheHallOfFameShowsZerosAndBackReturnsToTheMenu() {
        openHallOfFame();
        assertEquals(0, Game.screen.scores.values[0]);
        assertEquals(0, Game.screen.scores.values[1]);
        Game.command(Game.midlet.cmdBackToMenu);
        Game.waitScreen(12);
    }

    @Test
    public void scoresSurviveARestartOfTheMidlet() {
        int total = leaveTournamentAfterARound();
        int highest = Game.screen.scores.values[0];
        Game.waitScreen(12);
        Game.stop();
        Game.start();
        openHallOfFame();
        assertEquals(highest, Game.screen.scores.values[0]);
        assertEquals(total, Game.screen.scores.values[1]);
    }

    @Test
    public void tournamentTotalShowsAsYourScoreAndALowerOneLeavesTheHighest() {
        int before = Game.screen.scores.values[0];
        int total = leaveTournamentAfterARound();
        openHallOfFame();
        assertEquals(total, Game.screen.scores.values[1]);
        assertEquals(Math.max(before, total), Game.screen.scores.values[0]);

        // A lost tournament: the hall of fame at once, after the first match, with a total of 0.
        Game.command(Game.midlet.cmdBackToMenu);
        Game.bout(true, 0);
        Game.skipIntro();
        Game.knockOut(FightCanvas.player1);
        Game.skipIntro();
        Game.knockOut(FightCanvas.player1);
        Game.waitScreen(50);
        assertEquals(1, FightCanvas.matchCount);
        assertEquals(0, Game.screen.scores.values[1]);
        assertEquals(Math.max(before, total), Game.screen.scores.values[0]);
    }
}
