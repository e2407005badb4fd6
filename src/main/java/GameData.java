/**
 * Holds the game's constant lookup tables as public static arrays: resource names for sprites,
 * images and sounds, menu labels, and numbers read by index. Many per-fighter arrays have eight
 * entries, the stat tables are jagged by row, and several arrays line up by index with another
 * one, so entries must be added or removed in step across them. Every table is filled during class
 * initialization in declaration order, and statText is then built from lifeTable, energyTable and
 * defenseTable. The array references are final, but their contents can still be written.
 */
public final class GameData {

  /**
   * Nine steps that rise to +2 at index 2, fall to -2 at index 6 and end at 0; the entries sum to
   * zero, so adding all nine in turn returns to the starting value.
   */
  public static final byte[] moveOffsets = {
    0, 1, 2, 1, 0, -1, -2, -1, 0
  };
  /**
   * Each entry equals its own index, so indexTable[i] is i for i from 0 to 15.
   */
  public static final byte[] indexTable = {
    0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15
  };

  // Tables built during class setup but never stored or read
  static {
    int[] itemPalettes = {
      3782, 2315, 2960, 3059, 2783, 2622, 2686, 2682, 2159, 2294, 3308, 3388, 3396, 3265, 2634, 2558
    };
    String[] itemNames = {
      "brick", "bamboo", "ink", "banana", "ice", "roo", "mati", "thunder", "bomb", "water", "medicine"
    };
    byte[] altTypeFlags = {
      1, 1, 1, 0, 17, 2, 11, 2
    };
  }
  
  /**
   * Sixteen names in A/B pairs, so pair k sits at indexes 2k and 2k + 1; the eight pairs give the
   * same count as the eight-entry per-fighter arrays below.
   */
  public static final String[] characterSprites = {
    "player_laohuA", "player_laohuB", 
    "bearA", "bearB", 
    "player_wuzeiA", "player_wuzeiB", 
    "houziA", "houziB", 
    "qieA", "qieB", 
    "daishuA", "daishuB", 
    "banmaA", "banmaB", 
    "waixingrenA", "waixingrenB"
  };
  /**
   * Written in hex: 0x45 is 69 and 0x23 is 35.
   */
  public static final byte[] spriteWidths = {
    0x45, 0x2e, 0x2c, 0x28, 0x29, 0x27, 0x28, 0x23
  };
  public static final String[] animalNames = {
	"laohu",
	"xiong",
	"wuzei",
	"houzi",
	"qie",
	"daishu",
	"bm",
	"waixing"
  };
  /**
   * 22 names; inserting one shifts the index of every later name.
   */
  public static final String[] effectSprites = {
    "hp0", "hp2", "hp3", "nu", "nu_huo", "fury_circle", "clock", 
    "ui_win", "ui_lost", "anniu", "xiaoguo2", "xiaoguo1", "zhadan", "daoju1", 
    "daoju2", "star", "bazi", "bazi2", "effect_02", "caiquan", "caiquan_bjc", 
    "deng"
  };
  public static final String[] uiImages = {
    "soco", "touxiang", "kuang", "biaoti2", "jueding"
  };
  public static final String[] sharedImageNames = {
	"selectcancel",
        "tubiao",
	"xiaotouxiang",
	"jiantou",
	"shuxingkuang",
	"ui_sound"
  };
  
  /**
   * titleImages and menuKeys both have 14 entries and line up by index where their names overlap:
   * 3 mainmenu, 6 howtoplay, 8 gamemode, 9 ready, 11 round, 12 timeover, 13 fight; reorder both
   * together.
   */
  public static final String[] titleImages = {
	"zi011", "zi02", "zi03", 
	"zi018mainmenu", "zi06", "zi013", 
	"zi019howtoplay", "zi05", "zi020gamemode",
	"zi019ready", "zi_shuzi", "round", 
	"timeover", "fight"
  };
  
  /**
   * textImages and menuLabels both have 17 entries, and the last two of each (howtoplay, gamemode)
   * sit at the same indexes 15 and 16.
   */
  public static final String[] textImages = {
	"zi01", "zi02", "zi03", 
	"zi04", "zi05", "zi06", 
	"zi08", "zi07", 
	"zi09", "zi010", "zi012", 
	"zi013", "zi015", "zi016", 
	"zi017", "zi019howtoplay", "zi020gamemode"
  };
  
  public static final String[] menuLabels = {
    "newgame", "settings", "help", "about", 
	"highscore", "exit", "career mode", 
	"quick play", "teambattle", "luckyhands", 
	"continue","volume", "easy", 
	"normal", "hard", "howtoplay",
	"gamemode"
  };
  /**
   * Five labels, the same count as the first five menuKeys.
   */
  public static final String[] chineseMenuLabels = {
    "返回游戏", 
	"设置", 
	"帮助", 
	"返回菜单", 
	"退出"
  };
  public static final String[] menuKeys = {
    "resume", 
	"settings", 
	"help", 
	"mainmenu", 
	"exit", 
	"volume", 
	"howtoplay", 
	"highscore", 
	"gamemode",
	"ready", 
	"shuzi",
	"round",
	"timeover",
	"fight"
  };
  public static final String[] itemSprites = {
    "daoju_zhuan", "daoju_zhutong", "daoju_moshui", 
	"daoju_xiangjiao", "daoju_bing", "daoju_daishu", "daoju_mazhang", 
	"daoju_dian", "daoju_zhadan", "daoju_shui", "daoju_yao"
  };
  /**
   * Five rows of 3, 4, 5, 3 and 4 names; the rows differ in length, so each row's own length
   * bounds its column index.
   */
  public static final String[][] stageImageNames = {
    {"bc1", "bc2", "bc0"},
    {"cl1", "cl2", "cl3", "cl4"}, 
    {"hd1", "hd2", "hd3", "hd4", "hd5"}, 
    {"py1", "py2", "py3"}, 
    {"wx1", "wx2", "wx3", "wx4"}
  };
  /**
   * wordSprites, cellSizes, frameCounts and gridSizes each hold three entries; indexes 0 and 2 of
   * wordSprites name the same sprite.
   */
  public static final String[] wordSprites = {
    "word0", "fury_circle", "word0"
  };
  public static final int[] cellSizes = {
    16, 20, 16
  };
  /**
   * Values are -1, 0, 2 or 4; the non-negative ones are valid row indexes into the five rows of
   * stageImageNames.
   */
  public static final byte[] characterStages = {
    -1, -1, 2, -1, 0, -1, -1, 4
  };
  /**
   * Nine events, the same count as soundFormats.
   */
  public static final String[] soundEvents = { 
	"title", "win","lost","hurt","hurtfury","hurtman","gun","countdown","bomb"
  };
  
  /**
   * CPU and player values differ only at index 1 (1 against 2) and index 2 (3 against 2).
   */
  public static final byte[] cpuPunchTicks = {2, 1, 3, 2, 2, 2, 2, 2};
  public static final byte[] playerPunchTicks = {2, 2, 2, 2, 2, 2, 2, 2};
  public static final byte[] speeds = {4, 4, 4, 4, 4, 4, 4, 4};
  public static final byte[] delays = {4, 4, 4, 4, 4, 4, 4, 4};
  public static final byte[] furyHitTicks = {
    1, 1, 1, 0, 11, 2, 11, 2
  };
  /**
   * Index 0 is true in both solidFlags and passableFlags, so the two arrays are set independently
   * rather than as opposites.
   */
  public static final boolean[] solidFlags = {
    true, false, false, false, true, false, false, false
  };
  public static final boolean[] passableFlags = {
    true, true, true, false, false, true, true, false
  };
  /**
   * topOffsets and bottomOffsets pair by index and must both keep 11 entries.
   */
  public static final short[] topOffsets = {
    77, 83, 58, 76, 71, 87, 88, 75, 1, 1, 1
  };
  /**
   * For the first eight indexes each bottom value is smaller than the top value at the same index;
   * the last three are 1 in both.
   */
  public static final short[] bottomOffsets = {
    33, 42, 18, 40, 31, 46, 30, 40, 1, 1, 1
  };
  public static final byte[] soundFormats = {
    1, 1, 1, 0, 0, 0, 0, 0, 0
  };
  /**
   * Row r has 6 + r entries. defenseTable, lifeTable, the four chance tables and
   * frameOffsets all share this shape, and statText reads energy, defense and life at the same row
   * and column.
   */
  public static final byte[][] energyTable = {
    {13, 15, 15, 16, 16, 17}, 
	{13, 14, 15, 15, 16, 17, 18}, 
	{15, 15, 16, 16, 17, 18, 19, 20}
  };
  public static final byte[][] defenseTable = {
    {10, 10, 11, 12, 13, 15}, 
	{10, 10, 10, 12, 12, 13, 15},
	{10, 12, 15, 15, 15, 15, 15, 16}
  };
  public static final short[][] lifeTable = {
    {500, 500, 500, 500, 500, 500}, 
	{500, 500, 500, 500, 500, 500, 500}, 
	{500, 500, 500, 500, 500, 500, 500, 500}
  };
  /**
   * Values in this and the next three chance tables range from 25 to 60.
   */
  public static final byte[][] dodgeChanceTable = {
    {45, 50, 50, 50, 55, 55},
    {45, 45, 45, 50, 50, 50, 55},
    {45, 50, 50, 50, 55, 55, 55, 60}
  };
  public static final byte[][] blockChanceTable = {
    {40, 45, 50, 50, 50, 55}, 
	{40, 45, 45, 45, 50, 50, 55}, 
	{45, 45, 45, 50, 50, 50, 55, 60}
  };
  public static final byte[][] counterChanceTable = {
    {35, 40, 45, 50, 50, 50}, 
	{40, 45, 45, 45, 50, 50, 55}, 
	{40, 45, 45, 50, 50, 50, 55, 55}
  };
  public static final byte[][] attackChanceTable = {
    {25, 25, 30, 35, 40, 40}, 
	{30, 30, 30, 35, 35, 35, 40}, 
	{35, 35, 35, 40, 40, 40, 40, 45}
  };
  /**
   * Seven entries, the length of row 1 of the stat tables; defenseLevels and lifeLevels repeat
   * defenseTable[1] and lifeTable[1], while powerLevels differs from energyTable[1] at indexes 0,
   * 1 and 3, so editing one does not change the other.
   */
  public static final byte[] powerLevels = {
    15, 15, 15, 16, 16, 17, 18
  };
  public static final byte[] defenseLevels = {
    10, 10, 10, 12, 12, 13, 15
  };
  public static final short[] lifeLevels = {
    500, 500, 500, 500, 500, 500, 500
  };
  
  
  /**
   * The dodge, block and counter levels change only at index 5, while attackChanceLevels rises
   * from 20 to 45 across all seven entries.
   */
  public static final byte[] dodgeChanceLevels = {
    55, 55, 55, 55, 55, 60, 60
  };
  public static final byte[] blockChanceLevels = {
    50, 50, 50, 50, 50, 55, 55
  };
  public static final byte[] counterChanceLevels = {
    45, 45, 45, 45, 45, 50, 50
  };
  public static final byte[] attackChanceLevels = {
    20, 25, 30, 30, 35, 40, 45
  };
  /**
   * frameOffsets[r][c] equals c in every row.
   */
  public static final byte[][] frameOffsets = {
    {0, 1, 2, 3, 4, 5},
    {0, 1, 2, 3, 4, 5, 6}, 
    {0, 1, 2, 3, 4, 5, 6, 7}
  };
  /**
   * Built once at class initialization, so it must stay below the three tables it reads, because
   * Java rejects a forward reference by simple name here; later writes to those tables do not
   * update it. Row 0 column 0 gives "生命: 500/n力气:13/n防御:10/n", where "/n" is the two-character
   * break marker that WordWrapper.setText turns into a line break. A column added to the tables
   * needs a matching string here.
   */
  public static  String[][] statText = {
    {
      new StringBuffer("生命: ").append(lifeTable[0][0]).append("/n").append("力气:").append(energyTable[0][0]).append("/n").append("防御:").append(defenseTable[0][0]).append("/n").toString(), 
      new StringBuffer("生命: ").append(lifeTable[0][1]).append("/n").append("力气:").append(energyTable[0][1]).append("/n").append("防御:").append(defenseTable[0][1]).append("/n").toString(), 
      new StringBuffer("生命: ").append(lifeTable[0][2]).append("/n").append("力气:").append(energyTable[0][2]).append("/n").append("防御:").append(defenseTable[0][2]).append("/n").toString(), 
      new StringBuffer("生命: ").append(lifeTable[0][3]).append("/n").append("力气:").append(energyTable[0][3]).append("/n").append("防御:").append(defenseTable[0][3]).append("/n").toString(), 
      new StringBuffer("生命: ").append(lifeTable[0][4]).append("/n").append("力气:").append(energyTable[0][4]).append("/n").append("防御:").append(defenseTable[0][4]).append("/n").toString(), 
      new StringBuffer("生命: ").append(lifeTable[0][5]).append("/n").append("力气:").append(energyTable[0][5]).append("/n").append("防御:").append(defenseTable[0][5]).append("/n").toString()
      },
    {
      new StringBuffer("生命: ").append(lifeTable[1][0]).append("/n").append("力气:").append(energyTable[1][0]).append("/n").append("防御:").append(defenseTable[1][0]).append("/n").toString(), 
      new StringBuffer("生命: ").append(lifeTable[1][1]).append("/n").append("力气:").append(energyTable[1][1]).append("/n").append("防御:").append(defenseTable[1][1]).append("/n").toString(), 
      new StringBuffer("生命: ").append(lifeTable[1][2]).append("/n").append("力气:").append(energyTable[1][2]).append("/n").append("防御:").append(defenseTable[1][2]).append("/n").toString(), 
      new StringBuffer("生命: ").append(lifeTable[1][3]).append("/n").append("力气:").append(energyTable[1][3]).append("/n").append("防御:").append(defenseTable[1][3]).append("/n").toString(), 
      new StringBuffer("生命: ").append(lifeTable[1][4]).append("/n").append("力气:").append(energyTable[1][4]).append("/n").append("防御:").append(defenseTable[1][4]).append("/n").toString(), 
      new StringBuffer("生命: ").append(lifeTable[1][5]).append("/n").append("力气:").append(energyTable[1][5]).append("/n").append("防御:").append(defenseTable[1][5]).append("/n").toString(), 
      new StringBuffer("生命: ").append(lifeTable[1][6]).append("/n").append("力气:").append(energyTable[1][6]).append("/n").append("防御:").append(defenseTable[1][6]).append("/n").toString()
      }, 
    {
      new StringBuffer("生命: ").append(lifeTable[2][0]).append("/n").append("力气:").append(energyTable[2][0]).append("/n").append("防御:").append(defenseTable[2][0]).append("/n").toString(), 
      new StringBuffer("生命: ").append(lifeTable[2][1]).append("/n").append("力气:").append(energyTable[2][1]).append("/n").append("防御:").append(defenseTable[2][1]).append("/n").toString(), 
      new StringBuffer("生命: ").append(lifeTable[2][2]).append("/n").append("力气:").append(energyTable[2][2]).append("/n").append("防御:").append(defenseTable[2][2]).append("/n").toString(), 
      new StringBuffer("生命: ").append(lifeTable[2][3]).append("/n").append("力气:").append(energyTable[2][3]).append("/n").append("防御:").append(defenseTable[2][3]).append("/n").toString(), 
      new StringBuffer("生命: ").append(lifeTable[2][4]).append("/n").append("力气:").append(energyTable[2][4]).append("/n").append("防御:").append(defenseTable[2][4]).append("/n").toString(), 
      new StringBuffer("生命: ").append(lifeTable[2][5]).append("/n").append("力气:").append(energyTable[2][5]).append("/n").append("防御:").append(defenseTable[2][5]).append("/n").toString(), 
      new StringBuffer("生命: ").append(lifeTable[2][6]).append("/n").append("力气:").append(energyTable[2][6]).append("/n").append("防御:").append(defenseTable[2][6]).append("/n").toString(), 
      new StringBuffer("生命: ").append(lifeTable[2][7]).append("/n").append("力气:").append(energyTable[2][7]).append("/n").append("防御:").append(defenseTable[2][7]).append("/n").toString()
      }
  };
  /**
   * Twelve entries in equal pairs that step by 30: index i holds (i / 2) * 30, so index 5 gives
   * 60.
   */
  public static final int noteOffsets[] = {
      0,0,30,30,60,60,90,90,120,120,150,150
  };
  public static final byte[] frameCounts = {
    3, 3, 3
  };
  /**
   * Both curves rise to a peak at index 4 (30 and 28), fall back symmetrically and end at 0 at
   * index 9.
   */
  public static final byte[] curveUp = {
    10, 17, 24, 28, 30, 28, 24, 17, 10, 0
  };
  public static final byte[] curveDown = {
    5, 12, 18, 24, 28, 24, 18, 12, 5, 0
  };
  public static final byte[] gridSizes = {
    4, 4, 4
  };
  /**
   * Hex 0x30 to 0x39 are the characters '0' to '9'; each digit is followed by the letters listed
   * after it, '1' by a b c up to '8' by w x y z, and '9' closes the 36 entries.
   */
  public static final char[] charMap = new char[]{
    0x30, 0x31, 'a', 'b', 'c', 
    0x32, 'd', 'e', 'f', 
    0x33, 'g', 'h', 'i', 
    0x34, 'j', 'k', 'l',
    0x35, 'm', 'n', 'o', 
    0x36, 'p', 'q', 'r', 's',
    0x37, 't', 'u', 'v', 
    0x38, 'w', 'x', 'y', 'z', 
    0x39
  };

  
}
