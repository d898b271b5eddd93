package com.LanvaTro.dirchihaja;

import android.widget.Toast;

final class Audioplayer_1586693438_bfffde9e00$19 implements Runnable {
    final /* synthetic */ Audioplayer_1586693438_bfffde9e00 activity;

    Audioplayer_1586693438_bfffde9e00$19(Audioplayer_1586693438_bfffde9e00 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Closes dialog 3. The toast duration 1 is Toast.LENGTH_LONG.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
