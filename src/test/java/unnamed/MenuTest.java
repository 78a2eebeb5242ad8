/*
 * Runs the menu screens of the live game through Phone's key presses and reflective reads of
 * canvas fields. One game is booted for the whole class with sound declined. JUnit may run the
 * tests in any order, so each one starts with choose and ends by going back to the menu, state 2,
 * where the next picks up. The last two tests call game code directly: readLines through the
 * emulator's class loader, and the font's layout on a sample text.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.io.File;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.classloader.MIDletClassLoader;

// the title, the main menu, help, about and the codes, each test from the menu back to it
public class MenuTest {

    @BeforeClass
    public static void toMenu() throws Exception {
        boot(false);
    }

    @Test
    public void highlightWrapsBothWaysAndItsLabelMoves() throws Exception {
        // Item 0 opens state 13 and the right soft key comes back, which leaves the highlight on
        // item 0, so the wrap checks start from the first item.
        choose(0);
        waitState(13, 2000);
        key(SOFT_RIGHT);
        waitState(2, 2000);
        // There are six items, 0 to 5: UP from 0 wraps to 5 and DOWN from 5 wraps back to 0, and
        // LEFT and RIGHT step the same way.
        key(UP);
        assertEquals(5, num("menuIndex"));
        key(DOWN);
        assertEquals(0, num("menuIndex"));
        key(LEFT);
        assertEquals(5, num("menuIndex"));
        key(RIGHT);
        assertEquals(0, num("menuIndex"));
        // Wave angles 0 and 180 must paint different pixels, and 270 and -90, the same angle, must
        // paint the same ones.
        int[] before = row(0), after = row(180);
        assertFalse(java.util.Arrays.equals(before, after));
        assertArrayEquals("a wave angle below zero", row(270), row(-90));
    }

    // the highlighted label's row, painted with the given wave angle
    private static int[] row(int angle) throws Exception {
        set(canvas, "scroll", angle);
        Image image = paint();
        // The scan length of 90 equals the width, so the 90 by 16 block at (36, 17) packs row
        // after row into 1440 ints.
        int[] rgb = new int[90 * 16];
        image.getRGB(rgb, 0, 90, 36, 17, 90, 16);
        return rgb;
    }

    @Test
    public void helpPagesWithinItsLimitsAndReturnsHighlighted() throws Exception {
        choose(3);
        waitState(11, 2000);
        int max = num("pagesMax");
        assertTrue(max > 1);
        // A 500 ms hold at one repeat per 200 ms gives about two or three steps; the bounds leave
        // room for thread timing.
        hold(DOWN, 500);
        int held = num("pagesScroll");
        assertTrue("a held key repeats every 200 ms, not every frame: " + held, held >= 2 && held <= 4);
        // Three presses past pagesMax in each direction show that pagesScroll stops at pagesMax
        // and at 0 instead of running past them.
        for (int i = 0; i < max + 3; i++) key(DOWN);
        assertEquals(max, num("pagesScroll"));
        for (int i = 0; i < max + 3; i++) key(UP);
        assertEquals(0, num("pagesScroll"));
        key(SOFT_RIGHT);
        waitState(2, 2000);
        assertEquals(3, num("menuIndex"));
    }

    @Test
    public void aboutShowsTheSerial() throws Exception {
        choose(4);
        waitState(12, 2000);
        // Entry 80 of the canvas texts is the about text, and the serial must appear in it in
        // place of the $SRL$ marker.
        String about = ((String[]) get(canvas, "texts"))[80];
        assertTrue(about.contains("LQSEK5001"));
        assertFalse(about.contains("$SRL$"));
        key(SOFT_RIGHT);
        waitState(2, 2000);
        assertEquals(4, num("menuIndex"));
    }

    @Test
    public void codesBrowseReadShowAndStepBack() throws Exception {
        String[] texts = (String[]) get(canvas, "texts");
        choose(0);
        waitState(13, 2000);
        key(SELECT);
        waitState(3, 2000);
        assertEquals(texts[3] + " 1/30", get(canvas, "statusText"));
        // On the code screen the position is kept in menuIndex: LEFT from the first code wraps to
        // 30/30, and RIGHT wraps back to code 1, index 0.
        key(LEFT);
        assertEquals(texts[3] + " 30/30", get(canvas, "statusText"));
        key(RIGHT);
        assertEquals(0, num("menuIndex"));
        key(SELECT);
        waitState(4, 2000);
        // For code 1, SELECT goes from state 4 to 5, and the right soft key steps back one screen
        // at a time, 5 to 4 to 3.
        key(SELECT);
        waitState(5, 2000);
        key(SOFT_RIGHT);
        waitState(4, 2000);
        key(SOFT_RIGHT);
        waitState(3, 2000);
        key(RIGHT);
        key(SELECT);
        waitState(4, 2000);
        // For code 2 a second SELECT leaves the state at 4, which is checked after 300 ms.
        key(SELECT);
        Thread.sleep(300);
        assertEquals("code 2 has no picture", 4, num("state"));
        key(SOFT_RIGHT);
        waitState(3, 2000);
        key(SOFT_RIGHT);
        waitState(2, 2000);
        // Back on the menu the highlight is on item 0 again, not on index 1, the code reached on
        // the code screen.
        assertEquals(0, num("menuIndex"));
    }

    // an empty line stays a line; a break at the end starts none
    @Test
    public void textLinesKeepEmptyLines() throws Exception {
        // The game's classes are loaded by MicroEmulator's MIDletClassLoader, so the test output
        // folder is added to it. readLines, a static method, is then invoked with a null target
        // and reads /lines.dat from there.
        ClassLoader loader = canvas.getClass().getClassLoader();
        ((MIDletClassLoader) loader).addURL(new File("target/test-classes").toURI().toURL());
        Object lines = loader.loadClass("unnamed.GameUtil").getMethod("readLines", String.class).invoke(null, "/lines.dat");
        assertArrayEquals(new String[] { "one", "", "three" }, (String[]) lines);
    }

    @Test
    public void layoutKeepsLinesWithinTheWidthAndBreaksAtNewlines() throws Exception {
        Object font = get(get(canvas, "view"), "textFont");
        char[] text = "a few short words to wrap\nnext Pneumonoultramicroscopic end".toCharArray();
        // layout breaks only at a space after the line's start, so a line without a space may be
        // wider than 50. Traced: after the '\n', the line starting "next" overflows on the long
        // word and ends at the space before it. The long word then runs past 50 with no space
        // until the one after it, where it ends, which leaves "end" alone.
        short[][] lines = (short[][]) call(font, "layout", text, 50);
        StringBuilder all = new StringBuilder();
        for (short[] line : lines) {
            String s = new String(text, line[0], line[1] - line[0]);
            // call picks textWidth(char[]), since it is the only declared textWidth with one
            // argument.
            if (s.indexOf(' ') >= 0) assertTrue(s, (Integer) call(font, "textWidth", s.toCharArray()) <= 50);
            all.append(s).append('|');
        }
        assertTrue(all.toString(), all.toString().contains("wrap|next"));
        assertTrue(all.toString(), all.toString().contains("|Pneumonoultramicroscopic|end|"));
    }
}
