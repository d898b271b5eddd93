package com.LanvaTro.dirchihaja;

final class Audioplayer_1586693438_bfffde9e00$17 implements TrackInfoListener {
    final /* synthetic */ Audioplayer_1586693438_bfffde9e00 activity;
    final /* synthetic */ AudioItem item;

    Audioplayer_1586693438_bfffde9e00$17(Audioplayer_1586693438_bfffde9e00 activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Closes dialog 3 before dialog 2 is filled in and shown.
        activity.removeDialog(3);
        Audioplayer_1586693438_bfffde9e00.access$5300(activity);
        activity.infoTitle = item.title;
        if (trackInfo != null) {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoGenre = trackInfo.genre;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoComment = "";
        activity.infoUrl = item.url;
        Audioplayer_1586693438_bfffde9e00.access$5100(activity);
        activity.infoDialogShown = true;
        Audioplayer_1586693438_bfffde9e00.access$5500(activity);
        activity.showDialog(2);
    }
}
