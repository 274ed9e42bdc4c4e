import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

import com.ixvovio.sound.SoundPlayer;

/** Sound through SoundPlayer: the 22 songs load, a match plays songs with the sound on and none with it off. */
public class SoundTest {

    /** A player for each song that has played to its end (END_OF_MEDIA). */
    private final Vector ended = new Vector();

    /** Turns the sound on the options screen (LEFT on its first row, BACK saves) and returns the option: 0 is on. */
    private static int turnSound() {
        Main.setScreen(12);
        Phone.frames(1);
        Phone.tap(-3);
        Phone.frames(1);
        Phone.tap(-6);
        Phone.frames(1);
        return Main.optionValues[0];
    }

    /** Starts a singles match and swings at every ball, two frames each pause ms, until two songs have ended. */
    private int play(int swings, int pause) throws InterruptedException {
        Phone.singlesAtServe();
        for (int i = 0; i < swings && ended.size() < 2; i++) {
            Phone.press('5');
            Phone.frames(1);
            Phone.release('5');
            Phone.frames(1);
            Thread.sleep(pause);
        }
        return ended.size();
    }

    @Test
    public void theSongsLoadAndAMatchPlaysThemWithTheSoundOnOnly() throws Exception {
        Phone.game();
        Field field = SoundPlayer.class.getDeclaredField("players");
        field.setAccessible(true);
        Player[] players = (Player[]) field.get(Main.sound);
        assertEquals(22, players.length);
        for (int i = 0; i < players.length; i++) {
            assertNotNull("song " + i, players[i]);
            assertEquals("song " + i, Player.REALIZED, players[i].getState());
            players[i].addPlayerListener((player, event, data) -> {
                if (PlayerListener.END_OF_MEDIA.equals(event)) {
                    ended.add(player);
                }
            });
        }
        // Sound off: no player starts and no song ends.
        assertEquals(1, turnSound());
        assertEquals(0, play(60, 0));
        for (int i = 0; i < players.length; i++) {
            assertEquals("song " + i, Player.REALIZED, players[i].getState());
        }
        // Sound on, frames at the loop's 12 a second: a song starts only once the one before has ended.
        assertEquals(0, turnSound());
        assertTrue(play(120, 1000 / 6) >= 2);
    }
}
