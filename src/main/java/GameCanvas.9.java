import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

// 游戏主界面
class GameCanvas extends Canvas implements Runnable {
  public static Image pitchImage2;
  private static short[] ballCoords = new short[] {
    310, 288, 311, 289, 1293, 42, 1293, 43
  };
  public static byte[] formsData;

  // 布局阵型
  private static void layoutPieces(int[] slots, byte[][] left, byte[][] right) 
  {
    int firstSide;
    int secondSide;
    if (slots[0] == 0) 
	{
      firstSide = 0;
      secondSide = 2;
    } 
	else 
	{
      firstSide = 3;
      secondSide = 1;
    }

    buildTables(left, right, slots[1], slots[2], 1, slots[6], firstSide);
    buildTables(left, right, slots[1], slots[2], 0, slots[6], secondSide);
  }

  private static void initHiddenSlots(int[] slots) 
  {
    for (int i = 0; i < 11; i++) 
	{
      // Each piece starts further off the left edge, from -10 down to -90 for i = 10.
      int x = -10 - i * 8;
      int y = 86;

      if (slots[6] == 1) 
	  {
        y = 160 - y;
      }

      int p = 9 + i * 2;
      // Positions are 16.16 fixed point, two ints per piece from slots[9], so the 11 pieces fill
      // slots[9] to slots[30].
      slots[p + 0] = (x << 16);
      slots[p + 1] = (y << 16);
    }
  }

  private static void initVisibleSlots(int[] slots) 
  {
    for (int i = 0; i < 11; i++) 
	{
      int x = 13;
      int y = 86;

      if (slots[6] == 1) 
	  {
        y = 160 - y;
      }

      int p = 9 + i * 2;
      slots[p + 0] = x << 16;
      slots[p + 1] = y << 16;
    }
  }

  // Positions are stored as 16.16 fixed-point values starting at slots[9]
  private static void layoutCards(int[] slots, int rel, boolean bq, boolean noB) 
  {
    int cspan = 20;
    int sw = 48;
    int sh = 155;


    if (slots[6] == 1) 
	{
      sh = 160 - sh;
    }

    int pp = 9;
    slots[pp + 0] = (sw + 0) << 16;
    slots[pp + 1] = (sh + 0) << 16;

    int p = 0;
    

    int f = slots[1];
    int ml = f * 5;

    for (int r = 0; r < 5; r++) 
	{
      // A formation has five 11-byte row records; byte 0 is the piece count, then two bytes per
      // piece.
      int w = (ml + r) * 11;
      int t = formsData[w + 0];

      for (int col = 0; col < t; col++) 
	  {
        int x;
        int y;

        int slotIndex;
        
        if (slots[6] == 0) 
		{
          slotIndex = t - 1 - col;
        } 
		else 
		{
          slotIndex = col;
        }

        // Stored piece numbers are 1-based.
        int position = formsData[w + col * 2 + 1] - 1;

        if ((position == 9 || position == 10) && bq) 
		{

            if (slots[0] == rel) 
			{
              if (position == 10) 
			  {
                x = 49;
                y = 80;
              } 
			  else 
			  {
                x = 43;
                y = 83;
              }
            } 
			else 
			{
              if (position == 9) 
			  {
                x = 26;
                y = 84;
              } 
			  else 
			  {
                x = 70;
                y = 84;
              }
            }

        } 
		else 
		{
          if ((t & 1) == 0) 
		  {
            // Centres the row on sw with 20 px spacing; for t = 4 this gives x = 18, 38, 58, 78,
            // and for t = 3 it gives 28, 48, 68.
            x = sw + (cspan / 2) - (t / 2) * cspan + (slotIndex * cspan);
          } 
		  else 
		  {
            x = sw - (t - 1) / 2 * cspan + (slotIndex * cspan);
          }

          if (r == 4 && slots[0] != rel) 
		  {
            if (x > sw) 
			{
              x = 80;
            } 
			else 
			{
              x = 16;
            }
          }

          y = 135 - r * 12;

          if (!noB) 
		  {
            // Jitter runs from -4 to +3 pixels.
            x += ((nextRandom() & 7) - 4);
            y += (((nextRandom() >> 5) & 7) - 4);

            if (y > 134) 
			{
              y = 134;
            }
          }
        }

        // Side 1 mirrors vertically about 160, matching the other layouts.
        if (slots[6] == 1) 
		{
          y = 160 - y;
        }

        p = 9 + position * 2;

        slots[p + 0] = (x + 0) << 16;
        slots[p + 1] = (y + 0) << 16;
      }
    }
  }
}
