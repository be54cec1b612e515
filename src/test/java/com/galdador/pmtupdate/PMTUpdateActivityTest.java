package com.galdador.pmtupdate;

import static org.junit.Assert.*;

import android.widget.Button;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

/** Runs on the files that stubs/device.sh makes. */
@RunWith(RobolectricTestRunner.class)
public class PMTUpdateActivityTest {
	private static final String DEVICE = "/dev/block/mmcblk0", DUMP = "/cache/pmtdump";
	private static final int OFFSET = 32768, BLOCK = 4096;
	private final byte[] block = new byte[BLOCK];
	private PMTUpdateActivity activity;

	@Before
	public void setUp() throws Exception {
		new File(DEVICE).delete();
		Files.write(new File(DEVICE).toPath(), new byte[65536]);
		new File(DUMP).delete();
		new Random(8).nextBytes(block);
	}

	private void click(int id, String model) {
		ShadowSystemProperties.override("ro.product.model", model);
		activity = Robolectric.setupActivity(PMTUpdateActivity.class);
		activity.findViewById(id).performClick();
	}

	private static byte[] read(String path, int offset) throws Exception {
		File f = new File(path);
		byte[] all = f.exists() ? Files.readAllBytes(f.toPath()) : new byte[0];
		return all.length < offset + BLOCK ? null : Arrays.copyOfRange(all, offset, offset + BLOCK);
	}

	@Test
	public void startShowsThreeButtonsAndMenu() {
		activity = Robolectric.setupActivity(PMTUpdateActivity.class);
		assertEquals("Backup", ((Button) activity.findViewById(R.id.Backupbutton)).getText().toString());
		assertEquals("Restore", ((Button) activity.findViewById(R.id.Restorebutton)).getText().toString());
		assertEquals("Fix", ((Button) activity.findViewById(R.id.Fixbutton)).getText().toString());
		assertTrue(activity.onCreateOptionsMenu(new RoboMenu(activity)));
	}

	@Test
	public void backupCopiesBlockToCacheAndLogsListing() throws Exception {
		byte[] image = new byte[65536];
		System.arraycopy(block, 0, image, OFFSET, BLOCK);
		Files.write(new File(DEVICE).toPath(), image);
		click(R.id.Backupbutton, "");
		assertArrayEquals(block, read(DUMP, 0));
		String listing = ShadowLog.getLogsForTag("PMTUPDATE").get(1).msg;
		assertTrue(listing.startsWith("\ntotal") && listing.endsWith("\n"));
		new File(DEVICE).delete();
		activity.findViewById(R.id.Backupbutton).performClick();
		assertEquals("no listing after a failed dd", 3, ShadowLog.getLogsForTag("PMTUPDATE").size());
	}

	@Test
	public void restoreWritesDumpBackOnlyWhenPresent() throws Exception {
		click(R.id.Restorebutton, "");
		assertEquals(65536, new File(DEVICE).length());
		Files.write(new File(DUMP).toPath(), block);
		activity.findViewById(R.id.Restorebutton).performClick();
		assertArrayEquals(block, read(DEVICE, OFFSET));
	}

	@Test
	public void fixWritesAssetOnB1A71Only() throws Exception {
		for (String model : new String[] {"", "B1-A50"}) {
			click(R.id.Fixbutton, model);
			assertFalse(new File(activity.getFilesDir(), "pmtdump").exists());
		}
		click(R.id.Fixbutton, "B1-A71");
		byte[] asset = new byte[BLOCK];
		activity.getAssets().open("pmtdump").read(asset);
		assertArrayEquals(asset, read(DEVICE, OFFSET));
		new File(DEVICE).delete();
		new File(DEVICE).mkdir();
		activity.findViewById(R.id.Fixbutton).performClick();
		assertEquals("no ending after a failed dd", 9, ShadowLog.getLogsForTag("PMTUPDATE").size());
		File dump = new File(activity.getFilesDir(), "pmtdump");
		dump.delete();
		dump.mkdir();
		activity.findViewById(R.id.Fixbutton).performClick();
		assertEquals("no dd after a failed copy", 10, ShadowLog.getLogsForTag("PMTUPDATE").size());
		new File(DEVICE).delete();
	}
}
