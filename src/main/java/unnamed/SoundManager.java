/*
 * Keeps a time-ordered queue of sound ids keyed by HG.frameCounter and plays at most one due sound
 * per 120-tick window. triggerRandomEvent adds an ambient sound roughly every 10000 ticks. The two
 * IntLists are parallel and are changed together in every method. resetTimers empties the queue
 * and delays both the next play and the next event.
 */
package unnamed;

import game.HG;

public final class SoundManager {

	public static boolean muted = false;
	private static int quarterPhase;
	private static int hourPhase; 

	private static int nextPlayTime;
	private static int nextEventTime;
	private static IntList soundIds = new IntList();
	private static IntList soundTimes = new IntList();

	/**
	 * One time in ten, or when no flagged building gives a stat-16 sound, this queues sound 7.
	 * Otherwise it scans up to 1000 structures from a random start, wrapping round, and queues the
	 * first sound found.
	 */
	public static void triggerRandomEvent() {

		if (HG.frameCounter - nextEventTime > 10000) {

			nextEventTime = HG.frameCounter + 10000;

			if (Util.randomInt(10) == 0) {

				queueSound(HG.frameCounter, 7);
				return;
					
			} else {
		
				int soundId = -1;
				int structSize = Math.min(1000, GameWorld.getCurrentTown().structures.size()); 
				int randomIndex = Util.randomInt(GameWorld.getCurrentTown().structures.size());
		
				for (int i = 0; i < structSize; i++) {
			
					Building building = (Building) GameWorld.getCurrentTown().structures.elementAt((i + randomIndex) % GameWorld.getCurrentTown().structures.size());

					if (building.flagged) {

						soundId =  building.getStat(16);

						if (soundId != -1) {
							queueSound(HG.frameCounter, soundId);
							return;
						}
					}
				}
			}
		
			queueSound(HG.frameCounter, 7);
		}

	}

	public static void playQueuedSounds() {

		if (HG.frameCounter - nextPlayTime > 120) {
			nextPlayTime = HG.frameCounter + 120;
				
			if (soundTimes.size() > 0) {
			
				if (soundTimes.first() < HG.frameCounter) {

					soundTimes.removeAt(0);
					int soundId = soundIds.first();
					soundIds.removeAt(0);

					if (soundId >= 0) {
						Sound.playSound(soundId);
					}
				}
			}
		}
	}

	/**
	 * Keeps soundTimes sorted. A sound that falls within 500 ticks after a queued one either
	 * replaces it, if its priority is higher, or goes in just before it; any other sound goes in
	 * before the first later time.
	 */
	public static void queueSound(int soundTime, int soundIndex) {

		int queueIndex = 0;

		for (queueIndex = 0; queueIndex < soundTimes.size(); queueIndex++) {

			int existingTime = soundTimes.get(queueIndex);
			
			if (existingTime < soundTime && existingTime + 500 > soundTime) {

					
				if (Sound.getPriority(soundIds.get(queueIndex)) < Sound.getPriority(soundIndex)) {
	
					soundTimes.set(soundTime, queueIndex);
					soundIds.set(soundIndex, queueIndex);
					return;
				}
				
				soundTimes.insert(soundTime, queueIndex);
				soundIds.insert(soundIndex, queueIndex);					
				return; 
			}
			
			if (existingTime > soundTime)
				break;
		}

		soundTimes.insert(soundTime, queueIndex);
		soundIds.insert(soundIndex, queueIndex);
	}

	public static void playAmbient() 
	{ 
		if (Assignment.registry.size() != 0 && Sound.hasSound())
			Sound.playMusic(3);
		else
			Sound.playMusic(2);
	}

	public static void resetTimers() {

		soundIds.clear();
		soundTimes.clear();
		nextPlayTime = HG.frameCounter + 500;
		nextEventTime = HG.frameCounter + 10000;
		quarterPhase = HG.frameCounter / 10 / 1000 / 15 % 4;
		hourPhase = HG.frameCounter / 10 / 1000 / 60 % 12;

		// A phase of 0 is shown as the top value, so the phases run from 1 to 4 and from 1 to 12.
		if (quarterPhase == 0)
			quarterPhase = 4;

		if (hourPhase == 0)
			hourPhase = 12;

	}


}
