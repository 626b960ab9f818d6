/*
 * Shows the update download as a progress bar and a percentage text, driven by broadcasts from
 * UpdateService. The receiver is registered in onCreate and unregistered in onDestroy. Each
 * progress broadcast raises the shared progressNum, and the finish broadcast closes the screen.
 * The button also closes the screen without sending anything to the service.
 */
package cn.lantara.mobile.update;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lantara.mobile.R;

/**
 * Background Activity to listen download info
 * */
public class UpdateProgressActivity extends Activity
	implements android.view.View.OnClickListener{

	private Button button;
	private ProgressBar progressBar;
	private TextView progressText;
	/**
	 * Highest percentage received so far; it only ever grows, so the bar never moves backwards.
	 */
	private int progressNum = 0;
	private BroadcastReceiver receiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_progress);
		
		// go back button
		button = (Button)findViewById(R.id.buttonb_background);
		button.setOnClickListener(this);
		
		progressBar = (ProgressBar)findViewById(R.id.progressBar_update);
		progressText = (TextView)findViewById(R.id.text_progress);
		//init 
		progressBar.setProgress(progressNum);
		progressText.setText("0%");
		
		receiver = new BroadcastReceiver(){
	        @Override
	        public void onReceive(Context context, Intent intent) {           
	        	String action = intent.getAction();
	        	Log.i("UpdateProgressActivity", "action  = " + action);
	        	if (action.equals(UpdateService.ACTION_UPDATE_INFO)) {
		        	// Falls back to the current progressNum when the extra is absent, which leaves
		        	// the display unchanged.
		        	int updateProgress = intent.getIntExtra(UpdateService.KEY_UPDATE_PROGRESS, progressNum);
		        	Log.i("UpdateProgressActivity", "updateProgress  = " + updateProgress);
		        	// Ignores lower values. For example, after 40 a late 35 keeps the bar at 40.
		        	if (updateProgress > progressNum) {
		        		progressNum = updateProgress;
					}
		        	progressBar.setProgress(progressNum);
		            progressText.setText(progressNum + "%");
	        	} else {
	        		// UPDATE_FINISH
	        		finish();
    				// Zero resources suppress the exit animation so the screen vanishes at once.
    				overridePendingTransition(0, 0);
	        	}
	        }
		 };
		 
		IntentFilter iFilter = new IntentFilter(UpdateService.ACTION_UPDATE_INFO);
		iFilter.addAction(UpdateService.ACTION_UPDATE_FINISH);
		// The filter holds only the info and finish actions, so the else branch above handles
		// finish alone.
		registerReceiver(receiver, iFilter);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Only the back button is wired to this listener, and it just closes the screen.
		if (v == this.button) {
			finish();
			overridePendingTransition(0, 0);
		}	
	}

}
