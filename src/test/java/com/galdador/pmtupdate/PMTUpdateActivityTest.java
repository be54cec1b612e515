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

	/** The app doesn't wait for dd: poll up to 5 s. */
	private static void awaitBlock(byte[] want, String path, int offset) throws Exception {
		for (int i = 0; i < 50 && !Arrays.equals(want, read(path, offset)); i++) Thread.sleep(100);
		assertArrayEquals(want, read(path, offset));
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
		awaitBlock(block, DUMP, 0);
		String listing = ShadowLog.getLogsForTag("PMTUPDATE").get(1).msg;
		assertTrue(listing.startsWith("\ntotal") && listing.endsWith("\n"));
	}

	@Test
	public void restoreWritesDumpBackOnlyWhenPresent() throws Exception {
		click(R.id.Restorebutton, "");
		assertEquals(65536, new File(DEVICE).length());
		Files.write(new File(DUMP).toPath(), block);
		activity.findViewById(R.id.Restorebutton).performClick();
		awaitBlock(block, DEVICE, OFFSET);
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
		awaitBlock(asset, DEVICE, OFFSET);
	}
}
