/*
 * Runs MessageActivity's setup, then starts MyService each time it is created.
 */
package com.welmevik.patrolapp;

import android.content.Intent;
import android.os.Bundle;

public class nfcafrica extends MessageActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startService(new Intent(this, MyService.class));
	}
}
