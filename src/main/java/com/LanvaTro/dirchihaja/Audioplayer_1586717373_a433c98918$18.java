package com.LanvaTro.dirchihaja;

final class Audioplayer_1586717373_a433c98918$18
	implements Runnable {
	final Audioplayer_1586717373_a433c98918 this$0;

	final AudioItem paramAudioItem;

	Audioplayer_1586717373_a433c98918$18(final Audioplayer_1586717373_a433c98918 audioplayer_1586717373_a433c98918, final AudioItem paramAudioItem) {
		this.this$0 = audioplayer_1586717373_a433c98918;
		this.paramAudioItem = paramAudioItem;
	}

	@Override
	public final void run() {
		// Used when no track info is available. Only the title and path are filled in, and the
		// other fields are blanked.
		this.this$0.removeDialog(3);

		Audioplayer_1586717373_a433c98918.access$5300(this.this$0);

		Audioplayer_1586717373_a433c98918.access$5500(this.this$0);

		this.this$0.infoTitle = this.paramAudioItem.title;
		this.this$0.infoArtist = "";
		this.this$0.infoAlbum = "";
		this.this$0.infoGenre = "";
		this.this$0.infoComment = "";
		this.this$0.infoPath = this.paramAudioItem.url;

		Audioplayer_1586717373_a433c98918.access$5100(this.this$0);

		this.this$0.showTrackInfo = true;

		this.this$0.showDialog(2);
	}
}
