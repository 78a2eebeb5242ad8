/*
 * Draws every screen of a 128x160 game with MIDP Graphics, reading all its state from the
 * PuzzleCanvas it is built with. Images and fonts are loaded and freed one at a time by numeric id
 * through loadAsset and unloadAsset. Each of those calls bumps loadProgress and forces a blocking
 * repaint, so the loading dialog can animate between steps. Play-field content builds up in a back
 * buffer: the slab, revealed picture rectangles and the HUD are painted into it. drawGame copies
 * that buffer to the screen each frame, then draws the outline, path, sprites and icons over it.
 * Asset 3 must be loaded before any method that uses the back buffer, because offscreenGraphics
 * stays null until then.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameRenderer {

  // renderer needs state from the logic layer
  private PuzzleCanvas game;

  // background layers: [0]=menu, [1]=code screen and revealed picture, [2]=text screens
  private Image[] backgrounds = null;
  /**
   * Not read from the resource pack; loadAsset id 3 creates it at screen size and takes its
   * Graphics at the same moment.
   */
  private Image offscreen = null;        // back buffer (128x160)
  private Image player = null;
  private Image slab = null;
  /**
   * A sprite sheet. drawBorder and drawFloor show only chosen slices of it, by clipping and
   * drawing it at negative offsets.
   */
  private Image floorTiles = null;       // decorated border floor
  private Image monk = null;
  private Image deadMonk = null;
  private Image shield = null;
  private Image barTile = null;
  private Image logo = null;
  private Image cover = null;
  private Image icons = null;
  private Image softKeyIcons = null;
  private Image portrait = null;
  private Image life = null;
  private Image angel = null;
  private Image deadSprite = null;
  private Image items = null;
  private Image alpha = null;

  // drawing context of the back buffer
  private Graphics offscreenGraphics = null;

  // the three fonts
  public BitmapFont menuFont = null;
  public BitmapFont numberFont = null;
  public BitmapFont textFont = null;

  // flags and misc
  public boolean showMessage = false;
  /**
   * Both flags are set outside this class and cleared by drawTopBar and drawLives once the bar or
   * HUD has been painted into the back buffer. The buffer keeps those pixels until the next
   * request.
   */
  public boolean redrawBar = false;
  public boolean redrawHud = false;
  /**
   * animatedDots uses this count modulo 4, so each load or unload step changes the dots shown in
   * drawDialog.
   */
  private int loadProgress = 0;        // counts asset loads and unloads for the loading animation
  public boolean showTitle = false;    // controlled from game logic

  public ResourceLoader loader;        // asset loader

  /**
   * Building the ResourceLoader reads the resource index at once, so asset loads work right after
   * construction.
   */
  public GameRenderer(PuzzleCanvas game) {
    this.game = game;
    backgrounds = new Image[3];
    loader = new ResourceLoader();
  }

  // load one asset on demand, indexed by the action codes
  public final void loadAsset(int assetId) {
    // An id with no case, such as 21, loads nothing but still advances loadProgress and triggers
    // the repaint below.
    switch (assetId) {
      case 0: backgrounds[0] = loader.loadImage("bg0.png");         break;
      case 1: backgrounds[1] = loader.loadImage("bg1.png");         break;
      case 2: backgrounds[2] = loader.loadImage("bg2.png");         break;
      case 3: offscreen = Image.createImage(128, 160);
              offscreenGraphics = offscreen.getGraphics();          break;
      case 4: player = loader.loadImage("player.png");              break;
      case 5: slab = loader.loadImage("losa.png");                  break;
      case 6: monk = loader.loadImage("monje.png");
              deadMonk = loader.loadImage("monjeMuerto.png");       break;
      case 7: shield = loader.loadImage("escudo.png");              break;
      case 8: barTile = loader.loadImage("barra_tile.png");         break;
      case 9: numberFont = new BitmapFont(loader.readBytes("fontNum.ssf")); break;
      case 10: menuFont = new BitmapFont(loader.readBytes("fontMenu.ssf"));
               textFont = new BitmapFont(loader.readBytes("fontText.ssf")); break;
      case 11: logo = loader.loadImage("logo.png");                 break;
      case 12: cover = loader.loadImage("cover.png");               break;
      case 13: icons = loader.loadImage("icons.png");               break;
      case 14: loader.loadImage("camera.png");                      break;  // loaded but unused
      // The file is chosen by game.menuIndex, so the menu selection must be set before id 15 is
      // loaded.
      case 15: portrait = loader.loadImage(game.imageNames[game.menuIndex]); break;
      case 16: life = loader.loadImage("vida.png");                 break;
      case 17: floorTiles = loader.loadImage("tiles_losa.png");     break;
      case 18: deadSprite = loader.loadImage("muerto.png");         break;
      case 19: angel = loader.loadImage("angel.png");               break;
      case 20: items = loader.loadImage("items.png");               break;
      case 22: softKeyIcons = loader.loadImage("icons2.png");       break;
      case 23: alpha = loader.loadImage("alpha.png");               break;
    }
    loadProgress++;
    // serviceRepaints blocks until the pending paint has run, so the progress shown on screen
    // keeps up with each load.
    game.repaint();
    game.serviceRepaints();
  }

  // free one asset, same ids as loadAsset
  public final void unloadAsset(int assetId) {
    // Clearing a reference lets the System.gc call below reclaim the image, provided nothing else
    // holds it.
    switch (assetId) {
      case 0: backgrounds[0] = null;   break;
      case 1: backgrounds[1] = null;   break;
      case 2: backgrounds[2] = null;   break;
      case 3: offscreen = null;
              offscreenGraphics = null;break;
      case 4: player = null;           break;
      case 5: slab = null;             break;
      case 6: monk = null;
              deadMonk = null;         break;
      case 8: barTile = null;          break;
      case 9: numberFont = null;       break;
      case 10: menuFont = null;
               textFont = null;        break;
      case 11: logo = null;            break;
      case 12: cover = null;           break;
      case 13: icons = null;           break;
      case 15: portrait = null;        break;
      case 16: life = null;            break;
      case 17: floorTiles = null;      break;
      case 18: deadSprite = null;      break;
      case 19: angel = null;           break;
      case 20: items = null;           break;
      case 22: softKeyIcons = null;    break;
      case 23: alpha = null;           break;
    }
    System.gc();
    loadProgress++;
    game.repaint();
    game.serviceRepaints();
  }

  // frame of floor tiles around the play area
  private void drawBorder(Graphics g) {
    drawFloor(g);
    // Six 28-pixel rows from y=20 fill the side columns. The left clip starts at x=-6, so only 9
    // pixels show, taken from sheet x 30..44. The right clip at x=119 shows sheet x 78..92.
    for (int i = 0; i <= 5; i++) {
      g.setClip(9 - 15, 20 + i * 28, 15, 28);
      g.drawImage(floorTiles, -36, 20 + i * 28, 0x10 | 0x04);
      g.setClip(128 - 9, 20 + i * 28, 15, 28);
      g.drawImage(floorTiles, 41, 20 + i * 28, 0x10 | 0x04);
    }
    // The four corners are 15x14 cells from the sheet's top-left 30x28 block. Top-left uses sheet
    // (0,0), top-right (15,0), bottom-right (15,14) and bottom-left (0,14), because each draw
    // offset equals the clip position minus the cell position.
    g.setClip(9 - 15, 0 + 6, 15, 14);
    g.drawImage(floorTiles, 9 - 15, 0 + 6, 0x10 | 0x04);

    g.setClip(128 - 9, 0 + 6, 15, 14);
    g.drawImage(floorTiles, 128 - 9 - 15, 0 + 6, 0x10 | 0x04);

    g.setClip(128 - 9, 160 - 9, 15, 14);
    g.drawImage(floorTiles, 128 - 9 - 15, 160 - 9 - 14, 0x10 | 0x04);

    g.setClip(9 - 15, 160 - 9, 15, 14);
    g.drawImage(floorTiles, 9 - 15, 160 - 9 - 14, 0x10 | 0x04);
  }

  private void drawFloor(Graphics g) {
    // i runs 0..4, giving five 33-pixel strips that reach x=165 and cover the 128-pixel width.
    // Drawing at 33*i-45 always exposes sheet columns 45..77. The top band uses sheet rows 0..13
    // and the bottom band, drawn 14 pixels higher, uses rows 14..27.
    for (int i = 0; i <= 128 / 32; i++) {
      g.setClip(33 * i, 0 + 6, 33, 14);
      g.drawImage(floorTiles, 33 * i - 45, 0 + 6, 0x10 | 0x04);
      g.setClip(33 * i, 160 - 9, 33, 14);
      g.drawImage(floorTiles, 33 * i - 45, 160 - 9 - 14, 0x10 | 0x04);
    }
  }

  // paints the slab and its border into the back buffer
  public final void drawSlab() {
    // The slab is held only for this call. The load and unload each repaint, so the loading dialog
    // advances twice.
    loadAsset(5);
    offscreenGraphics.setClip(0, 0, 128, 160);
    offscreenGraphics.drawImage(slab, 9, 21, 0x10 | 0x04);

    drawBorder(offscreenGraphics);
    unloadAsset(5);
  }

  public final void drawTitle(Graphics g) {
    g.drawImage(cover, 0, 0, 0x10 | 0x04);

    if (showTitle) {
      // Shown only while game logic sets showTitle. It is centred on x=64 with its top at y=120.
      menuFont.drawText(g, game.texts[0].toCharArray(), 128 / 2, 120, 0x01 | 0x10);
    }
  }

  public final void drawGame(Graphics g) {
    // HUD pieces go into the back buffer before drawBackground copies it, so they appear in this
    // same frame.
    if (redrawBar) {
      drawTopBar(offscreenGraphics);
    }

    if (redrawHud) {
      drawLives(offscreenGraphics);
      drawProgressPercent(offscreenGraphics);
      drawScore(offscreenGraphics);
    }

    // Order matters: each later call draws over the earlier ones, so enemies, messages and
    // soft-key icons end up on top.
    drawBackground(g);
    drawFieldOutline(g);
    drawBonus(g);
    
    // The trail is drawn only while the player is off the border.
    if (!game.onBorder) {
      drawPath(g);
    }

    // player sprite for the current phase
    drawPlayerSprite(g);

    drawEnemies(g);
    if (showMessage) {
      drawMessage(g);
    }
    
    drawIcons(g);
    
  }

  // score on top bar
  private void drawScore(Graphics g) {
    String s = String.valueOf(game.score);
    char[] c = s.toCharArray();
    // Anchored RIGHT|BOTTOM at x=122, so the score grows leftward from the right edge as digits
    // are added.
    menuFont.drawText(g, c, 123 - 1, 15, 0x08 | 0x20);
  }

  private void drawBonus(Graphics g) {
    // A 10x10 cell centred on the bonus point. bonusKind chooses the column: kind 2 shifts the
    // strip left 20 pixels, so sheet x 20..29 shows.
    int cx = game.bonusX - 10 / 2;
    int cy = game.bonusY - 10 / 2;

    if (game.showBonus) {
      g.setClip(cx, cy, 10, 10);
      g.drawImage(items, cx - game.bonusKind * 10, cy, 0x10 | 0x04);
    }
  }
  
  private void drawProgressPercent(Graphics g) {
    // Integer percentage: 1234 of 5000 gives 24. totalArea must be nonzero or the division throws
    // ArithmeticException.
    int q = game.coveredArea * 100 / game.totalArea;
    String s = q + "%";
    char[] c = s.toCharArray();
    menuFont.drawText(g, c, 46 - 6, 4 + 1, 47, 20, 0x00 | 0x01 | 0x10);
  }

  // lives row
  private void drawLives(Graphics g) {
    drawFloor(g);
    // Up to three lives are drawn as 12-pixel icons 13 pixels apart from x=9. At four or more, one
    // icon plus text is shown, for example "X 5" at x=26, so the row width stays fixed.
    if (game.lives < 4) {
      for (int i = 0; i < game.lives; i++) {
        g.setClip(10 - 1 + i * 13, 3 + 1, 13 - 1, 10 + 1);
        g.drawImage(life, 10 - 1 + i * 13, 3 + 1, 0x10 | 0x04);
      }
    }
    else {
      g.setClip(10 - 1, 3 + 1, 13 - 1, 10 + 1);
      g.drawImage(life, 10 - 1, 3 + 1, 0x10 | 0x04);

      String s = "X " + game.lives;
      char[] c = s.toCharArray();
      menuFont.drawText(g, c, 20 + 6, 3 + 1, 0x10 | 0x04);
    }
    redrawHud = false;
  }

  // draw the top bar
  private void drawTopBar(Graphics g) {
    g.setClip(0, 0, 128, 16);
    // i runs 0..8, so nine 16-pixel tiles span 144 pixels. The 16-pixel-high clip trims them to
    // the bar.
    for (int i = 0; i <= 128 / 16; i++) {
      g.drawImage(barTile, i * 16, 0, 0x10 | 0x04);
    }
    redrawBar = false;
  }

  private void drawEnemies(Graphics g) {
    for (int i = 0; i < game.enemyCount; i++) {
      Rect b = game.enemies[i];
      if (!b.removed) {
        int x = b.x - 5 - 1;
        int y = b.y - 5 - 1;
        int dir = b.dir;
        int st = b.type;
        if (st != 2) {
          // Two walk frames, switching every 250 ms. abs keeps the frame index non-negative if the
          // remainder is negative.
          int frame = Math.abs((int) (game.now % 500)) / 250;
          // sprite row for the direction
          int d = dir <= 1 ? 0 : dir - 1;
          g.setClip(x, y, 11 + 1, 11 + 1);
          g.drawImage(monk, x - frame * (11 + 1), y - d * (11 + 1), 0x10 | 0x04);
        }
        else {
          // Type 2 plays a six-frame sequence in 19x13 cells, three per row. If timestamp-now
          // counts down from 750 to 0, the frame rises from 0 to 6 at 125 ms each. For example,
          // 300 ms left gives delta 450, frame 3, column 0, row 1.
          long delta = 250 * 3 - (b.timestamp - game.now);
          int frame = (int) (delta / (250 / 2));
          g.setClip(x, y, 18 + 1, 12 + 1);
          g.drawImage(deadMonk, x - frame % 3 * (18 + 1), y - frame / 3 * (12 + 1), 0x10 | 0x04);
        }
      }
    }
  }

  // floating message text
  private void drawMessage(Graphics g) {
    int x = game.labelX;
    int y = game.labelY;
    char[] c = game.percentText.toCharArray();
    menuFont.drawText(g, c, x, y, 0x10 | 0x04);
  }

  private void drawBackground(Graphics g) {
    g.drawImage(offscreen, 0, 0, 0x10 | 0x04);
  }

  // copy the given rectangles of the picture into the back buffer
  public final void drawTiles(int[] xs, int[] ys, int[] ws, int[] hs, int n) {
    // The picture is drawn with its top at y=20, so picture pixel (x, y-20) lands at buffer (x,
    // y). Each clip copies just one rectangle. n must not exceed the length of any of the four
    // arrays.
    for (int i = 0; i < n; i++) {
      offscreenGraphics.setClip(xs[i], ys[i], ws[i], hs[i]);
      offscreenGraphics.drawImage(backgrounds[1], 0, 0 + 20, 0x10 | 0x04);
    }
  }

  // draws the player sprite into the back buffer
  public final void drawPlayerIntoBuffer() {
    // Unlike drawGame's overlay, this sprite stays in the buffer and appears in every later frame
    // until it is painted over.
    drawPlayerSprite(offscreenGraphics);
  }

  // cover the back buffer with the alpha tile
  public final void coverBackBuffer() {
    clipFullScreen(offscreenGraphics);
    // A 5x6 grid of 32-pixel tiles covers 160x192, which is more than the 128x160 buffer.
    for (int row = 0; row <= 5; row++) {
      for (int col = 0; col <= 4; col++) {
        offscreenGraphics.drawImage(alpha, col * 32, row * 32, 0x10 | 0x04);
      }
    }
  }

  private void drawFieldOutline(Graphics g) {
    int x1 = 0;
    int y1 = 0;

    // play area: boundary box
    g.setColor(0x00FFFF00);
    // The box spans x 9..119 and y 20..151, the inner edges of the side columns and the bottom
    // floor band.
    g.drawRect(9, 20, 110, 131);

    // closed polygon
    g.setColor(0x00FF0000);
    // Each edge joins vertex i to i+1; the last vertex is left in x1,y1 for the closing edge back
    // to vertex 0.
    for (int i = 0; i < game.polyVertexCount - 1; i++) {
      int x0 = game.polyX[i];
      int y0 = game.polyY[i];
      x1 = game.polyX[i + 1];
      y1 = game.polyY[i + 1];
      g.drawLine(x0, y0, x1, y1);
    }
    g.drawLine(x1, y1, game.polyX[0], game.polyY[0]);
  }

  private void drawPath(Graphics g) {
    int x1 = 0;
    int y1 = 0;
    clipFullScreen(g);
    g.setColor(0x000000FF);
    // After the loop, x1,y1 hold the last stored point, and the final segment runs from there to
    // the live cursor.
    for (int i = 0; i < game.pathPointCount - 1; i++) {
      int x0 = game.pathX[i];
      int y0 = game.pathY[i];
      x1 = game.pathX[i + 1];
      y1 = game.pathY[i + 1];
      g.drawLine(x0, y0, x1, y1);
    }
    // With a single point the loop does not run, so the start point is taken directly.
    if (game.pathPointCount == 1) {
      x1 = game.pathX[0];
      y1 = game.pathY[0];
    }
    g.drawLine(x1, y1, game.cursorX, game.cursorY);
  }

  private void drawPlayer(Graphics g) {
    // The cursor marks the sprite's bottom centre: a 12x11 cell is placed 6 pixels left and 11 up.
    // Sheet columns are frames, and rows are chosen by lastDir.
    int cx = game.cursorX - 12 / 2;
    int cy = game.cursorY - 12 + 1;
    int dir = game.lastDir;

    // frame: 0 when idle, taken from the clock when moving
    int frame = 0;
    if (game.moving) {
      // Two frames at 125 ms each while moving; an idle player always shows column 0.
      frame = Math.abs((int) (game.now % 250)) / 125;
    }

    g.setClip(cx, cy, 11 + 1, 11);
    g.drawImage(player, cx - frame * (11 + 1), cy - dir * 11, 0x10 | 0x04);

    if (game.shielded) {
      int sx = cx - 5;
      int sy = cy - 5;
      // Three 22-pixel shield frames of 166 ms. 498 is 3*166, so the cycle wraps without a short
      // frame.
      int s = Math.abs((int) (game.now % 498)) / 166;
      g.setClip(sx, sy, 22, 22);
      g.drawImage(shield, sx - s * 22, sy, 0x10 | 0x04);
    }
  }

  private void drawDeath(Graphics g) {
    int cx = game.cursorX - 16 / 2;
    int cy = game.cursorY - 16 + 2;
    // Four 16-pixel frames of 300 ms, counted from phaseDeadline so the sequence is tied to that
    // moment, repeating every 1200 ms.
    int s = Math.abs((int) ((game.now - game.phaseDeadline) % 1200)) / 300;

    g.setClip(cx, cy, 16, 14);
    g.drawImage(deadSprite, cx - s * 16, cy, 0x10 | 0x04);
  }

  private void drawAngel(Graphics g) {
    int cx = game.cursorX - 25 / 2;
    int cy = game.cursorY - 25;
    // Horizontal sway taken from game.scroll through GameUtil.sine and scaled by 10/10000 with
    // integer division. The clip shifts by the same amount so the sprite is not cut off.
    int s = GameUtil.sine(game.scroll) * 10 / 10000;

    g.setClip(cx + s, cy, 24 + 1, 24 + 1);
    g.drawImage(angel, cx + s, cy, 0x10 | 0x04);
  }

  private void drawReturningAngel(Graphics g) {
    int cx = game.cursorX - 25 / 2;
    int cy = game.cursorY - 25;

    g.setClip(cx, cy, 24 + 1, 24 + 1);
    // Shifting the image left by 25 shows the second 25-pixel cell of the angel strip.
    g.drawImage(angel, cx - (24 + 1), cy, 0x10 | 0x04);
  }

  private void drawPlayerSprite(Graphics g) {
    // Phases other than 0..3 draw no player sprite.
    switch (game.phase) {
      case 0:    drawPlayer(g);     break;
      case 1:    drawDeath(g);      break;
      case 2:    drawAngel(g);      break;
      case 3:    drawReturningAngel(g); break;
    }
  }

  private static void clipFullScreen(Graphics g) {
    g.setClip(0, 0, 128, 160);
  }

  // black screen with a text block
  public final void drawSoundQuestion(Graphics g) {
    clipFullScreen(g);
    g.setColor(0x00000000);
    g.fillRect(0, 0, 128, 160);
    menuFont.drawText(g, game.texts[86].toCharArray(), 15, 15, 98, 130, 0x01 | 0x02);
    drawIcons(g);
  }

  public final void drawWhiteLogo(Graphics g) {
    clipFullScreen(g);
    g.setColor(0x00FFFFFF);
    g.fillRect(0, 0, 128, 160);
    g.drawImage(logo, 0, 0, 0x10 | 0x04);
  }

  public final void drawMenu(Graphics g) {
    g.drawImage(backgrounds[0], 0, 0, 0x10 | 0x04);
    drawMenuItems(g);
  }

  private void drawMenuItems(Graphics g) {
    // The first option sits at y=17, and each later one is 21 pixels lower.
    int STRIDE = 0x15;   // vertical step between menu options
    for (int i = 0, y = 17; i < game.menuCount; i++, y += STRIDE) {
      // Icon cells are 16 pixels wide. Entry 0 shows sheet x 0 and entry 1 shows x 16. Entry 2 is
      // drawn at -65 and shows x 80. Later entries use cell i-1, so entry 3 shows x 32.
      if (i == 2) {
        // a 16x16 cell of the icon strip
        g.setClip(15, y, 16, 16);
        g.drawImage(icons, -65, y, 0x10 | 0x04);
      }
      else if (i < 2) {    
        g.setClip(15, y, 16, 16);
        g.drawImage(icons, 15 - 16 * i, y, 0x10 | 0x04);
      }
      else {
        g.setClip(15, y, 16, 16);
        g.drawImage(icons, 15 - 16 * (i - 1), y, 0x10 | 0x04);
      }
      // Only the selected entry gets game.scroll and the extra arguments of the longer drawText
      // overload; the others use the plain call.
      if (game.menuIndex == i) {
        menuFont.drawText(g, game.menuItems[i].toCharArray(), 15 + 16 + 5, 
            y + (16 - menuFont.lineHeight) / 2, game.scroll, 10, 0x01 | 0x02, 0x10 | 0x04);
      }
      else {
        menuFont.drawText(g, game.menuItems[i].toCharArray(), 15 + 16 + 5, 
            y + (16 - menuFont.lineHeight) / 2, 0x10 | 0x04);
      }
    }

  }

  // title and text for the selected menu entry
  public final void drawCodeScreen(Graphics g) {
    clipFullScreen(g);
    g.drawImage(backgrounds[1], 0, 0, 0x10 | 0x04);
    menuFont.drawText(g, game.statusText.toCharArray(), 128 / 2, 40, 0x01 | 0x10);
    // The body text is texts[4+menuIndex], so menu entries map to consecutive text slots.
    menuFont.drawText(g, game.texts[4 + game.menuIndex].toCharArray(), 5, 60, 118, 160, 0x01 | 0x10);
  }

  public final void drawIcons(Graphics g) {
    
    // A value of -1 hides a soft key. The middle key uses codes 11, 10 and 9: 11 draws icons 6 and
    // 5 side by side, 10 draws 0 and 1, and 9 draws icon 9 alone, centred. Other codes draw
    // nothing.
    if (game.softKeyLeft != -1) 
      drawIcon(g, 3, 160 - 11, game.softKeyLeft);

    if (game.softKeyRight != -1) 
      drawIcon(g, 128 - 12, 160 - 11, game.softKeyRight);

    if (game.softKeyMiddle != -1) {
      if (game.softKeyMiddle == 11) {
        drawIcon(g, 128 / 2 - 9, 160 - 11, 6);
        drawIcon(g, 128 / 2 - 9 + 10, 160 - 11, 5);
      }
      else if (game.softKeyMiddle == 10) {
        drawIcon(g, 128 / 2 - 9, 160 - 11, 0);
        drawIcon(g, 128 / 2 - 9 + 10, 160 - 11, 1);
      }
      else if (game.softKeyMiddle == 9) {
        drawIcon(g, 128 / 2 - 9 + 5, 160 - 11, 9);
      }
    }

  }

  // one 9x10 cell of the soft-key icon strip
  private void drawIcon(Graphics g, int x, int y, int i) {
    // Cells are 9 pixels wide, so icon i starts at sheet x 9*i.
    g.setClip(x, y, 10 - 1, 10);
    g.drawImage(softKeyIcons, x - i * 9, y, 0x10 | 0x04);
  }

  // box with colored border
  private static void drawFramedBox(Graphics g, int x, int y, int w, int h) {
    // Four nested one-pixel outlines, each inset by 1 and 2 pixels smaller, shade from 0x530E01
    // outside toward the 0xD2640C fill.
    g.setClip(x, y, w, h);
    g.setColor(0x00530E01);
    g.drawRect(x, y, w - 1, h - 1);
    g.setColor(0x00772205);
    g.drawRect(x + 1, y + 1, w - 3, h - 3);
    g.setColor(0x00922E06);
    g.drawRect(x + 2, y + 2, w - 5, h - 5);
    g.setColor(0x00B04808);
    g.drawRect(x + 3, y + 3, w - 7, h - 7);
    g.setColor(0x00D2640C);
    g.fillRect(x + 4, y + 4, w - 8, h - 8);
  }

  // loading text with dots that follow the load count
  private String animatedDots(int step) {
    // Remainders 0, 1 and 2 put one, two or three dots on each side; remainder 3 shows the bare
    // text.
    switch (step % 4) {
      case 0: return ". " + game.texts[69] + " .";
      case 1: return ".. " + game.texts[69] + " ..";
      case 2: return "... " + game.texts[69] + " ...";
    }
    return game.texts[69];
  }

  public final void drawDialog(Graphics g) {
    int H = 15 + menuFont.lineHeight;
    g.setColor(0x00000000);
    g.fillRect(0, 0, 128, 160);
    // Shift binds looser than minus, so y is (160-H)/2. With lineHeight 10, H is 25 and the box
    // starts at y=67.
    drawFramedBox(g, 0, 160 - H >> 1, 128, H);
    menuFont.drawText(g, animatedDots(loadProgress).toCharArray(), 0, 160 - H >> 1, 128, H, 0x01 | 0x02);
  }

  public final void drawCodeTextScreen(Graphics g) {
    g.drawImage(backgrounds[2], 0, 0, 0x10 | 0x04);
    menuFont.drawText(g, game.statusText.toCharArray(), 128 / 2, 40, 0x01 | 0x20);
    // As a side effect, pagesMax is set to the line count minus the lines that fit in 94 pixels.
    // With lineHeight 10 and spacing 2, seven fit, so 20 lines give 13. Text shorter than one page
    // makes it negative.
    game.pagesMax = game.textLines.length - (160 - 66) / (textFont.lineHeight + textFont.spacing);
    textFont.drawText(g, game.texts[34 + game.menuIndex].toCharArray(), game.textLines, 5, 46, 118, 0x01 | 0x10, game.pagesScroll, (160 - 66) / (textFont.lineHeight + textFont.spacing));
  }

  // picture with its caption
  public final void drawPortraitScreen(Graphics g) {
    g.drawImage(backgrounds[2], 0, 0, 0x10 | 0x04);
    g.drawImage(portrait, 64, 90, 0x01 | 0x02);
    // The portrait is centred at (64,90), and the caption box starts 10 pixels above 80 minus half
    // its height. A 60-pixel portrait puts the caption at y=40.
    textFont.drawText(g, game.imageTitles[game.menuIndex].toCharArray(), 10, 80 - portrait.getHeight() / 2 - 10, 108, 50, 0x01 | 0x10);
  }

  // level statistics over the back buffer
  public final void drawStatsPanel(Graphics g) {
    g.drawImage(offscreen, 0, 0, 0x10 | 0x04);
    menuFont.drawText(g, (game.texts[70] + " " + game.level).toCharArray(), 128 / 2, 5, 0x01 | 0x10);

    numberFont.drawText(g, GameUtil.formatTime(game.elapsed).toCharArray(), 128 / 2, 5 + 12, 0x01 | 0x10);
    menuFont.drawText(g, game.texts[71].toCharArray(), 10, 5 + 12 * 2, 0x10 | 0x04);
    numberFont.drawText(g, (String.valueOf(game.coveredArea * 100 / game.totalArea) + "%").toCharArray(), 128 - 10, 5 + 12 * 2, 0x10 | 0x08);

    menuFont.drawText(g, game.texts[72].toCharArray(), 10, 50, 0x10 | 0x04);
    // The level number minus the monks still alive.
    numberFont.drawText(g, String.valueOf(game.level - game.countAlive()).toCharArray(), 128 - 10, 50, 0x10 | 0x08);

    menuFont.drawText(g, game.texts[73].toCharArray(), 10, 71, 0x10 | 0x04);
    // Points earned this level without the time bonus: score 5000, bonus 800 and start 3000 give
    // 1200.
    numberFont.drawText(g, String.valueOf(game.score - game.timeBonus - game.levelStartScore).toCharArray(), 128 - 10, 71, 0x10 | 0x08);

    menuFont.drawText(g, game.texts[74].toCharArray(), 10, 92, 0x10 | 0x04);
    numberFont.drawText(g, String.valueOf(game.timeBonus).toCharArray(), 128 - 10, 92, 0x10 | 0x08);

    // The label and number are centred as one unit with a 5-pixel gap. Widths 40 and 30 give 75,
    // so the label starts at 26 and the number at 71.
    int tw = menuFont.textWidth(game.texts[75].toCharArray());
    int ts = numberFont.textWidth(String.valueOf(game.score).toCharArray());
    int total = tw + ts + 5;
    int startX = (128 - total) / 2;
    menuFont.drawText(g, game.texts[75].toCharArray(), startX, 113, 0x10 | 0x04);
    numberFont.drawText(g, String.valueOf(game.score).toCharArray(), startX + 5 + tw, 113, 0x10 | 0x04);

    drawIcons(g);
  }

  public final void drawSummaryPanel(Graphics g) {
    g.drawImage(offscreen, 0, 0, 0x10 | 0x04);
    menuFont.drawText(g, game.texts[76].toCharArray(), 128 / 2, 5, 0x01 | 0x10);
    menuFont.drawText(g, (game.texts[70] + " " + game.level).toCharArray(), 128 / 2, 29, 0x01 | 0x10);

    int tw = menuFont.textWidth(game.texts[75].toCharArray());
    int ts = numberFont.textWidth(String.valueOf(game.score).toCharArray());
    int total = tw + ts + 5;
    int startX = (128 - total) / 2;
    menuFont.drawText(g, game.texts[75].toCharArray(), startX, 113, 0x10 | 0x04);
    numberFont.drawText(g, String.valueOf(game.score).toCharArray(), startX + 5 + tw, 113, 0x10 | 0x04);

    drawIcons(g);
  }

  public final void drawHelpScreen(Graphics g) {
    clipFullScreen(g);
    g.drawImage(backgrounds[2], 0, 0, 0x10 | 0x04);
    // Same paging rule as the code text, but with 127 usable pixels because the text starts
    // higher, at y=20.
    game.pagesMax = game.textLines.length - (160 - 33) / (textFont.lineHeight + textFont.spacing);
    textFont.drawText(g, game.texts[79].toCharArray(), game.textLines, 5, 20, 118, 0x01 | 0x10, game.pagesScroll, (160 - 33) / (textFont.lineHeight + textFont.spacing));
  }

  public final void drawAboutScreen(Graphics g) {
    clipFullScreen(g);
    g.drawImage(backgrounds[2], 0, 0, 0x10 | 0x04);
    game.pagesMax = game.textLines.length - (160 - 33) / (textFont.lineHeight + textFont.spacing);
    textFont.drawText(g, game.texts[80].toCharArray(), game.textLines, 5, 20, 118, 0x01 | 0x10, game.pagesScroll, (160 - 33) / (textFont.lineHeight + textFont.spacing));
  }

  public final void drawIntroScreen(Graphics g) {
    clipFullScreen(g);
    g.drawImage(backgrounds[2], 0, 0, 0x10 | 0x04);

    String s;
    // State 13 selects texts[81]; every other state uses texts[82].
    if (game.state == 13) {
      s = game.texts[81];
    }
    else {
      s = game.texts[82];
    }
    textFont.drawText(g, s.toCharArray(), 5, 20, 118, 160 - 33, 0x01 | 0x02);
  }

  // framed dialog with two soft-key icons
  public final void drawPauseScreen(Graphics g) {
    clipFullScreen(g);
    // The box spans x 9..118 and y 45..114; the two soft-key icons sit at y=100 inside its lower
    // edge.
    drawFramedBox(g, 12 - 3, 50 - 5, 128 - 24 + 6, 70);
    menuFont.drawText(g, game.texts[87].toCharArray(), 25 - 6, 60 - 5, 90, 50, 0x01 | 0x10);
    drawIcon(g, 14, 100, 3);
    drawIcon(g, 105, 100, 4);
  }

}
