/*
 * Walks the screens around the fight by keys and commands: the title (11), the menu (12), help
 * (41), about (42), the sound switch, and the exit logo (20). Numeric keys are the MIDP codes
 * KEY_NUM0 to KEY_NUM9 (48 to 57), used next to the game actions of Game. Game.press calls
 * keyPressed and keyReleased directly, so values that change on a key, such as helpScroll, can be
 * read right after it. Other changes are read only after waitScreen has seen the screen take keys
 * again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The screens around the fight, each test from a new start of the MIDlet. */
public class MenuTest extends Game.FromStart {

    @Test
    public void startsPastTheLoadingBarToPressAnyKeyAndAKeyOpensTheMenu() {
        assertSame(Game.screen, Game.midlet.display.getCurrent());
        assertNull(Game.midlet.canvas);
        // KEY_NUM0, like any other key, leaves the title.
        Game.press(48);
        Game.waitScreen(12);
        assertEquals("Exhibition", Game.screen.menuItems[Game.screen.menuIndex]);
    }

    @Test
    public void menuKeysMoveThroughTheSevenItemsBothWaysAndWrap() {
        Game.menu();
        // UP from the first item wraps to the last, the seventh, which is Exit.
        Game.press(Game.UP);
        Game.waitScreen(12);
        assertEquals("Exit", Game.screen.menuItems[Game.screen.menuIndex]);
        // KEY_NUM8 steps down, so it wraps from Exit back to index 0. RIGHT also steps forward,
        // and KEY_NUM4 steps back.
        Game.press(56);
        Game.waitScreen(12);
        assertEquals(0, Game.screen.menuIndex);
        Game.press(Game.RIGHT);
        Game.waitScreen(12);
        assertEquals("Tournament", Game.screen.menuItems[Game.screen.menuIndex]);
        Game.press(52);
        Game.waitScreen(12);
        assertEquals(0, Game.screen.menuIndex);
    }

    @Test
    public void helpScrollsByItsKeysAndItsBackCommandReturnsAboutShowsItsText() {
        Game.menuItem(4);
        Game.waitScreen(41);
        assertEquals("Key Config", Game.screen.helpLines[24]);
        // Each scroll step is 55 pixels. DOWN and KEY_NUM8 scroll toward more negative values, and
        // KEY_NUM2 and UP scroll back. The second UP from -55 stops at 0: the scroll never goes
        // above the top.
        Game.press(Game.DOWN);
        assertEquals(-55, FightCanvas.helpScroll);
        Game.press(56);
        assertEquals(-110, FightCanvas.helpScroll);
        Game.press(50);
        assertEquals(-55, FightCanvas.helpScroll);
        Game.press(Game.UP);
        Game.press(Game.UP);
        assertEquals(0, FightCanvas.helpScroll);
        Game.command(Game.midlet.cmdBackToMenu);
        Game.menuItem(5);
        Game.waitScreen(42);
        assertEquals("Example Studio", Game.screen.helpLines[2]);
        Game.command(Game.midlet.cmdBackToMenu);
        Game.waitScreen(12);
    }

    @Test
    public void soundSwitchesOffAndOnAndStaysSilentWhileOff() {
        // Item 3 switches the sound, and its label changes with each switch.
        Game.menuItem(3);
        assertEquals("Sound Off", Game.screen.menuItems[3]);
        // Back from help the menu plays its sound, unless the sound is off.
        Game.menuItem(4);
        Game.waitScreen(41);
        Game.command(Game.midlet.cmdBackToMenu);
        Game.waitScreen(12);
        // While the sound is off, none of the five player slots gets filled, not even on the
        // return to the menu.
        for (int i = 0; i < 5; ++i) {
            assertNull(FightCanvas.sound.players[i]);
        }
        Game.menuItem(3);
        assertEquals("Sound On", Game.screen.menuItems[3]);
        assertNotNull(FightCanvas.sound.players[0]);
    }

    @Test
    public void exitShowsTheLogoScreenAndTheMidletEnds() {
        Game.menuItem(6);
        Game.waitScreen(20);
        Game.sleep(200);
        int[] logo = new int[1], shown = new int[1];
        // The logo's top-left pixel is compared with the back buffer's pixel at (64, 64).
        FightCanvas.companyLogo.getRGB(logo, 0, 1, 0, 0, 1, 1);
        FightCanvas.backBuffer.getRGB(shown, 0, 1, 64, 64, 1, 1);
        assertEquals(logo[0], shown[0]);
        // The emulator gets up to 100 × 50 ms = 5 s to drop the MIDlet.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == Game.midlet; ++i) {
            Game.sleep(50);
        }
        assertNotSame(Game.midlet, MIDletBridge.getCurrentMIDlet());
        // The game's timer is cancelled: nothing counts on.
        int frame = FightCanvas.frameCount;
        Game.sleep(300);
        assertEquals(frame, FightCanvas.frameCount);
    }
}
