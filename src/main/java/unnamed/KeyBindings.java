/*
 * Static key tables: keyCodes maps raw key codes to internal codes, keyTable groups raw key codes
 * into numbered rows, and actionNames, actionKeys, screenNames and defaultFlags are parallel
 * arrays of three entries each. The keyTable field is filled by buildKeyTable when the interface
 * is initialised.
 */
package unnamed;

public interface KeyBindings {

  /**
   * Pairs of (raw key code, internal code); for example the MIDP digit key 48 maps to 166 and '#'
   * (35) maps to 176.
   */
  public static int[] keyCodes = new int[] {
    -6,
    178,
    -7,
    179,
    -1,
    165,
    -3,
    163,
    -4,
    164,
    -2,
    162,
    -5,
    161,
    48,
    166,
    49,
    167,
    50,
    168,
    51,
    169,
    52,
    170,
    53,
    171,
    54,
    172,
    55,
    173,
    56,
    174,
    57,
    175,
    42,
    177,
    35,
    176
  };
  public static int[][] keyTable = buildKeyTable();

  static int[][] buildKeyTable() {

    // Each row starts with its own index; the entries from the fourth onward are raw codes from
    // keyCodes, and row 2, for example, lists -1 and 50.
    int[][] i = new int[21][];
    i[0] = new int[] {
      0,
      1,
      0,
      -5,
      -6,
      48,
      49,
      50,
      51,
      52,
      53,
      54,
      55,
      56,
      57,
      42,
      35
    };
    i[1] = new int[] {
      1,
      1,
      0,
      48
    };
    i[2] = new int[] {
      2,
      3,
      0,
      -1,
      50
    };
    i[3] = new int[] {
      3,
      3,
      0,
      -3,
      52
    };
    i[4] = new int[] {
      4,
      3,
      0,
      -4,
      54
    };
    i[5] = new int[] {
      5,
      3,
      0,
      -2,
      56
    };
    i[6] = new int[] {
      6,
      1,
      0,
      -5,
      53
    };
    i[7] = new int[] {
      7,
      1,
      0,
      -6
    };
    i[8] = new int[] {
      8,
      1,
      0,
      -7
    };
    i[9] = new int[] {
      9,
      1,
      0,
      48
    };
    i[10] = new int[] {
      10,
      1,
      0,
      49
    };
    i[11] = new int[] {
      11,
      1,
      0,
      50
    };
    i[12] = new int[] {
      12,
      1,
      0,
      51
    };
    i[13] = new int[] {
      13,
      1,
      0,
      52
    };
    i[14] = new int[] {
      14,
      1,
      0,
      53
    };
    i[15] = new int[] {
      15,
      1,
      0,
      54
    };
    i[16] = new int[] {
      16,
      1,
      0,
      55
    };
    i[17] = new int[] {
      17,
      1,
      0,
      56
    };
    i[18] = new int[] {
      18,
      1,
      0,
      57
    };
    i[19] = new int[] {
      19,
      1,
      0,
      42
    };
    i[20] = new int[] {
      20,
      1,
      0,
      35
    };
    return i;

  }

  /**
   * Seven rows, of which only index 3 holds a value.
   */
  public static int[][] modifierMasks = new int[][] {
    {},
    {},
    {},
    {131084},
    {},
    {},
    {}
  };
  public static String[] actionNames = new String[] {
    "FORWARD",
    "ACTION",
    "MOVE"
  };
  /**
   * Holds internal codes from keyCodes: MOVE lists digits 2, 4, 6, 8 (168, 170, 172, 174) and the
   * codes mapped from -3, -4, -1 and -2.
   */
  public static int[][] actionKeys = new int[][] {
    {178},
    {161, 171},
    {168, 170, 172, 174, 163, 164, 165, 162}
  };
  public static String[] screenNames = new String[] {
    "MAIN",
    "CAMPAIGN",
    "POINTER"
  };
  public static int[] defaultFlags = new int[] {
    1,
    1,
    1
  };

}
