/*
 * Starts the MIDlet, then checks GameCanvas's packed data. It checks that each field loadGameData
 * fills is set, that angleOf agrees with the sine table, and that each formation in formsData
 * places each outfield slot once.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

/** The packed resources: every load succeeds, and the tables hold what the code computes with. */
public class ResourceTest {
  @Test
  public void gameDataLoadsEveryField() throws Exception {
    Phone.start();
    GameCanvas.loadGameData(true);
    String[] loaded = {"pitchImage", "homeKitImage", "awayKitImage", "playerFrameOffsets", "pitchMap", "fontData",
        "fontImage", "goalBitsData", "goalBitsImage", "markerImage", "ballImage", "shadowImage", "shadowData",
        "goalImage", "cornerFlagImage", "replayImage", "markerOffsets", "playerStateTable", "sinTable", "angleTable",
        "spriteSlots", "buttonsImage", "drawQueue", "ballState", "formsData"};
    for (int i = 0; i < loaded.length; i++) {
      assertNotNull(loaded[i], Phone.get(GameCanvas.class, loaded[i]));
    }
    // The sounds open through the stand-in audio device.
    assertNotNull(((Object[]) Phone.get(GameCanvas.class, "soundPlayers"))[3]);
    // The closing resets run only when every load before them succeeded.
    GameCanvas.shotCharge = 0;
    GameCanvas.loadGameData(false);
    assertEquals(5, GameCanvas.shotCharge);
    GameCanvas.freeResources(true);
    // readBytes returns null when the resource cannot be read.
    assertNull(GameCanvas.readBytes("/missing.bin", 4));
  }

  @Test
  public void angleOfPointsWhereTheSineTableMoves() throws Exception {
    Phone.start();
    GameCanvas.loadGameData(false);
    int[] sin = (int[]) Phone.get(GameCanvas.class, "sinTable");
    // 256 steps make a turn and 1.0 is 65536, so a quarter turn is index 64.
    assertEquals(65536, sin[64]);
    assertEquals(-65536, sin[192]);
    Method angleOf = GameCanvas.class.getDeclaredMethod("angleOf", int.class, int.class);
    angleOf.setAccessible(true);
    for (int dx = -40; dx <= 40; dx += 3) {
      for (int dy = -40; dy <= 40; dy += 4) {
        if (dx == 0 && dy == 0) {
          continue;
        }
        int a = ((Integer) angleOf.invoke(null, Integer.valueOf(dx), Integer.valueOf(dy))).intValue();
        // x moves by sin[a] and y by sin[a + 64]: that step must point along (dx, dy).
        double sx = sin[a & 255], sy = sin[a + 64 & 255];
        double length = Math.sqrt(dx * dx + dy * dy) * 65536;
        // A cosine above 0.999 allows about 2.6 degrees of error, just under two table steps of
        // 1.4 degrees each.
        assertTrue(dx + "," + dy, (sx * dx + sy * dy) / length > 0.999);
      }
    }
    GameCanvas.freeResources(true);
  }

  @Test
  public void eachFormationPlacesEveryOutfieldSlotOnce() throws Exception {
    Phone.start();
    byte[] forms = GameCanvas.formsData;
    byte[] roles = new byte[11];
    for (int f = 0; f < 7; f++) {
      boolean[] seen = new boolean[12];
      for (int g = 0; g < 5; g++) {
        // Each formation has 5 groups of 11 bytes. Formation 1, group 2 starts at (5 + 2) × 11 =
        // 77. Its first byte counts up to 5 slot pairs.
        int base = (f * 5 + g) * 11;
        assertTrue(forms[base] <= 5);
        for (int i = 0; i < forms[base]; i++) {
          int slot = forms[base + 1 + 2 * i];
          assertTrue("formation " + f + " slot " + slot, slot >= 2 && slot <= 11 && !seen[slot]);
          seen[slot] = true;
        }
      }
      GameCanvas.decodeForm(f, roles);
      // Role 0 is the keeper. Roles 1..10 must each map to a slot the groups placed, at slot i +
      // 1.
      assertEquals(0, roles[0]);
      for (int i = 1; i < 11; i++) {
        assertTrue("formation " + f, seen[i + 1] && roles[i] >= 1 && roles[i] <= 10);
      }
    }
  }
}
