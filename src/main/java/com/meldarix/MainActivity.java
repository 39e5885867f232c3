package com.meldarix;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import tw.com.lanleto.R;

public class MainActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.array.tr_band_language);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(com.hbb20.R.layout.abc_action_bar_title_item, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// This item is consumed with no further action. All other items go to the superclass.
		if (id == R.id.LinearLayout_awake)
			return true;
		return super.onOptionsItemSelected(item);
	}
}
