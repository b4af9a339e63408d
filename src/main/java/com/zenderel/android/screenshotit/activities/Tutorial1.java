package com.zenderel.android.screenshotit.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zenderel.android.screenshotitfull.R;

/**
 * First tutorial page. With a negative "method" extra the settings hide the delay, status bar,
 * overlay and shake controls, so the paragraphs about them are hidden here too.
 */
public class Tutorial1 extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.tutorial_1);
        
        setupViews();
    }
    
	private void setupViews() {
		if (getIntent().getIntExtra("method", 0) < 0) {
			int[] hidden = { R.id.tutorial_1_1a, R.id.tutorial_1_1b, R.id.tutorial_1_2, R.id.tutorial_1_2a, R.id.tutorial_1_3a };
			for (int id : hidden)
				findViewById(id).setVisibility(View.GONE);
		}
		
		Button next = (Button) findViewById(R.id.next);
		next.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
			
		});
	}
}
