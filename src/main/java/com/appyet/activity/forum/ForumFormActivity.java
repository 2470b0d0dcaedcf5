/*
 * Base class for the forum's form screens. It reads the module id from the intent, and offers
 * helpers to read a trimmed field and to run one request in the background. Subclasses build their
 * layout, read their fields on the UI thread and pass a Callable to submit. The outcome of that
 * call decides whether the screen closes or shows an error and stays open.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.quran.app.ramadan_kareem.R;

import java.util.concurrent.Callable;

import app.forum.support.BaseTask;
import app.main.service.forum.TaskResult;
import app.main.util.ErrorLogger;

/**
 * A forum form for ARG_MODULE_ID: submit sends it in the background; success returns the given
 * result code, a refusal shows the server's message and stays.
 */
public abstract class ForumFormActivity extends AppCompatActivity {
	public ApplicationContext appContext;
	public long moduleId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = (ApplicationContext) getApplicationContext();
		// 0 when the intent carries no module id.
		moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
	}

	protected String text(int editTextId) {
		return ((EditText) findViewById(editTextId)).getText().toString().trim();
	}

	/**
	 * The Callable runs off the UI thread, so it must only use the values it captured; closing the
	 * screen or showing the toast happens back on the UI thread in onPostExecute.
	 */
	protected void submit(final Callable<TaskResult<?>> call, final int resultCode) {
		new BaseTask<Void, Void, TaskResult<?>>() {
			@Override
			protected TaskResult<?> doInBackground(Void... params) {
				try {
					return call.call();
				} catch (Exception ex) {
					// The exception is logged and turned into null, which onPostExecute handles
					// like a failed result that carries no message.
					ErrorLogger.logException(ex);
					return null;
				}
			}

			@Override
			protected void onPostExecute(TaskResult<?> result) {
				if (result != null && result.success) {
					setResult(resultCode);
					finish();
				} else {
					// A missing result or an empty server message falls back to the generic error
					// text.
					Toast.makeText(ForumFormActivity.this, result != null && !TextUtils.isEmpty(result.message)
							? result.message : getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
				}
			}
		}.execute();
	}
}
