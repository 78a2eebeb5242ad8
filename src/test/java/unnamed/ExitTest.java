package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    // sound answered no: no tune on the menu; the right soft key there ends the MIDlet
    @Test
    public void noSoundThenRightSoftKeyExits() throws Exception {
        boot(false);
        // Time enough for the menu to start a tune if it were going to.
        Thread.sleep(500);
        assertFalse(playing("mainMusicId"));
        key(SOFT_RIGHT);
        // The MIDlet has ended once the bridge reports another one as current.
        waitFor("the end of the MIDlet", 3000, () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertEquals(false, get(midlet, "running"));
    }
}
