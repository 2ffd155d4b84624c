package com.Evnotro.LaguSaredonaKuburanBand;

import android.widget.Toast;

final class Audio597861UnableToGetInfoTask
    implements Runnable
{

    final Audio597861 outer;

    Audio597861UnableToGetInfoTask(Audio597861 audio597861)
    {
        super();
        outer = audio597861;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
