package com.LanvaTro.dirchihaja;

final class Audioplayer_1586717373_a433c98918$17
	implements TrackInfoListener {
	final Audioplayer_1586717373_a433c98918 this$0;
	final AudioItem paramAudioItem;

	Audioplayer_1586717373_a433c98918$17(final Audioplayer_1586717373_a433c98918 audioplayer_1586717373_a433c98918, final AudioItem paramAudioItem) {
		this.this$0 = audioplayer_1586717373_a433c98918;
		this.paramAudioItem = paramAudioItem;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo paramTrackInfo) {
		// Dialog 3 is closed before dialog 2 is shown.
		this.this$0.removeDialog(3);

		Audioplayer_1586717373_a433c98918.access$5300(this.this$0);

		this.this$0.infoTitle = this.paramAudioItem.title;

		// Without track info, artist, album and genre are blank rather than left over from a
		// previous track.
		if (paramTrackInfo != null) {
			this.this$0.infoArtist = paramTrackInfo.artist;
			this.this$0.infoAlbum = paramTrackInfo.album;
			this.this$0.infoGenre = paramTrackInfo.genre;
		} else {
			this.this$0.infoArtist = "";
			this.this$0.infoAlbum = "";
			this.this$0.infoGenre = "";
		}

		this.this$0.infoComment = "";
		this.this$0.infoPath = this.paramAudioItem.url;

		Audioplayer_1586717373_a433c98918.access$5100(this.this$0);

		// All info fields are set before dialog 2 opens, so it shows this track's values.
		this.this$0.showTrackInfo = true;

		Audioplayer_1586717373_a433c98918.access$5500(this.this$0);

		this.this$0.showDialog(2);
	}
}
