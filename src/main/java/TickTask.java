import java.util.TimerTask;

/**
 * Counts the seconds of the one-second timer that TankCanvas schedules; the sequences read and
 * reset ticks.
 */
class TickTask extends TimerTask {
  int ticks = 0;

  public void run() {
    // Runs on the timer's thread, once a second.
    ticks++;
  }
}
