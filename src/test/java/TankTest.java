import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Plays Tank in MicroEmulator's headless phone (the large device) and reads its screen. The game
 * tests pause the MIDlet's repaint thread and step the frames themselves.
 */
public class TankTest {
  static final int TOP = 27;  /* the large device shows the canvas from this row of its screen */
  static final int PLAYER = 0x00c000, ENEMY = 0xc00000, BRICK = 0xb04000, BASE = 0x4040ff, SHELL = 0xffff00;
  Tank tank;
  TankCanvas canvas;

  @Before
  public void start() {
    // Each test starts a fresh MIDlet on the large device.
    Headless.main(new String[] {"--usesystemclassloader", "--device", "org/microemu/device/large/device.xml", "Tank"});
    tank = (Tank) MIDletBridge.getCurrentMIDlet();
    canvas = Tank.canvas;
  }

  @After
  public void stop() {
    // Resume before destroying, as the game tests leave the MIDlet paused.
    tank.startApp();
    tank.destroyApp(true);
  }

  /** Starts the level as the MIDlet does, then takes over the frames. */
  void play(int level) throws Exception {
    // A fixed seed makes enemy turns, and so the asserted positions, the same every run.
    EnemyTank.random = new Random(1);
    canvas.level = level;
    canvas.newGame();
    pause();
    canvas.tickTask.ticks = 2;  /* the stage banner has had its two seconds */
    frames(1);
  }

  /** The phone resumes and pauses the MIDlet: its repaint thread ends. */
  void pause() throws Exception {
    tank.startApp();
    tank.pauseApp();
    // Gives the repaint thread time to end, so that only frames() draws from here on.
    Thread.sleep(200);
  }

  void frames(int n) {
    for (int i = 0; i < n; i++) {
      canvas.repaint();
      // serviceRepaints waits until the frame has been painted, so each pass is exactly one frame.
      canvas.serviceRepaints();
    }
  }

  void key(int action, boolean pressed) {
    if (pressed) canvas.keyPressed(canvas.getKeyCode(action));
    else canvas.keyReleased(canvas.getKeyCode(action));
  }

  /** A pixel of the canvas, as the phone's screen shows it. */
  int pixel(int x, int y) {
    int rgb[] = new int[1];
    DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(rgb, 0, 1, x, y + TOP, 1, 1);
    // Drops the alpha byte so colours compare as 0xRRGGBB.
    return rgb[0] & 0xffffff;
  }

  /** The box {left, top, right, bottom, pixels} of a colour in the field, relative to its origin. */
  int[] find(int colour) {
    // A colour that is absent leaves this box, with a pixel count of 0.
    int box[] = {999, 999, -1, -1, 0};
    for (int y = 0; y < canvas.fieldHeight; y++) {
      for (int x = 0; x < canvas.fieldSize; x++) {
        if (pixel(canvas.originX + x, canvas.originY + y) == colour) {
          // A 12 by 12 tank gives a box 11 wide and 11 high with 144 pixels.
          box = new int[] {Math.min(box[0], x), Math.min(box[1], y), Math.max(box[2], x), Math.max(box[3], y), box[4] + 1};
        }
      }
    }
    return box;
  }

  Object field(String name) throws Exception {
    // getDeclaredField with setAccessible reads the field whatever its access.
    java.lang.reflect.Field f = TankCanvas.class.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(canvas);
  }

  PlayerTank player() throws Exception {
    return (PlayerTank) field("player");
  }

  EnemyTank enemy(int i) throws Exception {
    return ((EnemyTank[]) field("enemies"))[i];
  }

  void holdEnemies() throws Exception {
    // This is far more frames than any test steps, so these enemies never appear.
    for (int i = 0; i < 3; i++) enemy(i).spawnDelay = 1000000;
  }

  /** Steps the frames until the result form shows; returns its title and first choice. */
  String result() throws Exception {
    for (int i = 0; i < 300 && !(tank.display.getCurrent() instanceof Form); i++) {
      frames(1);
      // Lets the display switch to the form, which setCurrent may do later.
      Thread.sleep(1);
    }
    return ((Form) tank.display.getCurrent()).getTitle() + " " + canvas.choiceGroup.getString(0);
  }

  void assertPlaying(int level, int lives) {
    assertEquals(3, canvas.state);
    assertEquals(level, canvas.level);
    assertEquals(lives, canvas.playerLives);
  }

  void choose(int item) {
    canvas.choiceGroup.setSelectedIndex(item, true);
    // The current screen is the form, so Tank takes its else branch.
    tank.commandAction(tank.okCommand, tank.display.getCurrent());
  }

  @Test(timeout = 60000)
  public void startPlaysIntroAndBattleStartIntoStage1() throws Exception {
    // The centre of the screen shows the logo, the title, the enemy tank, then the player's tank.
    ArrayList<Integer> seen = new ArrayList<Integer>();
    while (canvas.state != 3 || canvas.tickTask.ticks < 3) {
      int centre = pixel(120, 133);
      // Only changes of colour are kept, so the list shows the order of the screens.
      if (seen.isEmpty() || seen.get(seen.size() - 1) != centre) seen.add(centre);
      Thread.sleep(5);
    }
    int logo = seen.indexOf(0x0040a0), title = seen.indexOf(0xa07800), enemy = seen.indexOf(0x800000), player = seen.indexOf(0x008000);
    assertTrue(seen.toString(), 0 <= logo && logo < title && title < enemy && enemy < player);
    pause();
    frames(1);
    assertEquals(1, canvas.level);
    int x = canvas.originX, y = canvas.originY;
    assertEquals(BASE, pixel(x + 100, y + 200));  /* the base, from tank_map.1 */
    assertEquals(BRICK, pixel(x + 76, y + 164));   /* the wall of row 20 */
    assertEquals(PLAYER, pixel(x + 80, y + 200));  /* the player at its start */
    assertEquals(PLAYER, pixel(x + 4, y + 212));   /* status: lives */
    assertEquals(ENEMY, pixel(x + 108, y + 212));  /* status: enemies left */
  }

  @Test
  public void arrowKeysMoveTheTankUntilBricksOrTheEdge() throws Exception {
    play(1);
    holdEnemies();
    assertArrayEquals(new int[] {74, 194, 85, 205, 144}, find(PLAYER));
    key(Canvas.UP, true);
    frames(30);
    // Thirteen frames at 2 pixels reach the wall, 194 - 26 = 168; the rest are blocked.
    assertArrayEquals(new int[] {74, 168, 85, 179, 144}, find(PLAYER));  /* under the wall of row 20 */
    key(Canvas.UP, false);
    key(Canvas.LEFT, true);
    frames(3);
    key(Canvas.LEFT, false);
    frames(5);
    assertArrayEquals(new int[] {68, 168, 79, 179, 144}, find(PLAYER));  /* stopped on release */
    key(Canvas.LEFT, true);
    frames(50);
    assertArrayEquals(new int[] {0, 168, 11, 179, 144}, find(PLAYER));   /* at the field's edge */
  }

  @Test
  public void fireSendsOneShellAtATimeThatBreaksBricks() throws Exception {
    play(1);
    holdEnemies();
    // Row 41, column 19 of the 52-cell rows: the cell at pixel (76, 164).
    int cell = 41 * 52 + 19;  /* the lowest cells of the wall above the player */
    assertEquals(1, canvas.tileMap[cell]);
    key(Canvas.FIRE, true);
    frames(2);
    // A second press while the first shell flies adds no second shell.
    key(Canvas.FIRE, true);
    frames(1);
    assertEquals(36, find(SHELL)[4]);  /* one 6x6 shell */
    frames(10);
    assertEquals(0, canvas.tileMap[cell]);
    assertEquals(0, pixel(canvas.originX + 19 * 4, canvas.originY + 41 * 4));
    assertEquals(BRICK, pixel(canvas.originX + 19 * 4, canvas.originY + 40 * 4));
    // At the field's left and top edges the shell breaks the bricks it meets, and no others.
    PlayerTank player = player();
    player.posX = canvas.originX;
    player.posY = canvas.originY + 168;
    // 40 * 52 + 51 lies just before 41 * 52 in the array, so a shell at the left edge that reached
    // column -1 would hit it.
    canvas.tileMap[41 * 52] = canvas.tileMap[40 * 52 + 51] = 1;
    key(Canvas.FIRE, true);
    frames(10);
    assertEquals(0, canvas.tileMap[41 * 52]);
    assertEquals(1, canvas.tileMap[40 * 52 + 51]);
    player.posX = canvas.originX + 60;
    player.posY = canvas.originY;
    player.direction = 1;
    canvas.tileMap[13] = 1;
    key(Canvas.FIRE, true);
    frames(10);
    assertEquals(0, canvas.tileMap[13]);
  }

  @Test
  public void shellOnTheBaseLosesTheGame() throws Exception {
    play(1);
    holdEnemies();
    key(Canvas.RIGHT, true);  /* the base's wall stops the tank */
    for (int i = 0; i < 100 && !canvas.lost; i++) {
      key(Canvas.FIRE, true);
      frames(1);
    }
    assertTrue(canvas.lost);
    assertEquals("You lose! Try Again", result());
  }

  @Test
  public void hitsCostLivesUntilTheLastLosesTheGame() throws Exception {
    play(1);
    holdEnemies();
    canvas.playerLives = 2;
    // The 40-frame start shield ends on the 41st frame.
    frames(41);  /* the start's shield is over */
    PlayerTank player = player();
    key(Canvas.UP, true);  /* away from the start, to see it come back */
    frames(2);
    // Sixteen pixels above, heading down (4), in slot 1 as an enemy shell.
    canvas.fireShell(1, 4, player.posX, player.posY - 16, 3);  /* an enemy shell from above */
    frames(3);
    assertEquals(7, player.hitState);
    frames(10);
    assertEquals(1, canvas.playerLives);
    assertEquals(0, player.hitState);
    assertArrayEquals(new int[] {74, 194, 85, 205, 144}, find(PLAYER));  /* back at the start */
    frames(41);
    EnemyTank enemy = enemy(0);
    enemy.posX = player.posX;
    // Eight pixels above a 12-pixel tank, so the two overlap by 4.
    enemy.posY = player.posY - 8;
    enemy.direction = 1;
    enemy.spawnDelay = 0;
    frames(1);
    assertEquals(7, player.hitState);
    assertEquals("You lose! Try Again", result());
    assertEquals(0, canvas.playerLives);
  }

  @Test
  public void enemiesAppearAfterTheirDelaysAndRoam() throws Exception {
    play(1);
    frames(29);
    assertEquals(0, find(ENEMY)[4]);
    frames(2);
    assertArrayEquals(new int[] {98, 4, 109, 15}, Arrays.copyOf(find(ENEMY), 4));  /* the first, top middle */
    frames(20);
    int[] all = find(ENEMY);
    assertTrue(all[0] < 14 && all[2] > 194);  /* then the top corners */
    assertTrue(canvas.shellActive[1] && canvas.shellActive[2]);  /* and they shoot */
    int x = enemy(0).posX, y = enemy(0).posY;
    frames(10);
    assertTrue(x != enemy(0).posX || y != enemy(0).posY);
  }

  @Test
  public void enemiesTurnAtEdgesBricksAndEachOther() throws Exception {
    play(1);
    EnemyTank edge = enemy(0), brick = enemy(1), other = enemy(2);
    edge.posX = canvas.originX;
    edge.posY = canvas.originY + 100;
    edge.direction = 1;
    brick.posX = canvas.originX + 48;
    brick.posY = canvas.originY + 20;  /* on the wall of row 4 */
    brick.direction = 4;
    other.posX = brick.posX + 8;
    other.posY = brick.posY - 20;
    other.direction = 4;
    for (int i = 0; i < 3; i++) enemy(i).spawnDelay = 0;
    frames(1);
    assertEquals(canvas.originX, edge.posX);
    assertTrue(edge.direction != 1);
    assertEquals(canvas.originY + 20, brick.posY);
    assertTrue(brick.direction != 4);
    other.direction = 4;
    brick.direction = 3;
    // Eleven pixels below a 12-pixel tank, so they overlap by one pixel.
    brick.posY = other.posY + 11;
    frames(1);
    assertEquals(3, other.direction);  /* both turned back */
    assertEquals(4, brick.direction);
  }

  @Test
  public void enemyShellsBreakBricks() throws Exception {
    play(1);
    holdEnemies();
    EnemyTank enemy = enemy(1);
    enemy.posX = canvas.originX + 48;
    enemy.posY = canvas.originY + 4;
    enemy.direction = 4;
    enemy.spawnDelay = 0;
    // Row 8, column 13: the cell at pixel (52, 32), in the enemy's path downward.
    int cell = 8 * 52 + 13;  /* the top of the wall of row 4 */
    assertEquals(1, canvas.tileMap[cell]);
    frames(6);
    assertEquals(0, canvas.tileMap[cell]);
  }

  @Test
  public void playerShellDestroysEnemiesUntilTheLastWins() throws Exception {
    play(1);
    holdEnemies();
    EnemyTank enemy = enemy(0);
    for (int left = 6; left > 0; left = canvas.enemiesLeft) {
      // Jumps to the last enemy after the first kill, so the loop runs twice.
      if (left == 5) canvas.enemiesLeft = left = 1;  /* the others are gone */
      frames(12);
      enemy.posX = player().posX;
      enemy.posY = player().posY - 14;
      enemy.direction = 1;
      enemy.spawnDelay = 0;
      key(Canvas.FIRE, true);
      frames(2);
      assertEquals(left - 1, canvas.enemiesLeft);
      if (left == 6) {
        frames(1);  /* a new one comes in at the top */
        assertEquals(canvas.originY + 2, enemy.posY);
        assertTrue(canvas.enemyAlive[0]);
      }
    }
    assertEquals("You Win! Next Level", result());
  }

  @Test
  public void endedShellsAndDestroyedEnemiesNoLongerCollide() throws Exception {
    play(1);
    holdEnemies();
    frames(41);
    key(Canvas.FIRE, true);  /* the player's shell ends at the wall above, at y 170 */
    frames(15);
    canvas.fireShell(1, 2, canvas.originX + 20, canvas.originY + 167, 3);  /* an enemy shell along y 170 */
    frames(20);
    assertTrue(canvas.shellActive[1]);
    canvas.enemiesLeft = 2;  /* none are left to come in */
    EnemyTank dead = enemy(0), other = enemy(1);
    dead.posX = player().posX;
    dead.posY = player().posY - 14;
    dead.direction = 1;
    dead.spawnDelay = 0;
    key(Canvas.FIRE, true);
    frames(2);
    assertEquals(1, canvas.enemiesLeft);
    // Two pixels from the destroyed enemy: if that one still counted, the two would overlap and
    // this one would turn.
    other.posX = dead.posX + 2;
    other.posY = dead.posY;
    other.direction = 1;
    other.spawnDelay = 0;
    frames(1);
    assertEquals(1, other.direction);
  }

  @Test
  public void nextLevelGoesOnWithTheLivesKeptAndEveryThirdAddsOne() throws Exception {
    play(2);
    // Cell row 32, column 18 is block (16, 9) of 8-pixel blocks, two cells each way.
    assertEquals(0, canvas.tileMap[32 * 52 + 18]);  /* tank_map.2 opens row 16 at block 9 */
    canvas.playerLives = 2;
    canvas.won = true;
    assertEquals("You Win! Next Level", result());
    choose(0);
    assertPlaying(3, 3);  /* the lives kept, and one more on level 3 */
    assertEquals(1, canvas.tileMap[32 * 52 + 18]);  /* tank_map.3 does not */
  }

  @Test
  public void tryAgainRestartsTheLevelWithThreeLives() throws Exception {
    play(4);
    canvas.playerLives = 0;
    canvas.lost = true;
    assertEquals("You lose! Try Again", result());
    choose(0);
    assertPlaying(4, 3);
  }

  @Test
  public void backToMenuShowsTheMenuWhoseNewGameStartsLevel1() throws Exception {
    play(2);
    canvas.lost = true;
    result();
    choose(1);
    List menu = tank.menu;
    while (tank.display.getCurrent() != menu) Thread.sleep(5);
    assertEquals("New Game", menu.getString(0));
    menu.setSelectedIndex(0, true);
    tank.commandAction(List.SELECT_COMMAND, menu);
    assertPlaying(1, 3);
  }

  @Test
  public void quitOnTheFormOrTheMenuEndsTheMidlet() throws Exception {
    for (int menu = 0; menu < 2; menu++) {
      play(1);
      canvas.lost = true;
      result();
      if (menu == 1) {
        choose(1);
        tank.menu.setSelectedIndex(1, true);
        tank.commandAction(List.SELECT_COMMAND, tank.menu);
      }
      else {
        choose(2);
      }
      assertNotSame(tank, MIDletBridge.getCurrentMIDlet());
      // A new MIDlet for the next round and for stop().
      start();
    }
  }

  @Test
  public void winningLevel20ShowsTheMedalThenPlayAgain() throws Exception {
    play(20);
    canvas.won = true;
    while (canvas.state != 4 || canvas.phase != 2) frames(1);
    canvas.tickTask.ticks = 2;
    frames(2);
    assertEquals(0xffd700, pixel(120, 133));  /* "You are a HERO!" under the medal */
    canvas.tickTask.ticks = 2;
    assertEquals("You Win! Play Again", result());
    choose(0);
    assertPlaying(1, 3);
  }

  @Test
  public void aLevelWithoutAMapStartsLevel1() throws Exception {
    // With no map for level 21, play falls back to level 1 with three lives.
    play(21);
    assertPlaying(1, 3);
  }
}
