import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An enemy tank. It waits spawnDelay frames, then roams, turning at bricks and edges and now and
 * then besides, and fires whenever its last shell has ended and an enemy shell slot is free.
 */
class EnemyTank {
  /**
   * Shared by all enemies; the tests seed it so that roaming repeats.
   */
  static Random random = new Random();
  int posX, posY;
  int width, height;
  int direction = 4;  /* 1 left, 2 right, 3 up, 4 down */
  boolean alive;
  int spawnDelay;
  boolean hasShell;
  int shellSlot;
  int speed = 1;
  Image frames[];

  EnemyTank() {
    frames = PlayerTank.loadFrames("/tank_enemy.png");
    width = frames[0].getWidth();
    height = frames[0].getHeight();
  }

  /**
   * Whether this tank and a tank of the same size at (x, y) overlap; touching edges do not count.
   */
  boolean overlaps(int x, int y) {
    return posX < x + width && posX + width > x && posY < y + height && posY + height > y;
  }

  void draw(Graphics g) {
    if (spawnDelay > 0) {
      spawnDelay--;
      return;
    }
    g.setColor(0);
    int x = posX + PlayerTank.STEP_X[direction] * speed;
    int y = posY + PlayerTank.STEP_Y[direction] * speed;
    // Turns when blocked, or by chance on one frame in 64. From 4, (4 + 0..2) % 4 + 1 gives 1, 2
    // or 3, never 4.
    if (PlayerTank.blocked(x, y, width, height) || random.nextInt(64) == 0) {
      // Turn to one of the three other directions.
      direction = (direction + random.nextInt(3)) % 4 + 1;
    }
    else {
      // Colour 0 paints over the old place; a tank that turns stays put.
      g.fillRect(posX, posY, width, height);
      posX = x;
      posY = y;
    }
    g.drawImage(frames[direction - 1], posX, posY, Graphics.TOP | Graphics.LEFT);

    // Enemies take slots from 1 up, never slot 0.
    for (int i = 1; i < Tank.canvas.shellCount && hasShell == false; i++) {
      if (Tank.canvas.shellActive[i] == false) {
        Tank.canvas.fireShell(i, direction, posX, posY, 3);
        hasShell = true;
        shellSlot = i;
      }
    }
  }
}
