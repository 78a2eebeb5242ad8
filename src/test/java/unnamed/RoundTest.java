/*
 * Plays rounds of the live game: cuts from the bottom border, lost lives, captures, bonuses, level
 * completion and pause, setting and reading canvas and enemy fields by reflection. One game is
 * booted for the class with sound off. Every test starts a fresh round with newGame and ends back
 * on the menu, state 2, mostly through quit. Most tests first take the level's only monk off the
 * field, so that only the moves under test can cost a life.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.util.Random;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// the rounds of the game, each test from the menu back to it
public class RoundTest {

    @BeforeClass
    public static void toMenu() throws Exception {
        boot(false);
    }

    // menu item 2, its intro, select: a round from (64,151) on the bottom border
    private static void newGame() throws Exception {
        set(canvas, "random", new Random(7));
        // The fixed Random seed set just before makes the round's random choices repeat from run
        // to run. Item 1 opens the intro, state 14, and SELECT starts play, state 6.
        choose(1);
        waitState(14, 2000);
        key(SELECT);
        waitState(6, 3000);
    }

    // the monk's place and heading; type 2 with removed set takes it off the field
    private static void monk(int x, int y, int dir, int type) throws Exception {
        // enemies[0] is the one monk of level one. Type 2 with removed set takes it away; type 0
        // with removed cleared puts it back at the given place.
        Object monk = ((Object[]) get(canvas, "enemies"))[0];
        set(monk, "x", x);
        set(monk, "y", y);
        set(monk, "dir", dir);
        set(monk, "type", type);
        set(monk, "removed", type == 2);
    }

    private static void quit() throws Exception {
        // The right soft key pauses, state 16, and SELECT there leaves for the menu.
        key(SOFT_RIGHT);
        waitState(16, 2000);
        key(SELECT);
        waitState(2, 3000);
    }

    // up from the start, left, down, then right into the path's first edge
    private static void crossOwnPath() throws Exception {
        // FIVE starts the cut at (64, 151). Going up to y 100, left to x 50 and down to y 115
        // leaves the cursor beside the first edge, so heading right crosses that edge at x 64 and
        // phase turns 1.
        key(FIVE);
        holdUntil(UP, "the path going up", 3000, () -> value("cursorY") <= 100);
        holdUntil(LEFT, "the path going left", 3000, () -> value("cursorX") <= 50);
        holdUntil(DOWN, "the path going down", 3000, () -> value("cursorY") >= 115);
        holdUntil(RIGHT, "the path crossing itself", 3000, () -> value("phase") == 1);
    }

    // a cut from the start up, then left to the border: the corner below it is revealed
    private static void cutCorner() throws Exception {
        key(FIVE);
        // The path goes up to y 126, then left until the cut reaches the left border and closes,
        // which makes coveredArea positive.
        holdUntil(UP, "the path going up", 3000, () -> value("cursorY") <= 126);
        holdUntil(LEFT, "the cut closing", 3000, () -> value("coveredArea") > 0);
    }

    private static int percent() {
        // Integer division truncates: 2000 of 16000 gives 12, and the score checks use this same
        // truncated figure.
        return value("coveredArea") * 100 / value("totalArea");
    }

    @Test
    public void newGameStartsLevelOneOnTheBorder() throws Exception {
        newGame();
        // A first round is level 1 with three lives, one monk and the shield on.
        assertEquals(1, num("level"));
        assertEquals(3, num("lives"));
        assertEquals(1, num("enemyCount"));
        assertEquals(true, get(canvas, "shielded"));
        // With the shield on, LEFT moves along the bottom border: x drops below 64 while y stays
        // at 151.
        hold(LEFT, 300);
        assertTrue(num("cursorX") < 64);
        assertEquals(151, num("cursorY"));
        Object monk = ((Object[]) get(canvas, "enemies"))[0];
        int x = (Integer) get(monk, "x");
        Thread.sleep(200);
        // assertNotEquals compares the boxed x read before with the x read 200 ms later.
        assertNotEquals("monks move", x, get(monk, "x"));
        quit();
    }

    @Test
    public void cutClosesAnAreaAndRevealsThePicture() throws Exception {
        newGame();
        monk(100, 40, 0, 2);
        cutCorner();
        Thread.sleep(100);
        // Cutting off the bottom left corner turns the field's 4 corners into 6, since that corner
        // is replaced by the cut's start, its bend and its end.
        assertEquals(6, num("polyVertexCount"));
        assertEquals(0, num("pathPointCount"));
        assertEquals(true, get(canvas, "onBorder"));
        // A plain cut scores 500 plus 111 for each percent covered.
        assertEquals(500 + 111 * percent(), num("score"));
        assertEquals("+" + percent() + "%", get(canvas, "percentText"));
        Image buffer = (Image) get(get(canvas, "view"), "offscreen");
        int[] revealed = new int[1], field = new int[1];
        // (30, 145) lies in the closed corner and (100, 60) in the remaining field; the mask drops
        // alpha before the colours are compared.
        buffer.getRGB(revealed, 0, 1, 30, 145, 1, 1);
        buffer.getRGB(field, 0, 1, 100, 60, 1, 1);
        assertEquals(0x7A4A22, revealed[0] & 0xFFFFFF);
        assertEquals(0x8A8A80, field[0] & 0xFFFFFF);
        quit();
    }

    @Test
    public void pathCrossingItselfCostsALifeAndTheCursorReturns() throws Exception {
        newGame();
        monk(100, 40, 0, 2);
        crossOwnPath();
        assertEquals(2, num("lives"));
        // A paint in each phase runs the drawing of the lost-life sequence: phase 1 after the
        // crossing, then 2 and 3, and back to 0 for play.
        paint();
        waitFor("the angel rising", 3000, () -> value("phase") == 2);
        paint();
        waitFor("the angel returning", 5000, () -> value("phase") == 3);
        paint();
        waitFor("play again", 5000, () -> value("phase") == 0);
        // After the loss the cursor is back at the round's start, (64, 151).
        assertEquals(64, num("cursorX"));
        assertEquals(151, num("cursorY"));
        quit();
    }

    @Test
    public void monkTouchingThePathCostsALife() throws Exception {
        newGame();
        monk(100, 40, 0, 2);
        key(FIVE);
        holdUntil(UP, "the path going up", 3000, () -> value("cursorY") <= 100);
        // The monk is put back at (70, 120), beside the path that runs up x 64 from y 151 to about
        // y 100.
        monk(70, 120, 0, 0);
        waitFor("the monk on the path", 2000, () -> value("phase") == 1);
        assertEquals(2, num("lives"));
        quit();
    }

    @Test
    public void monkClosedInIsCaptured() throws Exception {
        newGame();
        monk(100, 40, 0, 2);
        key(FIVE);
        holdUntil(UP, "the path going up", 3000, () -> value("cursorY") <= 126);
        press(LEFT);
        waitFor("the path near the border", 3000, () -> value("cursorX") <= 39);
        // The monk is moved inside the corner the cut is closing, with heading 2, just before LEFT
        // is released.
        monk(30, 146, 2, 0);
        release(LEFT);
        waitFor("the cut closing", 2000, () -> value("coveredArea") > 0);
        // The score is 5500 rather than the 500 of a plain cut, so the capture adds 5000.
        assertEquals(5500 + 111 * percent(), num("score"));
        Object monk = ((Object[]) get(canvas, "enemies"))[0];
        // get throws checked exceptions, so the lambda wraps them for BooleanSupplier.
        waitFor("the monk taken away", 3000, () -> {
            try {
                return (Boolean) get(monk, "removed");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        quit();
    }

    @Test
    public void bonusItemGivesALifeOrCapturesAMonk() throws Exception {
        for (int kind = 0; kind < 2; kind++) {
            newGame();
            monk(100, 40, 0, kind == 0 ? 2 : 0);
            set(canvas, "nextBonusTime", Long.MAX_VALUE);
            set(canvas, "bonusEndTime", Long.MAX_VALUE);
            set(canvas, "bonusX", 30);
            set(canvas, "bonusY", 140);
            set(canvas, "bonusKind", kind);
            set(canvas, "showBonus", true);
            // The bonus was fixed at (30, 140), inside the corner that cutCorner closes, with both
            // times at Long.MAX_VALUE, so it neither expires nor gets replaced during the cut.
            cutCorner();
            assertEquals(false, get(canvas, "showBonus"));
            if (kind == 0) {
                // Kind 0 adds a life, 3 to 4. Kind 1, with the monk left on the field, sets the
                // monk to type 1 and scores like a capture, 5500 plus the percent.
                assertEquals(4, num("lives"));
            } else {
                assertEquals(1, get(((Object[]) get(canvas, "enemies"))[0], "type"));
                assertEquals(5500 + 111 * percent(), num("score"));
            }
            quit();
        }
    }

    @Test
    public void seventyPercentCompletesTheLevelAndTheNextHasOneMonkMore() throws Exception {
        newGame();
        monk(100, 40, 0, 2);
        // cuts straight across, each from a little way into the larger side
        for (int i = 0; i < 8 && value("state") == 6; i++) {
            int[] xs = (int[]) get(canvas, "polyX");
            int min = 119, max = 9;
            for (int k = 0; k < value("polyVertexCount"); k++) {
                min = Math.min(min, xs[k]);
                max = Math.max(max, xs[k]);
            }
            hold(value("cursorX") - min > max - value("cursorX") ? LEFT : RIGHT, 150);
            int covered = num("coveredArea");
            key(FIVE);
            // The cut goes up when the cursor is on the bottom border, y 151, and down otherwise;
            // it stops when coveredArea changes or the round leaves state 6. At most eight cuts
            // are tried.
            holdUntil(value("cursorY") == 151 ? UP : DOWN, "a cut across", 5000,
                    () -> value("coveredArea") != covered || value("state") != 6);
        }
        waitState(7, 1000);
        assertTrue(percent() >= 70);
        long seconds = ((Long) get(canvas, "elapsed")) / 1000;
        // The time bonus is (30 - seconds) * 250 under 15 seconds and 0 otherwise: at 10 seconds
        // it is 5000.
        assertEquals(seconds < 15 ? (30 - seconds) * 250 : 0, num("timeBonus"));
        int lives = num("lives");
        // FIVE starts level 2 with one monk more, the covered area reset and the lives carried
        // over.
        key(FIVE);
        waitState(6, 2000);
        assertEquals(2, num("level"));
        assertEquals(2, num("enemyCount"));
        assertEquals(0, num("coveredArea"));
        assertEquals(lives, num("lives"));
        quit();
    }

    @Test
    public void lastLifeLostEndsTheGame() throws Exception {
        newGame();
        monk(100, 40, 0, 2);
        set(canvas, "lives", 1);
        // With lives set to 1 just before, the crossing ends the game, state 10 with 0 lives, and
        // FIVE there returns to the menu.
        crossOwnPath();
        waitState(10, 8000);
        assertEquals(0, num("lives"));
        key(FIVE);
        waitState(2, 3000);
    }

    @Test
    public void pauseResumesOrQuits() throws Exception {
        newGame();
        // From pause the right soft key resumes to state 6, and the left soft key quits to the
        // menu.
        key(SOFT_RIGHT);
        waitState(16, 2000);
        key(SOFT_RIGHT);
        waitState(6, 2000);
        key(SOFT_RIGHT);
        waitState(16, 2000);
        key(SOFT_LEFT);
        waitState(2, 3000);
    }

    @Test
    public void fiveAwayFromTheBorderAndTurningBackAreRefused() throws Exception {
        newGame();
        monk(100, 40, 0, 2);
        // Without FIVE the shield holds the cursor on the bottom border, so UP leaves y at 151.
        hold(UP, 200);
        assertEquals("the shield keeps it on the border", 151, num("cursorY"));
        key(FIVE);
        press(UP);
        waitFor("the cut", 2000, () -> value("cursorY") < 140);
        // A second FIVE inside the field leaves shielded false. DOWN against the held UP is
        // ignored, so y keeps falling.
        key(FIVE);
        assertEquals(false, get(canvas, "shielded"));
        key(DOWN);
        int y = num("cursorY");
        Thread.sleep(150);
        assertTrue("still going up", num("cursorY") < y);
        release(UP);
        holdUntil(LEFT, "the cut closing", 3000, () -> value("coveredArea") > 0);
        quit();
    }

    // up then down in one frame as a cut starts: the down is refused and the cut goes on up;
    // up pressed again and again: the cut ends on the border, so the field keeps square corners
    @Test
    public void cutStaysInTheFieldAndEndsOnTheBorder() throws Exception {
        newGame();
        monk(100, 40, 0, 2);
        key(FIVE);
        // Both keys go down before either is released, so the game sees up and down in the same
        // frame.
        press(UP);
        press(DOWN);
        release(UP);
        release(DOWN);
        Thread.sleep(200);
        assertTrue("inside the field", num("cursorY") < 151);
        // UP is tapped every 20 ms, at most 100 times, until the cut closes; the area must then
        // match the product exactly, not just be positive.
        for (int i = 0; i < 100 && value("coveredArea") == 0; i++) {
            press(UP);
            release(UP);
            Thread.sleep(20);
        }
        assertEquals(55 * 131, num("coveredArea"));
        quit();
    }

    // zigzag cuts leave parts with many corners, each of which makes a fill rectangle
    @Test
    public void zigzagCutsFillPartsOfManyCorners() throws Exception {
        newGame();
        monk(100, 40, 0, 2);
        // First a cut up from x 94, then a walk left to x 34 and a cut down.
        zigzag(RIGHT, 94, UP);
        zigzag(LEFT, 34, DOWN);
        quit();
    }

    // a cut across the field that turns aside and back at every frame or so
    private static void zigzag(int walk, int x, int dir) throws Exception {
        // Walks along the border until x reaches the mark, then starts the cut.
        holdUntil(walk, "the walk", 3000, () -> walk == RIGHT ? value("cursorX") >= x : value("cursorX") <= x);
        int covered = num("coveredArea");
        key(FIVE);
        // Cycles dir, LEFT, dir, RIGHT every 60 ms, at most 43 presses, so the sideways steps
        // cancel out while the cut keeps heading dir and each turn adds corners.
        int[] keys = { dir, LEFT, dir, RIGHT };
        for (int i = 0; i <= 42 && value("coveredArea") == covered; i++) {
            press(keys[i % 4]);
            release(keys[i % 4]);
            Thread.sleep(60);
        }
        // The loop can end before the cut closes, so this waits up to 3 more seconds for it.
        waitFor("the cut closing", 3000, () -> value("coveredArea") != covered);
    }
}
