/*
 * A MIDP Canvas that runs a tank game as four numbered states: 1 is the intro animation, 2 the
 * battle-start animation, 3 play and 4 the result animation. resumeGame or newGame starts a thread
 * whose run loop calls repaint and serviceRepaints about every 20 ms, and paint dispatches on
 * state. Each draw method moves its own phase counter forward frame by frame and waits on
 * tickTask.ticks, which the code zeroes at each phase change. startLevel must run before state 3
 * is painted, because it cuts the tile and icon images, loads and crops the map through loadMap,
 * and places the tanks. When the intro or result ends, the registered listener is called with
 * List.SELECT_COMMAND.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;

public class TankCanvas extends Canvas implements Runnable {
  /**
   * Asks the current draw phase to paint its full background once; each draw method clears it
   * after doing so, and startLevel, pauseGame and the phase changes set it again.
   */
  private boolean needsRedraw = true;
  /**
   * Set by startLevel; drawGame shows the "Stage N" card while this is true and clears it once
   * tickTask.ticks reaches 2.
   */
  private boolean showingStage = true;
  /**
   * Reused by startLevel to copy regions of a sprite sheet into new mutable images, then set back
   * to null.
   */
  public static Graphics scratchGraphics = null;
  Display display;
  private CommandListener commandListener;
  ChoiceGroup choiceGroup;
  private Form resultForm;
  private TextBox textBox;
  private PlayerTank player;
  private Bullet shells[];
  private EnemyTank enemies[];
  int enemiesLeft;
  TickTask tickTask;
  Timer timer = new Timer();
  /**
   * The run loop keeps going only while this still refers to the thread running it, so nulling or
   * replacing it stops an older loop at its next check.
   */
  private volatile Thread thread = null;

  /**
   * state selects the paint routine (1 intro, 2 battle start, 3 game, 4 result). tileMap holds
   * only the visible crop of the 52x52 level map, with a row stride of fieldSize / 4.
   */
  int state,
      width,
      height,
      tileMap[] = new int[52 * 52],
      playerLives,
      level,
      fontHeight;

  /**
   * animX, animY, revealWidth and revealHeight are shared by all the animations as clip origins,
   * clip sizes and slide positions, so each phase sets them before it uses them.
   */
  int phase, /* phase of current state */
      fieldSize,
      fieldHeight,
      originX,
      originY,
      columnOffset,
      rowOffset,
      lastTick,
      animX,
      animY,
      revealWidth,
      revealHeight,
      tempHeight,
      enemyCount,
      shellCount;

  /**
   * enemyAlive and shellActive mirror the alive flags of the matching enemies and shells. Shell
   * slot 0 belongs to the player and slots 1 and 2 to enemies, matched through each enemy's
   * shellSlot.
   */
  boolean won,
          lost,
          shotFired = false,
          largeScreen = false,
          paused = true,
          enemyAlive[] = new boolean[3],
          shellActive[] = new boolean[3];

  /**
   * The same fields hold different images at different times. logoImage and bannerImage hold the
   * intro art and later the player and enemy icons cut in startLevel, while titleImage holds the
   * title, the two tank pictures and the medal in turn.
   */
  Image logoImage,
        bannerImage,
        titleImage,
        tilesImage,
        tileEmpty,
        tileBrickLeft,
        tileBrickRight,
        tileBrickBottom,
        tileWide,
        resultImage;

  String label = null;

  public TankCanvas(Display display) {
    this.display = display;
    /* tick once per second, starting after 50 ms */
    tickTask = new TickTask();
    // The task first runs 50 ms after scheduling and then every 1000 ms, so a check such as ticks
    // >= 2 holds a phase for about two seconds.
    timer.schedule(tickTask, 50, 1000);
    player = new PlayerTank();
    shells = new Bullet[3];
    enemies = new EnemyTank[3];
    
    level = 1;
    enemyCount = 3;
    shellCount = 3;

    // Only the alive flags are set here; startLevel repositions the tanks and resets these flags
    // before each level.
    for (int i = 0; i < enemyCount; i++) {
      enemyAlive[i] = true;
      enemies[i] = new EnemyTank();
      enemies[i].alive = true;
    }
    for (int i = 0; i < shellCount; i++) {
      shellActive[i] = false;
      shells[i] = new Bullet();
    }
    playerLives = 3;
    state = 1; /* intro */
    phase = 1;

    revealWidth = 0;

    // The default font height is used to offset text and the status boxes from the images.
    fontHeight = Font.getDefaultFont().getHeight();

    width = getWidth();
    height = getHeight();
    
    // The field is the largest square with a side that is a multiple of 16, capped at 208, which
    // is the 52-cell map width at 4 pixels per cell. For example, 176x208 gives 176, while 240x320
    // gives 240, which is capped to 208.
    fieldSize = width < height ? width : height;
    fieldSize = fieldSize / 16 * 16;
    if (fieldSize > 208) fieldSize = 208;
    fieldHeight = fieldSize;

    // largeScreen is true for fields of 144 or more, and then the larger banner images are loaded.
    if (fieldSize >= 144) {
      largeScreen = true;
    }
    else {
      largeScreen = false;
    }

    paused = true;

    /* load banner images */
    try {
      if (largeScreen) {
        logoImage = Image.createImage("/ic_logo.png");
        bannerImage = Image.createImage("/interscape.png");
      }
      else {
        logoImage = Image.createImage("/ic_logo_s.png");
        bannerImage = Image.createImage("/interscape_s.png");
      }
    }
    catch (Exception ex) {
      // A failed load is only printed, and the intro still dereferences these images.
      System.out.println(ex);
    }

  }

  public void run() {
    Thread currentThread = Thread.currentThread();
    long t_start;
    // The frame interval is chosen once, from the state at the moment the thread starts.
    int update = 20;
    if (state == 3) {
      update = 80;
    }
    try {
      while (currentThread == thread) {
        t_start = System.currentTimeMillis();
        repaint(0, 0, getWidth(), getHeight());
        serviceRepaints();
        // The wait is the frame interval minus the time spent painting. For example, if painting
        // took 7 ms, the loop waits 13 ms. When painting overruns the interval, the loop continues
        // at once.
        t_start = update - (System.currentTimeMillis() - t_start);
        if (t_start > 0) {
        synchronized (this) {
          // This timed wait on the canvas monitor paces the loop. An interrupt ends the run loop
          // through the catch below.
          wait(t_start);
        }
        }
      }
    }
    catch (InterruptedException ex) {}
  }

  protected void paint(Graphics g) {
    g.setFont(Font.getDefaultFont());
    
    // Each draw method moves state and phase forward itself, so this switch only dispatches. An
    // unknown state paints nothing beyond setting the font.
    switch (state) {
      case 1:
        drawIntro(g);
        break;
      case 2:
        drawBattleStart(g);
        break;
      case 3:
        drawGame(g);
        break;
      case 4:
        drawResult(g);
        break;
    }
    
  }


  /**
  * Steers the player's tank and fires its shell.
  *
  * @param keyCode    input
  *
  */
  public void keyPressed(int keyCode) {
    switch (getGameAction(keyCode)) {
      case LEFT:
        // Directions 17 to 20 are 16 plus a facing of 1 (left), 2 (right), 3 (up) or 4 (down). The
        // extra bit marks a held key, and keyReleased clears it.
        player.direction = 17;
        break;
      case RIGHT:
        player.direction = 18;
        break;
      case UP:
        player.direction = 19;
        break;
      case DOWN:
        player.direction = 20;
        break;
      case FIRE:
        // A shell is fired only when the player's previous shell has ended (drawGame resets
        // firing) and hitState is 0 or 1.
        if (player.firing == false
            && player.hitState <= 1) {
          player.firing = true;
          player.fireDelay = 0;
          // fireShell masks the direction with 15, so a moving tank still fires along its facing,
          // for example 17 becomes 1.
          fireShell(0, player.direction, player.posX, player.posY, 3);
        }
        break;
    }
  }

  public void keyReleased(int keyCode) {
    switch (getGameAction(keyCode)) {
      case LEFT:
      case RIGHT:
      case UP:
      case DOWN:
        // This keeps only the facing, for example 19 (up, held) becomes 3, so the tank stops but
        // still points the same way.
        player.direction &= 0xf;
        break;
    }
  }

  protected void pointerPressed(int x, int y) {
  }

  private void drawIntro(Graphics g) {
    switch (phase) {
      case 1:
        if (needsRedraw) {
          g.setColor(0xffffff);
          g.fillRect(0, 0, this.width, this.height);
          needsRedraw = false;
        }
        // The banner is centered horizontally and placed so that the logo and banner together are
        // centered vertically, with the banner under the logo.
        g.translate((width - bannerImage.getWidth()) / 2,
                    (height - bannerImage.getHeight() - logoImage.getHeight()) / 2
                    + logoImage.getHeight());
        // The clip widens by 8 px per frame, wiping the banner in from left to right. A 120 px
        // banner takes 15 frames.
        g.setClip(0, 0, revealWidth, bannerImage.getHeight());
        g.drawImage(bannerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (revealWidth < bannerImage.getWidth()) {
          revealWidth += 8;
        }
        else {
          phase = 2;
          tickTask.ticks = 0;
        }
        break;
      case 2:
        g.drawImage(logoImage, (width - logoImage.getWidth()) / 2,
                    (height - bannerImage.getHeight() - logoImage.getHeight()) / 2,
                    Graphics.TOP | Graphics.LEFT);
        // The logo is held for one tick, then phase 3 waits one more tick before loading the
        // title.
        if (tickTask.ticks >= 1) {
          phase = 3;
          tickTask.ticks = 0;
        }
        break;
      case 3:
        if (tickTask.ticks >= 1) {
          bannerImage = null;  /* release the memory */
          logoImage = null;  /* release the memory */

          try {
            // The smaller title is chosen for screens narrower than 160 px.
            if (width >= 160) {
              titleImage = Image.createImage("/title.png");
            }
            else {
              titleImage = Image.createImage("/title_s.png");
            }
          }
          catch (Exception ex) {
            System.out.println(ex);
          }
          phase = 4;
          needsRedraw = true;
        }
        break;
      case 4:
        if (needsRedraw) {
          g.setColor(0);
          g.fillRect(0, 0, this.width, this.height);
          // animY starts at half the title height and moves up 4 px while revealHeight grows 8 px,
          // so the clip opens from the middle outward. A 64 px title is fully shown after 8
          // frames, with animY at 0.
          animY = titleImage.getHeight() / 2;
          revealHeight = 0;
          needsRedraw = false;
        }
        g.setColor(0xffffff);
        // White bars left and right of the title grow at the same rate as the reveal.
        g.fillRect(0, (height - revealHeight) / 2, (width - titleImage.getWidth()) / 2, revealHeight);
        g.fillRect((width+ titleImage.getWidth()) / 2, (height - revealHeight) / 2,
                   (width - titleImage.getWidth()) / 2, revealHeight);
        g.translate((width - titleImage.getWidth()) / 2,
                    (height - titleImage.getHeight()) / 2);
        g.setClip(0, animY, titleImage.getWidth(), revealHeight);
        g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (revealHeight < titleImage.getHeight()) {
          animY -= 4;
          revealHeight += 8;
        }
        else {
          revealHeight = 0;
          phase = 5;
          tickTask.ticks = 0;
        }
        break;
      case 5:
        // After two ticks, black bands grow 4 px per frame from the title's top and bottom edges
        // toward its middle until they meet, covering the title.
        if (tickTask.ticks >= 2) {
          g.setColor(0);
          g.fillRect(0, (height - titleImage.getHeight()) / 2, width,revealHeight);
          g.fillRect(0, (height + titleImage.getHeight()) / 2 - revealHeight, width, revealHeight);
          if (revealHeight < titleImage.getHeight() / 2) {
            revealHeight += 4;
          }
          else {
            titleImage = null;  //release the memory
            phase = 6;
          }
        }
        break;
      case 6:
        try {
          // The enemy tank picture is loaded here for the battle-start animation that follows.
          titleImage = Image.createImage("/tank_e.png");
        }
        catch (Exception ex) {
          System.out.println(ex);
        }
        revealHeight = 0;
        state = 2;
        phase = 1;
        needsRedraw = true;
        tickTask.ticks = 0;
        break;
    }
  }

  private void drawBattleStart(Graphics g) {
    switch (phase) {
      case 1:
        g.setColor(0xffffff);
        // A white band centered at (height + fontHeight) / 2 grows 2 px up and 2 px down each
        // frame until it is as tall as the enemy tank picture.
        g.fillRect(0, (height + fontHeight) / 2 - revealHeight, width, revealHeight * 2);
        if (revealHeight < titleImage.getHeight() / 2) {
          revealHeight += 2;
        }
        else {
          phase = 2;
        }
        break;
      case 2:
        g.setColor(0xfffffe);
        g.drawString("Enemy is coming...", width / 2,
                     (height - titleImage.getHeight() - fontHeight) / 2,
                     Graphics.TOP | Graphics.HCENTER);
        if (tickTask.ticks >= 2) {
          tickTask.ticks = 0;
          phase = 3;
          // The tank starts fully off the left edge and slides right 1 px per frame.
          animX = -titleImage.getWidth();
        }
        break;
      case 3:
        g.drawImage(titleImage, animX,
                    (height - titleImage.getHeight() + fontHeight) / 2,
                    Graphics.TOP | Graphics.LEFT);
        if (animX <= (width - titleImage.getWidth()) / 2) {
          animX++;
        }
        else {
          titleImage = null;  //release the memory
          phase = 4;
          tickTask.ticks = 0;     
          try {
            // The player's tank picture replaces the enemy picture. It starts beyond the right
            // edge and slides left 2 px per frame.
            titleImage = Image.createImage("/tank_a.png");
          }
          catch (Exception ex) {
            System.out.println(ex);
          }
          animX = width + titleImage.getWidth();
        }
        break;
      case 4:
        g.drawImage(titleImage, animX,
                    (height - titleImage.getHeight() + fontHeight) / 2,
                    Graphics.TOP | Graphics.LEFT);
        if (animX >= (width - titleImage.getWidth()) / 2) {
          animX -= 2;
        }
        else {
          phase = 5;
          tickTask.ticks = 0;
          g.setColor(0);
          
          // This blacks out everything above the tank row, erasing the "Enemy is coming..." line
          // before the next text is drawn.
          g.fillRect(0, 0, width, (height - titleImage.getHeight() + fontHeight) / 2 - 1);
        }
        break;
      case 5:
        g.setColor(0xfffffe);
        g.drawString("Let's FIGHT!", width / 2,
                     (height - titleImage.getHeight() - fontHeight) / 2,
                     Graphics.TOP | Graphics.HCENTER);
        if (tickTask.ticks >= 2) {
          tickTask.ticks = 0;
          phase = 6;
        }
        break;
      case 6:
        if (tickTask.ticks >= 1) {
          logoImage = null;  //release the memory
          tickTask.ticks = 0;
          // Control passes to the registered listener as a SELECT_COMMAND from this canvas. The
          // phase is left at 6, so the call repeats each time ticks again reaches 1 while state is
          // still 2.
          if (commandListener != null) {
            commandListener.commandAction(List.SELECT_COMMAND, this);
          }
        }
        break;
    }
  }

  private void drawGame(Graphics g) {
    if (showingStage) {
      /* flash the level info */
      if (tickTask.ticks < 2) {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(0xfffffe);
        g.drawString("Stage  " + level, width / 2, height / 2,
                     Graphics.TOP | Graphics.HCENTER);
        return;
      }
      else {
        showingStage = false;
      }
    }

    boolean wide_done = false;
    boolean landscape;

    /* status lines */
    landscape = (width > height);

    if (needsRedraw) {
      g.setColor(0x3f3f3f);
      g.fillRect(0, 0, width, height);
      // Each stored tile covers 2x2 map cells of 4 px, so the scan steps by 2 and draws 8x8 images
      // at x * 4. The index y * fieldSize / 4 equals y * (fieldSize / 4) because fieldSize is a
      // multiple of 16. With fieldSize 176, rows are 44 cells wide and 22x22 tiles are drawn.
      for (int y = 0; y < fieldHeight / 4; y += 2) {
        for (int x = 0; x < fieldSize / 4; x += 2) {
          switch (tileMap[y * fieldSize / 4 + x]) {
            case 0:
              g.drawImage(tileEmpty, originX + x * 4, originY + y * 4,
                          Graphics.TOP | Graphics.LEFT);
              break;
            case 1:
              g.drawImage(tileBrickLeft, originX + x * 4, originY + y * 4,
                          Graphics.TOP | Graphics.LEFT);
              break;
            case 2:
              g.drawImage(tileBrickRight, originX + x * 4, originY + y * 4,
                          Graphics.TOP | Graphics.LEFT);
              break;
            case 3:
              g.drawImage(tileBrickBottom, originX + x * 4, originY + y * 4,
                          Graphics.TOP | Graphics.LEFT);
              break;
            // Values 4 to 7 share one 16x16 image. It is drawn only at the first such cell met in
            // row-major order, and the other cells of that value are skipped.
            case 4:
            case 5:
            case 6:
            case 7:
              /* the wide tile is drawn only once */
              if (wide_done == false)
                g.drawImage(tileWide, originX + x * 4, originY + y * 4,
                            Graphics.TOP | Graphics.LEFT);
              wide_done = true;
              break;
          }
        }
      }

      g.setColor(0);
      // In landscape the player and enemy icons go to the right of the field; in portrait they go
      // below it, matching the space startLevel reserved when it set the origin.
      if (landscape) {
        g.drawImage(logoImage, originX + fieldSize + 2, originY + 2,
                    Graphics.TOP | Graphics.LEFT);
        g.drawImage(bannerImage, originX + fieldSize + 2, originY + fieldHeight / 2,
                    Graphics.TOP | Graphics.LEFT);
      }
      else {
        g.drawImage(logoImage, originX + 2, originY + fieldHeight + 2,
                    Graphics.TOP | Graphics.LEFT);
        g.drawImage(bannerImage, originX + fieldSize / 2, originY + fieldHeight + 2,
                    Graphics.TOP | Graphics.LEFT);
      }

      needsRedraw = false;
    }

    // Each frame first fills a small grey box and then writes the lives and enemies-left counts,
    // so the old digits are erased without a full redraw.
    if (landscape) {
      g.setColor(0x3f3f3f);
      g.fillRect(originX + fieldSize + 1, originY + player.tankHeight + 3, 20, fontHeight);
      g.fillRect(originX + fieldSize + 1, originY + fieldHeight / 2 + player.tankHeight + 2, 20, fontHeight);
      g.setColor(0xfffffe);
      g.drawString(" " + playerLives, originX + fieldSize + 2, originY + player.tankHeight + 1,
                   Graphics.TOP | Graphics.LEFT);
      g.drawString(" " + enemiesLeft, originX + fieldSize + 2, originY + fieldHeight / 2 + player.tankHeight + 0,
                   Graphics.TOP | Graphics.LEFT);
    }
    else {
      g.setColor(0x3f3f3f);
      g.fillRect(originX + player.tankWidth + 3, originY + fieldHeight + 1, 20, fontHeight);
      g.fillRect(originX + fieldSize / 2 + player.tankWidth + 1, originY + fieldHeight + 1, 20, fontHeight);
      g.setColor(0xfffffe);
      g.drawString(" " + playerLives, originX + player.tankWidth + 2, originY + fieldHeight + 0,
                   Graphics.TOP | Graphics.LEFT);
      g.drawString(" " + enemiesLeft, originX + fieldSize / 2 + player.tankWidth, originY + fieldHeight + 0,
                   Graphics.TOP | Graphics.LEFT);
    }

    player.draw(g);

    for (int i = 0; i < enemyCount; i++) {
      if (enemyAlive[i]) {
        enemies[i].draw(g);
        /* check collisions with other enemy tanks */
        for (int j = 0; j < enemyCount; j++) {
          if (i != j) {
            if (enemies[j].alive &&
                enemies[i].overlaps(enemies[j].posX, enemies[j].posY)) {
              /* reverse the direction */
              enemies[i].direction = (enemies[i].direction ^ 7) & 3;
              if (enemies[i].direction == 0) {
                enemies[i].direction = 4;
              }
            }
          }
        }
        /* check collision with player's tank */
        if (enemies[i].overlaps(player.posX, player.posY) &&
            player.hitState == 1) {
          enemies[i].direction = (enemies[i].direction ^ 7) & 3;
          if (enemies[i].direction == 0) {
            enemies[i].direction = 4;
          }

          player.hitState = 7;
          player.direction &= 0xf;
          player.stateFrames = 8;
        }
        /* check collision with player's shell */
        if (shells[0].alive &&
            shells[0].overlaps(enemies[i].posX, enemies[i].posY, enemies[i].width, enemies[i].height) &&
            shells[0].exploded == false) {
          shells[0].explodeX = enemies[i].posX;
          shells[0].explodeY = enemies[i].posY;
          shells[0].exploded = true;
          shells[0].explodeTimer = 8;
          enemyAlive[i] = false;
          enemies[i].alive = false;
          
          enemiesLeft--;
          // The level is won when the last remaining enemy is destroyed.
          if (enemiesLeft == 0) {
            won = true;
          }
          /* physically destroy the enemy */
          g.fillRect(enemies[i].posX, enemies[i].posY, enemies[i].width, enemies[i].height);
        }
      }
      else {
        /* start up a new enemy tank if any left */
        if (enemiesLeft >= enemyCount) {
          switch (i) {
            case 0:
              enemies[0].posX = originX + fieldSize / 2 - enemies[0].width / 2;
              enemies[0].posY = originY + 2;
              break;
            case 1:
              enemies[1].posX = originX + 0;
              enemies[1].posY = originY + 2;
              break;
            case 2:
              enemies[2].posX = originX + fieldSize - enemies[2].width;
              enemies[2].posY = originY + 2;
              break;
          }
          enemies[i].alive = true;
          enemyAlive[i] = true;
          /* make sure the newly spawned tank does not obstruct any other */
          for (int j = 0; j < enemyCount; j++) {
            if (enemyAlive[j]) {
              if (i != j && enemies[j].overlaps(enemies[i].posX, enemies[i].posY)) {
                enemies[i].alive = false;
                enemyAlive[i] = false;
              }
            }
          }
        }
      }
    }

    if (shells[0].alive) {
      shells[0].draw(g);
    }
    else {
      // Clearing firing here is what allows keyPressed to fire the next shell.
      player.firing = false;
      shellActive[0] = false;
    }

    for (int i = 1; i < shellCount; i++) {
      if (shellActive[i]) {
        shells[i].draw(g);
        if (shells[i].alive == false) {
          shellActive[i] = false;
          // The enemy that owns this shell slot is marked as having no shell.
          for (int j = 0; j < enemyCount; j++) {
            if (enemies[j].shellSlot == i) {
              if (enemies[j].hasShell) {
                enemies[j].hasShell = false;
              }
            }
          }
        }
        /* check collision with player's shell */
        if (shellActive[0]) {
          if ((shells[i].overlaps(shells[0].posX, shells[0].posY, shells[0].frameWidth, shells[0].frameHeight) &&
               player.hitState == 1) &&
              (shells[i].exploded == false && shells[0].exploded == false)) {
            shells[i].alive = false;
            shells[0].alive = false;
            shellActive[0] = false;
            shellActive[i] = false;
            /* physically destroy the shells */
            g.fillRect(shells[i].posX, shells[i].posY, shells[i].frameWidth, shells[i].frameHeight);
            g.fillRect(shells[0].posX, shells[0].posY, shells[0].frameWidth, shells[0].frameHeight);
          }
        }
        /* check collision with player's tank */
        if (shells[i].overlaps(player.posX, player.posY, player.tankWidth, player.tankHeight) &&
            player.hitState == 1 && shells[i].exploded == false) {
          shells[i].alive = false;
          shellActive[i] = false;
          /* physically destroy the shell */
          g.fillRect(shells[i].posX, shells[i].posY, shells[i].frameWidth, shells[i].frameHeight);
          player.hitState = 7;
          player.direction &= 0xf;
          player.stateFrames = 8;
        }
      }
    }
    // If both flags were set, the lose image would replace the win image. The switch to state 4
    // with needsRedraw makes drawResult reset its animation values.
    if (won || lost) {
      try {
        if (won) {
          resultImage = Image.createImage("/win.png");
        }
        if (lost) {
          resultImage = Image.createImage("/lose.png");
        }
      }
      catch(Exception ex) {
        System.out.println(ex);
      }
      phase = 1;
      needsRedraw = true;
      state = 4;
    }
  }

  private void drawResult(Graphics g) {
    if (needsRedraw) {
      needsRedraw = false;
      // The clip starts as an empty box at the image center and grows 8 px a frame while its
      // origin moves 4 px up and left, so the image opens outward from its center. It sits one
      // third of the way down the screen.
      animX = resultImage.getWidth() / 2;
      animY = resultImage.getHeight() / 2;
      revealWidth = 0;
      revealHeight = 0;
    }
    switch (phase) { 
    case 1:
      g.translate((width - resultImage.getWidth()) / 2,
                  (height - resultImage.getHeight()) / 3);
      g.setClip(animX, animY, revealWidth, revealHeight);
      g.drawImage(resultImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      if (revealWidth < resultImage.getWidth()) {
        animX -= 4;
        animY -= 4;
        revealWidth += 8;
        revealHeight += 8;
      }
      else {
        tickTask.ticks = 0;
        // Only a win on level 20 goes through the medal phases; every other result goes straight
        // to phase 4.
        if (won == true && level == 20) {
          try {
            titleImage = Image.createImage("/medal.png");
          }
          catch (Exception ex) {
            System.out.println(ex);
          }
          phase = 2;
        }
        else {
          phase = 4;
        }
      }
      break;
    case 2:
      if (tickTask.ticks >= 2) {
        tickTask.ticks = 0;
        phase = 3;
        g.setColor(0);
        g.fillRect(0, 0, width, height);
      }
      break;
    case 3:
      g.drawImage(titleImage,
                  (width - titleImage.getWidth()) / 2,
                  (height - titleImage.getHeight()) / 2,
                  Graphics.TOP | Graphics.LEFT);
      g.setColor(0xffffff);
      g.drawString("You are a HERO!", width / 2, (height + titleImage.getHeight()) / 2,
                   Graphics.TOP | Graphics.HCENTER);
      if (tickTask.ticks >= 2) {
        tickTask.ticks = 0;
        phase = 4;
      }
      break;
    case 4:
      resultImage = null;
      // Phase 4 stays set while state is 4, so the listener is called on every frame until it
      // changes the screen or state.
      if (commandListener != null) {
        commandListener.commandAction(List.SELECT_COMMAND, this);
      }
      break;
    }
  }

  private boolean loadMap(int level) {
    InputStream istream = null;
    int count = 0, data = 0, index = 0;
      int tiles[] = new int[52 * 52];
      try {
        // The map resource name is "/tank_map." followed by the level number. A missing resource
        // returns false, and startLevel then falls back to level 1.
        istream = this.getClass().getResourceAsStream("/tank_map." + level);
        if (istream == null) {
          System.out.println("Could not find the map for level " + level);
          return false;
        }
      
        /* run-length pairs: count, tile; each tile fills a 2x2 block */
        while ((data = istream.read()) != -1) {
          count = data;
          data = istream.read();
          for (int i = 0; i < count; i++) {
            tiles[index] = data;
            tiles[1 * 52 + index] = data;
            tiles[0 * 52 + index + 1] = data;
            tiles[1 * 52 + index + 1] = data;
            index +=2;
            if(index % 52 ==0) {
              index += 52;
            }
          }
        }
        istream.close();
      }
      catch(IOException ex) {
        return false;
      }
  
      index = 0;
      // This copies a fieldSize/4-square window starting at row rowOffset and column columnOffset.
      // With fieldSize 176, the offsets are 8 and 4, so cells 420 to 463 are copied, the start
      // jumps to 472, and so on through row 51, giving 44x44 cells. With fieldSize 208, the window
      // is contiguous, and the i == data test copies the cell where each row starts.
      data = rowOffset * 52 + columnOffset;
      
      for (int i = 0; i < 52 * 52; ++i) {
        if (i >= data && i < data + (fieldSize / 4)) {
          tileMap[index++] = tiles[i];
        }
        else if (i == data + (fieldSize / 4)) {
          data += 52;
          if (i == data) {
            tileMap[index++] = tiles[i];
          }
        }
      }
    return true;
  }

  /**
   * Fires a shell by the slot number, using the direction and source coordinates.
   *
   * @param slot shell slot
   * @param direction direction
   * @param x source X coordinate
   * @param y source Y coordinate
   * @param gun_width gun width
   */
  void fireShell(int slot, int direction, int x, int y, int gun_width) {
    // A slot whose shell is still alive ignores the request.
    if (shells[slot].alive == false) {
      shellActive[slot] = true;
      shells[slot].alive = true;
      // Only the facing bits are kept. A facing of 0 is treated as 3 (up).
      shells[slot].direction = direction & 15;
      if (shells[slot].direction == 0) {
        shells[slot].direction = 3;
      }
      switch (shells[slot].direction) {
        case 1:
          shells[slot].posY = y + gun_width;
          shotFired = true;
          // The shell starts beside the gun, offset along the other axis by gun_width, and is
          // clamped so it starts at least 2 px inside the left or top edge and no closer than 10
          // px to the right or bottom edge.
          if (x > originX + 2) {
            shells[slot].posX = x;
          }
          else {
            shells[slot].posX = originX + 2;
          }
          break;
        case 2:
          shells[slot].posY = y + gun_width;
          shotFired = true;
          if (x < originX + fieldSize - 18) {
            shells[slot].posX = x + 6;
          }
          else {
            shells[slot].posX = originX + fieldSize - 10;
          }
          break;
        case 3:
          shells[slot].posX = x + gun_width;
          shotFired = true;
          if (y > originY + 2) {
            shells[slot].posY = y;
          }
          else {
            shells[slot].posY = originY + 2;
          }
          break;
        case 4:
          shells[slot].posX = x + gun_width;
          shotFired = true;
          if (y < originY + fieldHeight - 18) {
            shells[slot].posY = y + 6;
          }
          else {
            shells[slot].posY = originY + fieldHeight - 10;
          }
          break;
      }
    }
  }

  public void setCommandListener(CommandListener l) {
    super.setCommandListener(l);
    // The listener is kept in a field so the animation phases can call it directly.
    commandListener = l;
  }

  public Screen createResultScreen() {
    String info = "Result";
    choiceGroup = new ChoiceGroup("Your choice", Choice.EXCLUSIVE);
    resultForm = new Form(null);
    // The first choice depends on the outcome: "Next Level" below level 20, "Play Again" after
    // winning level 20, otherwise "Try Again". The menu and quit choices always follow it.
    if(won){
      if(level < 20)
        choiceGroup.append("Next Level", null);
      else
        choiceGroup.append("Play Again", null);
    } else
      choiceGroup.append("Try Again", null);
    choiceGroup.append("Back to Menu", null);
    choiceGroup.append("Quit", null);
    if(won) info = "You Win!";
    if(lost) info = "You lose!";
    resultForm.append(choiceGroup);
    resultForm.setTitle(info);

    return resultForm;
  }

  void startLevel(int level) {
    needsRedraw = true;
    won = false;
    lost = false;

    enemyCount = 3;
    shellCount = 3;

    // The number of enemies to destroy grows with the level: level 4 needs 3 + 12 = 15.
    enemiesLeft = (3 + level * 3);

    /* load map design and prepare game images */
    try {
      tilesImage = Image.createImage("/tiles.png");

      // Each tile is cut by drawing the sheet at a negative offset into a blank image. The four
      // 8x8 tiles come from (0,0), (8,0), (0,8) and (8,8), and the 16x16 tile comes from (16,0).
      tileEmpty = Image.createImage(8, 8);
      scratchGraphics = tileEmpty.getGraphics();
      scratchGraphics.drawImage(tilesImage, 0, 0, Graphics.TOP | Graphics.LEFT);

      tileBrickLeft = Image.createImage(8, 8);
      scratchGraphics = tileBrickLeft.getGraphics();
      scratchGraphics.drawImage(tilesImage, -8, 0, Graphics.TOP | Graphics.LEFT);

      tileBrickRight = Image.createImage(8, 8);
      scratchGraphics = tileBrickRight.getGraphics();
      scratchGraphics.drawImage(tilesImage, 0, -8, Graphics.TOP | Graphics.LEFT);

      tileBrickBottom = Image.createImage(8, 8);
      scratchGraphics = tileBrickBottom.getGraphics();
      scratchGraphics.drawImage(tilesImage, -8, -8, Graphics.TOP | Graphics.LEFT);

      tileWide = Image.createImage(16, 16);
      scratchGraphics = tileWide.getGraphics();
      scratchGraphics.drawImage(tilesImage, -16, 0, Graphics.TOP | Graphics.LEFT);

      // The field is centered, leaving room for one tank-sized column to its right in landscape or
      // one tank-sized row below it in portrait for the status icons.
      if (width > height) {
        originX = (width - fieldSize - player.tankWidth) / 2;
        originY = (height - fieldHeight) / 2;
      }
      else {
        originX = (width - fieldSize) / 2;
        originY = (height - fieldHeight - player.tankHeight) / 2;
      }

      // Columns are cropped evenly from both sides and rows only from the top, in 4 px map cells.
      // For fieldSize 176 this gives offsets of 4 and 8. loadMap reads these offsets, so they must
      // be set before it runs.
      columnOffset = ((208 - fieldSize) / 2) / 4;
      rowOffset = (208 - fieldHeight) / 4;

      titleImage = Image.createImage("/tanks.png");
      // Each icon is the quarter-width frame starting at half the width of its sheet.
      logoImage = Image.createImage(titleImage.getWidth() / 4, titleImage.getHeight());
      scratchGraphics = logoImage.getGraphics();
      scratchGraphics.drawImage(titleImage, -titleImage.getWidth() / 2, 0, Graphics.TOP | Graphics.LEFT);

      titleImage = Image.createImage("/tank_enemy.png");
      bannerImage = Image.createImage(titleImage.getWidth() / 4, titleImage.getHeight());
      scratchGraphics = bannerImage.getGraphics();
      scratchGraphics.drawImage(titleImage, -titleImage.getWidth() / 2, 0, Graphics.TOP | Graphics.LEFT);

      scratchGraphics = null;
      titleImage = null; //release the memory
    }
    catch (Exception ex) {
      System.out.println(ex);
    }

    // loadMap reads the field this.level, not the parameter. Both match when startLevel is called
    // from newGame.
    if (!loadMap(this.level)) {
      this.level = 1;
      loadMap(this.level);
    }

    for (int i = 0; i < enemyCount; i++) {
      enemyAlive[i] = true;
      enemies[i].alive = true;
      enemies[i].hasShell = false;
    }
    for (int i = 0; i < shellCount; i++) {
      shellActive[i] = false;
      shells[i].alive = false;
      shells[i].exploded = false;
    }
    /* top middle */  
    enemies[0].posX = originX + (fieldSize - enemies[0].width) / 2;
    enemies[0].posY = originY + 2;
    enemies[0].spawnDelay = 30;
    /* top left */
    enemies[1].posX = originX + 2;
    enemies[1].posY = originY + 2;
    enemies[1].spawnDelay = 50;
    /* top right */
    enemies[2].posX = originX + fieldSize - enemies[2].width - 2;
    enemies[2].posY = originY + 2;
    enemies[2].spawnDelay = 40;

    //clean up the top
    for (int i = 0; i < 4; i++) {
      tileMap[0 + i * (fieldSize / 4)] = 0;
      tileMap[1 + i * (fieldSize / 4)] = 0;
      tileMap[2 + i * (fieldSize / 4)] = 0;
      tileMap[3 + i * (fieldSize / 4)] = 0;
      tileMap[(fieldSize / 4 - 1) / 2 - 1 + i * (fieldSize / 4)] = 0;
      tileMap[(fieldSize / 4 - 1) / 2 - 0 + i * (fieldSize / 4)] = 0;
      tileMap[(fieldSize / 4 - 1) / 2 + 1 + i * (fieldSize / 4)] = 0;
      tileMap[(fieldSize / 4 - 1) / 2 + 2 + i * (fieldSize / 4)] = 0;
      tileMap[fieldSize / 4 - 1 + i * (fieldSize / 4)] = 0;
      tileMap[fieldSize / 4 - 2 + i * (fieldSize / 4)] = 0;
      tileMap[fieldSize / 4 - 3 + i * (fieldSize / 4)] = 0;
      tileMap[fieldSize / 4 - 4 + i * (fieldSize / 4)] = 0;
    }

    // An extra life is given on every third level.
    if (this.level % 3 == 0) {
      playerLives++;
    }
    // The player starts at the bottom, left of center. hitState 0 with 40 frames is set, facing up
    // with no key held.
    player.posX = originX + fieldSize / 2 - 16 - player.tankWidth - 2;
    player.posY = originY + fieldHeight - player.tankHeight - 2;
    player.hitState = 0;
    player.stateFrames = 40;
    player.direction = 3;
    player.firing = false;

    showingStage = true;
  }

  void onIdle() {
  }

  boolean isPaused() {
    return paused;
  }

  void pauseGame() {
    if (paused == false) {
      paused = true;
      // Dropping the reference makes the run loop exit at its next check. The repaint below
      // happens without the loop.
      thread = null;
    }
    needsRedraw = true;
    repaint();
  }

  void resumeGame() {
    if (paused) {
      paused = false;
      // Showing the canvas and starting a new thread always happen here. Replacing the reference
      // stops any older loop at its next check.
      display.setCurrent(this);
    }
    else {
      needsRedraw = true;
      display.setCurrent(this);
      repaint();
    }
    thread = new Thread(this);
    thread.start();
  }

  void newGame() {
    // newGame skips the intro and battle-start animations and starts play directly. The ticks are
    // zeroed after startLevel so the stage card shows for a full two ticks.
    state = 3;
    phase = 1;
    startLevel(level);
    display.setCurrent(this);
    repaint();
    tickTask.ticks = 0;
    thread = new Thread(this);
    thread.start();
  }
}
