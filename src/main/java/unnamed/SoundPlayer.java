/*
 * Plays sounds through MMAPI Players, one per record of Sound's table, where each record holds 11
 * ints. Slot 0 is a play state (0 after play starts, 1 after stop, 3 when marked by preloadAll).
 * Slot 1 holds bit flags, slot 2 a format code, slot 7 a volume option index or -1, and slot 9 a
 * keep setting. The constructor must run before any static method, since it binds the table and
 * sizes the player array. prefetch creates players, play rewinds and starts them, stop releases
 * them unless flagged to stay, and the listener passes end-of-media back to Sound.
 */
package unnamed;

import game.HG;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener {
    private static Player[] players = null;
    private static int[] flags = null;

    public SoundPlayer() {
        // Sound table: 11 ints per sound
        flags = Sound.soundTable;
        // One Player slot per 11-int record: a 33-int table gives 3 slots.
        players = new Player[flags.length / 11];
    }

    public static void play(int soundIdx) {
        try {
            int state = 0;
            Player pl = SoundPlayer.players[soundIdx];
            if (pl != null) state = pl.getState();

            if (pl != null) {
                if (state != Player.PREFETCHED && state != Player.CLOSED) {
                    pl.prefetch();
                }

                // Rewinds so every play starts from the beginning. A player that cannot seek
                // throws, which is ignored so the sound still starts.
                try {
                    pl.setMediaTime(0L);
                } catch (Throwable e) {
                }

                int vol = -1;
                // Volume option index at stride offset 7, -1 for none
                if (SoundPlayer.flags[soundIdx * 11 + 7] != -1) {
                    // With both 0x30 bits set, the louder of options 4 and 5 is used (60 and 80
                    // give 80); otherwise it is the option named by slot 7.
                    vol = ((SoundPlayer.flags[soundIdx * 11 + 1] & 0x30) == 0x30)
                		    ? Math.max(HG.getOption(4), HG.getOption(5))
		                    : HG.getOption(SoundPlayer.flags[soundIdx * 11 + 7]);

                    VolumeControl vc = (VolumeControl) pl.getControl("VolumeControl");
                    vc.setLevel(vol);
                }

                pl.start();
                // Marks the sound as started; this is the state that preloadAll, onEvent and
                // resumeAll look for.
                SoundPlayer.flags[soundIdx * 11] = 0;
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    public static void preloadAll() {
        for (int i = 0; i < Sound.soundCount; i++) {
            // Only sounds in state 0 are stopped and marked 3, so releaseAll can start exactly
            // those again.
            if (SoundPlayer.flags[i * 11] == 0) {
                Sound.stopSound(i);
                SoundPlayer.flags[i * 11] = 3;
            }
        }
    }

    public static void releaseAll() {
        for (int i = 0; i < Sound.soundCount; i++) {
            // Starts again each sound that preloadAll marked 3.
            if (SoundPlayer.flags[i * 11] == 3) {
                Sound.playSound(i);
            }
        }
    }

    public static void onEvent(int eventType, int soundId) {
        // eventType 4: restore the volume of the first playing sound flagged 0x10
        if (eventType == 4) {
            // For event 4, a started sound flagged 0x10 only has its volume reset from its option,
            // and soundId is not played. Without such a sound, soundId is played.
            int playerIdx = -1;

            // Find first playing sound with bit 4 in its flags
            for (int i = 0; i < SoundPlayer.players.length; i++) {
                if (SoundPlayer.flags[i * 11] == 0 && (SoundPlayer.flags[i * 11 + 1] & 0x10) != 0) {
                    playerIdx = i;
                    break;
                }
            }

            if (playerIdx == -1) {
                // No player with bit 4, play the sound
                Sound.playSound(soundId);
            } else {
                // Restore volume for playerIdx
                if (SoundPlayer.flags[playerIdx * 11 + 7] != -1) {
		            VolumeControl vc = (VolumeControl) SoundPlayer.players[playerIdx].getControl("VolumeControl");
		            vc.setLevel(HG.getOption(SoundPlayer.flags[playerIdx * 11 + 7]));
	            }
            }
        } else {
            // Other event type, just play the sound
            Sound.playSound(soundId);
        }
    }

    public static void resumeAll() {
        // Does nothing while option 4 is 0 or less.
        if (HG.getOption(4) > 0) {
            int playerIdx = -1;

            // Find first playing sound with bit 4 in its flags
            for (int i = 0; i < SoundPlayer.players.length; i++) {
                if (SoundPlayer.flags[i * 11] == 0 && (SoundPlayer.flags[i * 11 + 1] & 0x10) != 0) {
                    playerIdx = i;
                    break;
                }
            }

            // Restore volume for playerIdx (if found)
            if (playerIdx != -1) {
                // As in onEvent, only the first started 0x10 sound has its volume reset.
                if (SoundPlayer.flags[playerIdx * 11 + 7] != -1) {
                    VolumeControl vc = (VolumeControl) SoundPlayer.players[playerIdx].getControl("VolumeControl");
		            vc.setLevel(HG.getOption(SoundPlayer.flags[playerIdx * 11 + 7]));
                }
            }

            // Start current sound group
            Sound.playGroup(Sound.getCurrent());
        }
    }

    public final void prefetch(int soundIdx) {
        try {
            int file = SoundPlayer.flags[soundIdx * 11 + 1];
            // Creates a player at most once per slot, and never for a sound whose slot 1 is -1.
            if (SoundPlayer.players[soundIdx] == null && file != -1) {
                String type = null;

                // Unlisted codes leave type null.
                switch (SoundPlayer.flags[soundIdx * 11 + 2]) {
                    case 1:
                        type = "audio/midi";
                        break;
                    case 2:
                        type = "audio/amr";
                        break;
                    case 4:
                        type = "audio/mmf";
                        break;
                    case 6:
                        type = "audio/x-wav";
                        break;
                    case 7:
                        type = "audio/mpeg";
                        break;
                    default:
                        break;
                }

                // The player is stored before realize, so a failure below still leaves it in the
                // slot for play to use.
                Player pl = SoundPlayer.players[soundIdx] = Manager.createPlayer(Sound.openSoundFile(soundIdx), type);

                if (pl != null) {
                    try {
                        // realize and prefetch fail independently and are ignored; play prefetches
                        // again later when needed.
                        pl.realize();
                    } catch (Throwable e) {
                    }

                    try {
                        pl.prefetch();
                    } catch (Throwable e) {
                    }

                    // Registering this listener lets playerUpdate map end-of-media back to the
                    // sound index.
                    pl.addPlayerListener(this);
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public final void playerUpdate(Player pl, String event, Object data) {
        try {
            // Find which sound this player belongs to
            int soundIdx = -1;
            // Matches players by identity over the first soundCount slots; events from players not
            // found are ignored.
            for (int i = 0; i < Sound.soundCount; i++) {
                if (SoundPlayer.players[i] == pl) {
                    soundIdx = i;
                    break;
                }
            }

            if (soundIdx != -1 && event.equals("endOfMedia")) {
                Sound.onSoundEnd(soundIdx);
            }
        } catch (Throwable ex) {
        }
    }

    public final void stop(int soundIdx) {
        try {
            // The state is set to stopped even when there is no player to stop.
            SoundPlayer.flags[soundIdx * 11] = 1;
            Player pl = SoundPlayer.players[soundIdx];

            if (pl == null || pl.getState() == Player.CLOSED) return;

            if (pl.getState() == Player.STARTED) {
                try {
                    pl.stop();
                } catch (Throwable e) {
                }
            }

            // Flag 0x0002 keeps the stopped player open
            if ((SoundPlayer.flags[soundIdx * 11 + 1] & 0x0002) == 0) {
                // Without flag 0x0002, the player is fully released and its slot emptied, so the
                // next prefetch creates a new one. With the flag, the stopped player stays ready.
                try {
                    pl.removePlayerListener(this);

                    // After deallocate, a prefetched player is REALIZED, so the next line closes
                    // it too.
                    if (pl.getState() == Player.PREFETCHED) pl.deallocate();

                    if (pl.getState() == Player.REALIZED || pl.getState() == Player.UNREALIZED) pl.close();

                    SoundPlayer.players[soundIdx] = null;
                } catch (Throwable e) {
                }
            }
        } catch (Throwable ex) {
        }
    }

    public final void refresh() {
        for (int i = 0; i < SoundPlayer.players.length; i++) {
            // Slot 9 value 0 closes and drops the player, and value 1 makes sure one exists. Any
            // other value leaves the slot as it is.
            if (SoundPlayer.flags[i * 11 + 9] == 0) {
                // "do not keep" — close if open
                if (SoundPlayer.players[i] != null) SoundPlayer.players[i].close();

                SoundPlayer.players[i] = null;
            } else {
                // "keep" — allocate if not already
                if (SoundPlayer.flags[i * 11 + 9] == 1 && SoundPlayer.players[i] == null) {
                    prefetch(i);
                }
            }
        }
    }
}
