/*
 * Keeps a table of sound entries read from the "/st" resource and decides which ones to play, stop
 * or chain, while a SoundPlayer created by reflection does the audio work. loadTable must run
 * before any method that indexes soundTable. createPlayer must run before playback does anything,
 * because most playback methods return early while player is null. Each entry takes 11 ints: slot
 * 1 holds flags, 2 a format code, 3 a priority, 4 a group id, 5 a follow-up sound, 7 a category
 * checked against options 4 and 5, and 10 a linked entry or -1. playSound applies option gates and
 * priority preemption, while playGroup and onSoundEnd pick entries by group and chain them.
 */
package unnamed;

import game.HG;

import java.io.DataInputStream;
import java.io.InputStream;

public final class Sound {
    private static DataInputStream is = null;
    protected static int soundCount = 0;
    /**
     * Entry i starts at i * 11. resetPlaying and playSound treat an entry whose slot 0 is 0 as
     * playing. Slot 8 is never written here, so it stays 0.
     */
    protected static int[] soundTable = null;
    private static SoundPlayer player = null;
    private static int currentSound = -1;
    private static int lastPlayed = -1;

    public static final void resume() {
        try {
            if (player != null) {
                SoundPlayer.releaseAll();
            }
        } catch (Throwable ex) {
        }
    }

    public static void pauseAll() {
        // This calls refresh even when player is null; the exception that follows is swallowed, so
        // the call then does nothing.
        try {
            player.refresh();
        } catch (Throwable w) {
        }
    }

    public static void shutdown() {
        SoundPlayer.resumeAll();
    }

    public static final void loadTable() {
        try {
            // Reads a short count, then for each entry a leading byte into slot 1; a value of -1
            // there marks an empty entry, which gets defaults instead of further reads.
            DataInputStream is = new DataInputStream(Util.openResource("/st"));
            // Each sound entry takes 11 ints in soundTable.
            soundTable = new int[11 * (soundCount = is.readShort())];
            // Any read failure is swallowed. soundCount is already set by then, so entries not yet
            // read stay all zero, slot 10 included.
            for (int i = 0; i < soundCount; i++) {
                int k = i * 11;
                byte b = is.readByte();
                soundTable[k + 1] = b;
                if (b != -1) {
                    soundTable[k + 2] = is.readByte();
                    soundTable[k + 3] = is.readByte();
                    soundTable[k + 4] = is.readByte();
                    soundTable[k + 5] = is.readByte();
                    soundTable[k + 6] = is.readInt();
                    soundTable[k + 7] = is.readByte();
                    soundTable[k + 9] = 0;
                    soundTable[k + 0] = -1;
                    soundTable[k + 10] = is.readByte();
                } else {
                    // Empty entries get -1 for format, group, follow-up, category and link, and 0
                    // for priority, so playSound skips them.
                    soundTable[k + 1] = 0;
                    soundTable[k + 2] = -1;
                    soundTable[k + 3] = 0;
                    soundTable[k + 4] = -1;
                    soundTable[k + 5] = -1;
                    soundTable[k + 6] = -1;
                    soundTable[k + 7] = -1;
                    soundTable[k + 9] = 0;
                    soundTable[k + 0] = -1;
                    soundTable[k + 10] = -1;
                }
            }
            is.close();
        } catch (Throwable ex) {
        }
    }

    public static void createPlayer() {
        try {
            // If the class cannot be loaded or instantiated, player stays null and the methods
            // that check it do nothing.
            player = (SoundPlayer) Class.
                    forName("unnamed.SoundPlayer").newInstance();
        } catch (Throwable ex) {
        }
    }

    public static void setPlayerParam(int i, int k) {
        SoundPlayer.onEvent(i, k);
    }

    public static final void stopAll() {
        try {
            if (player != null) {
                SoundPlayer.preloadAll();
            }
        } catch (Throwable ex) {
        }
    }

    protected static InputStream openSoundFile(int index) {
        InputStream is = null;
        try {
            String suffix;
            // The format code in slot 2 picks the suffix, and the index is padded to two digits:
            // index 3 with code 1 opens "/03.mid", and index 12 with code 6 opens "/12.wav". An
            // unknown code appends "null" as the suffix.
            switch (soundTable[index * 11 + 2]) {
                case 1:
                    suffix = ".mid";
                    break;
                case 2:
                    suffix = ".amr";
                    break;
                case 4:
                    suffix = ".mmf";
                    break;
                case 6:
                    suffix = ".wav";
                    break;
                case 7:
                    suffix = ".mp3";
                    break;
                default:
                    suffix = null;
                    break;
            }
            is = Util.openResource((new StringBuffer()).append(index < 10 ? "/0" : "/").append(index).
                    append(suffix).toString());
        } catch (Throwable ex) {
        }
        // Null if opening the resource threw.
        return is;
    }

    public static void playMusic(int si) {
        // Asking for the group that is already current does nothing, so music restarts only on a
        // change.
        if (currentSound != si) {
            resetPlaying();
            currentSound = si;
            // Music plays only when option 4 is positive or option 1 or 3 is nonzero; currentSound
            // is recorded either way.
            if (si != -1 && (HG.getOption(4) > 0 || HG.getOption(1) != 0 || HG.getOption(3) != 0)) {
                playGroup(currentSound);
            }
        }
    }

    public static int getPriority(int i) {
        return i >= 0 ? soundTable[i * 11 + 3] : 0;
    }

    public static final void playSound(int si) {
        try {
            if (player != null) {
                int index = si * 11;
                // An entry with a link in slot 10 plays the linked sound instead.
                if (soundTable[index + 10] != -1) {
                    si = soundTable[index + 10];
                    index = si * 11;
                }
                // The gates use the resolved entry. With both flag bits 16 and 32 set, option 4 or
                // option 5 must be positive; otherwise category 4 needs option 4 and category 5
                // needs option 5.
                if (soundTable[si * 11 + 2] != -1) {
                    if ((soundTable[index + 1] & 48) == 48) {
                        if (Math.max(HG.getOption(4), HG.getOption(5)) > 0) {
                        } else {
                            return;
                        }
                    } else if (soundTable[index + 7] != 4 || HG.getOption(4) > 0) {
                        if (soundTable[index + 7] != 5 || HG.getOption(5) > 0) {
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                    // An entry whose slot 0 is 0 is already playing and is not restarted.
                    if (soundTable[index + 0] == 0) {
                        return;
                    }
                    index += 3;
                    int priority = soundTable[index];
                    // Playing entries are checked in table order. Lower-priority ones are stopped,
                    // but the first with equal or higher priority aborts the play: with new
                    // priority 5 and playing entries of priority 2 then 7, the first is stopped
                    // and the second still aborts.
                    for (int i = 0; i < soundCount; i++) {
                        if (soundTable[i * 11 + 0] != 0) {
                            continue;
                        }
                        int pr = soundTable[i * 11 + 3];
                        if (pr >= priority) {
                            return;
                        }
                        if (pr < priority) {
                            stopSound(i);
                        }
                    }

                    player.prefetch(si);
                    SoundPlayer.play(si);
                    // Records the linked entry, not the one requested.
                    lastPlayed = si;
                }
            }
        } catch (Throwable ex) {
        }
    }

    /**
     * Picks the drawn position among members of group i in table order: with members 3, 8 and 15
     * and a draw of 1, entry 8 plays. An empty group plays nothing.
     */
    public static final void playGroup(int i) {
        int count = 0;
        for (int k = 0; k < soundCount; k++) {
            if (soundTable[k * 11 + 4] == i) {
                count++;
            }
        }
        if (count > 0) {
            int idx = Util.randomInt(count);
            int k = 0;
            for (int ifile = 0; ifile < soundCount; ifile++) {
                if (soundTable[ifile * 11 + 4] == i) {
                    if (k == idx) {
                        playSound(ifile);
                        return;
                    }
                    k++;
                }
            }
        }
    }

    public static final void stopSound(int i) {
        if (player != null) {
            // Stops the linked entry when slot 10 holds one, matching how playSound resolves
            // links.
            i = soundTable[i * 11 + 10] != -1 ? soundTable[i * 11 + 10] : i;
            player.stop(i);
            lastPlayed = -1;
        }
    }

    public static void markRepeatable(int i) {
        if (i < 0) {
            return;
        }
        for (int k = 0; k < soundCount; k++) {
            if (soundTable[k * 11 + 4] != i) {
                continue;
            }
            if (k >= 0 && k < soundCount) {
                int index = k * 11;
                // Only unlinked entries of group i with flag bit 1 get slot 9 set to 1; nothing
                // here clears it.
                if (soundTable[index + 10] == -1 && (soundTable[index + 1] & 1) != 0) {
                    soundTable[index + 9] = 1;
                }
            }
        }

    }

    protected static void onSoundEnd(int i) {
        int index = i * 11;
        stopSound(i);
        // With flag bit 8, an entry that has a group continues with a random member of that group,
        // and one without a group replays itself. A follow-up in slot 5 is started as well, and
        // playSound's priority rules decide whether both keep playing.
        if ((soundTable[index + 1] & 8) != 0) {
            int next = soundTable[index + 4];
            if (next != -1) {
                playGroup(next);
            } else {
                playSound(i);
            }
        }
        if (soundTable[index + 5] != -1) {
            playSound(soundTable[index + 5]);
        }
    }

    public static boolean hasSound() {
        // Index 68 is slot 2, the format code, of entry 6; the table must hold at least seven
        // entries or this throws.
        return soundTable[68] != -1;
    }

    public static int getCurrent() {
        return currentSound;
    }

    public static int getLast() {
        return lastPlayed;
    }

    public static final void resetPlaying() {
        if (player != null) {
            // Stops entries by raw index without following links. currentSound and lastPlayed are
            // cleared only when a player exists.
            for (int i = 0; i < soundCount; i++) {
                if (soundTable[i * 11 + 0] == 0) {
                    player.stop(i);
                }
            }
            currentSound = -1;
            lastPlayed = -1;
        }
    }
}
