package com.LanvaTro.dirchihaja;

final class Audioplayer_1586717373_a433c98918$16
	implements TrackLoader.TrackCallback {
	final Audioplayer_1586717373_a433c98918 this$0;
	final AudioItem paramAudioItem;

	Audioplayer_1586717373_a433c98918$16(final Audioplayer_1586717373_a433c98918 audioplayer_1586717373_a433c98918, final AudioItem paramAudioItem) {
		this.this$0 = audioplayer_1586717373_a433c98918;
		this.paramAudioItem = paramAudioItem;
	}

	@Override
	public final void onTrackLoaded(final TrackItem paramTrackItem) {
		// Passes the requested item and the ready track back to the outer instance.
		Audioplayer_1586717373_a433c98918.access$3300(this.this$0, this.paramAudioItem, paramTrackItem);
	}

	@Override
	public final void onError(final String paramString, final int paramInt) {
		// Only codes -3 and -1 keep their message in trackErrorMessage; other codes are ignored.
		if (paramInt == -3 || paramInt == -1) {
			this.this$0.trackErrorMessage = paramString;
		}
	}
}
