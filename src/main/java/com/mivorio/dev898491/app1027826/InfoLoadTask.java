package com.mivorio.dev898491.app1027826;

import android.os.AsyncTask;

/**
 * Base of the track-info tasks. A screen keeps the running one in a field and cancels it when its
 * "getting track info" dialog goes away; the task answers its callback on the main thread.
 */
abstract class InfoLoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
