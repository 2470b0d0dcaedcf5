package app.forum.support;

import android.os.AsyncTask;

/**
 * The app's background task: an AsyncTask under the app's own name.
 */
public abstract class BaseTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
