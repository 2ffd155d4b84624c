/*
 * Runnable run on the UI thread when track info can't be fetched; it removes dialog 3 and shows a
 * long error toast.
 */
package com.Evnotro.LaguSaredonaKuburanBand;

import android.widget.Toast;

final class Audio597861UnableToGetInfoTask
    implements Runnable
{

    final Audio597861 outer;

    Audio597861UnableToGetInfoTask(Audio597861 activity)
    {
        super();
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
