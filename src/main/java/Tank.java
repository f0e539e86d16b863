import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: it shows the canvas, and moves from one screen to the next when the canvas sends
 * SELECT_COMMAND or a choice is made on the result form or the menu.
 */
public class Tank extends MIDlet implements CommandListener {
  /**
   * The tanks reach the canvas through this field.
   */
  static TankCanvas canvas;
  Display display;
  Command okCommand = new Command("OK", Command.OK, 1);
  List menu;

  public Tank() {
    display = Display.getDisplay(this);
    canvas = new TankCanvas(display);
    canvas.setCommandListener(this);
  }

  public void startApp() {
    canvas.resumeGame();
  }

  public void pauseApp() {
    canvas.pauseGame();
  }

  public void destroyApp(boolean unconditional) {
    canvas.pauseGame();
    canvas.timer.cancel();
  }

  /**
   * Starts the level with the given lives.
   */
  void play(int level, int lives) {
    canvas.level = level;
    canvas.playerLives = lives;
    canvas.newGame();
  }

  public void commandAction(Command c, Displayable d) {
    if (d == canvas) {
      // The canvas sends SELECT_COMMAND when the battle start ends (state 2) and when the result
      // sequence ends (state 4).
      if (canvas.state == 2) {
        canvas.newGame();
      }
      else if (canvas.state == 4) {
        Screen result = canvas.createResultScreen();
        result.addCommand(okCommand);
        result.setCommandListener(this);
        display.setCurrent(result);
      }
    }
    else if (d == menu) {
      // Index 0 is New Game; any other index is Quit.
      if (menu.getSelectedIndex() == 0) {
        play(1, 3);
      }
      else {
        // notifyDestroyed does not call destroyApp, so the timer is cancelled first.
        destroyApp(true);
        notifyDestroyed();
      }
    }
    else {
      // Any other screen is the result form. Its choices are continue, back to menu and quit.
      switch (canvas.choiceGroup.getSelectedIndex()) {
        case 0:
          if (canvas.won == false) {
            play(canvas.level, 3);  /* Try Again */
          }
          else if (canvas.level < 20) {
            // The lives carry over, unlike Try Again.
            play(canvas.level + 1, canvas.playerLives);  /* Next Level */
          }
          else {
            play(1, 3);  /* Play Again */
          }
          break;
        case 1:
          // A new menu is built each time; the tests read it through this field.
          menu = new List("Tank", List.IMPLICIT);
          menu.append("New Game", null);
          menu.append("Quit", null);
          menu.setCommandListener(this);
          display.setCurrent(menu);
          break;
        case 2:
          destroyApp(true);
          notifyDestroyed();
          break;
      }
    }
  }
}
