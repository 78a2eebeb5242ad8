package unnamed;

import com.raldadex.davinci.GameMIDlet;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class PuzzleCanvas extends Canvas {

    private GameMIDlet midlet;
    private GameRenderer view;
    private KeyBuffer input;

    public boolean running;
    private long startMillis;
    public long now;

    public int state;      // 0 splash, 1 title, 2 menu, 3 codes list, 4 code text, 5 code image,
                           // 6 game, 7 level complete, 10 game over, 11/12 text pages,
                           // 13/14 intro screens, 15 music choice, 16 quit prompt, 20 loading
    public int softKeyLeft = -1;
    public int softKeyRight = -1;
    public int softKeyMiddle = -1;

    public Random random;
    public String[] texts;

    public String[] menuItems;
    public int menuCount;
    public int menuIndex = 0;
    public int scroll = 0;
    private boolean down, up;
    private long splashUntil = 0L;
    private long repeatUntil;

    public final String[] imageNames = {
        "suaniere.png", null, null, null,
        "sion.png", null, null, null,
        null, "vitu.png", null, "image1.png",
        "virgin.png", null, "image1.png", null,
        null, null, null, "virgin.png",
        null, null, "constantino.png", null,
        null, null, "templa.png", null, null, null
    };

    public final String[] imageTitles = {
        "JACQUES SAUNIERE", null, null, null,
        "SEAL OF THE PRIORY OF SION", null, null, null,
        null, "VITRUVIAN MAN", null, "THE LAST SUPPER",
        "THE VIRGIN OF THE ROCKS", null, "THE LAST SUPPER", null,
        null, null, null, "THE VIRGIN OF THE ROCKS",
        null, null, "EFFIGY OF CONSTANTINE", null,
        null, null, "TEMPLARS CROSS", null, null, null
    };

    public String statusText;
    public short[][] textLines;       
    public int pagesMax = 0;
    public int pagesScroll;

    public boolean musicOn = true;
    public int mainMusicId;
    public int codesMusicId;

    public int phase;              // 0 playing, 1 life lost, 2 swoop up, 3 return
    public long phaseDeadline;
    public long levelStart;
    public long elapsed;
    public int levelStartScore;
    public int level;
    public int timeBonus;
    public int score;
    public SoundManager sound;

    private int segIndexA = 0;
    private int segIndexB = 0;

    // Cursor / path
    public int cursorX;
    public int cursorY;
    public int[] pathX;
    public int[] pathY;
    public int pathPointCount;
    public boolean onBorder;
    public int lives;
    public int lastDir;
    private int currentDirX;
    private int currentDirY;
    public boolean moving;
    public boolean shielded;

    // Polygon vertices (playfield outline), kept in order
    public int[] polyX;
    public int[] polyY;
    public int polyVertexCount;

    public int[] fillX, fillY, fillW, fillH;   
    public int fillRectCount = 0;

    // Area / percent
    public int totalArea;
    public int coveredArea;
    public int filledPercent;
    public int labelX, labelY;
    public String percentText;
    private long messageFadeUntil;
    public int enemyCount;
    public Rect[] enemies;

    // Bonus pickup
    private long nextBonusTime;
    public int bonusX, bonusY;
    public int bonusKind;
    public boolean showBonus;
    private long bonusEndTime;

    public PuzzleCanvas(GameMIDlet midlet) {
        setFullScreenMode(true);
        this.midlet = midlet;
        this.view = new GameRenderer(this);
        this.input = new KeyBuffer();
        this.random = new Random(System.currentTimeMillis());
        this.sound = new SoundManager();

        pathX = new int[50];
        pathY = new int[50];
        polyX = new int[300];
        polyY = new int[300];
        fillX = new int[300];
        fillY = new int[300];
        fillW = new int[300];
        fillH = new int[300];

        view.loadAsset(11);
        view.loadAsset(10);

        texts = GameUtil.readLines("/EN.dat");
        texts[80] = GameUtil.replaceAll(texts[80], "$SRL$", "LQSEK5001");

        splashUntil = System.currentTimeMillis() + 3000L;
        state = 0;
    }

    // ==== Level setup =========================================================

    private void startLevel(int level) {
        cursorX = 64;
        cursorY = 151;
        onBorder = true;
        shielded = true;
        moving = false;
        pathPointCount = 0;
        polyVertexCount = 0;
        initPolygon();
        totalArea = polygonArea(polyX, polyY, polyVertexCount);
        coveredArea = 0;
        fillRectCount = 0;
        nextBonusTime = now + 20000;
        timeBonus = 0;
        levelStart = now;
        levelStartScore = this.score;
        createEnemies(level);
        view.drawSlab();
        view.redrawBar = true;
        view.redrawHud = true;
    }

    private void createEnemies(int count) {
        enemyCount = count;
        enemies = new Rect[enemyCount];
        for (int i = 0; i < enemyCount; i++) {
            int x = 21 + this.randomInt(86);
            int y = 32 + this.randomInt(107);
            int dir = this.randomInt(4);
            enemies[i] = new Rect(x, y, dir, 0);
        }
    }

    // ==== Geometry helpers ====================================================

    private void initPolygon() {
        // 4-corner playfield rectangle
        polyX[0] = 9;   polyY[0] = 20;
        polyX[1] = 119; polyY[1] = 20;
        polyX[2] = 119; polyY[2] = 151;
        polyX[3] = 9;   polyY[3] = 151;
        polyVertexCount = 4;
    }

    private int randomInt(int bound) {
        int v = random.nextInt() % bound;
        if (v < 0) v = -v;
        return v;
    }

    private static void sleepMillis(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // ignore
        }
    }

    private boolean touchesPolygon(int px, int py, int[] vx, int[] vy, int n) {
        for (int i = 0; i < n - 1; i++) {
            if (pointOnSegment(px, py, vx[i], vy[i], vx[i + 1], vy[i + 1]))
                return true;
        }
        return false;
    }

    private static boolean pointOnSegment(int px, int py, int ax, int ay, int bx, int by) {
        boolean on = false;
        // four orientations of the axis-aligned segment test
        if (ax <= bx && ay <= by && px >= ax && px <= bx && py >= ay && py <= by) on = true;
        if (ax <= bx && ay > by && px >= ax && px <= bx && py >= by && py <= ay) on = true;
        if (ax > bx && ay <= by && px >= bx && px <= ax && py >= ay && py <= by) on = true;
        if (ax > bx && ay > by && px >= bx && px <= ax && py >= by && py <= ay) on = true;
        return on;
    }

    private static int nextIndex(int i, int n) {
        i++;
        if (i == n) i = 0;
        return i;
    }

    private static int prevIndex(int i, int n) {
        i--;
        if (i < 0) i = n - 1;
        return i;
    }

    private boolean onBorder(int px, int py) {
        for (int i = 0; i < polyVertexCount; i++) {
            int j = nextIndex(i, polyVertexCount);
            if (pointOnSegment(px, py, polyX[i], polyY[i], polyX[j], polyY[j])) {
                segIndexA = i;
                segIndexB = j;
                return true;
            }
        }
        return false;
    }

    private static char pointLocation(int x, int y, int[] vx, int[] vy, int n) {
        int nextVertex = 0;
        int aboveEdges = 0;
        int belowEdges = 0;

        for (int i = 0; i < n; i++) {
            nextVertex++;
            if (nextVertex == n) nextVertex = 0;

            if (vx[i] == x && vy[i] == y) return 'v';

            boolean crossesUp = ((vy[i] > y) != (vy[nextVertex] > y));
            boolean crossesDown = ((vy[i] < y) != (vy[nextVertex] < y));

            if (crossesUp || crossesDown) {
                int slope = ((vx[i] - vx[nextVertex]) << 8) / (vy[i] - vy[nextVertex]);
                int lineX = slope * (y - vy[i]) + (vx[i] << 8);

                if (crossesUp && lineX > (x << 8)) aboveEdges++;
                if (crossesDown && lineX < (x << 8)) belowEdges++;
            }
        }

        if (aboveEdges % 2 != belowEdges % 2) return 'e';
        if (aboveEdges % 2 == 1) return 'i';
        return 'o';
    }

    private static boolean crossesSegment(int px, int py, int ax, int ay, int bx, int by,
                                          int cx, int cy, int dx, int dy) {
        boolean sharedEndpoint = false;
        boolean nearSegmentAB = false;
        boolean nearSegmentCD = false;
        if (ax == cx && ay == cy) { sharedEndpoint = true; nearSegmentAB = true; }
        if (ax == dx && ay == dy) { sharedEndpoint = true; nearSegmentAB = true; }
        if (bx == cx && by == cy) { sharedEndpoint = true; nearSegmentCD = true; }
        if (bx == dx && by == dy) { sharedEndpoint = true; nearSegmentCD = true; }

        if (sharedEndpoint) {
            sharedEndpoint = false;

            if (nearSegmentAB && px == ax && py == ay) sharedEndpoint = true;
            if (nearSegmentCD && px == cx && py == cy) sharedEndpoint = true;
        }

        return sharedEndpoint;
    }

    private int polygonArea(int[] vx, int[] vy, int n) {
        int area = 0;

        for (int i = 0; i < n; i++) {
            int nextIndex = nextIndex(i, n);
            int prevIndex = prevIndex(i, n);
            area += vx[i] * (vy[nextIndex] - vy[prevIndex]);
        }

        return Math.abs(area) >> 1;
    }

    private static int sideOf(int px, int py, int ax, int ay, int bx) {
        if (ax == bx) {
            if (px > ax) return 2;
            return 0;
        }
        if (py > ay) return 3;
        return 1;
    }

    // ==== Menu building =======================================================

    private void buildMenu() {
        menuItems = new String[]{
            this.texts[1],
            this.texts[2],
            this.texts[83] + (musicOn ? this.texts[84] : this.texts[85]),
            this.texts[77],
            this.texts[78],
            this.texts[67]
        };
        menuCount = menuItems.length;
    }

    private static boolean segmentHitsBox(int left, int top, int width, int height,
                                          int ax, int ay, int bx, int by) {
        if (ax == bx) {
            if (ay > by) { int tmp = ay; ay = by; by = tmp; }
            if (ax < left) return false;
            if (ax <= left || ax - left > width) return false;
            if (ay - top >= 0 && ay - top <= height) return true;
            if (by - top >= 0 && by - top <= height) return true;
            if (ay > top || by < top) return false;
            return true;
        }

        if (ay == by) {
            if (ax > bx) { int tmp = ax; ax = bx; bx = tmp; }
            if (ay < top) return false;
            if (ay <= top || ay - top > height) return false;
            if (ax - left >= 0 && ax - left <= width) return true;
            if (bx - left >= 0 && bx - left <= width) return true;
            if (ax > left || bx < left) return false;
            return true;
        }

        return false;
    }

    private static int edgeIndex(int x1, int y1, int x2, int y2) {
        if (x1 == x2) return 1;
        if (y1 == y2) return 0;
        return 2;
    }

    // ==== Gameplay helpers ====================================================

    private void loseLife() {
        pathPointCount = 0;
        moving = false;
        onBorder = true;
        shielded = true;
        lastDir = 0;
        lives--;
        view.redrawBar = true;
        view.redrawHud = true;
        phaseDeadline = now;
        phase = 1;
    }

    private void closeArea() {
        int nv0 = 0;
        int nv1 = 0;
        int newPointCount = 0;
        int newNewPointCount = 0;
        int[] newPolyX = new int[pathPointCount + polyVertexCount];
        int[] newPolyY = new int[pathPointCount + polyVertexCount];
        int[] new2PolyX = new int[pathPointCount + polyVertexCount];
        int[] new2PolyY = new int[pathPointCount + polyVertexCount];

        // --- BUILD FIRST NEW POLYGON ---

        int i;
        for (i = 0; i < polyVertexCount; i++) {
            int j = nextIndex(i, polyVertexCount);
            if (pointOnSegment(cursorX, cursorY, polyX[i], polyY[i], polyX[j], polyY[j])) {
                nv0 = i;
                nv1 = j;
                break;
            }
        }

        int borderIdx = nv0;
        int crossIdx = prevIndex(nv0, polyVertexCount);
        int hx = 0, hy = 0;

        if (pointOnSegment(pathX[0], pathY[0], polyX[borderIdx], polyY[borderIdx], polyX[crossIdx], polyY[crossIdx])) {
            hx = pathX[0]; hy = pathY[0];
        }
        if (pointOnSegment(pathX[pathPointCount - 1], pathY[pathPointCount - 1], polyX[borderIdx], polyY[borderIdx], polyX[crossIdx], polyY[crossIdx])) {
            hx = pathX[pathPointCount - 1]; hy = pathY[pathPointCount - 1];
        }

        // Walk backward until reaching the path endpoint
        while ((!pointOnSegment(pathX[0], pathY[0], polyX[borderIdx], polyY[borderIdx], polyX[crossIdx], polyY[crossIdx])
                && !pointOnSegment(pathX[pathPointCount - 1], pathY[pathPointCount - 1], polyX[borderIdx], polyY[borderIdx], polyX[crossIdx], polyY[crossIdx]))
                || crossesSegment(hx, hy, polyX[borderIdx], polyY[borderIdx], polyX[crossIdx], polyY[crossIdx], polyX[nv0], polyY[nv0], polyX[nv1], polyY[nv1])) {

            hx = hy = 9999;
            newPolyX[newPointCount] = polyX[borderIdx];
            newPolyY[newPointCount] = polyY[borderIdx];
            newPointCount++;

            borderIdx = prevIndex(borderIdx, polyVertexCount);
            crossIdx = prevIndex(crossIdx, polyVertexCount);
        }

        // add border vertex
        newPolyX[newPointCount] = polyX[borderIdx]; newPolyY[newPointCount] = polyY[borderIdx]; newPointCount++;

        // Determine segment order: pick the end closest to border vertex
        if (pointOnSegment(pathX[0], pathY[0], polyX[borderIdx], polyY[borderIdx], polyX[crossIdx], polyY[crossIdx])
                && pointOnSegment(pathX[pathPointCount - 1], pathY[pathPointCount - 1], polyX[borderIdx], polyY[borderIdx], polyX[crossIdx], polyY[crossIdx])) {

            if (Math.abs(polyX[borderIdx] - pathX[0]) + Math.abs(polyY[borderIdx] - pathY[0])
                    <= Math.abs(polyX[borderIdx] - pathX[pathPointCount - 1]) + Math.abs(polyY[borderIdx] - pathY[pathPointCount - 1])) {
                for (int k = 0; k < pathPointCount; k++) {
                    newPolyX[newPointCount] = pathX[k]; newPolyY[newPointCount] = pathY[k]; newPointCount++;
                }
            } else {
                for (int k = pathPointCount - 1; k >= 0; k--) {
                    newPolyX[newPointCount] = pathX[k]; newPolyY[newPointCount] = pathY[k]; newPointCount++;
                }
            }

        } else if (pointOnSegment(pathX[0], pathY[0], polyX[borderIdx], polyY[borderIdx], polyX[crossIdx], polyY[crossIdx])) {
            for (int k = 0; k < pathPointCount; k++) {
                newPolyX[newPointCount] = pathX[k]; newPolyY[newPointCount] = pathY[k]; newPointCount++;
            }
        } else if (pointOnSegment(pathX[pathPointCount - 1], pathY[pathPointCount - 1], polyX[borderIdx], polyY[borderIdx], polyX[crossIdx], polyY[crossIdx])) {
            for (int k = pathPointCount - 1; k >= 0; k--) {
                newPolyX[newPointCount] = pathX[k]; newPolyY[newPointCount] = pathY[k]; newPointCount++;
            }
        }

        // --- BUILD SECOND NEW POLYGON ---

        boolean sameEdge = false;
        for (i = 0; i < polyVertexCount; i++) {
            int j = nextIndex(i, polyVertexCount);
            if (pointOnSegment(pathX[0], pathY[0], polyX[i], polyY[i], polyX[j], polyY[j])
                    && pointOnSegment(pathX[pathPointCount - 1], pathY[pathPointCount - 1], polyX[i], polyY[i], polyX[j], polyY[j])) {
                sameEdge = true;
                break;
            }
        }

        if (sameEdge) {
            for (i = 0; i < pathPointCount; i++) {
                new2PolyX[i] = pathX[i];
                new2PolyY[i] = pathY[i];
            }
            newNewPointCount = pathPointCount;
        } else {
            int j = nextIndex(nv0, polyVertexCount);
            int k = nextIndex(j, polyVertexCount);

            hx = hy = 0;
            if (pointOnSegment(pathX[0], pathY[0], polyX[j], polyY[j], polyX[k], polyY[k])) {
                hx = pathX[0]; hy = pathY[0];
            }
            if (pointOnSegment(pathX[pathPointCount - 1], pathY[pathPointCount - 1], polyX[j], polyY[j], polyX[k], polyY[k])) {
                hx = pathX[pathPointCount - 1]; hy = pathY[pathPointCount - 1];
            }

            while ((!pointOnSegment(pathX[0], pathY[0], polyX[j], polyY[j], polyX[k], polyY[k])
                    && !pointOnSegment(pathX[pathPointCount - 1], pathY[pathPointCount - 1], polyX[j], polyY[j], polyX[k], polyY[k]))
                    || crossesSegment(hx, hy, polyX[j], polyY[j], polyX[k], polyY[k], polyX[nv0], polyY[nv0], polyX[nv1], polyY[nv1])) {

                hx = hy = 9999;
                new2PolyX[newNewPointCount] = polyX[j];
                new2PolyY[newNewPointCount] = polyY[j];
                newNewPointCount++;

                j = nextIndex(j, polyVertexCount);
                k = nextIndex(k, polyVertexCount);
            }

            new2PolyX[newNewPointCount] = polyX[j];
            new2PolyY[newNewPointCount] = polyY[j];
            newNewPointCount++;

            if (pointOnSegment(pathX[0], pathY[0], polyX[j], polyY[j], polyX[k], polyY[k])
                    && pointOnSegment(pathX[pathPointCount - 1], pathY[pathPointCount - 1], polyX[j], polyY[j], polyX[k], polyY[k])) {

                if (Math.abs(polyX[j] - pathX[0]) + Math.abs(polyY[j] - pathY[0])
                        <= Math.abs(polyX[j] - pathX[pathPointCount - 1]) + Math.abs(polyY[j] - pathY[pathPointCount - 1])) {
                    for (i = 0; i < pathPointCount; i++) {
                        new2PolyX[newNewPointCount] = pathX[i];
                        new2PolyY[newNewPointCount] = pathY[i];
                        newNewPointCount++;
                    }
                } else {
                    for (i = pathPointCount - 1; i >= 0; i--) {
                        new2PolyX[newNewPointCount] = pathX[i];
                        new2PolyY[newNewPointCount] = pathY[i];
                        newNewPointCount++;
                    }
                }
            } else {
                if (pointOnSegment(pathX[0], pathY[0], polyX[j], polyY[j], polyX[k], polyY[k])) {
                    for (i = 0; i < pathPointCount; i++) {
                        new2PolyX[newNewPointCount] = pathX[i];
                        new2PolyY[newNewPointCount] = pathY[i];
                        newNewPointCount++;
                    }
                }
                if (pointOnSegment(pathX[pathPointCount - 1], pathY[pathPointCount - 1], polyX[j], polyY[j], polyX[k], polyY[k])) {
                    for (i = pathPointCount - 1; i >= 0; i--) {
                        new2PolyX[newNewPointCount] = pathX[i];
                        new2PolyY[newNewPointCount] = pathY[i];
                        newNewPointCount++;
                    }
                }
            }
        }

        // Keep the larger polygon as the current playfield

        int area1 = polygonArea(newPolyX, newPolyY, newPointCount);
        int area2 = polygonArea(new2PolyX, new2PolyY, newNewPointCount);

        if (area1 >= area2) {
            for (i = 0; i < newPointCount; i++) {
                polyX[i] = newPolyX[i];
                polyY[i] = newPolyY[i];
            }
            polyVertexCount = newPointCount;
            filledPercent = area2;
        } else {
            for (i = 0; i < newNewPointCount; i++) {
                polyX[i] = new2PolyX[i];
                polyY[i] = new2PolyY[i];
            }
            polyVertexCount = newNewPointCount;

            for (i = 0; i < newPointCount; i++) {
                new2PolyX[i] = newPolyX[i];
                new2PolyY[i] = newPolyY[i];
            }
            newNewPointCount = newPointCount;
            filledPercent = area1;
        }

        // Draw filled area visually

        collectFills(new2PolyX, new2PolyY, newNewPointCount);
        view.drawTiles(fillX, fillY, fillW, fillH, fillRectCount);
        collectFills(polyX, polyY, polyVertexCount);

        // Progress percent tracking

        int before = coveredArea * 100 / totalArea;

        coveredArea = totalArea - polygonArea(polyX, polyY, polyVertexCount);
        filledPercent = coveredArea * 100 / totalArea;
        filledPercent -= before;

        score += 500 + 111 * filledPercent;

        view.redrawBar = true;
        view.redrawHud = true;
    }

    private void collectFills(int[] vx, int[] vy, int n) {
        fillRectCount = 0;

        for (int i = 0; i < n; i++) {
            int nxt = nextIndex(i, n);
            buildFillRect(i, nxt, vx, vy, n);
        }
    }

    private void buildFillRect(int idx, int nxt, int[] vx, int[] vy, int n) {
        int x1 = vx[idx], y1 = vy[idx];
        int x2 = vx[nxt], y2 = vy[nxt];

        boolean ok, abort, skipSmall, moveL, moveR, moveU, moveD;
        int l, r, u, d;

        l = x1 <= x2 ? x1 : x2;
        r = x1 > x2 ? x1 : x2;
        u = y1 <= y2 ? y1 : y2;
        d = y1 > y2 ? y1 : y2;

        int l2 = l, r2 = r, u2 = u, d2 = d;

        ok = false;
        abort = false;
        skipSmall = false;
        moveL = moveR = moveU = moveD = false;

        // Detect axis and pick a probe point for interior classification
        if (l == r) {
            if (d - u <= 1) skipSmall = true;

            for (int k = 0; k < pathPointCount; k++) {
                if (k != idx && pathX[k] == l + 1) skipSmall = true;
                if (k != idx && pathX[k] == l - 1) skipSmall = true;
            }

            int tx = l + 1;
            int ty = u + (d - u >> 1);

            if (pointLocation(tx, ty, vx, vy, n) != 'i') tx = l - 1;
            if (tx > l) moveR = true;
            else if (tx < l) moveL = true;
        } else {
            if (r - l <= 1) skipSmall = true;

            for (int k = 0; k < pathPointCount; k++) {
                if (k != idx && pathY[k] == u + 1) skipSmall = true;
                if (k != idx && pathY[k] == u - 1) skipSmall = true;
            }

            int tx = l + (r - l >> 1);
            int ty = u + 1;

            if (pointLocation(tx, ty, vx, vy, n) != 'i') ty = u - 1;
            if (ty > u) moveD = true;
            else if (ty < u) moveU = true;
        }

        // Inset rect slightly to avoid overlapping the border
        if (moveU || moveD) { l++; r--; }
        else if (moveL || moveR) { u++; d--; }

        // Sweep the strip inward until it meets another edge
        while (ok == false && skipSmall == false) {
            for (int k = 0; k < n; k++) {
                int j = nextIndex(k, n);
                int x1s = vx[k] <= vx[j] ? vx[k] : vx[j];
                int x2s = vx[k] > vx[j] ? vx[k] : vx[j];
                int y1s = vy[k] <= vy[j] ? vy[k] : vy[j];
                int y2s = vy[k] > vy[j] ? vy[k] : vy[j];

                if (k != idx && (x1s >= l && x1s <= r || x2s >= l && x2s <= r)) {
                    if (y1s >= u && y1s <= d || y2s >= u && y2s <= d) ok = true;
                }
                if (k != idx && (l >= x1s && l <= x2s || r >= x1s && r <= x2s)) {
                    if (u >= y1s && u <= y2s || d >= y1s && d <= y2s) ok = true;
                }
            }

            if (ok == false) {
                if (moveU) { u--; d--; }
                else if (moveD) { u++; d++; }
                else if (moveR) { l++; r++; }
                else if (moveL) { l--; r--; }
            }
        }

        if (skipSmall == false) {
            if (!moveR && !moveD) {
                if (moveL) {
                    fillX[fillRectCount] = r;
                    fillY[fillRectCount] = u2;
                    fillW[fillRectCount] = l2 - r + 1;
                    fillH[fillRectCount] = d - u2 + 1;
                } else if (moveU) {
                    fillX[fillRectCount] = l2;
                    fillY[fillRectCount] = d;
                    fillW[fillRectCount] = r - l2 + 1;
                    fillH[fillRectCount] = u2 - d + 1;
                } else if (moveD) {
                    fillX[fillRectCount] = l2;
                    fillY[fillRectCount] = u2;
                    fillW[fillRectCount] = r - l2 + 1;
                    fillH[fillRectCount] = d - u2 + 1;
                }
            } else {
                fillX[fillRectCount] = l2;
                fillY[fillRectCount] = u2;
                fillW[fillRectCount] = r - l2 + 1;
                fillH[fillRectCount] = d - u2 + 1;
            }
        }

        for (int k = 0; k < fillRectCount; k++) {
            if (fillX[k] == fillX[fillRectCount]
                    && fillY[k] == fillY[fillRectCount]
                    && fillW[k] == fillW[fillRectCount]
                    && fillH[k] == fillH[fillRectCount]) {
                abort = true;
                break;
            }
        }

        if (!abort && !skipSmall) fillRectCount++;
    }

    private void finishPath() {
        pathX[pathPointCount] = cursorX;
        pathY[pathPointCount] = cursorY;
        pathPointCount++;
        closeArea();
        showPercent();
        captureEnemies();
        collectBonus();
        currentDirX = 0;
        currentDirY = 0;
        onBorder = true;
        shielded = true;
        moving = false;
        pathPointCount = 0;
    }

    private void showPercent() {
        if (filledPercent > 0) {
            percentText = "+" + this.filledPercent + "%";
            if (cursorX + 20 + view.menuFont.textWidth(percentText.toCharArray()) <= 119) {
                labelX = cursorX + 20;
            } else {
                labelX = cursorX - 20 - view.menuFont.textWidth(percentText.toCharArray());
            }
            labelY = cursorY - 20;
            messageFadeUntil = now + 2000L;
            view.showMessage = true;
        }
    }

    private void openMenu() {
        setSplash(true);
        view.unloadAsset(3);
        view.unloadAsset(17);
        view.unloadAsset(4);
        view.unloadAsset(19);
        view.unloadAsset(18);
        view.unloadAsset(6);
        view.unloadAsset(9);
        view.unloadAsset(7);
        view.unloadAsset(8);
        view.unloadAsset(9);
        view.unloadAsset(20);
        view.unloadAsset(16);
        view.unloadAsset(21);
        view.unloadAsset(23);
        view.loadAsset(0);
        buildMenu();
        setSplash(false);
        if (musicOn) sound.play(this.mainMusicId);
        softKeyLeft = 3;
        softKeyRight = 4;
        softKeyMiddle = -1;
        menuIndex = 1;
        state = 2;
    }

    // ==== Input handling ======================================================

    private void pollInput() {
        while (input.hasData) {
            char k = input.poll();
            switch (state) {
                case 6:
                    if (k == '\u0001' && input.lastType == 0) state = 16;
                    else if (phase == 0) handleKey(k, input.lastType);
                    break;
            }
        }
    }

    private void handleKey(char k, int type) {
        int nextDir = 0;
        int tx = 0, ty = 0;
        int prevDirX = currentDirX;
        int prevDirY = currentDirY;

        if (type == 0) {
            switch (k) {
                case '\u0003':
                case '4':
                    nextDir = 0;
                    currentDirX = -1; currentDirY = 0;
                    break;
                case '\u0004':
                case '6':
                    nextDir = 2;
                    currentDirX = 1; currentDirY = 0;
                    break;
                case '\u0005':
                case '2':
                    nextDir = 1;
                    currentDirX = 0; currentDirY = -1;
                    break;
                case '\u0006':
                case '8':
                    nextDir = 3;
                    currentDirX = 0; currentDirY = 1;
                    break;
                case '\u0002':
                case '5':
                    if (onBorder) shielded = !shielded;
                    break;
            }
        }

        if (k == '\u0003' || k == '\u0004' || k == '\u0005' || k == '\u0006'
                || k == '4' || k == '6' || k == '8' || k == '2') {

            if (onBorder(cursorX + currentDirX, cursorY + currentDirY)) {
                if (!onBorder) {
                    moving = false;
                    shielded = true;
                    if (type == 0 && nextDir != lastDir) {
                        pathX[pathPointCount] = cursorX;
                        pathY[pathPointCount] = cursorY;
                        pathPointCount++;
                    }
                    cursorX += currentDirX;
                    cursorY += currentDirY;
                    finishPath();
                } else {
                    onBorder = true;
                    if (type == 0) lastDir = nextDir;
                    moving = type == 0;
                }
                return;
            }

            if (type != 0) return;
            if (pointLocation(cursorX + currentDirX, cursorY + currentDirY, polyX, polyY, polyVertexCount) != 'i') {
                currentDirX = prevDirX;
                currentDirY = prevDirY;
                return;
            }

            if (Math.abs(nextDir - lastDir) == 2 && pathPointCount > 0) {
                currentDirX = prevDirX;
                currentDirY = prevDirY;
                return;
            }

            if (shielded) return;
            if (nextDir == lastDir && !onBorder && pathPointCount != 0) return;

            onBorder = false;
            moving = true;
            lastDir = nextDir;
            pathX[pathPointCount] = cursorX;
            pathY[pathPointCount] = cursorY;
            pathPointCount++;
        }
    }  
    // ==== Per-frame updates ===================================================

    private void updateCursor() {
        switch (phase) {
            case 0:
                if (moving) {
                    for (int i = 0; i < 5; i++) {
                        if (!onBorder) {
                            if (touchesPolygon(cursorX + currentDirX, cursorY + currentDirY, pathX, pathY, pathPointCount)) {
                                loseLife();
                            } else if (!onBorder(cursorX, cursorY)) {
                                cursorX += currentDirX;
                                cursorY += currentDirY;
                            } else if (pathPointCount > 0 && (cursorX != pathX[0] || cursorY != pathY[0])) {
                                finishPath();
                            } else {
                                cursorX += currentDirX;
                                cursorY += currentDirY;
                            }
                        } else if (onBorder(cursorX + currentDirX, cursorY + currentDirY)) {
                            cursorX += currentDirX;
                            cursorY += currentDirY;
                        } else {
                            moving = false;
                        }
                    }
                }
                break;

            case 1:
                if (now - phaseDeadline >= 1200L) {
                    scroll = 0;
                    phaseDeadline = now + 3000L;
                    phase = 2;
                }
                break;

            case 2:
                if (lives > 0) {
                    if (now < phaseDeadline && cursorY > 25) {
                        cursorY -= 2;
                        scroll += 15;
                    } else {
                        phase = 3;
                    }
                } else {
                    cursorY -= 2;
                    scroll += 15;
                    if (cursorY <= -25) {
                        softKeyLeft = 3;
                        view.drawPlayerIntoBuffer();
                        view.coverBackBuffer();
                        state = 10;
                    }
                }
                break;

            case 3:
                if (Math.abs(cursorX - pathX[0]) <= 6 && Math.abs(cursorY - pathY[0]) <= 6) {
                    cursorX = pathX[0];
                    cursorY = pathY[0];
                    phase = 0;
                } else {
                    if (Math.abs(cursorX - pathX[0]) > 6) {
                        if (cursorX < pathX[0]) cursorX += 6;
                        else if (cursorX > pathX[0]) cursorX -= 6;
                    }
                    if (Math.abs(cursorY - pathY[0]) > 6) {
                        if (cursorY < pathY[0]) cursorY += 6;
                        else if (cursorY > pathY[0]) cursorY -= 6;
                    }
                }
                break;
        }
    }

    private void updateLabel() {
        if (now >= messageFadeUntil) {
            view.showMessage = false;
        } else {
            labelY--;
        }
    }

    private void moveEnemy(Rect e) {
        int x = e.x;
        int y = e.y;
        int dir = e.dir;
        int type = e.type;
        int dx = 0, dy = 0;

        if (type == 0) {
            // Free: moves diagonally, bouncing off the border
            int steps = 3;
            for (int s = 0; s < steps; s++) {
                switch (dir) {
                    case 0: dx = -1; dy = -1; break;
                    case 1: dx =  1; dy = -1; break;
                    case 2: dx =  1; dy =  1; break;
                    case 3: dx = -1; dy =  1; break;
                }
                if (!onBorder(x + dx, y + dy)) {
                    if (!onBorder) {
                        for (int i = 0; i < pathPointCount; i++) {
                            int px = pathX[i], py = pathY[i];
                            int px2, py2;
                            if (i == pathPointCount - 1) {
                                px2 = cursorX; py2 = cursorY;
                            } else {
                                int nxt = nextIndex(i, pathPointCount);
                                px2 = pathX[nxt]; py2 = pathY[nxt];
                            }
                            if (segmentHitsBox(x - 6, y - 6, 12, 12, px, py, px2, py2)) {
                                loseLife(); break;
                            }
                        }
                    }
                    x += dx; y += dy;
                } else {
                    int edge = edgeIndex(polyX[segIndexA], polyY[segIndexA], polyX[segIndexB], polyY[segIndexB]);
                    int side = sideOf(x, y, polyX[segIndexA], polyY[segIndexA], polyX[segIndexB]);

                    if (edge == 0) {
                        if (side == 3) {
                            if (dir == 0) dir = prevIndex(dir, 4);
                            else if (dir == 1) dir = nextIndex(dir, 4);
                        } else if (side == 1) {
                            if (dir == 3) dir = nextIndex(dir, 4);
                            else if (dir == 2) dir = prevIndex(dir, 4);
                        }
                    } else {
                        if (side == 0) {
                            if (dir == 1) dir = prevIndex(dir, 4);
                            else if (dir == 2) dir = nextIndex(dir, 4);
                        } else if (side == 2) {
                            if (dir == 3) dir = prevIndex(dir, 4);
                            else if (dir == 0) dir = nextIndex(dir, 4);
                        }
                    }
                }
            }
            e.x = x;
            e.y = y;
            e.dir = dir;

        } else if (type == 1) {
            // Captured: spins until the timestamp passes
            if (now <= e.timestamp) {
                e.dir = nextIndex(dir, 4);
            } else {
                e.type = 2;
                e.timestamp = now + 750L;
            }
        } else if (type == 2) {
            // Removed once the delay has passed
            if (now >= e.timestamp) {
                e.removed = true;
            }
        }
    }

    private void captureEnemies() {
        for (int i = 0; i < enemyCount; i++) {
            Rect e = enemies[i];
            if (e.type == 0 && pointLocation(e.x, e.y, polyX, polyY, polyVertexCount) != 'i') {
                e.timestamp = now + 1000L;
                e.type = 1;
                score += 5000;
                view.redrawBar = true;
                view.redrawHud = true;
            }
        }
    }

    private void collectBonus() {
        if (!showBonus || pointLocation(bonusX, bonusY, polyX, polyY, polyVertexCount) == 'i') return;
        showBonus = false;
        switch (bonusKind) {
            case 0:
                lives++;
                view.redrawHud = true;
                view.redrawBar = true;
                break;
            case 1:
                for (int i = 0; i < enemyCount; i++) {
                    if (enemies[i].type == 0) {
                        enemies[i].timestamp = now + 1000L;
                        enemies[i].type = 1;
                        score += 5000;
                        view.redrawBar = true;
                        view.redrawHud = true;
                        break;
                    }
                }
                break;
        }
    }

    private void startNewGame() {
        setSplash(true);
        view.loadAsset(3);
        view.loadAsset(17);
        view.loadAsset(4);
        view.loadAsset(19);
        view.loadAsset(18);
        view.loadAsset(9);
        view.loadAsset(7);
        view.loadAsset(16);
        view.loadAsset(6);
        view.loadAsset(8);
        view.loadAsset(20);
        view.loadAsset(21);
        view.loadAsset(23);
        level = 1;
        lives = 3;
        phase = 0;
        score = 0;
        softKeyLeft = -1;
        softKeyRight = 8;
        softKeyMiddle = -1;
        startLevel(level);
        setSplash(false);
        sound.stop(mainMusicId);
        sleepMillis(250);
        view.redrawBar = true;
        view.redrawHud = true;
        state = 6;
    }

    public final int countAlive() {
        int count = 0;
        for (int i = 0; i < enemyCount; i++) {
            if (enemies[i].type == 0) count++;
        }
        return count;
    }

    private void setSplash(boolean on) {
        if (on) state = 20;
    }

    private void moveAllEnemies() {
        for (int i = 0; i < enemyCount; i++) moveEnemy(enemies[i]);
    }

    private void loadMusic() {
        if (splashUntil < now) {
            setSplash(true);
            view.unloadAsset(11);
            view.loadAsset(12);
            view.loadAsset(13);
            view.loadAsset(22);
            mainMusicId  = sound.load(view.loader.readBytes("mainMusic.mid"), 0);
            codesMusicId = sound.load(view.loader.readBytes("codesMusic.mid"), 0);
            softKeyLeft = 3;
            softKeyRight = 2;
            state = 15;
        }
    }

    private void handlePauseInput() {
        while (input.hasData) {
            char k = input.poll();
            if (input.lastType == 1) continue;
            switch (k) {
                case '\u0001':
                    state = 6;
                    break;
                case '\u0000':
                case '\u0002':
                case '5':
                    openMenu();
                    break;
            }
        }
    }

    private void handleSoundInput() {
        while (input.hasData) {
            char k = input.poll();
            if (input.lastType == 1) continue;
            switch (k) {
                case '\u0001':
                    musicOn = false;
                    applySoundChoice();
                    break;
                case '\u0000':
                case '\u0002':
                case '5':
                    musicOn = true;
                    applySoundChoice();
                    break;
            }
        }
    }

    private void applySoundChoice() {
        if (musicOn) sound.play(this.mainMusicId);
        view.showTitle = true;
        softKeyLeft = 3;
        softKeyRight = 4;
        splashUntil = now + 500L;
        input.clear();
        state = 1;
    }

    private void updateBonus() {
        if (nextBonusTime <= now) {
            int attempts = 0;
            do {
                bonusX = 19 + this.randomInt(90);
                bonusY = 30 + this.randomInt(111);
                attempts++;
            } while (attempts < 10 && pointLocation(bonusX, bonusY, polyX, polyY, polyVertexCount) != 'i');

            if (pointLocation(bonusX, bonusY, polyX, polyY, polyVertexCount) == 'i') {
                bonusKind = this.randomInt(2);
                showBonus = true;
                bonusEndTime = now + 10000L;
                nextBonusTime = now + 20000L + 10000L;
            } else {
                nextBonusTime = now + 20000L;
            }
        } else if (showBonus && bonusEndTime <= now) {
            showBonus = false;
        }
    }

    private void updateRound() {
        pollInput();
        updateCursor();
        updateLabel();
        moveAllEnemies();
        updateBonus();
        int filledPct = coveredArea * 100 / totalArea;
        if (filledPct >= 70) {
            elapsed = now - levelStart;
            if ((int) elapsed / 1000 < 15 * level)
                timeBonus = (30 * level - (int) elapsed / 1000) * 250;
            this.score += timeBonus;
            view.drawPlayerIntoBuffer();
            view.coverBackBuffer();
            messageFadeUntil = now;
            softKeyLeft = 3;
            softKeyRight = -1;
            state = 7;
        }
    }

    private void handleMenuInput() {
        while (input.hasData) {
            char k = input.poll();
            if (input.lastType != 0) { down = up = false; continue; }

            if (state != 5) {
                switch (k) {
                    case '\u0003':
                    case '4':
                        pagesScroll = 0;
                        menuIndex--;
                        if (menuIndex < 0) menuIndex = menuCount - 1;
                        break;
                    case '\u0004':
                    case '6':
                        pagesScroll = 0;
                        menuIndex++;
                        if (menuIndex >= menuCount) menuIndex = 0;
                        break;
                    case '\u0005':
                    case '2':
                        if (state == 2) {
                            menuIndex--;
                            if (menuIndex < 0) menuIndex = menuCount - 1;
                        }
                        if (pagesScroll > 0) pagesScroll--;
                        down = false; up = true;
                        repeatUntil = now + 200L;
                        break;
                    case '\u0006':
                    case '8':
                        if (state == 2) {
                            menuIndex++;
                            if (menuIndex >= menuCount) menuIndex = 0;
                        }
                        if (pagesScroll < pagesMax) pagesScroll++;
                        down = true; up = false;
                        repeatUntil = now + 200L;
                        break;
                }
            }

            switch (k) {
                case '\u0001':
                    if (state == 3 || state == 11 || state == 12 || state == 13 || state == 14) {
                        int prevState = state;
                        setSplash(true);
                        view.unloadAsset(2);
                        view.unloadAsset(1);
                        view.loadAsset(0);
                        buildMenu();
                        setSplash(false);
                        softKeyLeft = 3;
                        softKeyRight = 4;
                        softKeyMiddle = -1;
                        if      (prevState == 13 || prevState == 3) menuIndex = 0;
                        else if (prevState == 14) menuIndex = 1;
                        else if (prevState == 11) menuIndex = 3;
                        else if (prevState == 12) menuIndex = 4;
                        if (musicOn && prevState == 3) {
                            sound.stop(codesMusicId);
                            sleepMillis(250);
                            sound.play(mainMusicId);
                        }
                        state = 2;
                    } else if (state == 2) {
                        midlet.running = running = false;
                    } else if (state == 4) {
                        setSplash(true);
                        view.unloadAsset(2);
                        view.loadAsset(1);
                        setSplash(false);
                        softKeyLeft = 3;
                        softKeyRight = 4;
                        softKeyMiddle = 10;
                        state = 3;
                    } else if (state == 5) {
                        setSplash(true);
                        view.unloadAsset(15);
                        setSplash(false);
                        softKeyLeft = 3;
                        softKeyRight = 4;
                        softKeyMiddle = 9;
                        state = 4;
                    }
                    break;

                case '\u0000':
                case '\u0002':
                case '5':
                    if (state == 2) {
                        setSplash(true);
                        if (menuIndex == 0) {
                            setSplash(true);
                            view.unloadAsset(0);
                            view.loadAsset(2);
                            softKeyLeft = 3; softKeyRight = 4; softKeyMiddle = -1;
                            state = 13;
                        } else if (menuIndex == 1) {
                            setSplash(true);
                            view.unloadAsset(0);
                            view.loadAsset(2);
                            softKeyLeft = 3; softKeyRight = 4; softKeyMiddle = -1;
                            state = 14;
                        } else if (menuIndex == 2) {
                            musicOn = !musicOn;
                            if      (musicOn && !sound.isPlaying(this.mainMusicId))  sound.play(this.mainMusicId);
                            else if (!musicOn)                               sound.stop(this.mainMusicId);
                            buildMenu();
                            state = 2;
                        } else if (menuIndex == 3) {
                            view.unloadAsset(0);
                            view.loadAsset(2);
                            textLines  = view.textFont.layout(texts[79].toCharArray(), 118);
                            pagesMax   = view.textFont.getPages(127);
                            pagesScroll = 0;
                            softKeyLeft = -1; softKeyRight = 4; softKeyMiddle = 11;
                            state = 11;
                        } else if (menuIndex == 4) {
                            view.unloadAsset(0);
                            view.loadAsset(2);
                            textLines  = view.textFont.layout(texts[80].toCharArray(), 118);
                            pagesMax   = view.textFont.getPages(127);
                            pagesScroll = 0;
                            softKeyLeft = -1; softKeyRight = 4; softKeyMiddle = 11;
                            state = 12;
                        } else {
                            midlet.running = running = false;
                        }
                        setSplash(false);
                    } else if (state == 3) {
                        setSplash(true);
                        view.unloadAsset(1);
                        view.loadAsset(2);
                        setSplash(false);
                        pagesScroll = 0;
                        softKeyMiddle = 9;
                        textLines = view.textFont.layout(texts[34 + menuIndex].toCharArray(), 118);
                        state = 4;
                    } else if (state == 4) {
                        if (imageNames[menuIndex] != null) {
                            setSplash(true);
                            view.loadAsset(15);
                            setSplash(false);
                            softKeyLeft = -1; softKeyMiddle = -1; softKeyRight = 4;
                            state = 5;
                        }
                    } else if (state == 13) {
                        view.loadAsset(1);
                        softKeyLeft = 3; softKeyRight = 4; softKeyMiddle = 10;
                        menuIndex = 0; menuCount = imageNames.length;
                        statusText = texts[3] + " " + (menuIndex + 1) + "/" + menuCount;
                        if (musicOn) {
                            sound.stop(mainMusicId);
                            sleepMillis(250);
                            sound.play(codesMusicId);
                        }
                        state = 3;
                    } else if (state == 14) {
                        view.loadAsset(1);
                        startNewGame();
                    }
                    break;
            }

            switch (state) {
                case 1:
                    input.clear();
                    setSplash(true);
                    view.unloadAsset(12);
                    view.loadAsset(0);
                    buildMenu();
                    setSplash(false);
                    menuIndex = 0;
                    state = 2;
                    break;
                case 3:
                    statusText = texts[3] + " " + (menuIndex + 1) + "/" + menuCount;
                    break;
                case 4:
                    if (imageNames[menuIndex] != null) softKeyLeft = 7;
                    else softKeyLeft = -1;
                    softKeyRight = 4;
                    statusText = texts[3] + " " + (menuIndex + 1) + "/" + menuCount;
                    textLines = view.textFont.layout(texts[34 + menuIndex].toCharArray(), 118);
                    break;
            }
        }
    }

    // ==== Per-state updates ===================================================

    private void updateScreen() {
        switch (state) {
            case 1:
            case 2:
                if (!sound.isPlaying(this.mainMusicId) && musicOn) sound.play(this.mainMusicId);
                break;
            case 3:
            case 4:
            case 5:
                if (!sound.isPlaying(this.codesMusicId) && musicOn) sound.play(this.codesMusicId);
                break;
        }

        handleMenuInput();

        switch (state) {
            case 1:
                if (now >= splashUntil) {
                    splashUntil = now + 500L;
                    view.showTitle = !view.showTitle;
                }
                break;

            case 2:
                if (now >= splashUntil) {
                    splashUntil = now + 50L;
                    scroll += 36;
                }
                break;

            case 4:
            case 11:
            case 12:
                if (repeatUntil <= now) {
                    if (up) { if (pagesScroll > 0) pagesScroll--; }
                    else if (down && pagesScroll < pagesMax) pagesScroll++;
                    repeatUntil = now + 200L;
                }
                break;
        }
    }

    private void handleGameOverInput() {
        while (input.hasData) {
            char k = input.poll();
            if (input.lastType != 0) continue;
            switch (k) {
                case '\u0000':
                case '5':
                    input.clear();
                    openMenu();
                    break;
            }
        }
    }

    private void handleLevelCompleteInput() {
        while (input.hasData) {
            char k = input.poll();
            if (input.lastType != 0) continue;
            switch (k) {
                case '\u0000':
                case '5':
                    input.clear();
                    softKeyLeft = -1;
                    softKeyRight = 8;
                    startLevel(++level);
                    state = 6;
                    break;
            }
        }
    }

    private void updateState() {
        switch (state) {
            case 0: loadMusic(); break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 11:
            case 12:
            case 13:
            case 14:
                updateScreen(); break;
            case 6:  updateRound(); break;
            case 7:  handleLevelCompleteInput(); break;
            case 10: handleGameOverInput(); break;
            case 15: handleSoundInput(); break;
            case 16: handlePauseInput(); break;
        }
    }

    public final void keyPressed(int code) { input.keyPressed(code); }

    public final void keyReleased(int code) { input.keyReleased(code); }

    public final void paint(Graphics g) {
        switch (state) {
            case 0:  view.drawWhiteLogo(g); break;
            case 1:  view.drawTitle(g); break;
            case 2:  view.drawMenu(g); view.drawIcons(g); break;
            case 3:  view.drawCodeScreen(g); view.drawIcons(g); break;
            case 4:  view.drawCodeTextScreen(g); view.drawIcons(g); break;
            case 5:  view.drawPortraitScreen(g); view.drawIcons(g); break;
            case 6:  view.drawGame(g); break;
            case 7:  view.drawStatsPanel(g); break;
            case 10: view.drawSummaryPanel(g); break;
            case 11: view.drawHelpScreen(g); view.drawIcons(g); break;
            case 12: view.drawAboutScreen(g); view.drawIcons(g); break;
            case 13:
            case 14: view.drawIntroScreen(g); view.drawIcons(g); break;
            case 15: view.drawSoundQuestion(g); break;
            case 16: view.drawPauseScreen(g); break;
            case 20: view.drawDialog(g); break;
        }
    }

    public final void runLoop() {
        running = true;
        while (running) {
            now = System.currentTimeMillis() - startMillis;
            updateState();
            repaint();
            serviceRepaints();
            long realtime;

            if ((realtime = (System.currentTimeMillis() - startMillis)) - now < 50L)
                sleepMillis(50 - ((int) (realtime - now)));
            else
                sleepMillis(5);
        }
    }
}
