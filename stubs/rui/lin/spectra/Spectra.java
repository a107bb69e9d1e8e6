// Stand-in for the Spectra audio player SDK: the player interface, its listener and the events it reports.
package rui.lin.spectra;

public interface Spectra {

	enum SpectraEvent {
		/** Playback of a URL has begun. */
		PLAYING,
		/** Playback stopped (stop() was called or the stream ended). */
		STOPPED,
		/** A URL could not be opened or failed while playing. */
		ERROR
	}

	enum SpectraState {
		IDLE, LOADING, PLAYING, STOPPED
	}

	interface SpectraEventListener {
		void onSpectraEvent(Spectra spectra, SpectraEvent event);
	}
}
