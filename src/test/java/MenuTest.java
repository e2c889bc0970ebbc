import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The front end's screen paths, driven with keys through the real MIDlet. */
public class MenuTest {
  /**
   * Whatever the previous test left, each test starts on the main menu. States 5 and 8 are play,
   * which has to be quit first.
   */
  @Before
  public void mainMenu() throws Exception {
    Phone.start();
    int state = Phone.getInt("screenState");
    if (state == 5 || state == 8) {
      Phone.quitToMenu();
    }
    // State 2 is the menu state.
    Phone.waitFor(2, 5000);
    assertEquals(0, ((Integer) Phone.get(GameEngine.class, "screen")).intValue());
  }

  @Test
  public void startAgainAfterPauseShowsTheSameCanvas() throws Exception {
    FIFA2005 midlet = Phone.start();
    Displayable canvas = Display.getDisplay(midlet).getCurrent();
    assertTrue(canvas instanceof GameCanvas);
    // Pause and start are called as the platform would call them. The sleep lets any queued show
    // or hide of the canvas run before the check.
    MIDletBridge.getMIDletAccess(midlet).pauseApp();
    MIDletBridge.getMIDletAccess(midlet).startApp();
    Thread.sleep(200);
    assertSame(canvas, Display.getDisplay(midlet).getCurrent());
    // The game still answers keys.
    Phone.press(Phone.DOWN);
    assertEquals(1, ((Integer) Phone.get(GameEngine.class, "cursor")).intValue());
    // The cursor goes back to row 0, where the later tests' key paths begin.
    Phone.press(Phone.UP);
  }

  @Test
  public void optionsChangeWhatTheyName() throws Exception {
    int difficulty = GameEngine.difficulty;
    int length = GameEngine.matchLength;
    int sound = GameEngine.soundEnabled;
    // FIRE on the Difficulty row acts like right.
    Phone.choose(3, 0);
    assertEquals((difficulty + 1) % 3, GameEngine.difficulty);
    Phone.press(Phone.LEFT);
    assertEquals(difficulty, GameEngine.difficulty);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.LEFT);
    // Left from v gives (v + 2) % 3.
    assertEquals((length + 2) % 3, GameEngine.matchLength);
    // Each change is undone so the shared static options stay as found.
    Phone.press(Phone.RIGHT);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    assertEquals(sound ^ 1, GameEngine.soundEnabled);
    Phone.press(Phone.FIRE);
    Phone.press(Phone.SOFT_RIGHT);
  }

  @Test
  public void matchStartsWithItsTeamsAndEndsOnTheResult() throws Exception {
    // Team 1 becomes team 1 and the opponent team 2, knockout is skipped, formation becomes 1,
    // then Start.
    Phone.press(Phone.FIRE);
    Phone.press(Phone.RIGHT);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.RIGHT);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.RIGHT);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    Phone.waitFor(5, 10000);
    assertEquals("BRA", new String(GameEngine.labels[0], 1, 3));
    assertEquals("CMR", new String(GameEngine.labels[1], 1, 3));
    assertEquals(1, GameCanvas.teamStats[0][1]);
    assertEquals(0, GameCanvas.teamStats[0][8] + GameCanvas.teamStats[1][8]);
    assertEquals("BRA PLAYER 1", new String(GameEngine.playerData[0], 0, 12));
    Phone.quitToMenu();
    assertEquals(0, ((Integer) Phone.get(GameEngine.class, "screen")).intValue());
  }

  @Test
  public void pauseAndHalfTimeShowTheirMenusAndResume() throws Exception {
    Phone.choose(0, 4);
    Phone.waitFor(5, 10000);
    // gameMode 12 is open play.
    Phone.waitUntil("gameMode", 12, Phone.FIRE, 20000);
    // The clock runs in open play (FIRE plays on at set pieces): a match minute passes in a few seconds.
    assertEquals(GameEngine.matchLength == 0 ? 2000 : GameEngine.matchLength == 1 ? 3333 : 6666, GameCanvas.msPerMinute);
    Phone.waitUntil("minute", Phone.getInt("minute") + 1, Phone.FIRE, 15000);

    // The soft key pauses: state 3 with mode 5, and Resume turns it into mode 3.
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitFor(3, 5000);
    assertEquals(5, GameCanvas.mode);
    Phone.press(Phone.FIRE);
    Phone.waitFor(5, 5000);
    assertEquals(3, GameCanvas.mode);

    // Half time: the clock is set to run out, the whistle screen shows, then the break menu.
    Phone.waitUntil("gameMode", 12, Phone.FIRE, 20000);
    long end = System.currentTimeMillis() + 15000;
    while (Phone.getInt("gameMode") != 4 && System.currentTimeMillis() < end) {
      if (Phone.getInt("gameMode") == 12) {
        // Backdating the clock by 45 match minutes makes the half run out on the next frame.
        Phone.set(GameCanvas.class, "clockStart", Integer.valueOf((int) System.currentTimeMillis() - 45 * GameCanvas.msPerMinute));
        Thread.sleep(20);
      } else {
        Phone.press(Phone.FIRE);
      }
    }
    assertEquals(4, Phone.getInt("gameMode"));
    Phone.waitFor(3, 10000);
    // After the whistle (gameMode 4), the break menu shows in mode 6 with the second half next.
    assertEquals(6, GameCanvas.mode);
    assertEquals(1, Phone.getInt("halfIndex"));
    Phone.press(Phone.FIRE);
    Phone.waitFor(5, 5000);
    Phone.quitToMenu();
  }

  @Test
  public void goalShowsItsMessageAndThenTheReplay() throws Exception {
    Phone.choose(0, 4);
    Phone.waitFor(5, 10000);
    Phone.waitUntil("gameMode", 12, Phone.FIRE, 20000);
    final int[] ball = (int[]) Phone.get(GameCanvas.class, "ballState");
    final int[][] teams = GameCanvas.teamStats;
    // Each step runs between two frames, so the game sees the whole set-up at once, and none after the goal.
    long end = System.currentTimeMillis() + 15000;
    int mode = 12;
    while (mode != -1 && System.currentTimeMillis() < end) {
      mode = Phone.betweenFrames(() -> {
        if (teams[0][8] + teams[1][8] != 0) {
          return -1;
        }
        if (Phone.getInt("gameMode") != 12) {
          return Phone.getInt("gameMode");
        }
        // A free ball, last played by the attacking side, rolling over the goal line between the posts.
        Phone.set(GameCanvas.class, "activeSide", Integer.valueOf(teams[0][6]));
        ball[14] = 0;
        ball[11] = 0;
        ball[0] = 48 << 16;
        ball[1] = 1 << 16;
        ball[2] = 0;
        ball[4] = -2 << 16;
        return 12;
      }).intValue();
      if (mode != 12 && mode != -1) {
        Phone.press(Phone.FIRE);
      }
      Thread.sleep(20);
    }
    assertEquals(1, teams[0][8] + teams[1][8]);
    // Counted as the attackers' goal, not an own goal.
    assertEquals(1, GameEngine.stats[4] + GameEngine.stats[5]);
    // The message band (ticks 10 to 35 of the goal mode), then the replay's overlay, each read from the frame that shows it.
    assertEquals(0, Phone.pixelWhen("messageShown", true, 2, 82));
    assertEquals(0xd02020, Phone.pixelWhen("replayState", (byte) 2, 88, 8));
    Phone.press(Phone.FIRE);
    Phone.quitToMenu();
  }

  @Test
  public void shootOutStartsForTwoPlayers() throws Exception {
    // Shoot-out row, then Players switched from 1 to 2, then Start.
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.RIGHT);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    Phone.waitFor(8, 10000);
    assertEquals(2, GameCanvas.playerCount);
    assertTrue(((Boolean) Phone.get(GameCanvas.class, "inShootout")).booleanValue());
    // While the first kick waits for its key, a floored player gets up when his stun runs out.
    Phone.waitUntil("gameMode", 19, 0, 10000);
    final int[] floored = GameCanvas.playerStates[1][5];
    Phone.betweenFrames(() -> Phone.call("applyAction", floored, GameCanvas.teamStats[1], 0, 0, 34));
    long end = System.currentTimeMillis() + 5000;
    while (Phone.betweenFrames(() -> floored[9]).intValue() == 34 && System.currentTimeMillis() < end) {
      Thread.sleep(20);
    }
    // floored[9] reads 34 while the player is down and 4 once he is up.
    assertEquals(4, floored[9]);
    Phone.quitToMenu();
  }

  @Test
  public void eachDrillStarts() throws Exception {
    for (int drill = 0; drill < 4; drill++) {
      // Training, then the drill's own row.
      Phone.choose(2, drill);
      Phone.waitFor(5, 10000);
      assertEquals(21, Phone.getInt("gameMode"));
      assertEquals(drill, GameCanvas.drill);
      // The clock starts once the runner heads down the poles, or once the ball is passed in keep-ball.
      // Keep-ball drops a pass made before it has picked a receiver, and a busy machine runs fewer
      // frames a hold, so the key is held again until the clock moves.
      int start = GameCanvas.elapsedTicks;
      long end = System.currentTimeMillis() + 10000;
      do {
        Phone.hold(drill == 3 ? Phone.FIRE : Phone.DOWN, 1500);
        Thread.sleep(500);
      } while (GameCanvas.elapsedTicks == start && System.currentTimeMillis() < end);
      assertTrue("drill " + drill, GameCanvas.elapsedTicks != start);
      Phone.quitToMenu();
    }
  }

  @Test
  public void exitEndsTheProgram() throws Exception {
    FIFA2005 midlet = Phone.start();
    // Exit is row 4. A later Phone.start begins a new MIDlet once this one is destroyed.
    for (int i = 0; i < 4; i++) {
      Phone.press(Phone.DOWN);
    }
    Phone.press(Phone.FIRE);
    assertTrue(Phone.destroyed(midlet));
  }
}
