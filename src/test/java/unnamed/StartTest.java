package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {

    // logo, sound question, title, menu; then Exit, the menu's last item, ends the MIDlet
    @Test
    public void startsAndExitsFromTheMenu() throws Exception {
        boot(true);
        // Exit is item 5, the last of the six.
        choose(5);
        waitFor("the end of the MIDlet", 3000, () -> MIDletBridge.getCurrentMIDlet() != midlet);
        // The MIDlet's running flag is false once it has ended.
        assertEquals(false, get(midlet, "running"));
    }
}
