/*
 * Boots the game answering the sound question with the left soft key, so that tunes play. The
 * tests then check, through SoundManager's isPlaying, which tune runs on each screen, sharing the
 * one game booted for the class.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.BeforeClass;
import org.junit.Test;

// sound answered yes: the tunes follow the screens
public class MusicTest {

    @BeforeClass
    public static void answerYes() throws Exception {
        // start stops at the sound question. The left soft key answers yes, and the main tune must
        // begin on the title, state 1, before SELECT goes on to the menu.
        start();
        key(SOFT_LEFT);
        waitState(1, 2000);
        waitFor("the main tune on the title", 3000, () -> playing("mainMusicId"));
        key(SELECT);
        waitState(2, 2000);
    }

    @Test
    public void musicItemTurnsTheTuneOffAndOn() throws Exception {
        String[] texts = (String[]) get(canvas, "texts");
        assertTrue(playing("mainMusicId"));
        // Selecting item 2 stops the main tune and sets its label to texts 83 and 85 joined.
        // Selecting it again restarts the tune, and the label then ends in text 84.
        choose(2);
        assertFalse(playing("mainMusicId"));
        assertEquals(texts[83] + texts[85], ((String[]) get(canvas, "menuItems"))[2]);
        key(SELECT);
        waitFor("the main tune again", 2000, () -> playing("mainMusicId"));
        assertEquals(texts[83] + texts[84], ((String[]) get(canvas, "menuItems"))[2]);
    }

    @Test
    public void codesHaveTheirOwnTuneAndANewGameStopsMusic() throws Exception {
        choose(0);
        waitState(13, 2000);
        key(SELECT);
        waitState(3, 2000);
        waitFor("the codes tune", 2000, () -> playing("codesMusicId"));
        assertFalse(playing("mainMusicId"));
        key(SOFT_RIGHT);
        waitState(2, 2000);
        waitFor("the main tune back on the menu", 2000, () -> playing("mainMusicId"));
        assertFalse(playing("codesMusicId"));
        choose(1);
        waitState(14, 2000);
        key(SELECT);
        waitState(6, 3000);
        // The 300 ms pause gives any stop time to take effect before both tunes are checked
        // silent.
        Thread.sleep(300);
        assertFalse(playing("mainMusicId"));
        assertFalse(playing("codesMusicId"));
    }
}
