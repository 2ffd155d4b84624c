package com.Evnotro.LaguSaredonaKuburanBand;

/**
 * Download callback for one audio item; results go on to the activity.
 */
final class Audio597755$16 implements RemoteInfoTask.DownloadCallback {
    final Audio597755 activity;
    final AudioItem item;

    Audio597755$16(Audio597755 audio597755, AudioItem audioItem) {
        this.activity = audio597755;
        this.item = audioItem;
    }

    @Override
    public final void onDownloadResult(DownloadResult downloadResult) {
        Audio597755.access$2900(this.activity, this.item, downloadResult);
    }

    @Override
    public final void onError(final String error, int referenceID) {
        // Only reference IDs -3 and -1 record the error on the activity; any other error is
        // dropped.
        if (referenceID == -3 || referenceID == -1) {
            this.activity.remoteInfoError = error;
        }
    }
}
