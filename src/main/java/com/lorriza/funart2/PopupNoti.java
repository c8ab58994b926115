package com.lorriza.funart2;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The popup that FCMMessagingService starts for a push. It shows the "message" text it is handed.
 */
public class PopupNoti extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TextView tvMessage = new TextView(this);
		// A missing "message" extra gives null, which the TextView shows as empty text.
		tvMessage.setText(getIntent().getStringExtra("message"));
		setContentView(tvMessage);
	}
}
