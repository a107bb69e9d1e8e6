// Stand-in for the Spectra audio player SDK: a device that hands the loaded URL list on to android.media.MediaPlayer.
// play() opens the first URL; when a URL fails it reports ERROR and goes on to the next. Events (PLAYING, STOPPED,
// ERROR) reach the listeners on the looper of the thread that created the player (the main looper if it has none).
// Positions and durations are in whole seconds.
package rui.lin.spectra;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class DualSpectraPlayer implements Spectra {

	private final List<SpectraEventListener> listeners = new ArrayList<SpectraEventListener>();
	private final Handler handler;
	private List<String> urls = new ArrayList<String>();
	private int index;
	private MediaPlayer mediaPlayer;
	private SpectraState state = SpectraState.IDLE;

	public DualSpectraPlayer() {
		Looper looper = Looper.myLooper();
		handler = new Handler(looper != null ? looper : Looper.getMainLooper());
	}

	public void addEventListener(SpectraEventListener listener) {
		listeners.add(listener);
	}

	public void load(List<String> urlList) {
		urls = urlList != null ? new ArrayList<String>(urlList) : new ArrayList<String>();
		index = 0;
	}

	public void play() {
		index = 0;
		open();
	}

	public void stop() {
		boolean wasActive = mediaPlayer != null;
		releasePlayer();
		state = SpectraState.STOPPED;
		if (wasActive) {
			report(SpectraEvent.STOPPED);
		}
	}

	/** Moves to the given position, in seconds. */
	public void seek(int seconds) {
		if (mediaPlayer != null && state == SpectraState.PLAYING) {
			mediaPlayer.seekTo(seconds * 1000);
		}
	}

	/** Current position in seconds, 0 when nothing is playing. */
	public int queryPosition() {
		if (mediaPlayer != null && state == SpectraState.PLAYING) {
			return mediaPlayer.getCurrentPosition() / 1000;
		}
		return 0;
	}

	/** Length of the current stream in seconds, 0 when unknown or nothing is playing. */
	public int queryDuration() {
		if (mediaPlayer != null && state == SpectraState.PLAYING) {
			return Math.max(0, mediaPlayer.getDuration() / 1000);
		}
		return 0;
	}

	public SpectraState queryState() {
		return state;
	}

	private void open() {
		releasePlayer();
		if (index >= urls.size()) {
			state = SpectraState.STOPPED;
			return;
		}
		state = SpectraState.LOADING;
		final MediaPlayer mp = new MediaPlayer();
		mediaPlayer = mp;
		mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer player) {
				if (player != mediaPlayer) {
					return;
				}
				player.start();
				state = SpectraState.PLAYING;
				report(SpectraEvent.PLAYING);
			}
		});
		mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer player, int what, int extra) {
				if (player == mediaPlayer) {
					failCurrent();
				}
				return true;
			}
		});
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer player) {
				if (player == mediaPlayer) {
					releasePlayer();
					state = SpectraState.STOPPED;
					report(SpectraEvent.STOPPED);
				}
			}
		});
		try {
			mp.setDataSource(urls.get(index));
			mp.prepareAsync();
		} catch (Exception e) {
			failCurrent();
		}
	}

	private void failCurrent() {
		report(SpectraEvent.ERROR);
		index++;
		open();
	}

	private void releasePlayer() {
		if (mediaPlayer != null) {
			MediaPlayer mp = mediaPlayer;
			mediaPlayer = null;
			mp.release();
		}
	}

	private void report(final SpectraEvent event) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (SpectraEventListener listener : new ArrayList<SpectraEventListener>(listeners)) {
					listener.onSpectraEvent(DualSpectraPlayer.this, event);
				}
			}
		});
	}
}
