package com.galdador.pmtupdate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

/** Starts the app: mvn -q test -Dtest=PMTUpdateLauncher [-Dbutton=Backup|Restore|Fix] [-Dmodel=B1-A71] */
@RunWith(RobolectricTestRunner.class)
public class PMTUpdateLauncher {
	@Test
	public void start() {
		ShadowLog.stream = System.out;
		String model = System.getProperty("model");
		if (model != null) ShadowSystemProperties.override("ro.product.model", model);
		PMTUpdateActivity activity = Robolectric.setupActivity(PMTUpdateActivity.class);
		String button = System.getProperty("button");
		if (button != null) activity.findViewById(activity.getResources().getIdentifier(button + "button", "id", activity.getPackageName())).performClick();
	}
}
