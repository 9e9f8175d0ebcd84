/*
 * Stand-in of the phone's DoJa runtime, not the real one: the speaker. It prints what it plays and
 * stops, and tells its listener with event 3 when a sound has ended.
 */
package com.nttdocomo.ui;

public class AudioPresenter implements MediaPresenter {
	public static final int AUDIO_COMPLETE = 3;
	/** How long a sound plays, in milliseconds. */
	static final int LENGTH = 500;

	MediaSound sound;
	MediaListener listener;
	int playing;

	public static AudioPresenter getAudioPresenter() {
		return new AudioPresenter();
	}

	public void setSound(MediaSound sound) {
		this.sound = sound;
	}

	public void setMediaListener(MediaListener listener) {
		this.listener = listener;
	}

	public synchronized void play() {
		System.out.println("sound: play " + sound.location);
		final int id = ++playing;
		Thread end = new Thread() {
			public void run() {
				try {
					Thread.sleep(LENGTH);
				} catch (InterruptedException e) {
				}
				synchronized (AudioPresenter.this) {
					if (playing != id)
						return;
					playing++;
				}
				if (listener != null)
					listener.mediaAction(AudioPresenter.this, AUDIO_COMPLETE, 0);
			}
		};
		end.setDaemon(true);
		end.start();
	}

	public synchronized void stop() {
		System.out.println("sound: stop");
		playing++;
	}
}
