/*
 * Runnable, posted to the UI thread by the track-data listener's onError, that removes dialog 3
 * and shows a long toast saying track info could not be obtained.
 */
package com.Evnotro.LaguSaredonaKuburanBand;

import android.widget.Toast;

final class Audio597741UnableToGetInfoTask implements Runnable
{
    final Audio597741 audio;

    Audio597741UnableToGetInfoTask(Audio597741 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);

        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
