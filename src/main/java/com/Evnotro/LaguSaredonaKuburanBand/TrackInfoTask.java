package com.Evnotro.LaguSaredonaKuburanBand;

import android.os.AsyncTask;

/**
 * Base of the tasks that fetch a track's info in the background. The screens keep the running
 * one as their pending task, so that the wait dialog can cancel it.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
