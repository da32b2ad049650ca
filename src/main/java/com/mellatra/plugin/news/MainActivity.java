/*
 * Test launcher screen: its click handler stores a fixed user id on the application and then opens
 * either the list screen or the reviews screen, passing that screen's entry URI as an extra.
 */
package com.mellatra.plugin.news;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class MainActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
	}
	    
	public void OnClick(View v){
		app.setUserid(120860L);
		Intent intent=null;
		switch (v.getId()) {
		case R.id.button1:
			intent=new Intent(this, ListActivity.class);
			intent.putExtra("entry", "http://api.newsplugin.example/entry.php");
			break;
		case R.id.button2:
			intent=new Intent(this, ReviewsActivity.class);
			intent.putExtra("entry", "http://api.newsplugin.example/reviews_entry.php");
			break;
		default:
			break;
		}
		// Any other view id leaves intent null, so nothing starts.
		if (intent!=null) {
			startActivity(intent);
		} 
	}
}
