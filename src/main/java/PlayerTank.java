import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The player's tank. TankCanvas steers it through direction, fires its shell and sets hitState 7
 * when it is hit; draw moves it, runs its start and its explosion, and draws it. The frames, the
 * steps and the map test are shared with EnemyTank.
 */
class PlayerTank {
  // Steps of one pixel for the directions 1 left, 2 right, 3 up, 4 down.
  static final int STEP_X[] = {0, -1, 1, 0, 0},
                   STEP_Y[] = {0, 0, 0, -1, 1};

  int posX, posY;
  int tankWidth, tankHeight;
  int direction;  /* facing in the low four bits; 0x10 while a direction key is held */
  boolean firing;
  int fireDelay;
  int hitState;  /* 0 starting, 1 in play, 7 exploding */
  int stateFrames;  /* frames left to start or to explode */
  /**
   * Two pixels a frame. A blocked step is not shortened, so a one-pixel gap to a wall stays open.
   */
  int speed = 2;
  Image frames[];
  Image explosionImage;

  PlayerTank() {
    frames = loadFrames("/tanks.png");
    tankWidth = frames[0].getWidth();
    tankHeight = frames[0].getHeight();
    try {
      explosionImage = Image.createImage("/explode_s.png");
    } catch (Exception e) {
      System.out.println(e);
    }
  }

  /**
   * Cuts a strip of four frames, left, right, up, down, as Bullet cuts bullet.png.
   */
  static Image[] loadFrames(String name) {
    Image frames[] = new Image[4];
    try {
      Image strip = Image.createImage(name);
      for (int i = 0; i < 4; i++) {
        // Each frame is a quarter of the strip: a 48-pixel strip gives 12-pixel frames.
        frames[i] = Image.createImage(strip.getWidth() / 4, strip.getHeight());
        frames[i].getGraphics().drawImage(strip, -i * strip.getWidth() / 4, 0, Graphics.TOP | Graphics.LEFT);
      }
    } catch (Exception e) {
      // On failure the exception is printed and the frames not yet cut stay null.
      System.out.println(e);
    }
    return frames;
  }

  /**
   * Whether a w x h tank at screen position (x, y) would stand outside the field or on a non-zero
   * map cell.
   */
  static boolean blocked(int x, int y, int w, int h) {
    TankCanvas canvas = Tank.canvas;
    x -= canvas.originX;
    y -= canvas.originY;
    // The edge test comes first, so the cell loop never indexes with a negative or off-field
    // coordinate.
    if (x < 0 || y < 0 || x + w > canvas.fieldSize || y + h > canvas.fieldHeight) {
      return true;
    }
    // Map cells are 4 pixels square: a 12-pixel tank at y 168 covers rows 42 to 44.
    for (int row = y / 4; row <= (y + h - 1) / 4; row++) {
      for (int col = x / 4; col <= (x + w - 1) / 4; col++) {
        if (canvas.tileMap[row * (canvas.fieldSize / 4) + col] != 0) {
          return true;
        }
      }
    }
    return false;
  }

  void draw(Graphics g) {
    g.setColor(0);
    if (hitState == 7) {
      g.drawImage(explosionImage, posX, posY, Graphics.TOP | Graphics.LEFT);
      if (stateFrames > 0) {
        stateFrames--;
        return;
      }
      g.fillRect(posX, posY, explosionImage.getWidth(), explosionImage.getHeight());
      Tank.canvas.playerLives--;
      if (Tank.canvas.playerLives == 0) {
        Tank.canvas.lost = true;
        return;
      }
      // Start again where startLevel puts the tank.
      posX = Tank.canvas.originX + Tank.canvas.fieldSize / 2 - 16 - tankWidth - 2;
      // In the tests' 208 by 208 field with a 12-pixel tank this is (74, 194).
      posY = Tank.canvas.originY + Tank.canvas.fieldHeight - tankHeight - 2;
      hitState = 0;
      // The count starts falling in this same frame, so hitState becomes 1 on the 41st draw.
      stateFrames = 40;
      direction = 3;
    }
    // A new start shields the tank until stateFrames runs out.
    if (hitState == 0) {
      if (stateFrames > 0) {
        stateFrames--;
      }
      else {
        hitState = 1;
      }
    }
    if ((direction & 0x10) != 0) {
      int x = posX + STEP_X[direction & 0xf] * speed;
      int y = posY + STEP_Y[direction & 0xf] * speed;
      if (!blocked(x, y, tankWidth, tankHeight)) {
        g.fillRect(posX, posY, tankWidth, tankHeight);
        posX = x;
        posY = y;
      }
    }
    // The facing must be 1 to 4 here, or the index falls outside frames.
    g.drawImage(frames[(direction & 0xf) - 1], posX, posY, Graphics.TOP | Graphics.LEFT);
  }
}
