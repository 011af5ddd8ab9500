package com.digitalillusions.ObbeDex;

import android.app.Application;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/** Starts ACRA, whose ErrorReporter PVRShell uses; with no report address, reports stay on the device. */
@ReportsCrashes(formKey = "")
public class ObbeDexApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// Runs before any activity starts, so their reports find ACRA ready.
		ACRA.init(this);
	}
}
