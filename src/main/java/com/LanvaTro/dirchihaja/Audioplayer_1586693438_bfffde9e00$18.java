package com.LanvaTro.dirchihaja;

final class Audioplayer_1586693438_bfffde9e00$18 implements Runnable {
    final /* synthetic */ Audioplayer_1586693438_bfffde9e00 activity;
    final /* synthetic */ AudioItem item;

    Audioplayer_1586693438_bfffde9e00$18(Audioplayer_1586693438_bfffde9e00 activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audioplayer_1586693438_bfffde9e00.access$5300(activity);
        Audioplayer_1586693438_bfffde9e00.access$5500(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoUrl = item.url;
        Audioplayer_1586693438_bfffde9e00.access$5100(activity);
        activity.infoDialogShown = true;
        activity.showDialog(2);
    }
}
