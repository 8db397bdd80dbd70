/*
 * Plays frame animations from int arrays of (frame, duration) pairs and exposes the current frame
 * in the public field frame. Every instance adds itself to a shared static registry when
 * constructed, and updateAll calls advance on each one. advance steps the index by one pair once
 * the current time has passed nextTime, and loadFrame reads the new frame and schedules the next
 * switch. Time comes from GameWorld.ticks in fast mode and from HG.frameCounter otherwise. The
 * static tables are built once, by the first constructor call, and an instance stays registered
 * until unregister or clearRegistry is called.
 */
package unnamed;

import game.HG;

import java.util.Vector;

public final class Animator {

  /**
   * Shared by every instance, with initial capacity 32 and growth step 16; entries are only
   * removed by unregister or clearRegistry.
   */
  private static Vector registry = new Vector(32, 16);
  private int[] sequence;
  /**
   * Always even when a sequence is set, so sequence[index] is a frame and sequence[index + 1] is
   * its duration.
   */
  private int index;
  /**
   * Integer.MAX_VALUE means the frame is held forever: there is no sequence, the duration was 0,
   * or reset was called.
   */
  private int nextTime;
  public int frame;
  private boolean fastMode = false;
  public static int[] shortSeqA;
  public static int[] shortSeqB;
  public static int[] shortSeqC;
  public static int[] longSeq;
  public static int[] defaultSeq;
  public static int[] frameSeqA;
  public static int[] frameSeqB;
  public static int[] frameSeqC;
  public static int[] frameSeqD;
  public static int[] moveOffsetsA;
  public static int[] moveOffsetsB;
  public static int[] moveOffsetsC;
  public static int[] idleFrames;
  public static int[] shortSeqD;
  public static int[] shortSeqE;
  public static int[] fallbackSeq;

  public Animator() {
    registry.addElement(this);
    // The tables copy GameMap sizes when they are built, so those sizes must be set before the
    // first Animator is created; later changes are not picked up.
    if(Animator.defaultSeq == null) initTables();
  }

  /**
   * The byte value is ignored and only selects this overload; no sequence is set, so advance does
   * nothing until setSequence is called.
   */
  public Animator(byte fast) {
    registry.addElement(this);
    if(Animator.defaultSeq == null) initTables();
    this.fastMode = true;
  }

  public Animator(int[] sequence) {
    registry.addElement(this);
    if(Animator.defaultSeq == null) initTables();
    setSequence(sequence);
  }

  // Sequences are pairs of (frame, duration); a negative duration means a random duration up to its magnitude.
  private static void initTables() {
    Animator.shortSeqA = new int[] {
      0,
      120,
      1,
      120,
      2,
      120
    };
    Animator.shortSeqB = new int[] {
      0,
      120,
      1,
      120,
      2,
      120,
      3,
      120
    };
    Animator.shortSeqC = new int[] {
      0,
      240,
      1,
      240
    };
    Animator.shortSeqD = new int[] {
      0,
      240,
      1,
      240,
      2,
      240
    };
    Animator.shortSeqE = new int[] {
      0,
      240,
      1,
      240,
      2,
      240,
      3,
      240
    };
    Animator.longSeq = new int[] {
      0,
      120,
      1,
      120,
      2,
      120,
      3,
      120,
      4,
      120,
      5,
      120,
      6,
      120,
      7,
      120
    };
    Animator.defaultSeq = new int[] {
      0,
      120,
      1,
      120,
      2,
      120,
      3,
      120
    };
    int[] buf = new int[] {
      0,
      120,
      1,
      120,
      0,
      120,
      1,
      120,
      0,
      120,
      1,
      120,
      0,
      120,
      1,
      120,
      0,
      -480
    };
    Animator.frameSeqA = new int[] {
      16,
      480,
      17,
      120,
      16,
      120,
      18,
      -360,
      18,
      120,
      17,
      120,
      18,
      -360,
      18,
      120,
      17,
      120,
      16,
      120,
      17,
      120
    };
    Animator.fallbackSeq = new int[] {
      0,
      480,
      1,
      120,
      0,
      120,
      2,
      -360,
      2,
      120,
      1,
      120,
      2,
      -360,
      2,
      120,
      1,
      120,
      0,
      120,
      1,
      120
    };
    buf = new int[] {
      0,
      240,
      1,
      240,
      0,
      240,
      1,
      240,
      0,
      240,
      2,
      240,
      0,
      240,
      1,
      240
    };
    Animator.frameSeqB = new int[] {
      0,
      120,
      1,
      120,
      0,
      120,
      2,
      -240,
      2,
      120,
      1,
      120,
      2,
      -240,
      2,
      120,
      1,
      120,
      0,
      120,
      1,
      120
    };
    buf = new int[] {
      0,
      600,
      1,
      600,
      1,
      600,
      2,
      600,
      1,
      600
    };
    // Each frame is held for 1800 ticks, cycling through 32, 48, 0, 48, 32, 16, 0, 16.
    Animator.frameSeqC = new int[] {
      32,
      1800,
      48,
      1800,
      0,
      1800,
      48,
      1800,
      32,
      1800,
      16,
      1800,
      0,
      1800,
      16,
      1800
    };
    // Same array object as shortSeqC, so a change to either table shows in both.
    Animator.frameSeqD = Animator.shortSeqC;
    // The values are copied from GameMap when the tables are built; they are pairs of an index 0
    // to 3 with the negated width, then the same index with the height.
    Animator.moveOffsetsA = new int[] {
      0,
      -GameMap.panelTileWidth,
      0,
      GameMap.panelTileHeight,
      1,
      -GameMap.panelTileWidth,
      1,
      GameMap.panelTileHeight,
      2,
      -GameMap.panelTileWidth,
      2,
      GameMap.panelTileHeight,
      3,
      -GameMap.panelTileWidth,
      3,
      GameMap.panelTileHeight
    };
    Animator.moveOffsetsB = new int[] {
      0,
      -GameMap.mapCacheWidth,
      0,
      GameMap.mapCacheHeight,
      1,
      -GameMap.mapCacheWidth,
      1,
      GameMap.mapCacheHeight,
      2,
      -GameMap.mapCacheWidth,
      2,
      GameMap.mapCacheHeight,
      3,
      -GameMap.mapCacheWidth,
      3,
      GameMap.mapCacheHeight
    };
    Animator.moveOffsetsC = new int[] {
      0,
      -GameMap.portraitWidth,
      0,
      GameMap.portraitHeight,
      1,
      -GameMap.portraitWidth,
      1,
      GameMap.portraitHeight,
      2,
      -GameMap.portraitWidth,
      2,
      GameMap.portraitHeight,
      3,
      -GameMap.portraitWidth,
      3,
      GameMap.portraitHeight
    };
    // The closing (-1, 0) pair has duration 0, so after frame 5 the animator shows frame -1 and
    // stops there.
    Animator.idleFrames = new int[] {
      0,
      120,
      1,
      120,
      2,
      120,
      3,
      120,
      4,
      120,
      5,
      120,
      -1,
      0
    };
    buf = new int[] {
      0,
      120,
      1,
      120,
      2,
      120
    };
  }

  /**
   * Worked example: with a duration of 120 read at time 1000, nextTime becomes 1120, and advance
   * moves on at the first time greater than 1120.
   */
  private final void loadFrame() {
    int now, wait;
    int inc;
    if(this.sequence == null) {
      this.index = 0;
      this.frame = 0;
      this.nextTime = Integer.MAX_VALUE;
    } else {
      this.frame = this.sequence[this.index];
      inc = this.sequence[this.index + 1];
      // A zero duration holds this frame until setSequence or randomizeStart loads another one.
      if(inc == 0) {
        this.nextTime = Integer.MAX_VALUE;
      } else {
        if(inc > 0) {
          this.nextTime = inc + currentTime();
        } else {
          now = currentTime();
          // A duration of -360 waits a random number of ticks drawn from Util.randomInt(360).
          wait = Util.randomInt(Math.abs(inc));
          this.nextTime = wait + now;
        }
      }
    }
  }

  private final int currentTime() {
    return this.fastMode ? GameWorld.ticks : HG.frameCounter;
  }

  public static void updateAll() {
    Animator a;
    for(int i = 0; i < registry.size(); i++) {
      a = (Animator)registry.elementAt(i);
      a.advance();
    }
  }

  public static void clearRegistry() {
    Animator.registry.removeAllElements();
  }

  public final void setSequence(int[] sequence) {
    // Passing the sequence that is already playing keeps its position, so callers can set it every
    // frame; it restarts from index 0 only if the animation had stopped.
    if(this.sequence != sequence || this.nextTime == Integer.MAX_VALUE) {
      this.sequence = sequence;
      this.index = 0;
      loadFrame();
    }
  }

  public final void advance() {
    if(this.sequence != null) {
      // The comparison is strict, and at most one pair is consumed per call even if several
      // durations have already passed.
      if(this.nextTime < currentTime()) {
        // Wraps to the first pair; with shortSeqA (length 6), index 4 goes to 0.
        this.index = (this.index + 2) % this.sequence.length;
        loadFrame();
      }
    }
  }

  public final void reset() {
    // Freezes the current frame but keeps the sequence, so a later setSequence with the same array
    // restarts it from index 0.
    this.nextTime = Integer.MAX_VALUE;
  }

  public final void randomizeStart() {
    if(this.sequence != null) {
      // Halving and then shifting left forces an even index that lands on a frame entry; for
      // example 7 becomes 6, and modulo a length of 6 that gives 0.
      this.index = Util.randomInt(Integer.MAX_VALUE) / 2 << 1;
      this.index = this.index % this.sequence.length;
    }
    // Runs even without a sequence, in which case loadFrame shows frame 0 and holds it.
    loadFrame();
  }

  public final void unregister() {
    Animator.registry.removeElement(this);
  }

}
