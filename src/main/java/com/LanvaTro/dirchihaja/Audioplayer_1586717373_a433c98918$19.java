package com.LanvaTro.dirchihaja;

import android.widget.Toast;

final class Audioplayer_1586717373_a433c98918$19
	implements Runnable {
	final Audioplayer_1586717373_a433c98918 this$0;

	Audioplayer_1586717373_a433c98918$19(final Audioplayer_1586717373_a433c98918 audioplayer_1586717373_a433c98918) {
		this.this$0 = audioplayer_1586717373_a433c98918;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and tells the user, with a long toast, that track info could not be
		// obtained.
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
