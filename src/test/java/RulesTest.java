import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Rules a match rests on: its set-up, called as the front end calls it, then rules of play run between frames. */
public class RulesTest {
  private static byte[] teams() throws Exception {
    Phone.start();
    return GameCanvas.readBytes("/teams.bin", 16 * 307);
  }

  @Test
  public void kitClashGivesTheAwayTeamItsSecondKit() throws Exception {
    teams();
    // Teams 4 and 8 both play first in B; team 0 (L) and team 1 (Y) do not clash.
    GameCanvas.setupMatch(0, 4, 8, 0);
    assertEquals(8, ((Integer) Phone.get(GameCanvas.class, "homeKit")).intValue());
    assertEquals(17, ((Integer) Phone.get(GameCanvas.class, "awayKit")).intValue());
    GameCanvas.setupMatch(1, 0, 1, 0);
    assertEquals(0, ((Integer) Phone.get(GameCanvas.class, "homeKit")).intValue());
    assertEquals(2, ((Integer) Phone.get(GameCanvas.class, "awayKit")).intValue());
  }

  @Test
  public void difficultyWeakensOnlyTheUsersSide() throws Exception {
    byte[] teams = teams();
    int saved = GameEngine.difficulty;
    GameEngine.difficulty = 0;
    GameCanvas.loadFormation(teams, 3, null, 0, false);
    GameCanvas.loadFormation(teams, 3, null, 1, false);
    int easyPower = GameCanvas.playerStates[0][5][37];
    // Side 1's value does not depend on difficulty; at difficulty 0 it is 12 under side 0.
    assertEquals(easyPower - 12, GameCanvas.playerStates[1][5][37]);
    GameEngine.difficulty = 2;
    GameCanvas.loadFormation(teams, 3, null, 0, false);
    // Raising difficulty from 0 to 2 takes 32 off side 0's value.
    assertEquals(easyPower - 32, GameCanvas.playerStates[0][5][37]);
    // This restores the shared static so later tests run at the same difficulty.
    GameEngine.difficulty = saved;
  }

  /** Starts a match: the rules below then run between two of its frames, on its loaded tables. */
  private static int[] match() throws Exception {
    Phone.start();
    Phone.choose(0, 4);
    Phone.waitFor(5, 10000);
    return (int[]) Phone.get(GameCanvas.class, "ballState");
  }

  @Test
  public void setPiecesKeepTheBallAndPlayersOnThePitch() throws Exception {
    final int[] ball = match();
    final int[] thrower = GameCanvas.playerStates[0][5];
    final int[] point = { 1 << 16, 140 << 16 };
    int[] thrown = Phone.betweenFrames(() -> {
      // A throw-in from the left touchline holds the ball on the other side of the thrower from one on the right.
      thrower[0] = 1 << 16;
      thrower[1] = 80 << 16;
      Phone.call("applyAction", thrower, GameCanvas.teamStats[0], 0, 0, 15);
      int left = ball[1];
      thrower[0] = 95 << 16;
      Phone.call("applyAction", thrower, GameCanvas.teamStats[0], 0, 0, 15);
      int right = ball[1];
      // A player beside the ball at a corner flag is moved round it to a point on the pitch.
      ball[0] = 0;
      ball[1] = 159 << 16;
      Phone.call("findFreePoint", point, 0);
      return new int[] { left, right };
    });
    assertEquals((80 << 16) - 81920, thrown[0]);
    assertEquals((80 << 16) + 81920, thrown[1]);
    // These bounds are in 16.16 fixed point, and the point must lie strictly inside them.
    assertTrue(point[0] > 4 << 16 && point[0] < 96 << 16 && point[1] > 8 << 16 && point[1] < 160 << 16);
    Phone.quitToMenu();
  }

  @Test
  public void aiSendsAPassToAFarTeammateToTheFarSlot() throws Exception {
    final int[] ball = match();
    final int[][] active = (int[][]) Phone.get(GameCanvas.class, "activePlayers");
    int[] slots = Phone.betweenFrames(() -> {
      // Side 1 has the ball; one teammate stands 58 units off in open space, everyone else far behind.
      ball[0] = 48 << 16;
      ball[1] = 80 << 16;
      Phone.set(GameCanvas.class, "activeSide", Integer.valueOf(1));
      active[1] = GameCanvas.playerStates[1][10];
      for (int side = 0; side < 2; side++) {
        for (int i = 1; i < 11; i++) {
          int[] p = GameCanvas.playerStates[side][i];
          p[33] = 0;
          p[0] = 48 << 16;
          p[1] = 20 << 16;
        }
      }
      // The loop moved the active player too, so this puts him back on the ball at (48, 80).
      active[1][1] = 80 << 16;
      GameCanvas.playerStates[1][9][0] = 90 << 16;
      GameCanvas.playerStates[1][9][1] = 120 << 16;
      Arrays.fill((int[]) Phone.get(GameCanvas.class, "bucketOf"), -1);
      Arrays.fill((byte[]) Phone.get(GameCanvas.class, "angleCounts"), (byte) 0);
      // 42 and 40 are the x and y offsets from the active player at (48, 80) to teammate 9 at (90,
      // 120); 42² + 40² = 58², the distance named above.
      Phone.call("updateTeamAi", 0, Phone.call("angleOf", 42, 40), 0);
      return new int[] { active[1][27], active[1][28] };
    });
    assertEquals(9, slots[0]);
    assertEquals(-1, slots[1]);
    Phone.quitToMenu();
  }

  /**
   * The timeout fails the test if drawing never returns.
   */
  @Test(timeout = 30000)
  public void anAimTriangleAboveTheScreenIsSkipped() throws Exception {
    Phone.start();
    // All three y values are negative, so the whole triangle lies above the top edge.
    Phone.call("fillTriangle", Image.createImage(176, 208).getGraphics(), 10, -30, 40, -20, 20, -5, 0xff0000);
  }
}
