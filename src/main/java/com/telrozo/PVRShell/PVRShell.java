/*
 * Hosts a native rendering library through JNI and drives its whole startup from sensor callbacks.
 * onCreate shows a loading dialog and decides whether the library must be unpacked; the fade-in's
 * end sets goInitLib, and the next sensor event loads the library. After onResume sets INY, that
 * sensor path runs INIT and sets up billing, then waits for canGoFullscreen before attaching
 * PVRShellView. Accelerometer, magnetic, touch and key input is forwarded to the native side,
 * while timers and per-event polls read native command codes. Purchases go through either the
 * Amazon purchasing SDK or BillingService, depending on Amaz, and shutdown requests travel through
 * the exitApp and broke flags that onSensorChanged consumes.
 */
package com.telrozo.PVRShell;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.digitalillusions.ObbeDex.Ac;
import com.digitalillusions.ObbeDex.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.acra.ErrorReporter;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class PVRShell extends Activity implements SensorEventListener {
	
/**
 * Key identifiers that dispatchKeyEvent hands to the native KeyPressed; the native side must use
 * the same numbering.
 */
public static final int 
		KeyNameQUIT = 1,
		KeyNameSELECT = 2,
		KeyNameACTION1 = 3,
		KeyNameACTION2 = 4,
		KeyNameUP = 5,
		KeyNameDOWN = 6,
		KeyNameLEFT = 7,
		KeyNameRIGHT = 8,
		KeyNameScreenshot = 9;
		
/**
 * Preference slots for the native SetInt; in this class only prefWidth and prefHeight are written,
 * by initialise.
 */
public static final int 
		prefAppName=0,
		prefWidth=2,
		prefHeight=3,
		prefZbufferContext=5,
		prefStencilBufferContext=8,
		prefFSAAMode=9,
		prefColorBPP=11,
		prefDepthBPP=12,
		prefConfig = 18,
		prefRequestedConfig = 19;

	/**
	 * Natives are bound only after onSensorChanged loads libPVRShell; any call made before that
	 * raises UnsatisfiedLinkError.
	 */
	public static native int RenderScene(int hWnd);
	public static native int GetAlloc();
	public static native int GetParam(int aParamID);
	
	/**
	 * Gates most logging, though several Log.e calls below (library search, zip listing, file
	 * tree) are unconditional.
	 */
	public static boolean DBG=true; /* if true: writes to adb */
	private static String TAG = "PVRShell";
	/**
	 * Chooses the purchase path in onSensorChanged, purchase and onStart: the Amazon
	 * PurchasingManager when true, BillingService otherwise.
	 */
	public static boolean Amaz=false;
	
	
	private static final String DB_INITIALIZED = "db_initialized";
	private static final String LOG_TEXT_KEY = "SA_LOG_TEXT";
	private static final int DIALOG_CANNOT_CONNECT_ID = 1;
	private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;

	public static native boolean InitView();
	public static native boolean ReleaseView();
	public static native int Init(int aModel);
	public static native boolean InitApplication(int aModel, String android_id);
	public static native boolean QuitApplication();
	public static native boolean SetWritePath(String aPath);
	public static native boolean SetReadPath(String aPath);
	public static native boolean SetInt(int aKey, int aValue);
	public static native boolean IsDefined(String aKey);
	public static native boolean SetString(int aPref, String str);
	public static native boolean GetBool(int num);
	public static native int GetInt(int aKey);
	public static native String GetStr();
	public static native boolean areTexturesLoaded();
	public static native int getCmd();
	public static native int getCmd2();
	public static native void doneCmd(int id);
	public static native int isDoneCmd(int id);
	public static native void SaveConf();
	public static native void SetFullscreen(int num);
	public static native int canGoFullscreen();
	public static native int getFps(int num);
	public static native int KeyDown(int KeyCode);
	public static native void KeyPressed(int KeyCode);
	public static native int SetAccel(float X, float Y, float Z);
	public static native void SetRotationIncMatrix(float matrix[], float matrix2[]);
	public static native void SetOrient(float X, float Y, float Z);
	public static native void SetScreenSize(float aSize);
	public static native boolean isViewInited();
	public static native void SetTouch(float X, float Y, boolean pressed);
	public static native int sTouch(int mode, float X, float Y);
	public static native void SetDeviceDefOrientation(int w);
	public static native void SetWallpapperOrientation();


	/**
	 * Set from the billing-supported check; it gates real purchase requests, and also the
	 * unbinding in onDestroy and the unregistering in onStop.
	 */
	public boolean IAP=false;
	boolean tab = true;
	/**
	 * Refreshed from GetParam(1) after initialise and on every touch-down.
	 */
	public long limitFps=30;

	String android_id;
	Vibrator v;
	TextView text1;
	PVRShellView mView = null;

	/**
	 * Posts android_id and the given code as a form to the verify endpoint on a new thread, then
	 * reads the response and discards it. Any exception is swallowed, and the connection manager
	 * is shut down either way. android_id must already have been filled by checkNews, INIT or
	 * reporterror. The callers here pass 0, 1, 2 or 10.
	 */
	public void sendi(final int code) {
		if (DBG) Log.i(TAG, "verify");
		Thread t = new Thread() {
		    @Override
			public void run() {
				DefaultHttpClient httpClient = new DefaultHttpClient();
				// The 15-second limit covers only establishing the connection.
				HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15*1000);			
				try {		
					DisplayMetrics metrics = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(metrics);
					if (DBG) Log.i(TAG, "aaa1");
					HttpPost httpPost = new HttpPost("http://report-host.example/scgi-bin/android_verify.cgi");
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("aid", android_id));
					nameValuePairs.add(new BasicNameValuePair("a", ""+code));
					httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
					HttpResponse httpResponse = httpClient.execute(httpPost);
					HttpEntity httpEntity = httpResponse.getEntity();
					byte[] content = EntityUtils.toByteArray(httpEntity);
					if (DBG) Log.i(TAG, "aaa2");
				} catch (Exception e) {
				}
				httpClient.getConnectionManager().shutdown();
		   }};
		t.start();
	}	

	public void tempdebug() {
		
	}
	
	
    /**
     * android_id is read on the calling thread before the worker starts, so the worker sees it
     * already set.
     */
    public void checkNews() {
		if (DBG) Log.i(TAG, "aaa0");
		android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		Thread t = new Thread() {
		    @Override
			public void run() {
				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15*1000);
	            try {		
	            	DisplayMetrics metrics = new DisplayMetrics();
	                getWindowManager().getDefaultDisplay().getMetrics(metrics);
					if (DBG) Log.i(TAG, "aaa1");
	            	// The post carries the OS release, the id, brand:model and the screen
	            	// resolution.
	            	HttpPost httpPost = new HttpPost("http://app-site.example/android/news-128");
		            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	 		        nameValuePairs.add(new BasicNameValuePair("ver", Build.VERSION.RELEASE));
	 		        nameValuePairs.add(new BasicNameValuePair("aid", android_id));
	 		        nameValuePairs.add(new BasicNameValuePair("device", Build.BRAND + ":" + Build.MODEL));
	 		        // Formatted as width then height, for example "1080x1920".
	 		        nameValuePairs.add(new BasicNameValuePair("res",  metrics.widthPixels + "x" + metrics.heightPixels));
	 		        httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));	 
					HttpResponse httpResponse = httpClient.execute(httpPost);
					HttpEntity httpEntity = httpResponse.getEntity();
					byte[] content = EntityUtils.toByteArray(httpEntity);
					if (DBG) {
					Log.e(TAG, "aaa2");
					if (content[0]==110) Log.e(TAG, "fatal error");
					}
					// The first response byte is parked in nres, and onSensorChanged passes it to
					// doneCmd once INIT has run. An empty body throws ArrayIndexOutOfBounds, which
					// the catch swallows, leaving nres unchanged.
					nres=content[0];
					
	            } catch (Exception e) {}
	            httpClient.getConnectionManager().shutdown();
	       }};
	    t.start();
		
	}

	/**
	 * Zero means no pending response for doneCmd.
	 */
	int nres = 0;
	public void checkSettings() {
	}	
	
    /**
     * Sends an error report in the background; when fatal is 1 it also shows a blocking error
     * dialog on the calling thread. That dialog's Close sets exitApp to 2, so the next sensor
     * event finishes the activity.
     */
    public void reporterror(final int fatal, final String lib) {
		if (DBG) Log.i(TAG, "reporterror");
		android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);		
		Thread t = new Thread() {
		    @Override
			public void run() {
				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15*1000);
	            try {		
	            	DisplayMetrics metrics = new DisplayMetrics();
	                getWindowManager().getDefaultDisplay().getMetrics(metrics);
					if (DBG) Log.i(TAG, "aaa1");
	            	HttpPost httpPost = new HttpPost("http://report-host.example/scgi-bin/android_error.cgi");
	            	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	 		        nameValuePairs.add(new BasicNameValuePair("ver", Build.VERSION.RELEASE));
	 		        nameValuePairs.add(new BasicNameValuePair("aid", android_id));
	 		        nameValuePairs.add(new BasicNameValuePair("device", Build.BRAND + ":" + Build.MODEL));
	 		        nameValuePairs.add(new BasicNameValuePair("res",  metrics.widthPixels + "x" + metrics.heightPixels));
	 		        // The library path or message gets a fixed prefix, for example "no Lib found"
	 		        // becomes "V3-no Lib found".
	 		        nameValuePairs.add(new BasicNameValuePair("error",  "V3-" + lib));
	 		        httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));	 
					HttpResponse httpResponse = httpClient.execute(httpPost);
					HttpEntity httpEntity = httpResponse.getEntity();
					byte[] content = EntityUtils.toByteArray(httpEntity);
					if (DBG) {
						Log.i(TAG, "reported0");
					}
					// The response value only affects logging; nothing else depends on it.
					if (content[0] == 49) {
						if (DBG) {
							Log.i(TAG, "reported1");
						}
					}
	            } catch (Exception e) {}
	            httpClient.getConnectionManager().shutdown();
	       }};
	    t.start();
	    if (fatal==1) {
	      new AlertDialog.Builder(this)
	      .setTitle("Error:")
	      .setMessage("Sim Aquarium is not properly installed. Please reinstall it.")
	      .setPositiveButton("Close", new DialogInterface.OnClickListener() {public void onClick(DialogInterface d, int i) {
	    		exitApp=2;
	      }}).show();
	    }
	}

	/**
	 * Returns the lowercase hex MD5 of text's default-charset bytes, or null when MD5 is
	 * unavailable.
	 */
	public String md5(String text) {
		String s = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] array = md.digest(text.getBytes());
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < array.length; ++i) {
				// OR-ing 0x100 forces three hex digits so that substring(1,3) keeps a zero-padded
				// pair, for example byte 0x0a becomes "10a" and then "0a".
				sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
	       }
	     s = sb.toString();
		} catch (NoSuchAlgorithmException e) {}
		return s;
	}
	SensorManager sm = null;
	Sensor gsensor;
	Sensor msensor;

	/**
	 * Called from onResume; the sensors flag prevents double registration, and the SensorManager
	 * is fetched only once.
	 */
	public void startSensors() {
		if (sm==null) sm = (SensorManager) getSystemService(SENSOR_SERVICE);
			if (!sensors) {
				gsensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
				msensor = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
				// Without a handler, events arrive on the main looper, so onSensorChanged can
				// touch views and show dialogs directly.
				sm.registerListener(this, gsensor, SensorManager.SENSOR_DELAY_UI);
				sm.registerListener(this, msensor, SensorManager.SENSOR_DELAY_UI);
				sensors=true;
		}
	}

	/**
	 * Clearing the flag also halts cmdTimerMethod's polling, which checks it on every tick.
	 */
	public void stopSensors() {
		if (sm != null)	if (sensors) {
			sm.unregisterListener(this, gsensor);
			sm.unregisterListener(this, msensor);
			sensors=false;
		}
	}

	/**
	 * Latest accelerometer and magnetic readings; each event overwrites only its own array, so the
	 * rotation matrix always combines the newest value of each.
	 */
	private float mGData[] = new float[3];
	private float mMData[] = new float[3];
	/**
	 * Sixteen-element arrays make getRotationMatrix fill 4x4 matrices for SetRotationIncMatrix.
	 */
	public float mR[] = new float[16];
	public float mI[] = new float[16];
	private float mOrientation[] = new float[3];


    /**
     * Finds the device's natural orientation by undoing the current rotation, then stores it in
     * defOr for INIT to pass to the native side. It ends by forcing portrait.
     */
    private void setDefaultOrientation()
    {
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
	if (DBG) Log.e(TAG,"getDecorView-1 "+frame.top+" "+frame.left+" "+frame.bottom+" "+frame.right+" ");

        // Locking the orientation first keeps the display from rotating while its size is being
        // read.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        Display display = getWindow().getWindowManager().getDefaultDisplay();
        int rotation = display.getOrientation();
        int x = 0, y = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                if (DBG) Log.i(TAG, "Rotation is: 0 or 180");
                x = display.getWidth();
                y = display.getHeight();
                break;
            // At 90 or 270 degrees width and height are swapped back; for example, a 1280x800
            // landscape-natural tablet held in portrait reports 800x1280 and recovers x=1280,
            // y=800.
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                if (DBG) Log.i(TAG, "Rotation is: 90 or 270");
                x = display.getHeight();
                y = display.getWidth();
                break;
        }

	if (DBG) Log.e(TAG,"getWindow().getWindowManager().getDefaultDisplay() x "+x+" y "+y);
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
	if (DBG) Log.e(TAG,"getDecorView-2 "+frame.top+" "+frame.left+" "+frame.bottom+" "+frame.right+" ");
        // Wider than tall means natural landscape, so defOr becomes 1; otherwise it is 0.
        if (x > y) {
		if (DBG) Log.e(TAG,"Natural Orientation is landscape");
		mNaturalOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		defOr = 1;
        } else {
		if (DBG) Log.e(TAG,"Natural Orientation is portrait");
		mNaturalOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		defOr = 0;
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
	if (DBG) Log.e(TAG,"getDecorView-3 "+frame.top+" "+frame.left+" "+frame.bottom+" "+frame.right+" ");
    }

	  
	public void MemInfo() {
	}
	
	
	
	ActivityManager activityManager = null;
	/**
	 * Reached through DoCommand(100) from a touch; finish() closes this activity right after the
	 * chooser starts.
	 */
	public void SetAsLiveWallpaper() {
		  Toast toast=Toast.makeText(this, "Choose 'ObbeDex' from the list to start it as Live Wallpaper.", Toast.LENGTH_LONG);
		  toast.setGravity(Gravity.CENTER, 0, 0);
		  toast.show();	
	      Intent intent = new Intent();
	      intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
	      startActivity(intent);
	      finish();
	}

	/**
	 * Set before the activation screen opens so that onPause keeps the view running; onPause
	 * clears it again.
	 */
	boolean skipPause = false;

	public void ShowActivationDlg() {
		skipPause = true;
		Intent intent = new Intent(this, Ac.class);
		// Request code 10 is matched in onActivityResult.
		startActivityForResult(intent, 10);
	}

	private void createDialog(String title, String text) {
		AlertDialog ad = new AlertDialog.Builder(this).setPositiveButton("Ok", null).setTitle(title).setMessage(text).create();
		ad.show();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 10) {
	        // Result code 5 from the activation screen shows a dialog whose OK writes the native
	        // value and exits. This second setPositiveButton replaces the earlier null listener.
	        if (resultCode == 5) {
	        	new AlertDialog.Builder(this).setPositiveButton("Ok", null)
			    .setTitle("Activation successful!")
			    .setMessage("Thank you for using ObbeDex. To complete activation process, please restart ObbeDex.")
			    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {public void onClick(DialogInterface d, int i) {
			    	SetString(77, "invalid");
			    	ExitSA();
			    }}).show();
	
	        }
	    }

	}
	
	/**
	 * SaveConf is native, so it runs only when the library loaded and no failure was flagged; the
	 * actual finish happens on the next sensor event.
	 */
	void ExitSA() {
    	if (broke==0) if (libInited) SaveConf();
    	exitApp=2;
	}
	

	/**
	 * Runs once per Inited cycle from onSensorChanged, after the library is loaded and onResume
	 * has run. It passes the natural orientation down, refreshes android_id and starts the timers.
	 * The static inited survives activity recreation within the process, so the short vibration
	 * fires only on later runs.
	 */
	public void INIT() {
		SetDeviceDefOrientation(defOr);
		if (DBG) Log.e(TAG,"SetDeviceDefOrientation("+defOr+");");
		v=(Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		if (inited==1) v.vibrate(50);
		
		android_id = Settings.Secure.getString(PVRShell.this.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		final String aid=android_id;
   		Calendar cal = Calendar.getInstance();
        int dayOfYear = cal.get(Calendar.DAY_OF_YEAR);
        if (cal.get(Calendar.YEAR) == 2012) {
	   		if (dayOfYear<180) {
	    		if (DBG) Log.e(TAG,"initialise*****");
	    		initialise(aid);
	   		}
   		}		
   	inited=1;
    if (DBG) Log.e(TAG,"new Timer");
    
    // One-shot after 5 s; its method body is empty.
    myTimer = new Timer();
    myTimer.schedule(new TimerTask() {@Override public void run() {
    	if (DBG) Log.e(TAG,"run***");
    	TimerMethod();
    	
    }}, 5000);
    
  // Polls native commands every 4 s, starting after 5 s, on the timer's own thread.
  cmdTimer = new Timer();
  cmdTimer.schedule(new TimerTask() {@Override public void run() {
  	cmdTimerMethod();
  }}, 5000, 4000);
  
  // A single check of native error state 5 s after INIT.
  myTimer2 = new Timer();
  myTimer2.schedule(new TimerTask() {@Override public void run() {
    	checkErr();
    	
    }}, 5000);
	}

	

	private Timer myTimer;
	private Timer cmdTimer;
	Timer myTimer2;
	

	private void TimerMethod() {

	}
	
	
	/**
	 * Runs on the cmdTimer thread and only while sensors are registered. Codes 101 to 103 call the
	 * empty checkSettings and clear tmpdbg, and other codes are ignored.
	 */
	private void cmdTimerMethod() {
		if (sensors) {
			int cmd=getCmd(); 
			switch (cmd) {
				case 101: {checkSettings(); tmpdbg=0; break;}
				case 102: {checkSettings(); tmpdbg=0; break;}
				case 103: {checkSettings(); tmpdbg=0; break;}
			}
			// onCreate sets tmpdbg to 1, so the first poll that sees none of those codes calls
			// tempdebug exactly once.
			if (tmpdbg==1) {
				tmpdbg=0;
				tempdebug();
			}
		}
	}
	
	int defOr=0;
	/**
	 * A native result of 110 makes the next sensor event show the update dialog (broke 2) and stop
	 * the sensor loop.
	 */
	public void checkErr() {
		int err=isDoneCmd(2);
		if (err==110) {
	    	exitApp=1;
	    	broke=2;
		}
	}
	


	/**
	 * Nesting depth starts at -1 so the root is printed unindented; each call increments on entry
	 * and decrements on exit, keeping it balanced. For example, a file two levels below the root
	 * gets two spaces.
	 */
	static int spc_count = -1;
	// Logs the file tree below aFile, indented by depth
	static void Process(File aFile) {
		spc_count++;
		String spcs = "";
		for(int i = 0; i < spc_count; ++i)
			spcs = spcs + " ";

		if (aFile.isFile())
			Log.e("(PVRShell)", spcs + "[F] " + aFile.getName() + " " + aFile.length());
		else if (aFile.isDirectory())
		{
			Log.e("(PVRShell)", spcs + "[D] " + aFile.getName());
			// listFiles returns null for unreadable directories or I/O errors, and that case is
			// logged as access denied.
			File[] listOfFiles = aFile.listFiles(); 
			if (listOfFiles != null)
			{
				for(int i = 0; i < listOfFiles.length; i++) 
				{
					Process(listOfFiles[i]);
				}
			}
			else
			{
				Log.e("(PVRShell)", spcs + " [ACCESS DENIED]");
			}
		}
		spc_count--;
	}	

	/**
	 * Static flag meaning INIT has run for the current library load; it gates delivery of nres to
	 * doneCmd.
	 */
	static boolean Inited = false;
	
	static int inited=0;
	/**
	 * exitApp: 0 is idle, 1 shows the dialog chosen by broke, 2 finishes. broke: 0 is healthy, 1
	 * means the library failed to load, 2 means the native side reported an error. Any nonzero
	 * broke stops all further sensor processing and skips SaveConf.
	 */
	int exitApp=0;
	int broke=0;  
	
	boolean libInited = false;
	
	/**
	 * Sensor events drive the whole lifecycle, in this order: pending exit handling, the broke
	 * stop, the one-time library load, delivery of nres, INIT once after onResume, attaching or
	 * resuming the view, polling getCmd2, and finally forwarding sensor data.
	 */
	public void onSensorChanged(SensorEvent event) {

	    if (exitApp>0) {
	    // exitApp is reset before the dialog opens so it is shown only once; its buttons later set
	    // exitApp to 2.
	    if (exitApp==1) {
	    	exitApp=0;
	    	if (broke==1) {
	    		AlertDialog.Builder ad = new AlertDialog.Builder(PVRShell.this);
	    		ad.setTitle("Error:")
	    		 .setMessage("Sim Aquarium is not properly installed. Please reinstall it.")
	    		 .setPositiveButton("Close", new DialogInterface.OnClickListener() {public void onClick(DialogInterface d, int i) {
	    		 
	    		 exitApp=2;    	   
	    	}}).show();

	    }
	    	if (broke==2) {
    		AlertDialog.Builder ad = new AlertDialog.Builder(PVRShell.this);
    		ad.setTitle("An Unexpected Error Has Occurred").setMessage("Would you like to check for updates?")
    		 .setPositiveButton("Update", new DialogInterface.OnClickListener() {public void onClick(DialogInterface d, int i) {
    		 
    		 Intent i2 = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app-site.example/android/update/"));
    		 startActivity(i2);
    		 exitApp=2;    
    	}})
    		.setNegativeButton("Close", new DialogInterface.OnClickListener() {public void onClick(DialogInterface d, int i) {exitApp=2;}})
	  
	  .show();
    	
	    	}
	      }
	      // Checked again after the exitApp 1 block has reset it, so a value of 2 set earlier by a
	      // button or timer finishes the activity here.
	      if (exitApp==2) {
	    	  exitApp=0;
	    	  finish();
	      }
		}

	    if (broke>0) return;
	    
		// goInitLib is set when the loading fade-in ends and cleared at the end of this block, so
		// loading is attempted once. A failed load leaves it set, but broke then stops every later
		// event at the early return.
		if (goInitLib) {
			ApplicationInfo appInfo = getApplication().getApplicationInfo();
			// onCreate sets this when neither data directory holds the library. The APK is a zip,
			// and any entry ending in libPVRShell.so is copied to lib2; with several matches the
			// last one written wins.
			if (unpackLib==1) {
				Log.e("(PVRShell)","unpackLib");
	            try (FileInputStream fIn = new FileInputStream(appInfo.sourceDir);
	                ZipInputStream zIn = new ZipInputStream(new BufferedInputStream(fIn))) {
	                byte [] buffer = new byte [2048];
	                String filename;

	                ZipEntry  entry  = null;

	                while ((entry = zIn.getNextEntry()) != null)
	                {
	                    filename = entry.getName();
	        			Log.e("(PVRShell)","file:"+filename);
	                    if (filename.endsWith("libPVRShell.so"))
	                    {
	                        filename = appInfo.dataDir + "/lib2/libPVRShell.so";
	                        Log.e("(PVRShell)","Creating " + filename);

	                        // Need to create directories if not exists, or it will crash
	                        File file = new File(filename);
	                        file.getParentFile().mkdirs();   
	                        file.createNewFile();
	                        try (FileOutputStream fileos = new FileOutputStream(file);
	                            BufferedOutputStream bOut = new BufferedOutputStream(fileos, buffer.length)) {
	                            int size;
	                            // ZipInputStream.read returns -1 at the end of the current entry,
	                            // so only this entry's bytes are copied.
	                            while ((size = zIn.read(buffer, 0, buffer.length)) != -1) {
	                                bOut.write(buffer, 0, size);
	                            }
	                            bOut.flush();
	                        }
	                    }
	                }
	            }
	                catch(IOException e) {
	                                e.printStackTrace();
	            }
	            if (progressDialog!=null) progressDialog.dismiss();
			}
			
				// Dumps the app data directory tree to the log on every load.
				Process(new File(appInfo.dataDir));
			MemInfo();

	        if (DBG) Log.e(TAG,"#4 > Loading Lib");
		    boolean report=false;
		    // Lib names the lib copy if present, otherwise the lib2 path; it serves the first
		    // fallback load and the report.
		    String Lib=appInfo.dataDir + "/lib/libPVRShell.so";
		    File file = new File(Lib);
		    if (!file.exists()) {
		    	Log.e(TAG,"not found: " + Lib);
		    	Lib=appInfo.dataDir + "/lib2/libPVRShell.so";
			    File file2 = new File(Lib);
			    if (!file2.exists()) {
			    	Log.e(TAG,"not found: " + Lib);
			    } else {
			    	Log.e(TAG,"found: " + Lib+" sz:"+file2.length());
			    }
		    } else {
		    	Log.e(TAG,"Found: " + Lib+" sz:"+file.length());
		    }
            try {
            	Log.e(TAG,"Loading:PVRShell");
            	// The first try uses the standard library search path by name.
            	System.loadLibrary("PVRShell");
            	Log.e(TAG,"Loaded 0");
    	} catch (UnsatisfiedLinkError e) {
		    try {
		    	Log.e(TAG,"Loading:"+Lib);
		    	// Fallbacks load by absolute path, first Lib and then the armeabi directory;
		    	// succeeding through either sets report so the path used is sent as a non-fatal
		    	// error.
		    	System.load(Lib);
		    	report=true;
		    	Log.e(TAG,"Loaded 1");
		    } catch (UnsatisfiedLinkError e2) {
		    try {
		    	Lib=appInfo.dataDir + "/libs/armeabi/libPVRShell.so";
		    	Log.e(TAG,"Loading: "+Lib);
		    	System.load(Lib);
		    	Log.e(TAG,"Loaded 2");
		    	report=true;
            } catch (UnsatisfiedLinkError e3) {
            // When every attempt fails the error goes to ACRA, broke becomes 1, the fatal dialog
            // is shown, and the return leaves goInitLib set.
            ErrorReporter.getInstance().handleException(e3);
    		Log.e(TAG, "UnsatisfiedLinkError");
			    broke=1;
			    reporterror(1, "no Lib found");
			    return;
            }
            }
    	}
    if (report) reporterror(0, Lib);	        
		    if (DBG) Log.e(TAG,"#4 > Loading Lib2");
	        // This is the first native call after a successful load.
	        SetFullscreen(1);
			libInited = true;
		        // Reset so that INIT runs for this load even though the static may still be true
		        // from an earlier instance.
		        Inited = false;
		    if (DBG) Log.e(TAG,"#4 > Loading Lib3");
	        MemInfo();
			goInitLib=false;
	    if (DBG) Log.e(TAG,"#4 > Lib Initialized");
		}
	    if (libInited) {
	    	// A pending response code is handed over only after INIT; for example, nres 5 leads to
	    	// doneCmd(5), a SaveConf, and then clears nres so it is sent once.
	    	if (nres!=0) if (Inited) {
		        if (DBG) Log.e(TAG,"#4 > doneCmd");
	    		doneCmd(nres);
		        if (DBG) Log.e(TAG,"#4 > SaveConf");
	    		SaveConf();
	    		nres=0;
		        if (DBG) Log.e(TAG,"#4 > Ok");
	    	}
     		// INY comes from onResume. The first time, INIT and billing setup run; on later
     		// resumes only waiting is set, so the view is resumed below.
     		if (!waiting) {
	    		if (INY==1) {
	    		if (!Inited) {
	    		if (DBG) Log.e(TAG,"INY == 1 && !Inited");
	    		INIT();
	    		Inited=true;

	    		if (Amaz) {
	    			// The Amazon path asks for every purchase update from the start; results
	    			// arrive in AmazObserver.
	    			PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
	    		} else {
	    			Log.e(TAG, "BillingService");
	    			mHandler = new Handler();
	                mSAPurchaseObserver = new SAPurchaseObserver(mHandler);
	                mBillingService = new BillingService();
	                mBillingService.setContext(this);
	                setupWidgets();
	                ResponseHandler.register(mSAPurchaseObserver);
	                // IAP follows this check; onStarted is set so onStart will not register the
	                // observer a second time.
	                if (!mBillingService.checkBillingSupported()) {
	                	Log.e(TAG, "Billing not Supported");
	                	IAP=false;
	                    }
	                else 
	                	IAP=true;
	                onStarted = 1;
	    		}
	                    if (DBG) Log.e(TAG, "INIT() ok");
	    		}
	    		INY=0;
	    		waiting=true;
	    		}
	    		}
	    		// Waits, event by event, until the native side allows fullscreen. The first time
	    		// it creates and shows the view; afterwards it resumes the existing one.
	    		if (waiting) {
	    		if (canGoFullscreen()!=0) {
	    	    waiting=false;
	            if (mView == null) {
		    		if (DBG) Log.e(TAG,"> new PVRShellView()");
	        		mView = new PVRShellView(getApplication());
	        	setContentView(mView);
	        	ini=true;            
	        	MemInfo();
	            } else {
	            if (DBG) Log.e(TAG,"> mView.onResume");
	            mView.onResume();
	            MemInfo();
	            }
	    		} else {
	    			if (DBG) Log.e(TAG,"> waiting to go Fullscreen");
	    		}
	    		}
	            	// Polled on every sensor event; 777 starts a purchase and other values are
	            	// ignored.
	            	int c=getCmd2();
	            	if (c>0) {
		            	if (c==777) {
		            		purchase();
		            	}
	            	}
	
	        		int rv=0;
	        		float res[]=null;
	        		// Only accelerometer and magnetic events get past here; the accelerometer also
	        		// goes to SetAccel, whose result 1001 triggers a 300 ms vibration below.
	        		switch (event.sensor.getType()) {
	                      case Sensor.TYPE_ACCELEROMETER:{
	            			res = mGData;
	            			rv = SetAccel(event.values[0],event.values[1],event.values[2]);
	                        break;
	                      }
	                      case Sensor.TYPE_MAGNETIC_FIELD: 
	            			res = mMData;
	                        break;
	                      default:
	                        return;
	              }
	                    for(int i=0 ; i<3 ; ++i)res[i] = event.values[i];
	                    // Its boolean result is ignored, so the native side may receive matrices
	                    // from a failed computation.
	                    SensorManager.getRotationMatrix(mR, mI, mGData, mMData);
	                    SetRotationIncMatrix(mR,mI);
	                            if (rv==1001) v.vibrate(300);
	                    // mOrientation is computed but SetOrient receives the raw magnetic vector,
	                    // and the inclination result is discarded.
	                    SensorManager.getOrientation(mR, mOrientation);
	                    SensorManager.getInclination(mI);
	                    SetOrient(mMData[0],mMData[1],mMData[2]);
	    }
	}
	
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	
	/**
	 * Prepares the native application: keeps the screen on, sets the read and write paths, copies
	 * the assets, reports screen geometry, then calls InitApplication. A failure in Init, the
	 * asset copy or InitApplication throws a RuntimeException.
	 */
	protected void initialise(String android_id) {
		if (DBG) Log.e(TAG,"#5 <initialise()>");
        MemInfo();
	    
	        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	        ApplicationInfo appInfo = getApplication().getApplicationInfo();
	        if (Init(0)==0) throw new RuntimeException("Failed to initialise PVRShell");
	        String ReadPath = appInfo.dataDir + "/files/";
	        SetWritePath(appInfo.dataDir + "/");
	        SetReadPath(ReadPath);
	        Log.e(TAG,"XXC "+appInfo.sourceDir);
	        // Every assets/ entry is copied out of the APK on each call, for example
	        // assets/tex/a.png ends up as files/tex/a.png under the data directory.
	        try (FileInputStream fIn = new FileInputStream(appInfo.sourceDir);
	                ZipInputStream zIn = new ZipInputStream(new BufferedInputStream(fIn))) {

	                byte [] buffer = new byte [2048];
	                String filename;

	                ZipEntry  entry  = null;
	                while ((entry = zIn.getNextEntry()) != null) {
	                    filename = entry.getName(); 
	        			Log.e(TAG,"f:"+filename);
	                    if (filename.startsWith("assets/"))
	                    {
	                        filename = filename.replaceFirst("assets/", ReadPath);
	                        if (DBG) Log.e("(PVRShell)","Creating " + filename);
	                        // Need to create directories if not exists, or it will crash
	                        File file = new File(filename);
	                        file.getParentFile().mkdirs();   
	                        file.createNewFile();
	                        try (FileOutputStream fileos = new FileOutputStream(file);
	                            BufferedOutputStream bOut = new BufferedOutputStream(fileos, buffer.length)) {
	                            int size;
	                            while ((size = zIn.read(buffer, 0, buffer.length)) != -1) {
	                                bOut.write(buffer, 0, size);
	                            }
	                            bOut.flush();
	                        }
	                    }
	                }
	            }
	        catch (IOException e) {
	                        e.printStackTrace();
	                        throw new RuntimeException("Failed to copy the assets", e);
	        }
	        
	        DisplayMetrics dm = new DisplayMetrics();       
	        getWindowManager().getDefaultDisplay().getMetrics(dm);
	        
	        Rect r = new Rect();
	        getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
	
	        if (DBG) Log.e(TAG,"DisplayMetrics "+dm.widthPixels+" "+dm.heightPixels);
	        if (DBG) Log.e(TAG,"getDecorView2 "+r.left+" "+r.top+" "+r.right+" "+r.bottom+" ");
	        // The visible window frame, excluding system decorations, is used rather than the raw
	        // display size.
	        int x=r.right-r.left;
	        int y=r.bottom-r.top;
	        if (DBG) Log.e(TAG,"xy "+x+" "+y);
	
	        // The shorter side always becomes prefWidth, so 720x1280 and 1280x720 both give width
	        // 720 and height 1280.
	        if (x<y) {
	        	if (DBG) Log.e(TAG,"O1!");
	    	SetInt(prefWidth, x);
	    	SetInt(prefHeight, y);
	        } else {
	        	if (DBG) Log.e(TAG,"O2!");
	    	SetInt(prefHeight, x);
	    	SetInt(prefWidth, y);
	        }
	        
		// Pixels divided by dpi give inches per axis, for example 1080/440 and 1920/440 give about
		// 2.45 and 4.36, a diagonal of about 5.0.
		double x2 = Math.pow(dm.widthPixels/dm.xdpi,2);
	    double y2 = Math.pow(dm.heightPixels/dm.ydpi,2);
	    // Screen size in inches
	    double screenInches = Math.sqrt(x2+y2);
	    // The scale is 4 inches divided by the diagonal, clamped to between 0.25 and 1; a 5-inch
	    // screen gives 0.8, a 10-inch one 0.4, and a 3.5-inch one is capped at 1.
	    double ss=4f/screenInches;
	    if (ss>1f) ss=1f;
	    if (ss<0.25f) ss=0.25f;
		SetScreenSize((float)ss);
	
        if (DBG) Log.e(TAG,"#5 InitApplication");
        MemInfo();
        if (!InitApplication(0, android_id)) throw new RuntimeException("Failed to initialise application");
        // Read only after InitApplication has succeeded.
        limitFps = GetParam(1);
        if (DBG) Log.e(TAG,"#5 </initialise()>");
        MemInfo();
    }

	boolean sensors = false;
    private int mNaturalOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

	

	/**
	 * Shown by onCreate only when the library must be unpacked, and dismissed after extraction.
	 */
	ProgressDialog progressDialog;
	int unpackLib = 0;
	Animation anim;
	
	public void onClick(View v) {
		
	}

/** Called when the activity is first created. */
int INY = 0; 
/**
 * No native call happens here because the library is not loaded yet. This method records the start
 * time, sets the orientation, shows the loading dialog, starts the news request and decides
 * whether unpacking is needed.
 */
@Override
protected void onCreate(Bundle icicle) {
	// Arms the one-time tempdebug call in cmdTimerMethod.
	tmpdbg=1;
	startTime = SystemClock.uptimeMillis();
	if (DBG) Log.e(TAG,"#0 onCreate - Loading... Time:"+startTime);
	super.onCreate(icicle);
	
	File dir = new File(getApplicationInfo().dataDir+"/databases");
    dir.mkdirs();
	
	setDefaultOrientation();
	
		ShowLoading();
    checkNews();
    
		ApplicationInfo appInfo = getApplication().getApplicationInfo();
		// Unpacking is requested only when neither lib nor lib2 holds the library.
		File file1 = new File(appInfo.dataDir + "/lib/", "libPVRShell.so");
		if (!file1.exists()) {
				File file2 = new File(appInfo.dataDir + "/lib2/", "libPVRShell.so");
				if (!file2.exists()) {
						progressDialog = ProgressDialog.show(PVRShell.this, "", "Finalizing Installation. Please wait...", true);
						unpackLib=1;
				}
		}
}



/**
 * Handles sTouch results of 100 or more: 100 opens the wallpaper chooser, 101 opens activation,
 * and 102 opens activation with a 1 s vibration. Other values do nothing.
 */
void DoCommand(int cmd) {
	switch (cmd) {
		case 100: {SetAsLiveWallpaper();break;}
		case 101: {ShowActivationDlg();break;}
		case 102: {ShowActivationDlg(); v.vibrate(1000);break;}
	}
}

/**
 * Stopping sensors also pauses the sensor-driven state machine. The view is paused only when the
 * library is up, no activation screen is opening, and the native view reports it is initialised.
 */
@Override
protected void onPause() {
	if (DBG) Log.e(TAG,"#6 onPause");
	
	super.onPause();
	stopSensors();
	if (broke==0) {
	if (libInited) SaveConf();
	if (libInited && !skipPause && isViewInited()) {
		if (mView!=null) {
		if (DBG) Log.e(TAG,"#6 mView.onPause");
			mView.onPause();
		} else {
		if (DBG) Log.e(TAG,"#6 !ini ???");
		}
	} else {
		if (DBG) Log.e(TAG,"#6 skip mView.onPause ???");
	}
	}
	skipPause=false;
}	 

/**
 * Pairs a SKU with a string resource id and a managed flag; purchase reads CATALOG[0].
 */
private static class CatalogEntry {
    public String sku;
    public int nameId;
    public Managed managed;

    public CatalogEntry(String sku, int nameId, Managed managed) {
        this.sku = sku;
        this.nameId = nameId;
        this.managed = managed;
    }
}

/**
 * Receives BillingService callbacks through the handler passed in.
 */
private class SAPurchaseObserver extends PurchaseObserver {
    public SAPurchaseObserver(Handler handler) {
        super(PVRShell.this, handler);
    }

    @Override
    public void onBillingSupported(boolean supported) {
        if (supported)
        {
        	IAP=true;
            restoreDatabase();
        }
        else IAP=false;
    }

    @Override
    public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
            int quantity, long purchaseTime, String developerPayload) {
        if (developerPayload == null) {
            logProductActivity(itemId, purchaseState.toString());
        } else {
            logProductActivity(itemId, purchaseState + "\n\t" + developerPayload);
        }
        // A purchase records the item, writes a native value and reports code 1; refunds and
        // cancels write a different native slot.
        if (purchaseState == Consts.PurchaseState.PURCHASED) {
            mOwnedItems.add(itemId);
             SetString(77, "invalid");
             sendi(1);
        }
        if(purchaseState == Consts.PurchaseState.REFUNDED ||purchaseState == Consts.PurchaseState.CANCELED ) {
            mOwnedItems.add(itemId);
            SetString(78, "invalid2");
        }
    }

    @Override
    public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
            Consts.ResponseCode responseCode) {
        if (responseCode == Consts.ResponseCode.RESULT_OK) {
            logProductActivity(request.mProductId, "sending purchase request");
        } else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
            logProductActivity(request.mProductId, "dismissed purchase dialog");
        } else {
            logProductActivity(request.mProductId, "request purchase returned " + responseCode);
        }
        initializeOwnedItems();
    }

    @Override
    public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
            Consts.ResponseCode responseCode) {
        // Storing the flag stops restoreDatabase from requesting a restore again.
        if (responseCode == Consts.ResponseCode.RESULT_OK) {
            // Update the shared preferences so that we don't perform
            // a RestoreTransactions again.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean(DB_INITIALIZED, true);
            edit.commit();
        }
        initializeOwnedItems();
    }
}


/**
 * Only the one-argument constructor sets a background colour; the other two keep the inherited
 * defaults.
 */
public class CustomImageView extends ImageView{
	  public CustomImageView(Context context) {
		    super(context);
			    this.setBackgroundColor(0xFFFFFF);
			  }

			  public CustomImageView(Context context, AttributeSet attrs) {
			    super(context, attrs);
			  }

			  public CustomImageView(Context context, AttributeSet attrs, int defStyle) {
			    super(context, attrs, defStyle);
			  }
	}




ImageView IW, IWS;
Timer loadingTimer;

/**
 * Shows a full-screen translucent loading dialog and fades the starx image in over 500 ms. The
 * fade's end lets the next sensor event load the library, so loading waits for both the animation
 * and sensor delivery.
 */
void ShowLoading() {
	dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
	dialog.setContentView(R.layout.loading);
	dialog.setCancelable(true);
	dialog.show();
	
    
    IWS = (ImageView) dialog.findViewById(R.id.starx);

    AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
    alpha.setDuration(500);
    alpha.setFillAfter(true);
    alpha.setAnimationListener(new AnimationListener() {
        @Override
        public void onAnimationEnd(Animation arg0) {
    		if (DBG) Log.e("L","#3 > goInitLib");
        	goInitLib=true;
        }
        @Override
        public void onAnimationRepeat(Animation arg0) {}
        @Override
        public void onAnimationStart(Animation arg0) {}
    });
    IWS.startAnimation(alpha);        	
    if (DBG) Log.e("L","#1 > FadeIn");
	// Created on the main thread so that the timer thread can post view work back to it.
	final Handler mHandler = new Handler();

	// Create runnable for posting
	final Runnable mUpdateResults = new Runnable() {
	    public void run() {
	    	// An animation from alpha 0 to 0 hides the image at once; when its 150 ms end, the
	    	// dialog is dismissed.
	    	AlphaAnimation alpha = new AlphaAnimation(0.0f, 0.0f);
	        alpha.setDuration(150);
	        alpha.setFillAfter(true);
	        alpha.setAnimationListener(new AnimationListener() {
	            @Override
	            public void onAnimationEnd(Animation arg0) {
	            PVRShell.this.endTime = SystemClock.uptimeMillis();
	            // Startup time is in milliseconds and logged divided by 1000, for example 3250 is
	            // logged as 3.25.
	            PVRShell.this.startupTime = (PVRShell.this.endTime - PVRShell.this.startTime);
	            if (DBG) Log.e("L", "dismiss Time: " + PVRShell.this.endTime + " sec:"+ (double)PVRShell.this.startupTime/1000);
	            PVRShell.this.dialog.dismiss();
	            if (DBG) Log.e("L", "dismiss Time: " + PVRShell.this.endTime + " sec:"+ (double)PVRShell.this.startupTime/1000);
	            }
	            @Override
	            public void onAnimationRepeat(Animation arg0) {}
	            @Override
	            public void onAnimationStart(Animation arg0) {}
	        });
	        PVRShell.this.IWS.startAnimation(alpha);   
	        if (DBG) Log.e("L", "start FadeOut");
	    }
	};
	

	// Polls until the textures are loaded, then fades out the loading dialog; onDestroy stops it
	loadingTimer = new Timer();
    loadingTimer.scheduleAtFixedRate( new TimerTask() {
    	// Guards against posting the fade-out twice before cancel takes effect.
    	int exitc=0;
        public void run() {
        	try {
    			// libInited is checked first, so the native texture query runs only after the
    			// library has loaded.
    			if (exitc==0 && libInited && areTexturesLoaded()) {
    				if (DBG) Log.e("L", "TexturesLoaded");
    				exitc=1;
		  	      	mHandler.post(mUpdateResults);
    				cancel();
    			}	
    		} catch(UnsatisfiedLinkError e) {
    			if (DBG) Log.e("L", "UnsatisfiedLinkError");
    		} 
            }
    }, 100, 100);
    
}



/**
 * Registers sensors and sets INY, so the next sensor event runs INIT or resumes the view.
 */
@Override
protected void onResume() {
	if (DBG) Log.e(TAG,"#2 onResume INY=1");
	
	super.onResume();
	startSensors();
    INY=1;
    MemInfo();
}


	 /**
	  * Distance between the first two pointers, for example (0,0) and (30,40) give 50; it needs at
	  * least two pointers.
	  */
	 private float spacing(MotionEvent event) {
	     float x = event.getX(0) - event.getX(1);
	     float y = event.getY(0) - event.getY(1);
	     return FloatMath.sqrt(x * x + y * y);
	  }
	
	 /**
	  * Writes the average of the first two pointers' positions into point.
	  */
	 private void midPoint(PointF point, MotionEvent event) {
	     float x = event.getX(0) + event.getX(1);
	     float y = event.getY(0) + event.getY(1);
	     point.set(x / 2, y / 2);
	  }
	 
	 /**
	  * Pan and zoom state kept locally; savedMatrix holds the matrix at gesture start so each move
	  * is applied relative to it.
	  */
	 Matrix matrix = new Matrix();
	   Matrix savedMatrix = new Matrix();
	   
	   // We can be in one of these 3 states
	   static final int NONE = 0;
	   static final int DRAG = 1;
	   static final int ZOOM = 2;
	   int mode = NONE;
	   
	   // Remember some things for zooming
	   PointF start = new PointF();
	   PointF mid = new PointF();
	   float oldDist = 1f;

	/**
	 * Saves the configuration when possible, stops sensors, cancels the command and loading
	 * timers, and unbinds billing only when IAP was set.
	 */
	@Override
	protected void onDestroy() {
		if (broke==0) if (libInited) SaveConf();
		MemInfo();
		stopSensors();
		if (cmdTimer!=null) cmdTimer.cancel();
		loadingTimer.cancel();
		if (IAP) {
		mBillingService.unbind();
		onStarted=0;
		}
        if (DBG) Log.e(TAG,"#7 onDestroy");
		super.onDestroy();
	}
	
	
	boolean skipOnResumeInit = true;
	boolean ini=false;
	boolean waiting=false;
	boolean splashscreen = true;
	
	
	long startTime = 0;
	long endTime = 0;
	long startupTime = -1;
	
	/**
	 * Input is ignored until the library has loaded, and every event is reported as consumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	   if (libInited) {
	      switch (event.getAction() & MotionEvent.ACTION_MASK) {
	      case MotionEvent.ACTION_DOWN:
	         savedMatrix.set(matrix);
	         start.set(event.getX(), event.getY());
	         mode = DRAG;
	         // The native result picks the response: 100 or more runs DoCommand, 2 vibrates 100
	         // ms, above 10 vibrates that many ms, and other nonzero values vibrate 20 ms. For
	         // example, 50 gives 50 ms and 5 gives 20 ms.
	         int vib=sTouch(mode,event.getX(), event.getY());
	         if (vib!=0) {
	        	 if (DBG) Log.e(TAG,"sTouch: " + vib);
	        	 if (vib>=100) DoCommand(vib); else {
	        		 if (vib==2) {
		        		v.vibrate(100);
	        		 } else {
	        			 if (vib>10) v.vibrate(vib); else v.vibrate(20);
	        		 }
	        	 }
	         }
	         limitFps = GetParam(1);
	         break;
	      case MotionEvent.ACTION_POINTER_DOWN:
	         oldDist = spacing(event);
	         // A zoom starts only when the fingers are more than 10 px apart, which keeps the
	         // later division by oldDist away from tiny values.
	         if (oldDist > 10f) {
	            savedMatrix.set(matrix);
	            midPoint(mid, event);
	            mode = ZOOM;
	         }
	         break;
	      // Either kind of lift ends the gesture and sends mode NONE with the position.
	      case MotionEvent.ACTION_UP:
	      case MotionEvent.ACTION_POINTER_UP:
	         mode = NONE;
	         sTouch(mode,event.getX(), event.getY());
	         break;
	      case MotionEvent.ACTION_MOVE:
	         if (mode == DRAG) {
	            matrix.set(savedMatrix);
	            matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);

	            vib=sTouch(mode,event.getX(), event.getY());
	            // During a drag only a native result of exactly 300 causes a vibration, lasting
	            // 300 ms.
	            if (vib!=0) if (vib==300) v.vibrate(vib);

	         } else if (mode == ZOOM) {
	            float newDist = spacing(event);
	            if (newDist > 10f) {
	               matrix.set(savedMatrix);
	               // The scale is relative to the pinch start, so spreading from 50 px to 100 px
	               // gives 2; it is sent to sTouch as both coordinates.
	               float scale = (newDist / oldDist); /*setting the scaling of the
	                    matrix...if scale > 1 means zoom in...if scale < 1 means zoom out*/

	               sTouch(mode,scale,scale);

	               matrix.postScale(scale, scale, mid.x, mid.y);
	            }
	         }
	         break;
	      }
	      // Only an exact ACTION_UP reports a release; a pointer-up arrives with pressed set to
	      // true.
	      if (event.getAction()==MotionEvent.ACTION_UP) SetTouch(event.getX(), event.getY(), false); else SetTouch(event.getX(), event.getY(), true);
	   }
	   return true;
	}


    private MediaPlayer mMediaPlayer;

	/**
	 * Mapped key-downs go to the native side and then still pass to the default dispatch.
	 */
	@Override
	public boolean dispatchKeyEvent(final KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_S:
                    KeyPressed(KeyNameScreenshot);
                break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    KeyPressed(KeyNameUP);
                break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                	KeyPressed(KeyNameDOWN);
                break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                	KeyPressed(KeyNameLEFT);
                break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                	KeyPressed(KeyNameRIGHT);
                break;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                	KeyPressed(KeyNameSELECT);
                break;
                case KeyEvent.KEYCODE_SPACE:
                	KeyPressed(KeyNameACTION1);
                break;
                case KeyEvent.KEYCODE_SHIFT_LEFT:
                	KeyPressed(KeyNameACTION2);
                break;
                }
        }
        return super.dispatchKeyEvent(event);

}
    
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (event.getKeyCode()== KeyEvent.KEYCODE_MENU) {
        }
        // Before the library loads, keys take the default path. Afterwards the native KeyDown
        // decides: 1 allows default handling, such as Back, and anything else consumes the key.
        boolean c=true;
        if (!libInited) {
            c=super.onKeyUp(keyCode, event);
    	} else {
          if (KeyDown(event.getKeyCode())==1) c=super.onKeyUp(keyCode, event);
        }
        return c;
	}
	
	
	boolean goInitLib = false;

	Dialog dialog;
	
	int tmpdbg=0;
	
	  /**
	   * Triggered by getCmd2 returning 777. The Amazon path requests its SKU directly. Otherwise a
	   * refused request, or IAP being false, shows the billing-not-supported dialog and reports
	   * code 2, while an accepted request reports 0.
	   */
	  private void purchase() {
		  if (Amaz) {
			  PurchasingManager.initiatePurchaseRequest("fish20");
		  } else {
			  
			  mSku = CATALOG[0].sku;
		      if (IAP) {
		          Log.d(TAG, "IAP");
		      if (!mBillingService.requestPurchase(mSku, mPayloadContents)) {
		          showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
		          sendi(2);
		      } else
		    	  sendi(0);
		  } else {
		      Log.d(TAG, "!IAP");
		      showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
		      sendi(2);
		  }
		  }
	  }
    
	private BillingService mBillingService;

    /**
     * The developer payload that is sent with subsequent
     * purchase requests.
     */
    private String mPayloadContents = null;

    /**
     * A list of Managed products.
     */
    private static final CatalogEntry[] CATALOG = new CatalogEntry[] {
            new CatalogEntry("fish20", R.string.fish20, Managed.MANAGED),
        };

    private String mItemName;
    private String mSku;
    private Handler mHandler;

    private SAPurchaseObserver mSAPurchaseObserver;

    private SimpleCursorAdapter mOwnedItemsAdapter;
    /**
     * Gathers ids from purchase state changes, including refunded and canceled ones.
     */
    private Set<String> mOwnedItems = new HashSet<String>();
	private enum Managed { MANAGED, UNMANAGED }


	private void setupWidgets(){}
    private void prependLogEntry(CharSequence cs) {
    }

    private void logProductActivity(String product, String activity) {
        }

    /**
     * If the database has not been initialized, sends a
     * RESTORE_TRANSACTIONS request to get the list of purchased items
     * for this user.
     */
    private void restoreDatabase() {
        // getPreferences is private to this activity, matching where onRestoreTransactionsResponse
        // stored the flag.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        boolean initialized = prefs.getBoolean(DB_INITIALIZED, false);
        if (!initialized) {
            mBillingService.restoreTransactions();
        }
    }

    /**
     * Creates a background thread that initializes the
     * set of owned items.
     */
    private void initializeOwnedItems() {
        // Runs doInitializeOwnedItems off the calling thread; its body is empty.
        new Thread(new Runnable() {
            @Override
            public void run() {
                doInitializeOwnedItems();
            }
        }).start();
    }

    private void doInitializeOwnedItems() {
        }

    @Override
    protected void onStart() {
    	super.onStart();
    	// The Amazon path registers a new observer on every start. The other path registers only
    	// while onStarted is 0, and onStop resets it only when IAP is set.
    	if (Amaz) {
    		Log.w(TAG, "Amaz onStart ");
    		PurchasingManager.registerObserver(new AmazObserver());
        } else {
    	if (onStarted==0) {
            ResponseHandler.register(mSAPurchaseObserver);
            onStarted = 1;
        }
        }
    }
    
    /**
     * Translates Amazon purchasing callbacks into native values and verification reports.
     */
    private class AmazObserver extends BasePurchasingObserver {

        public AmazObserver() {
            super(PVRShell.this);
            if(DBG){Log.v(TAG, "AmazObserver");}
        }

        @Override
        public void onSdkAvailable(final boolean isSandboxMode) {
            if(DBG){Log.v(TAG, "onSdkAvailable recieved: Response -" + isSandboxMode);}
        }

        @Override
        public void onItemDataResponse(final ItemDataResponse itemDataRequestResponse) {
        	
        }

        @Override
        public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdateResponse) {
            if(DBG){Log.v(TAG, "onPurchaseUpdatesRecived recieved: Response -" + purchaseUpdateResponse);}
            if(DBG){Log.v(TAG, "PurchaseUpdatesRequestStatus:" + purchaseUpdateResponse.getPurchaseUpdatesRequestStatus());}
            if(DBG){Log.v(TAG, "RequestID:" + purchaseUpdateResponse.getRequestId());}

            // Each revoked SKU writes the same native slot, so a single revocation already has the
            // full effect.
            final Iterator revokedSkus = purchaseUpdateResponse.getRevokedSkus().iterator();
            while(revokedSkus.hasNext())
            {
                final String sku = (String)revokedSkus.next();
                if(DBG){Log.v(TAG, "Revoked Sku:" + sku);}
                
                SetString(78, "usp");
            }

            switch(purchaseUpdateResponse.getPurchaseUpdatesRequestStatus())
            {
            case SUCCESSFUL:
                final Iterator receipts = purchaseUpdateResponse.getReceipts().iterator();
                while(receipts.hasNext())
                {
                    final Receipt receipt = (Receipt)receipts.next();

                    final String sku = receipt.getSku();
                    if(DBG){Log.v(TAG, "Restored Sku:" + sku);}
                    
                    SetString(77, "blue");
                    sendi(10);
                }
                break;
            case FAILED:
                break;
            // Paging by offset happens only for statuses other than SUCCESSFUL and FAILED.
            default:
                final Offset newOffset = purchaseUpdateResponse.getOffset();
                if(purchaseUpdateResponse.isMore())
                {
                    if(DBG){Log.v(TAG, "Initiating Another Purchase Updates with offset: " + newOffset.toString());}
                    PurchasingManager.initiatePurchaseUpdatesRequest(newOffset);
                }
                break;
            }

        }

        @Override
        public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
            if(DBG){Log.v(TAG, "onPurchaseResponse recieved");}
            if(DBG){Log.v(TAG, "PurchaseRequestStatus:" + purchaseResponse.getPurchaseRequestStatus());}

            // A successful purchase of an entitled item and an already-entitled response each
            // write a native value and report code 10; other item types do nothing.
            switch(purchaseResponse.getPurchaseRequestStatus())
            {
            case SUCCESSFUL:
                final Receipt receipt = purchaseResponse.getReceipt();

                switch(receipt.getItemType())
                {
                case ENTITLED:
                    SetString(77, "anc");
                    sendi(10);
                    break;
                }
                break;
                case ALREADY_ENTITLED:
                            
                            SetString(77, "istr");
                            sendi(10);
                    break;
                  
            }
        }

    }

	/**
	 * 1 while mSAPurchaseObserver is registered with ResponseHandler.
	 */
	int onStarted = 0;
	
	@Override
	protected void onStop() {
		Log.w(TAG, "onStop ");
    	if (IAP) {
        ResponseHandler.unregister(mSAPurchaseObserver);
        onStarted=0;
    	}
		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

    /**
     * Builds a non-cancelable warning dialog whose second button opens the localized help URL; it
     * overloads the String-based createDialog.
     */
    private Dialog createDialog(int titleId, int messageId) {
        String helpUrl = replaceLanguageAndRegion(getString(R.string.help_url));
        final Uri helpUri = Uri.parse(helpUrl);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titleId)
            .setIcon(android.R.drawable.stat_sys_warning)
            .setMessage(messageId)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(R.string.learn_more, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, helpUri);
                    startActivity(intent);
                };
            });
        return builder.create();
    }

    /**
     * Replaces the language and/or country of the device into the given string.
     * The pattern "%lang%" will be replaced by the device's language code and
     * the pattern "%region%" will be replaced with the device's country code.
     *
     * @param str the string to replace the language/country within
     * @return a string containing the local language and region codes
     */
    private String replaceLanguageAndRegion(String str) {
        if (str.contains("%lang%") || str.contains("%region%")) {
            // Substitute language and or region if present in string
            Locale locale = Locale.getDefault();
            // Codes are lowercased, so a device locale of en_US turns "%lang%-%region%" into
            // "en-us".
            str= str.replace("%lang%", locale.getLanguage().toLowerCase());
            str= str.replace("%region%", locale.getCountry().toLowerCase());
        }
        return str;
    }

    /**
     * Called through showDialog; unknown ids yield null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_CANNOT_CONNECT_ID:
            dialog = createDialog(R.string.cannot_connect_title,
                    R.string.cannot_connect_message);
            break;
        case DIALOG_BILLING_NOT_SUPPORTED_ID:
            dialog = createDialog(R.string.billing_not_supported_title,
                    R.string.billing_not_supported_message);
            break;
        default:
            dialog = null;
        }
        return dialog;
    }

}
