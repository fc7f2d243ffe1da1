/*
 * Shows the splash, then builds the FightCanvas that runs the game, and routes every command back
 * into it. Select, Pause and Resume reach the canvas as one key code and Back and Menu as another,
 * so the canvas decides what a key means from its own state. Options opens a list whose two
 * entries either show the canvas again and start transition 93, or ask for a name first. OK on the
 * name box stores the name and the last total on the midlet, then starts transition 94 on the
 * canvas.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the splash, starts the FightCanvas and turns commands into the soft keys
 * that the canvas handles. The Options list starts the two online requests.
 */
public class MainMidlet extends MIDlet implements CommandListener {
    public Display               display;
    public FightCanvas           screen;
    public SplashCanvas          canvas;
    /**
     * commandAction tells commands apart by identity, not by label, so cmdBack and cmdBackToMenu
     * both read "Back" but lead to different actions.
     */
    public Command               cmdOk = new Command("OK", Command.OK, 1),
                                 cmdBack = new Command("Back", Command.BACK, 1),
                                 cmdHelp = new Command("Help", Command.HELP, 1),
                                 cmdOptions = new Command("Options", Command.SCREEN, 1),
                                 cmdSelect = new Command("Select", Command.OK, 1),
                                 cmdResume = new Command("Resume", Command.OK, 1),
                                 cmdPause = new Command("Menu", Command.BACK, 1),
                                 cmdBackToMenu = new Command("Back", Command.BACK, 1),
                                 cmdFight = new Command("Pause", Command.OK, 1),
                                 cmdSound = new Command("Sound", Command.SCREEN, 1);
    public int                   score;
    public String                playerName;
    private List                 options;
    private TextBox              nameBox;

    public void startApp() {
        // startApp runs again after every pauseApp; only the first call starts the game.
        if (display == null) {
            display = Display.getDisplay(this);
            canvas = new SplashCanvas();
            display.setCurrent(canvas);
            screen = new FightCanvas(this);
            screen.setCommandListener(this);
            // The splash is made current before the FightCanvas is built, so it is on screen while
            // loading runs.
            screen.startLoading(11);
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // The canvas timer drives every tick, so cancelling it stops the game.
        screen.timer.cancel();
    }

    public void commandAction(Command c, Displayable d) {
        if (c == cmdSelect || c == cmdFight || c == cmdResume) {
            screen.keyPressed(-6);
        } else if (c == cmdBackToMenu || c == cmdPause) {
            screen.keyPressed(-7);
        } else if (c == cmdOptions) {
            // A new list is built on each Options command. Being IMPLICIT, a pick sends
            // List.SELECT_COMMAND, which the two branches below handle.
            options = new List("Options", List.IMPLICIT, new String[] { "World Ranking", "Submit Score" }, null);
            options.addCommand(cmdBack);
            options.setCommandListener(this);
            display.setCurrent(options);
        } else if (c == List.SELECT_COMMAND && options.getSelectedIndex() == 0) {
            display.setCurrent(screen);
            screen.beginTransition(93);
        } else if (c == List.SELECT_COMMAND) {
            // The name is capped at 16 characters.
            nameBox = new TextBox("Name", "", 16, TextField.ANY);
            nameBox.addCommand(cmdOk);
            nameBox.addCommand(cmdBack);
            nameBox.setCommandListener(this);
            display.setCurrent(nameBox);
        } else if (c == cmdOk) {
            playerName = nameBox.getString();
            // values[1] is the player's last total as kept by HighScoreStore, read now so it is in
            // place before transition 94 starts.
            score = screen.scores.values[1];
            display.setCurrent(screen);
            screen.beginTransition(94);
        } else if (c == cmdBack) {
            // Back from the list or the name box returns to the canvas with no transition.
            display.setCurrent(screen);
        }
    }
}
