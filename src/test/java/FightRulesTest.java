/*
 * Starts one bout that lasts the whole class and holds it paused. Before each test, the static
 * FightCanvas state is reset and both fighters are put back at 30 and 50 with 70 health. Tests
 * then press keys and step both fighters by hand. Health and state carry over inside a test, so
 * later checks count on the earlier damage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of a bout. The running bout is held still (paused without the pause screen) and the
 * test steps it as the timer does, so the computer does not act.
 */
public class FightRulesTest {
    static Fighter player, computer;

    @BeforeClass
    public static void startBout() {
        Game.start();
        Game.bout(false, 0);
    }

    @AfterClass
    public static void stop() {
        Game.stop();
    }

    @Before
    public void holdStill() {
        // These fields are statics shared by every test, so each test starts from the same round
        // state.
        Game.screen.paused = true;
        Game.sleep(200);
        FightCanvas.frameCount = 111;
        FightCanvas.roundOver = false;
        FightCanvas.roundPhase = 0;
        FightCanvas.player1Wins = FightCanvas.player2Wins = FightCanvas.totalScore = 0;
        FightCanvas.hitStun = 0;
        player = FightCanvas.player1;
        computer = FightCanvas.player2;
        // spawn leaves health at 1. Setting it to 70 makes damage easy to read.
        player.spawn(30, FightCanvas.groundY, 1);
        computer.spawn(50, FightCanvas.groundY, 3);
        player.health = computer.health = 70;
        // Facing depends on the two positions, so it is set again after placing the fighters.
        FightCanvas.updateFacing();
    }

    /** One tick of the bout, as the timer runs it. */
    static void tick(int ticks) {
        for (int i = 0; i < ticks; ++i) {
            player.update();
            computer.update();
            FightCanvas.updateFacing();
            // Collisions come after both updates, matching the order the comment names.
            Game.screen.checkCollisions();
        }
    }

    static void standAt(Fighter fighter, int x) {
        fighter.place(x, FightCanvas.groundY);
        fighter.setAction(6);
    }

    static void assertKey(int key, int state, int x) {
        // The player always starts from 30, so the expected x shows the step: a jump moves 5 px
        // and a walk 6.
        standAt(player, 30);
        Game.press(key);
        assertEquals(state, player.state);
        assertEquals(x, player.x);
    }

    @Test
    public void keysDoWhatTheHelpLists() {
        computer.place(80, FightCanvas.groundY);
        assertKey(49, 9, 25);
        assertKey(51, 9, 35);
        assertKey(50, 2, 30);
        assertKey(52, 8, 24);
        assertKey(Game.RIGHT, 8, 36);
        assertKey(Game.FIRE, 0, 30);
        player.power = 10;
        // Fireball takes 11 power, so 10 does nothing. setAction(13) then takes 11 away, leaving
        // 0.
        assertKey(56, 6, 30);
        player.power = 11;
        assertKey(56, 13, 30);
        assertEquals(1, player.hitActive);
        assertEquals(0, player.power);
        player.power = 34;
        assertKey(48, 6, 30);
        player.power = 35;
        assertKey(48, 7, 30);
        assertEquals(0, player.power);
        assertKey(55, 6, 30);

        // 5 in a jump attacks; moving away from an attack blocks; 7 and 9 counter after a hit.
        assertKey(51, 9, 35);
        // After two ticks the player is still in the air, which turns 5 into a jump attack.
        tick(2);
        Game.press(53);
        assertEquals(10, player.state);
        standAt(computer, 50);
        computer.setAction(0);
        // The computer is to the right, so LEFT moves away from its punch and blocks without
        // moving.
        assertKey(Game.LEFT, 1, 30);
        player.setAction(3);
        FightCanvas.hitStun = 3;
        Game.press(57);
        assertEquals(12, player.state);
    }

    @Test
    public void punchInReachTakesFourHealthOnceAndGivesAPowerPointButNotThroughABlock() {
        Game.press(53);
        tick(5);
        // Player at 30 strikes from 58 to 71, and the computer body at 50 spans 63 to 79, so the
        // punch lands: 70 - 4 = 66.
        assertEquals(66, computer.health);
        assertEquals(1, player.power);

        standAt(player, 30);
        standAt(computer, 50);
        computer.setAction(1);
        Game.press(53);
        tick(5);
        assertEquals(66, computer.health);

        // At 60 the body starts at 73, past the reach at 71, so health stays 66.
        standAt(computer, 60);
        Game.press(53);
        tick(5);
        assertEquals(66, computer.health);
    }

    @Test
    public void jumpRisesToBeginYAndLandsAndAJumpAttackLandsOnce() {
        standAt(computer, 55);
        Game.press(51);
        int top = player.y;
        for (int i = 0; i < 20 && player.airTime > 0; ++i) {
            tick(1);
            top = Math.min(top, player.y);
            if (i == 2) {
                Game.press(53);
            }
        }
        assertEquals(FightCanvas.beginY, top);
        assertEquals(FightCanvas.groundY, player.y);
        assertEquals(6, player.state);
        // The jump attack hits for 6 (70 - 6 = 64) just once, though its box stays out until
        // landing.
        assertEquals(64, computer.health);
    }

    @Test
    public void fireballHitsForSevenAndVanishesButStopsAtABlock() {
        standAt(computer, 80);
        player.power = 11;
        Game.press(56);
        for (int i = 0; i < 30 && player.hitActive == 1; ++i) {
            tick(1);
        }
        // The loop ends as soon as the fireball leaves play. 70 - 7 = 63.
        assertEquals(63, computer.health);
        assertEquals(3, computer.state);

        standAt(player, 30);
        standAt(computer, 60);
        computer.setAction(1);
        player.power = 11;
        Game.press(56);
        tick(3);
        assertEquals(0, player.hitActive);
        assertEquals(63, computer.health);
    }

    @Test
    public void specialMoveNeedsFullPowerAndHitsForTenOnceThenGivesTheBackgroundBack() {
        standAt(computer, 80);
        player.power = 35;
        Game.press(48);
        assertTrue(FightCanvas.bgSkipped);
        tick(12);
        // setAction(7) zeroes power and skips the background. After the ten ticks of the move,
        // setAction(6) gives the background back, and 70 - 10 = 60.
        assertEquals(60, computer.health);
        assertEquals(6, player.state);
        assertFalse(FightCanvas.bgSkipped);
        assertEquals(0, FightCanvas.cameraX);
    }

    @Test
    public void attackerIsDrawnOnTopAndTheHitPlayerIsHeldBackAndAKnockedOutFighterStaysDown() {
        // The computer at 50 faces left, so its strike from 51 to 64 meets the player body from 43
        // to 59.
        computer.setAction(0);
        tick(1);
        assertEquals(3, player.state);
        assertEquals(66, player.health);
        // Where the two overlap the screen shows the attacker.
        Game.sleep(200);
        int[] attacker = new int[1], shown = new int[1];
        computer.sprites[0].getRGB(attacker, 0, 1, 0, 0, 1, 1);
        FightCanvas.backBuffer.getRGB(shown, 0, 1, 54, 90, 1, 1);
        assertEquals(attacker[0], shown[0]);
        // Keys do nothing while the hit state runs.
        Game.press(54);
        assertEquals(3, player.state);

        tick(10);
        player.health = 4;
        computer.setAction(0);
        // Down with no health, state 4 never moves on to getting up, however many ticks pass.
        tick(26);
        assertEquals(4, player.state);
        assertTrue(player.downed);
    }

    @Test
    public void roundEndsWhenTheClockRunsOutAndAKnockoutIsScored() {
        // The fighters are set far apart, because the bout runs unpaused here.
        standAt(player, 0);
        standAt(computer, 88);
        // Equal health when the clock runs out goes to the computer.
        FightCanvas.roundTimer = 1;
        FightCanvas.frameCount = 119;
        Game.screen.paused = false;
        waitForScoring();
        assertFalse(FightCanvas.playerWon);
        assertEquals(1, FightCanvas.player2Wins);

        // Called directly to reset the round between the two checks.
        holdStill();
        standAt(player, 0);
        standAt(computer, 88);
        computer.health = 0;
        FightCanvas.roundTimer = 80;
        Game.screen.paused = false;
        waitForScoring();
        assertTrue(FightCanvas.playerWon);
        assertEquals(1, FightCanvas.player1Wins);
        assertEquals(5450, FightCanvas.totalScore);
        assertEquals(7, Game.screen.roundStats[3]);
    }

    private static void waitForScoring() {
        // Polls for up to 40 × 50 ms, about two seconds, until scoring reaches phase 2.
        for (int i = 0; i < 40 && FightCanvas.roundPhase < 2; ++i) {
            Game.sleep(50);
        }
        assertTrue(FightCanvas.roundOver);
    }
}
