package com.LanvaTro.dirchihaja;

/** AudioPlayer under another name, with the fields and members its $16 to $19 classes use. */
public class Audioplayer_1586717373_a433c98918 extends AudioPlayer {
	String trackErrorMessage;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoPath;
	boolean showTrackInfo;

	static void access$3300(Audioplayer_1586717373_a433c98918 activity, AudioItem item, TrackItem track) {
		activity.handleTrack(item, track);
	}

	static void access$5100(Audioplayer_1586717373_a433c98918 activity) {
		activity.refreshTrackInfo();
	}

	static void access$5300(Audioplayer_1586717373_a433c98918 activity) {
		activity.stopProgress();
	}

	static void access$5500(Audioplayer_1586717373_a433c98918 activity) {
		activity.updateControls();
	}
}
