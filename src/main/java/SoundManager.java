import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Five sound channels, /0.wav to /4.wav. A channel gets a new Player for every play, since a
 * Player that has played to its end is closed. A sound that cannot play is skipped.
 */
public final class SoundManager {
    public boolean               enabled = true;
    Player[]                     players = new Player[5];

    public final void play(int index, int loops) {
        if (enabled) {
            try {
                players[index] = Manager.createPlayer(getClass().getResourceAsStream("/" + index + ".wav"),
                                                      "audio/x-wav");
                players[index].setLoopCount(loops);
                players[index].start();
            } catch (Exception ex) {
                players[index] = null;
            }
        }
    }

    public final void stop(int index) {
        if (players[index] != null) {
            try {
                players[index].close();
            } catch (Exception ex) {
            }
            players[index] = null;
        }
    }
}
