package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;

/**
 * A plain screen for ARG_MODULE_ID: its title (the manifest's label) over the module's name.
 */
public abstract class ForumPlainActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ApplicationContext appContext = (ApplicationContext) getApplicationContext();
		TextView text = new TextView(this);
		text.setText(appContext.moduleManager.getModule(getIntent().getLongExtra("ARG_MODULE_ID", 0)).name);
		setContentView(text);
	}
}
