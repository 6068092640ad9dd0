/*
 * Converts the video named in the launching intent into an MP3 on external storage, using the
 * ffmpeg4android native loader. onCreate prepares the input path, a thumbnail, the bitrate spinner
 * and the buttons. Tapping the run button calls runTranscoding, which shows a progress dialog and
 * starts two threads: one runs runTranscodingUsingLoader and the other polls the native log for
 * percent done. The worker builds the ffmpeg command from vidpathnew and kbps, then posts the
 * outcome to the UI thread, where the buttons are swapped and the media scanner is told about the
 * new file. filenm, set by the worker, is what the play button opens afterwards.
 */
package com.gardabex.videotoaudio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.netcompss.ffmpeg4android.CommandValidationException;
import com.netcompss.ffmpeg4android.GeneralUtils;
import com.netcompss.ffmpeg4android.ProgressCalculator;
import com.netcompss.loader.LoadJNI;

import java.io.File;
import java.util.Random;

/**
 * The spinner reports through onItemSelected, which sets kbps for the next run.
 */
public class ProgressBarExample extends Activity implements AdapterView.OnItemSelectedListener{
	String mesg;	
	String filenm;
	
	Button invoke, btnplay, btnmore;
	/**
	 * Replaced by a new LoadJNI on every run; the Handler's cancel branch calls fExit on whichever
	 * instance is current.
	 */
	LoadJNI vk;
	/**
	 * Set near the end of onCreate to the app's files directory plus a slash; passed to vk.run and
	 * also the folder that holds vkLogPath.
	 */
	String workFolder = null;
	String demoVideoFolder = null;
	String demoVideoPath = null;
	String vkLogPath = null;
	/**
	 * Order matters: onItemSelected maps position 0 to 320, 1 to 128 and 2 to 64.
	 */
	private String[] bitrates = {"320 Kbps","128 Kbps","64 Kbps"};
	Spinner spinner;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i("ffmpeg4android", "onCreate ffmpeg4android ProgressBarExample");
		super.onCreate(savedInstanceState);
		
		//  Create the interstitial.
		mInterstitial = new InterstitialAd(this);
		mInterstitial.setAdUnitId(getResources().getString(R.string.ad_unit_id));
	
		mInterstitial.loadAd(new AdRequest.Builder().build());

	    // Shows the interstitial as soon as it finishes loading, so the ad opens over this screen
	    // without any user action.
	    mInterstitial.setAdListener(new ToastAdListener(this) {
	          public void onAdLoaded() {
	        	  super.onAdLoaded();

	              if (mInterstitial.isLoaded()) 
	             {
	            	  mInterstitial.show();
	              }
	              
	              System.out.println("ad show in block");
	          }
	          
	          @Override
	        public void onAdFailedToLoad(int errorCode)
	          {
	        	super.onAdFailedToLoad(errorCode);
	  			  System.out.println("ad failed");
	  		
	          }

	    });
		
		setContentView(R.layout.ffmpeg_demo_client_2);
	
		// The launching intent must carry the video path under "path"; the replace call below
		// needs it non-null.
		vidpath = getIntent().getStringExtra("path");
		
		  // Every later step reads vidpathnew, so the source file is moved first. For example, "my
		  // clip.mp4" becomes "my_clip.mp4". A file that can't be moved is read where it is.
		  vidpathnew=vidpath.replace(" ", "_");
		 
		   File from=new File(vidpath);
		   File to=new File(vidpathnew);
		   if (!from.renameTo(to)) {
			   vidpathnew = vidpath;
		   }
		
		demoVideoFolder = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/videokit/";
		demoVideoPath = demoVideoFolder + "in.mp4";
		ImageView img=findViewById(R.id.img);
		Bitmap bMap = ThumbnailUtils.createVideoThumbnail(vidpathnew, MediaStore.Video.Thumbnails.MICRO_KIND);
	
		img.setBackground(new BitmapDrawable(bMap));
		
		Log.i("ffmpeg4android",
				getString(R.string.app_name) + " version: "
						+ GeneralUtils.getVersionName(getApplicationContext()));

		invoke = findViewById(R.id.invokeButton);
		btnplay=findViewById(R.id.btnplay);
		btnmore=findViewById(R.id.btnmore);
		spinner=findViewById(R.id.spinner);
		linear=findViewById(R.id.lin);
		
		ArrayAdapter<String> bitrateAdapter = new ArrayAdapter<String>(this,
		        android.R.layout.simple_spinner_item, bitrates);
		bitrateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spinner.setAdapter(bitrateAdapter);
		spinner.setOnItemSelectedListener(this);
		// Position 1 is "128 Kbps", which matches the starting value of kbps.
		spinner.setSelection(1);
		
		btnplay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
	
	Uri path = Uri.parse("file:///sdcard" +filenm);
	
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				
				String mimeType = "audio/mp3";
				
				intent.setDataAndType(path, mimeType);
				  
				startActivity(intent);
			}
		});
		
		
		btnmore.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				Intent i=new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/developer?id=example_developer&hl=en"));
				startActivity(i);
			}
		});
		
		invoke.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("ffmpeg4android", "run clicked.");
				runTranscoding();
			}
		});

		// These fields are set after the listeners are attached, but they are read only once the
		// run button is tapped.
		workFolder = getApplicationContext().getFilesDir() + "/";
		Log.i("ffmpeg4android", "workFolder (license and logs location) path: "
				+ workFolder);
		// ProgressCalculator reads this native log for percent done, and
		// GeneralUtils.getReturnCodeFromLog reads it for the final status.
		vkLogPath = workFolder + "vk.log";
		Log.i("ffmpeg4android", "vk log (native log) path: " + vkLogPath);

	}
	String vidpath,vidpathnew;
	// Progress dialog
	public ProgressDialog progressBar;
	private final int STOP_TRANSCODING_MSG = -1;
	private final int FINISHED_TRANSCODING_MSG = 0;
	/**
	 * A Handler made with no Looper binds to the thread that builds the activity, so handleMessage
	 * runs on the UI thread. Both codes dismiss the dialog, but only STOP also ends the native
	 * run. Before runTranscoding has run, progressBar is null and messages do nothing.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.i("ffmpeg4android", "Handler got message");
	
			if (progressBar != null)
			{
				progressBar.dismiss();
			
				if (msg.what == STOP_TRANSCODING_MSG) {
					Log.i("ffmpeg4android", "Got cancel message, calling fexit");
					vk.fExit(getApplicationContext());
				}
			}
		}
	};
	
	int cuttime=15;
	// Bitrate in kbps chosen in the spinner
	int kbps=128;
	// FOR CHECK THE VALIDITY OF THE COMMAND
	private boolean commandValidationFailedFlag = false;

	
	
	/**
	 * Runs on the worker thread started in runTranscoding and blocks until vk.run returns.
	 */
	private void runTranscodingUsingLoader() 
	{
		Log.i("ffmpeg4android", "runTranscodingUsingLoader started...");

		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running while the screen is off. The finally block
		// below releases it on every path.
		PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VK_LOCK");
		Log.d("ffmpeg4android", "Acquire wake lock");
		wakeLock.acquire();
 
	    String path = Environment.getExternalStorageDirectory().toString();
	    File myDir=new File(path + "/videoToAudio");
	    myDir.mkdirs();
	    // n runs from 0 to 9999, so n = 42 gives filenm "/videoToAudio/Final42.mp3". A number
	    // whose file is already there is drawn again.
	    Random generator = new Random();
	      int n;
	      do {
	    	  n = generator.nextInt(10000);
	      } while (new File(myDir, "Final" + n + ".mp3").exists());
	    
	     filenm="/videoToAudio/Final"+n+".mp3";
	     
	 
	      // -vn drops the video stream, -ar 22050 and -ac 2 give 22050 Hz stereo, and -ab takes
	      // the chosen rate, so kbps 64 becomes "64k". -y overwrites an existing output file.
	      String[] complexCommand = new String[] {
	    		  "ffmpeg", "-y", "-i", vidpathnew,
	    		  "-strict", "experimental", "-vn",
	    		  "-ar", "22050", "-ac", "2",
	    		  "-ab", kbps + "k",
	    		  "-f", "mp3", "/sdcard/videoToAudio/Final" + n + ".mp3" };
	 
 

		vk = new LoadJNI();
		// Reset on every run so that an earlier validation failure does not carry over.
		commandValidationFailedFlag = false;
		try {
			vk.run(complexCommand, workFolder, getApplicationContext());
			Log.i("ffmpeg4android", "vk.run finished.");
 
		} catch (CommandValidationException e) {
			Log.e("ffmpeg4android", "vk run exeption.", e);
			commandValidationFailedFlag = true;
		} catch (Throwable e) {
			Log.e("ffmpeg4android", "vk run exeption.", e);
		} 
		finally {
			if (wakeLock.isHeld()) {
				wakeLock.release();
				Log.i("ffmpeg4android", "Wake lock released");
			} else {
				Log.i("ffmpeg4android", "Wake lock is already released, doing nothing");
			}
		}
		
		 
		
		final String status;
		
		
		if (commandValidationFailedFlag) {
			status = "Command Vaidation Failed";
		} else {
			status = GeneralUtils.getReturnCodeFromLog(vkLogPath);
		}

		// This method runs off the UI thread, so view changes and toasts are posted to it.
		ProgressBarExample.this.runOnUiThread(new Runnable() {
			public void run() {
				Toast toast = Toast.makeText(ProgressBarExample.this, status, Toast.LENGTH_LONG);
				toast.show();
 
				// Status strings come from the native log, or the validation failure above, and must
				// match exactly.
				if (status.equals("Transcoding Status: Stopped") || status.equals("Command Vaidation Failed")) 
				{					
 					invoke.setVisibility(View.VISIBLE);
					linear.setVisibility(View.VISIBLE);
 					btnplay.setVisibility(View.GONE);					 
				}
				else 
				{
					// Any status other than the two above counts as success: the run controls are
					// hidden and play is shown.
					invoke.setVisibility(View.GONE);
					linear.setVisibility(View.GONE);
					 
					btnplay.setVisibility(View.VISIBLE);
				}
				// On API 18 and below, the whole storage root is announced as mounted. Newer
				// versions scan just the new file at storage root plus filenm.
				if (Build.VERSION.SDK_INT <= 18)
				{
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,Uri.parse("file://" + Environment.getExternalStorageDirectory())));
				
				
				}
				else
				{	try
				{
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.parse("file://" + Environment.getExternalStorageDirectory())));
					 
					MediaScannerConnection.scanFile(getApplicationContext(),
				    		    new String[] { Environment.getExternalStorageDirectory().getPath() + filenm }, null,
				    		    new MediaScannerConnection.OnScanCompletedListener() {
				    		        public void onScanCompleted(String path, Uri uri) {
				    		            Log.e("MediaScannerConnection", "it works!");
				    		        }
				    		 });
				}
				catch (Exception e)
				{
				
					Log.e("MediaScannerConnection", "Not working!");
				}
				}
			
				// "Transcoding Status: Failed" took the success branch above, so this block shows
				// the run controls again and hides play.
				if (status.equals("Transcoding Status: Failed")) 
				{
					invoke.setVisibility(View.VISIBLE);
 					btnplay.setVisibility(View.GONE);
					linear.setVisibility(View.VISIBLE);
					Toast toast2 = Toast.makeText(ProgressBarExample.this,"Check: " + vkLogPath + " for more information.", Toast.LENGTH_LONG);
					toast2.show();
				}
 
				
			}
		});
	}

	/**
	 * Using Progress dialog + seperate thread to run the transcoding
	 */
	public void runTranscoding() {
		
		progressBar = new ProgressDialog(ProgressBarExample.this);
		progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressBar.setTitle("Please Wait...");
		progressBar.setMessage("Converting video to audio file");
		progressBar.setMax(100);
		progressBar.setProgress(0);
		// The back key cannot close the dialog; only the Cancel button can, and it posts STOP to
		// the Handler.
		progressBar.setCancelable(false);
		progressBar.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				handler.sendEmptyMessage(STOP_TRANSCODING_MSG);
			}
		});

		progressBar.show();

		// Start lengthy operation in a background thread
		new Thread() {
			public void run() {
				Log.d("ffmpeg4android", "Worker started");
				try {
					ProgressBarExample.this.runTranscodingUsingLoader();
					// Sent after the loader returns, so the Handler closes the dialog once the run
					// has ended.
					handler.sendEmptyMessage(FINISHED_TRANSCODING_MSG);
				} catch (Exception e) {
					Log.e("threadmessage", e.getMessage());
				}
			}
		}.start();

		// Polls every 300 ms. Values from 1 to 99 move the bar, and 0 keeps it waiting. At 100 the
		// calculator is reset for the next run and the thread ends.
		new Thread()
		{
			// Built when the thread object is created, on the UI thread, and reads the same vk.log
			// the worker's run writes.
			ProgressCalculator pc = new ProgressCalculator(vkLogPath); 
			public void run() {
				Log.d("ffmpeg4android", "Progress update started");
				try{
					while (true) {
						sleep(300);
						int progress = pc.calcProgress();
						if (progress != 0 && progress < 100)
						{
							progressBar.setProgress(progress);
							continue;
						}
						
						if (progress == 100) {
							Log.i("ffmpeg4android", "==== progress is 100, exiting Progress update thread");
							pc.initCalcParamsForNextInter();
							break;
						}
					}
				}catch (Exception e) {
					Log.e("threadmessage", e.getMessage());
				}
			}
		}.start();
		
	}
	
	@SuppressLint("NewApi") 
	InterstitialAd mInterstitial;
	private LinearLayout linear;

	/**
	 * kbps is read only when the command is built, so picking "64 Kbps" mid-run affects only the
	 * next conversion.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		spinner.setSelection(position);
		if(position==0){
			kbps=320;
		}
		else if(position==1){
			kbps=128;
		}
		else if(position==2){
			kbps=64;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
	
	

}
