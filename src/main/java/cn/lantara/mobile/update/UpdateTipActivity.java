/*
 * Asks the user whether to install the update. It is started by UpdateService with a force flag
 * and sends the choice back as a broadcast to that service's receiver. A forced prompt hides the
 * cancel button and the ignore checkbox, leaving update as the only choice.
 */
package cn.lantara.mobile.update;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lantara.mobile.R;

/**
 * Activity to show dialog while app update
 * */
public class UpdateTipActivity extends Activity implements android.view.View.OnClickListener {
	Button okButton;
	Button cancelButton;
	CheckBox ignore;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tip);
		
		okButton = (Button)findViewById(R.id.button_update);
		cancelButton = (Button)findViewById(R.id.button_cancel);
		ignore = (CheckBox)findViewById(R.id.checkBox_ignore);
		TextView updateMessage = (TextView)findViewById(R.id.text_update);
		
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		
		// Defaults to a normal, skippable prompt when the extra is missing.
		boolean isForce = this.getIntent().getBooleanExtra(UpdateService.KEY_FORCE, false);
		if(isForce) {
			// update force
			cancelButton.setVisibility(View.GONE);
			ignore.setVisibility(View.GONE);
			updateMessage.setText(R.string.message_update_force);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == this.okButton) {
			// send Broadcast to Service
			Intent intent = new Intent(UpdateService.ACTION_UPDATE_START);
			// The service answers by opening the progress screen and enqueuing the download.
			this.sendBroadcast(intent);
			
			finish();
			overridePendingTransition(0, 0);
			
		} else if (v == this.cancelButton) {
			
			Intent intent = new Intent(UpdateService.ACTION_UPDATE_CANCEL);
            // When checked, the service records the offered version as ignored; otherwise it
            // clears any ignored version.
            intent.putExtra(UpdateService.KEY_IGNORE, ignore.isChecked());
			// send Broadcast to Service
			this.sendBroadcast(intent);
			
			finish();
			// Matches the no-animation flag the service used when opening this screen.
			overridePendingTransition(0, 0);
		}
	}

}
