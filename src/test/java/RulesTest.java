import static org.junit.Assert.*;

import org.junit.Test;

/** Rules the match set-up rests on, called as the front end calls them. */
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
    assertEquals(8, ((Integer) Phone.get(GameCanvas.class, "homeSide")).intValue());
    assertEquals(17, ((Integer) Phone.get(GameCanvas.class, "awaySide")).intValue());
    GameCanvas.setupMatch(1, 0, 1, 0);
    assertEquals(0, ((Integer) Phone.get(GameCanvas.class, "homeSide")).intValue());
    assertEquals(2, ((Integer) Phone.get(GameCanvas.class, "awaySide")).intValue());
  }

  @Test
  public void difficultyWeakensOnlyTheUsersSide() throws Exception {
    byte[] teams = teams();
    int saved = GameEngine.difficulty;
    GameEngine.difficulty = 0;
    GameCanvas.loadFormation(teams, 3, null, 0, false);
    GameCanvas.loadFormation(teams, 3, null, 1, false);
    int easyPower = GameCanvas.playerStates[0][5][37];
    assertEquals(easyPower - 12, GameCanvas.playerStates[1][5][37]);
    GameEngine.difficulty = 2;
    GameCanvas.loadFormation(teams, 3, null, 0, false);
    assertEquals(easyPower - 32, GameCanvas.playerStates[0][5][37]);
    GameEngine.difficulty = saved;
  }
}
