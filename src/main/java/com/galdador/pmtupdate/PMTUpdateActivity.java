package com.galdador.pmtupdate;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.SystemProperties;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Three buttons that read or write the single 4096-byte block at byte offset 32768 of
 * /dev/block/mmcblk0 by running dd, which needs permission to open that block device.
 */
public class PMTUpdateActivity extends Activity {
	private Button BackupButton;
	private Button RestoreButton;
	private Button FixButton;
	private static final String DUMP_FILE="pmtdump";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pmtupdate);
		BackupButton = findViewById(R.id.Backupbutton);
		RestoreButton = findViewById(R.id.Restorebutton);
		FixButton = findViewById(R.id.Fixbutton);
		BackupButton.setOnClickListener(BackupClickListener);
		RestoreButton.setOnClickListener(RestoreClickListener);
		FixButton.setOnClickListener(FixClickListener);
	}

	private OnClickListener BackupClickListener =
			new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reads 1 block of 4096 bytes after skipping 8, so bytes 32768 to 36863 of the
				// whole device go to /cache/pmtdump.
				String backupCMD="dd if=/dev/block/mmcblk0 of=/cache/pmtdump ibs=4096 skip=8 obs=4096 count=1";
				Process p;
				if (BuildConfig.DEBUG) Log.d("PMTUPDATE","Ready to Backup:"+backupCMD);

			try{

					if (Runtime.getRuntime().exec(backupCMD).waitFor()!=0) throw new IOException("dd failed");
					p=Runtime.getRuntime().exec(new String[] {"ls","-al","/cache/"});
					BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
					String s="\n",line;
					while((line=in.readLine())!=null){
						s+=line+"\n";
					}
					if (BuildConfig.DEBUG) Log.d("PMTUPDATE",s);

				} catch (IOException | InterruptedException e) {
					e.printStackTrace();
				}
			}


		};
	private OnClickListener RestoreClickListener =
			new OnClickListener() {

			@Override
			public void onClick(View v) {
				String dumpFileName = "/cache/pmtdump";
				File dumpFile = new File(dumpFileName);
				if (dumpFile.exists()) {

					// Writes the dump back at the same offset it was read from (seek=8 blocks of
					// 4096 bytes); keep block size and offset in step with the backup command. A
					// missing dump file makes the click do nothing.
					String restoreCMD="dd if="+dumpFileName+" of=/dev/block/mmcblk0 obs=4096 seek=8";
					if (BuildConfig.DEBUG) Log.d("PMTUPDATE","Ready to Restore:"+restoreCMD);
					try{

						if (Runtime.getRuntime().exec(restoreCMD).waitFor()!=0) throw new IOException("dd failed");
						Runtime.getRuntime().exec("ls");

					} catch (IOException | InterruptedException e) {
						e.printStackTrace();
					}
				}
			}


		};

	private OnClickListener FixClickListener =
			new OnClickListener() {

			@Override
			public void onClick(View v) {
				String prop = "ro.product.model";
				String devicemodel = SystemProperties.get(prop);

				// An unset property reads as empty; this case and any other model only log.
				if(devicemodel.isEmpty())
				{
					if (BuildConfig.DEBUG) Log.d("PMTUPDATE","Can't get device name");
				}
				else if (devicemodel.equals("B1-A71"))
				{
					if (BuildConfig.DEBUG) Log.d("PMTUPDATE","This device is B1-A71");
					// Copy the bundled partition table dump into the app's files directory
					AssetManager am = getAssets();
					try {
					// Assets live inside the package, so the dump is copied into the private files
					// directory to give dd a filesystem path.
					InputStream is = am.open(DUMP_FILE);
					int size = is.available();

					byte[] buffer = new byte[size];
					new DataInputStream(is).readFully(buffer);
					is.close();

					FileOutputStream fos = openFileOutput(DUMP_FILE, MODE_PRIVATE);
					fos.write(buffer);
					fos.close();
					} catch (IOException e) {
					e.printStackTrace();
					return;
					}
					String dumpFileName =getFilesDir()+"/"+DUMP_FILE;
					File dumpFile = new File(dumpFileName);
					// Nothing is written to the device unless the copied file exists.
					if (dumpFile.exists()) {

					String restoreCMD="dd if="+dumpFileName+" of=/dev/block/mmcblk0 obs=4096 seek=8";
					if (BuildConfig.DEBUG) Log.d("PMTUPDATE","Ready to Fix:"+restoreCMD);
					try{
							if (BuildConfig.DEBUG) Log.d("PMTUPDATE","Starting to recovery PMT");

							if (Runtime.getRuntime().exec(restoreCMD).waitFor()!=0) throw new IOException("dd failed");
							if (BuildConfig.DEBUG) Log.d("PMTUPDATE","Ending to recovery PMT");

							Runtime.getRuntime().exec("ls");

						} catch (IOException | InterruptedException e) {
							e.printStackTrace();
						}
					}

				}
				else
				{
					if (BuildConfig.DEBUG) Log.d("PMTUPDATE","This device isn't B1-A71");
				}


			}


		};
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.pmtupdate, menu);
		return true;
	}

}
