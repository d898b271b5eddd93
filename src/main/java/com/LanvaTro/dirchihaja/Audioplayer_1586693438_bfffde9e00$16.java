package com.LanvaTro.dirchihaja;

final class Audioplayer_1586693438_bfffde9e00$16 implements TrackLoader.TrackCallback {
    final /* synthetic */ Audioplayer_1586693438_bfffde9e00 activity;
    final /* synthetic */ AudioItem item;

    Audioplayer_1586693438_bfffde9e00$16(Audioplayer_1586693438_bfffde9e00 activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackLoaded(TrackItem trackItem) {
        Audioplayer_1586693438_bfffde9e00.access$3300(activity, item, trackItem);
    }

    @Override
    public final void onError(String str, int i) {
        // Only codes -3 and -1 store the message. Any other code leaves trackStatusMessage
        // unchanged.
        if (i == -3 || i == -1) {
            activity.trackStatusMessage = str;
        }
    }
}
