/*
 * Runs the menus around play and writes the text drawn over the pitch during play. paintMenu takes
 * a bitmask of the keys pressed, moves the cursor, changes or selects the row under it, then
 * redraws the current screen. Choices are written into GameCanvas's static fields, and setState
 * switches its state. prepareMatch then loads both chosen teams from the team table read by the
 * constructor. During play, drawScoreboard records the half and phase that the in-match menu's
 * caption shows later.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The front end: the menus around play, drawn with the system font, and the text written on the
 * pitch during play, drawn with the game's bitmap font. GameCanvas reaches everything here through
 * the class, so all state is static.
 */
class GameEngine {
  public static int difficulty = 1;
  public static int matchLength = 1;
  public static int soundEnabled = 1;
  public static int pausePending;
  // Side 0 and 1: byte 0 unused, bytes 1..3 the team's three-letter code.
  public static byte[][] labels = new byte[2][4];
  // The 16-byte names of the 22 players on the pitch, by playerStates[..][..][35].
  public static byte[][] playerData = new byte[22][16];
  public static byte[] playerRoles = new byte[15];
  // Pairs by side: goals, shots, on target, corners, fouls, unused, possession ticks.
  public static int[] stats = new int[14];

  // Text ids 6..18 are gameMode banners, 22..24 the in-match menu headers.
  private static final String[] TEXT = {
    null, null, null, null, null, null, "GOAL!", "OWN GOAL", "BOOKED", "SENT OFF", null, null, null, null,
    "THROW-IN", "GOAL KICK", "CORNER", "FREE KICK", "PENALTY", null, null, null, "MATCH", "LEAGUE", "CUP"
  };
  private static final String[] DRILLS = {"Slalom", "Slalom and shoot", "Slalom and cross", "Keep-ball"};
  private static final String[] LEVELS = {"Easy", "Normal", "Hard"};
  private static final int[] MINUTES = {3, 5, 10};

  // Screens: main menu, match, shoot-out, training, options, in-match menu, after play.
  private static final int MAIN = 0, MATCH = 1, SHOOTOUT = 2, TRAINING = 3, OPTIONS = 4, PAUSE = 5, RESULT = 6;

  private static Font font;
  private static byte[] teams;
  private static int screen;
  private static int cursor;
  private static int header;
  private static int team0;
  private static int team1 = 1;
  private static int knockout;
  private static int formation;
  private static int players = 1;
  // What was started last (MATCH, SHOOTOUT or TRAINING), and the drill's best time before it.
  private static int played;
  private static int oldBest;
  private static int lastHalf;
  private static int lastPhase;

  /**
   * The constructor sets statics, so every static method that draws with font or reads teams needs
   * an instance built first.
   */
  public GameEngine(GameCanvas owner) {
    font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    // 16 teams of 307 bytes, laid out as loadFormation reads them.
    teams = GameCanvas.readBytes("/teams.bin", 16 * 307);
  }

  public static void initMenu() {
    screen = MAIN;
    cursor = 0;
  }

  public static void showMessage(int id, int arg) {
    screen = PAUSE;
    header = id;
    cursor = arg;
  }

  public static void restoreMenu() {
    screen = RESULT;
    cursor = 0;
  }

  /**
   * In mode 3 or 6 nothing is reset, so the running match keeps its teams, labels and stats.
   */
  public static void prepareMatch() {
    if (GameCanvas.mode == 3 || GameCanvas.mode == 6) {
      return;
    }
    // Only side 0 takes the chosen formation below. Side 1 keeps whatever loadFormation sets.
    GameCanvas.setupMatch(knockout, team0, team1, 0);
    for (int i = 0; i < 11; i++) {
      GameCanvas.playerStates[1][i][33] = 0;
      GameCanvas.playerStates[1][i][34] = 0;
    }
    GameCanvas.loadFormation(teams, team0, null, 0, false);
    GameCanvas.loadFormation(teams, team1, null, 1, false);
    GameCanvas.teamStats[0][1] = formation;
    // The team code is 3 bytes at offset 2 of the team's 307-byte record. Team 1's code is bytes
    // 309..311. It goes after the unused byte 0 of labels.
    System.arraycopy(teams, team0 * 307 + 2, labels[0], 1, 3);
    System.arraycopy(teams, team1 * 307 + 2, labels[1], 1, 3);
    for (int i = 0; i < 14; i++) {
      stats[i] = 0;
    }
  }

  // Starts play from the menu: 5 is a match or a drill, 8 a shoot-out.
  private static void start(int kind, int state) {
    // played lets drawResult choose between a drill time and a match score once play is over.
    played = kind;
    GameCanvas.needsRestart = true;
    GameCanvas.newTraining = kind == TRAINING;
    GameCanvas.menuIndex = state;
    GameCanvas.mode = 0;
    GameCanvas.setState(4);
  }

  private static String code(int team) {
    return new String(teams, team * 307 + 2, 3);
  }

  // Ticks of 1/15 s as M:SS.CC.
  private static String time(int ticks) {
    byte[] text = new byte[8];
    GameCanvas.formatTime(ticks * 100 / 15, text);
    return new String(text, 0, 7);
  }

  private static String score() {
    return code(team0) + "  " + GameCanvas.teamStats[0][8] + " - " + GameCanvas.teamStats[1][8] + "  " + code(team1);
  }

  private static String caption(int half, int phase) {
    return (phase == 0 ? "" : "EXTRA TIME ") + (half == 0 ? "HALF TIME" : "FULL TIME");
  }

  public static void paintMenu(Graphics g, int keys) {
    String title;
    String[] rows;
    // Each case builds its rows fresh from the current values, so a change made below shows on the
    // next frame.
    switch (screen) {
      case MATCH:
        title = "Match";
        rows = new String[] {"Team: " + code(team0), "Opponent: " + code(team1), "Knockout: " + (knockout == 0 ? "Yes" : "No"),
            "Formation: " + (formation + 1), "Start"};
        break;
      case SHOOTOUT:
        title = "Penalty shoot-out";
        rows = new String[] {"Team: " + code(team0), "Opponent: " + code(team1), "Players: " + players, "Start"};
        break;
      case TRAINING:
        title = "Training";
        rows = new String[4];
        for (int i = 0; i < 4; i++) {
          rows[i] = DRILLS[i] + "  " + time(GameCanvas.bestTimes[i]);
        }
        break;
      case OPTIONS:
        title = "Options";
        rows = new String[] {"Difficulty: " + LEVELS[difficulty], "Match length: " + MINUTES[matchLength] + " min",
            "Sound: " + (soundEnabled != 0 ? "On" : "Off")};
        break;
      case PAUSE:
        title = TEXT[header];
        rows = GameCanvas.mode == 6 ? new String[] {"Continue", "Quit"} : new String[] {"Resume", "Quit"};
        break;
      case RESULT:
        title = "Result";
        rows = new String[] {"OK"};
        break;
      default:
        title = "Football";
        rows = new String[] {"Match", "Penalty shoot-out", "Training", "Options", "Exit"};
        break;
    }
    // Key bits: 4 up, 8 down, 1 left, 2 right, 32 back, 16 or 64 select. Up adds rows.length − 1
    // so the remainder stays positive. With 5 rows, cursor 0 goes to 4.
    if ((keys & 4) != 0) {
      cursor = (cursor + rows.length - 1) % rows.length;
    }
    if ((keys & 8) != 0) {
      cursor = (cursor + 1) % rows.length;
    }
    // The cursor moves before the change or select is applied, so keys pressed in the same frame
    // act on the new row.
    if ((keys & 3) != 0) {
      change((keys & 1) != 0 ? -1 : 1);
    }
    // Back works only on the four setting screens. On the result screen any key returns to the
    // main menu, before select is tried.
    if ((keys & 32) != 0 && screen >= MATCH && screen <= OPTIONS || keys != 0 && screen == RESULT) {
      initMenu();
    } else if ((keys & 80) != 0) {
      select();
    }
    // Anchors are Graphics flags: 17 is horizontal centre and top, 20 top left, 36 bottom left, 40
    // bottom right.
    g.setClip(0, 0, 176, 208);
    g.setColor(0x1a5c1a);
    g.fillRect(0, 0, 176, 208);
    g.setFont(font);
    g.setColor(0xffffff);
    g.drawString(title, 88, 4, 17);
    int h = font.getHeight() + 2;
    int y = 26;
    // The score block also heads the in-match menu in mode 6, whose rows read Continue and Quit.
    if (screen == RESULT || screen == PAUSE && GameCanvas.mode == 6) {
      y = drawResult(g, y, h);
    }
    for (int i = 0; i < rows.length; i++) {
      g.setColor(i == cursor ? 0xffff00 : 0xffffff);
      g.drawString(rows[i], 12, y + i * h, 20);
    }
    if (screen == MATCH) {
      // Formation preview: the positions previewFormation lays out, halved, keeper at the bottom.
      GameCanvas.previewFormation(formation);
      g.setColor(0x2e8b2e);
      g.fillRect(64, 118, 48, 80);
      g.setColor(0xffffff);
      for (int i = 0; i < 11; i++) {
        // The >> 17 turns a 16.16 position into pixels and halves it to fit the 48 by 80 box.
        g.fillRect(64 + (GameCanvas.teamStats[2][9 + 2 * i] >> 17) - 1, 118 + (GameCanvas.teamStats[2][10 + 2 * i] >> 17) - 1, 3, 3);
      }
    }
    g.setColor(0xffffff);
    g.drawString("Select", 2, 206, 36);
    if (screen >= MATCH && screen <= OPTIONS) {
      g.drawString("Back", 174, 206, 40);
    }
  }

  // Score or drill time, then the statistics; returns the y below them.
  private static int drawResult(Graphics g, int y, int h) {
    g.setColor(0xffffff);
    if (screen == PAUSE) {
      g.drawString(caption(lastHalf, lastPhase), 88, y, 17);
      y += h;
    }
    // A new best shows when the stored best has dropped below the value oldBest saved at the
    // drill's start.
    if (played == TRAINING) {
      int drill = GameCanvas.drill;
      g.drawString(DRILLS[drill] + ": " + time(GameCanvas.elapsedTicks), 88, y, 17);
      g.drawString(GameCanvas.bestTimes[drill] < oldBest ? "New best time!" : "Best: " + time(GameCanvas.bestTimes[drill]), 88, y + h, 17);
      // Three rows are used for two lines, which leaves a blank row above the menu.
      return y + 3 * h;
    }
    g.drawString(score(), 88, y, 17);
    y += h + 2;
    String[] names = {"Shots", "On target", "Corners", "Fouls"};
    for (int i = 0; i < 4; i++) {
      // The four pairs are stats[2..9], side 0 at even indices and side 1 at odd.
      drawStat(g, names[i], stats[2 + 2 * i], stats[3 + 2 * i], y);
      y += h;
    }
    int total = stats[12] + stats[13];
    // Possession ticks 30 and 10 give 30 × 100 / 40 = 75 and 25. No ticks yet shows 50 and 50.
    int home = total == 0 ? 50 : stats[12] * 100 / total;
    drawStat(g, "Possession %", home, 100 - home, y);
    return y + h + 4;
  }

  private static void drawStat(Graphics g, String name, int a, int b, int y) {
    g.drawString(String.valueOf(a), 20, y, 20);
    g.drawString(name, 88, y, 17);
    g.drawString(String.valueOf(b), 156, y, 24);
  }

  // value + step (-1 or 1), wrapped into 0..count-1.
  private static int turn(int value, int step, int count) {
    return (value + step + count) % count;
  }

  // Left (-1) and right (1) change the value in the row under the cursor.
  private static void change(int step) {
    if (screen == MATCH || screen == SHOOTOUT) {
      if (cursor == 0) {
        team0 = turn(team0, step, 16);
      } else if (cursor == 1) {
        team1 = turn(team1, step, 16);
      } else if (cursor == 2 && screen == MATCH) {
        // The knockout row reads Yes while the value is 0.
        knockout ^= 1;
      } else if (cursor == 2) {
        // Toggles the player count between 1 and 2.
        players = 3 - players;
      } else if (cursor == 3 && screen == MATCH) {
        // Seven formations, indices 0..6, displayed as 1..7.
        formation = turn(formation, step, 7);
      }
    } else if (screen == OPTIONS) {
      if (cursor == 0) {
        difficulty = turn(difficulty, step, 3);
      } else if (cursor == 1) {
        matchLength = turn(matchLength, step, 3);
      } else {
        soundEnabled ^= 1;
      }
    }
  }

  private static void select() {
    switch (screen) {
      case MAIN:
        // Row 4 is Exit. Rows 0..3 map to MATCH..OPTIONS because the screen constants are numbered
        // in menu order.
        if (cursor == 4) {
          GameCanvas.setState(9);
        } else {
          screen = cursor + 1;
          cursor = 0;
        }
        break;
      case MATCH:
        if (cursor == 4) {
          start(MATCH, 5);
        }
        break;
      case SHOOTOUT:
        if (cursor == 3) {
          GameCanvas.playerCount = players;
          start(SHOOTOUT, 8);
        }
        break;
      case TRAINING:
        // Any drill row starts that drill at once. The best time before it is kept for the
        // comparison on the result screen.
        oldBest = GameCanvas.bestTimes[cursor];
        GameCanvas.drill = cursor;
        start(TRAINING, 5);
        break;
      case OPTIONS:
        // Select on options steps the value forward, as right does. The sound row only toggles.
        change(1);
        break;
      case PAUSE:
        if (cursor == 1) {
          GameCanvas.setState(7);
        } else {
          // Resume turns mode 5 into 3 before returning to state 4. Other modes, such as 6, go
          // back unchanged.
          if (GameCanvas.mode == 5) {
            GameCanvas.mode = 3;
          }
          GameCanvas.setState(4);
        }
        break;
      case RESULT:
        initMenu();
        break;
    }
  }

  // Bitmap font text; drawText leaves its clip set, so it is reset after.
  private static void text(Graphics g, byte[] s, int length, int y) {
    GameCanvas.drawText(g, s, 0, length, 88, y, 17);
    g.setClip(0, 0, 176, 208);
  }

  private static void text(Graphics g, String s, int y) {
    // Passes the char count as the byte count, which matches only for single-byte text.
    text(g, s.getBytes(), s.length(), y);
  }

  // The name without its trailing spaces or zero bytes.
  private static void name(Graphics g, int player, int y) {
    byte[] name = playerData[player];
    int length = 16;
    // An all-blank name ends with length 0 and draws nothing.
    while (length > 0 && (name[length - 1] == 0 || name[length - 1] == 32)) {
      length--;
    }
    text(g, name, length, y);
  }

  // The in-match methods start by resetting the clip, which the text drawn before leaves set.
  public static void drawScoreboard(Graphics g, int half, int phase, int minute) {
    g.setClip(0, 0, 176, 208);
    // Kept for the caption drawResult shows on the in-match menu.
    lastHalf = half;
    lastPhase = phase;
    g.setColor(0);
    g.fillRect(16, 76, 144, 40);
    text(g, score(), 84);
    text(g, caption(half, phase), 100);
  }

  public static void drawMessage(Graphics g, int gameMode, int playerIndex) {
    g.setClip(0, 0, 176, 208);
    g.setColor(0);
    // Ids up to 9 (goal, own goal, booked, sent off) name a player, so their band is twice as
    // tall.
    g.fillRect(0, 80, 176, gameMode <= 9 ? 28 : 14);
    text(g, TEXT[gameMode], 83);
    if (gameMode <= 9) {
      name(g, playerIndex, 96);
    }
  }

  public static void drawPlayerName(Graphics g, int playerIndex) {
    name(g, playerIndex, 186);
  }

  // The shot and pass charges, 5..70 each.
  public static void drawControls(Graphics g) {
    g.setClip(0, 0, 176, 208);
    g.setColor(0xd02020);
    // Each bar's width in pixels is the charge itself.
    g.fillRect(2, 198, GameCanvas.shotCharge, 3);
    g.setColor(0x2040c0);
    g.fillRect(2, 203, GameCanvas.passCharge, 3);
  }

  public static void drawHud(Graphics g) {
    g.setClip(0, 0, 176, 208);
    g.drawImage(GameCanvas.replayImage, 88, 2, 17);
  }
}
