/*
 * Bridges the native game library (tmjni, loaded statically) to Android services: files, display
 * metrics, time, versions, HTTP, textures, sharing, dialogs, audio and the activity's
 * game-service, purchase and drive clients. Native code calls the instance methods, and Java
 * reports results back through the static native methods. HTTP replies and the reset confirmation
 * are not delivered on the thread that produced them; they are queued with addMainThreadTask and
 * only run when runMainThreadQueue drains the shared queue. Audio runs on its own thread, which
 * startSoundThread creates and hands to native soundThreadMain, and which waitForSoundThread
 * joins.
 */
package com.fenvolia.towermadness2;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.util.AtomicFile;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.InputDevice;
import android.view.WindowManager;

import com.parse.ParseInstallation;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.ListIterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class NativeBindings {

	static {System.loadLibrary("tmjni");}
	
	/**
	 * Nearly every method goes through this activity: for context, package and window lookups,
	 * UI-thread dispatch, starting intents, and the purchase, ad, game-service and drive clients
	 * it exposes.
	 */
	private FenvoliaNativeActivity activity_;
	
	//Main thread queue
	private ArrayList<Runnable> main_thread_queue_ = new ArrayList<Runnable>();
	
	//Sound thread
	protected Thread sound_thread_ = null;
	
	
	/**
	 * Keeps the activity for later calls; nothing else is set up here, and the sound thread does
	 * not exist until startSoundThread is called.
	 */
	public NativeBindings(FenvoliaNativeActivity activity)
	{
		activity_ = activity;
	}
	
	//Directories
	public boolean createDirectory(String path)
	{
		File folder = new File(path);
		// Returns true as soon as anything exists at the path; otherwise the result is mkdirs',
		// which creates any missing parent folders too.
		if(folder.exists())
			return true;
		return folder.mkdirs();
	}
	
	//DPI
	public float xDPI() {return getDisplayMetrics().xdpi;}
	/**
	 * Both DPI getters build a fresh DisplayMetrics on every call, so they track the current
	 * display state rather than a cached value.
	 */
	public float yDPI() {return getDisplayMetrics().ydpi;}
	
	/**
	 * When the window manager or its default display is null, the metrics are returned unfilled,
	 * so callers get the zero defaults of a new DisplayMetrics.
	 */
	public DisplayMetrics getDisplayMetrics()
	{
		DisplayMetrics metrics = new DisplayMetrics();
        final WindowManager wm = activity_.getWindowManager();
        if(wm != null)
        {
            Display display = wm.getDefaultDisplay();
            if(display != null)
            	display.getMetrics(metrics);
        }
        return metrics;
	}
	
	//User directories
	public String documentsDirectory() 
	{
		return activity_.getFilesDir().getAbsolutePath();
	}
	
	//Device name
	public String deviceID()
	{
		return android.os.Build.SERIAL;
	}
	public String deviceName()
	{
		return android.os.Build.MODEL;
	}

	//Time
	public double timeSince2001()
	{
		//Seconds since Jan 01, 2001
		double ref = 978307200.0;
		
		//UTC Time is more correct
		Calendar today = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		
		// Epoch milliseconds become fractional seconds, and the reference offset is then
		// subtracted; for example, 978307260500 ms gives 978307260.5 s and a result of 60.5.
		double today_s = today.getTimeInMillis()/1000.0;
		return today_s-ref;
	}
	
	//Version
	public String appVersion()
	{
		// If the package lookup fails, an empty string is returned instead of throwing.
		String version = "";
		try 
		{
		    PackageInfo pInfo = activity_.getPackageManager().getPackageInfo(activity_.getPackageName(), 0);
		    version = pInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e) 
		{
		}
		return version;
	}
	
	//Version
	public int appVersionCode()
	{
		// If the package lookup fails, 0 is returned, so callers cannot tell a failed lookup from
		// a real code of 0.
		int version = 0;
		try 
		{
		    PackageInfo pInfo = activity_.getPackageManager().getPackageInfo(activity_.getPackageName(), 0);
		    version = pInfo.versionCode;
		}
		catch (PackageManager.NameNotFoundException e) 
		{
		}
		return version;
	}
	
	//Date and time
	public String dateString()
	{
		Date today = new Date();
		DateFormat date_format = android.text.format.DateFormat.getDateFormat(activity_);
		DateFormat time_format = android.text.format.DateFormat.getTimeFormat(activity_);
		
		return date_format.format(today) + " " + time_format.format(today);
	}

	//Language
	public String language()
	{
		Locale locale = Locale.getDefault();
		return locale.getLanguage();
	}
	
	//Seed generator
	public long rngSeed()
	{
		final SecureRandom sr = new SecureRandom();
		return sr.nextLong();
	}

	//UUID
	public String createUUID()
	{
		UUID uuid = UUID.randomUUID();
		return uuid.toString();
	}

	
	//File stuff is hardcoded here for expansion support
	private String externalPath()
	{
		// Reads the primary external storage root on every call; expansionPath builds its path
		// from this root.
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
	private String packageName()
	{
		return activity_.getApplicationContext().getPackageName();
	}
	private int packageVersion()
	{
        int version = 0;
        try 
        {
        	PackageInfo pInfo = activity_.getPackageManager().getPackageInfo(activity_.getPackageName(), 0);
        	version = pInfo.versionCode;
        } 
		catch (PackageManager.NameNotFoundException e) 
		{
		}
        return version;
	}
	/**
	 * Joins the storage root, the obb folder, the package name and the expansion file name for the
	 * activity's OBB version. For example, root "/sdcard", package "p" and file "f" give
	 * "/sdcard/Android/obb/p/f".
	 */
	public String expansionPath()
	{
		String file = TM2DownloaderActivity.expansionFileName(activity_, FenvoliaNativeActivity.kOBBVersion);
		return externalPath() + "/Android/obb/" + packageName() + "/" + file;
	}
	
	
	/**
	 * Starts an ACTION_VIEW intent for the parsed URI and lets the system choose the app that
	 * handles it.
	 */
	public void openBrowser(String url)
	{
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		activity_.startActivity(browserIntent);		
	}
	
	
	//HTTP requests - multi-threaded, main-thread queue callback
	
	private class _HTTPRequestInfo
	{
		/**
		 * A request with data still null is sent as a GET; HTTPRequestPOST fills data, and that
		 * switches it to a POST.
		 */
		public String url;
		public String data = null;
		public int rid;
	}
	/**
	 * Carries a reply from the background task to the main-thread queue. On success data is filled
	 * and error is null; on failure error holds a message and data stays null.
	 */
	private class _HTTPRequestResult implements Runnable
	{
		public int rid;
		public String error;
		public byte[] data;
		
		/**
		 * Runs when runMainThreadQueue drains the queue. A negative request id suppresses the
		 * native callback entirely.
		 */
		public void run()
		{
			if(rid>=0) HTTPRequestResult(rid,error,data);
		}
	}
	
	/**
	 * Performs a single request per execute call: doInBackground runs off the UI thread, and
	 * onPostExecute runs on the UI thread and hands the result to the queue.
	 */
	private class HTTPAsyncTask extends AsyncTask<_HTTPRequestInfo, Void, _HTTPRequestResult>
	{
		public FenvoliaNativeActivity activity;
		
		@Override
		protected _HTTPRequestResult doInBackground(_HTTPRequestInfo... arg)
		{
			_HTTPRequestInfo req = arg[0];
			_HTTPRequestResult result = new _HTTPRequestResult();
			
			result.rid = req.rid;
			
			HttpURLConnection urlConnection = null;
			try
			{
				URL url = new URL(req.url);
				urlConnection = (HttpURLConnection)url.openConnection();
				urlConnection.setDoInput(true);
				
				// Setting a body turns the request into a POST, with the string written as UTF-8.
				// The output stream is closed before getInputStream is called, so the body has
				// been sent before the reply is read.
				if (req.data != null)
				{
					urlConnection.setDoOutput(true);
					urlConnection.setRequestMethod("POST");
					OutputStream os = urlConnection.getOutputStream();
					BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
					writer.write(req.data,0,req.data.length());
					writer.flush();
					writer.close();
					os.close();
				}
				
				// The whole reply body is read into memory in 1024-byte chunks until read returns
				// end of stream.
				InputStream in = urlConnection.getInputStream();
				
				ByteArrayOutputStream out = new ByteArrayOutputStream(); 
				byte[] buffer = new byte[1024];
				int numRead;
				while((numRead = in.read(buffer)) > 0)
				{
				  out.write(buffer,0,numRead);
				}
					
				out.flush();
				result.data = out.toByteArray();
			}
			catch(MalformedURLException e)
			{
				// MalformedURLException and FileNotFoundException are both subclasses of
				// IOException, so they must be caught first to get their own messages; the finally
				// block disconnects on every path.
				result.error = "MalformedURLException: " + e.getMessage();
			}
			catch(FileNotFoundException e)
			{
				result.error = "File not found: " + e.getMessage();
			}
			catch(IOException e)
			{
				result.error = "IOException: " + e.getMessage();
			}
			finally
			{
				if(urlConnection != null)
				{
					urlConnection.disconnect();
				}
			}
			return result;
		}
		
		/**
		 * Only queues the result; the native callback waits until the queue is drained, on
		 * whatever thread calls runMainThreadQueue.
		 */
		@Override
		protected void onPostExecute(_HTTPRequestResult result)
		{
			super.onPostExecute(result);

			addMainThreadTask(result);
		}
	}
	
    /**
     * Holds the decoded image size and the GL texture name created by uploadJPEG.
     */
    class UploadResult
    {
    	int width;
    	int height;
    	int bind;
    };
    
    /**
     * Decodes the bytes and uploads them as a new 2D texture on the current GL context, so it has
     * to be called on the thread that owns that context. Returns null, and creates no texture,
     * when decoding fails.
     */
    public UploadResult uploadJPEG(byte[] data)
    {
        Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
        
        if (bmp == null)
        {
        	System.out.println("Uploading jpeg failed");
        	return null;
        }
        
        // Bitmaps with alpha (ARGB_8888) are uploaded as RGBA and every other config as RGB; an
        // opaque JPEG that decodes as RGB_565, for example, is uploaded as GL_RGB.
        int format = (bmp.getConfig() ==  Bitmap.Config.ARGB_8888) ? GLES20.GL_RGBA : GLES20.GL_RGB;
        int[] textures = new int[1];
        GLES20.glGenTextures(1,textures,0);
        int texture = textures[0];

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,texture);
        
    	GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);
    	GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);
    	GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);
    	GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE);

        // Uploads mip level 0 only; the filters above are plain linear with no mipmaps, so no
        // other levels are needed.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, format, bmp, 0);
        
        UploadResult res = new UploadResult();
        res.width = bmp.getWidth();
        res.height = bmp.getHeight();
        res.bind = texture;
        
        return res;
    }
    
    /**
     * Returns at once. The task is created on the UI thread, because AsyncTask execute has to be
     * called there, and the reply later reaches native code through the main-thread queue under
     * the same rid.
     */
    public void HTTPRequest(final String url, final int rid)
    {
    	//Some slightly yucky code to deal with the fact that Runnable can't touch non-final variables
    	 activity_.runOnUiThread(new Runnable()
    	 {
    		 public void run()
    		 {
    	    	 // A fresh request record and task are built for each call, because an AsyncTask
    	    	 // instance can be executed only once.
    	    	 _HTTPRequestInfo req = new _HTTPRequestInfo();
    	    	 
    	    	 req.url = url;
    	    	 req.rid = rid;
    	    	 
    	    	 HTTPAsyncTask httptask = new HTTPAsyncTask();
    	    	 httptask.activity = activity_;
    	    	 
    	    	 httptask.execute(req);
		}
    	 });
    }
    
    
    /**
     * Same route as HTTPRequest, except that the content string is sent as the POST body.
     */
    public void HTTPRequestPOST(final String url, final int rid, final String content)
    {
    	//Some slightly yucky code to deal with the fact that Runnable can't touch non-final variables
    	 activity_.runOnUiThread(new Runnable()
    	 {
    		 public void run()
    		 {
    	    	 _HTTPRequestInfo req = new _HTTPRequestInfo();
    	    	 
    	    	 req.url = url;
    	    	 req.rid = rid;
    	    	 req.data = content;
    	    	 
    	    	 HTTPAsyncTask httptask = new HTTPAsyncTask();
    	    	 httptask.activity = activity_;
    	    	 
    	    	 httptask.execute(req);
		}
    	 });
    }
	
	
	/**
	 * Called from _HTTPRequestResult.run with the request id and either an error message or the
	 * reply bytes.
	 */
	public static native void HTTPRequestResult(int rid, final String error, final byte[] data);
	public static native void HTTPRequestTest();
	public static native void NativeLog(String message);

	public static native void setUpBreakpad(String path);
	public static native void setPlayerID(String player_id);
	public static native void addFriend(String id, String public_id);
	public static native void setFriendMapScore(String id, int campaign, int mode,int score);
	public static native void reportDriveToken(String token);
	
	/**
	 * Can be called from any thread; the lock on the list keeps these adds from overlapping a
	 * drain in progress.
	 */
	public void addMainThreadTask(Runnable r)
	{
		synchronized(main_thread_queue_)
		{
			main_thread_queue_.add(r);
		}
	}
	
	
	/**
	 * Runs queued tasks in insertion order and removes each one after it runs. The lock is held
	 * throughout, so other threads that add tasks wait until the drain ends. A task that throws
	 * stays queued, along with every task behind it.
	 */
	public void runMainThreadQueue()
	{
		synchronized(main_thread_queue_)
		{
	        ListIterator<Runnable> rit = main_thread_queue_.listIterator();
	        while (rit.hasNext())
	        {
	        	Runnable r = rit.next();
	        	r.run();
	        	rit.remove();
	        }
		}
	}
	
	//In App Purchases
	public static native void IAPResult(String product, boolean success);
	/**
	 * Native callbacks for purchase results and restores; purchaseIAP and restoreIAPs only start
	 * the activity's flows.
	 */
	public static native void IAPRestore(String product);
	public static native void IAPRestoreFinished(boolean success);
	public boolean purchaseIAP(final String product)
	{
		// Platform product ids carry an "_android" suffix; for example, "gems" is bought as
		// "gems_android".
		String iap = product + "_android";
		NativeLog("Purchasing IAP " + iap);
		return activity_.PurchaseIAP(iap);
	}
	
	//Restoring purchases
	public void restoreIAPs()
	{
		activity_.RestoreIAPs();
	}
	
	/**
	 * Both ad calls forward to the activity and return its answer unchanged.
	 */
	public boolean vunglePlay()
	{
		return activity_.VunglePlay();
	}

	public boolean vungleAdAvailable()
	{
		return activity_.VungleAdAvailable();
	}

	public static native void VungleReward();
	public static native long ABTestID();
	public static native boolean FirstPurchase();
	public static native int TowerMadnessVersion();
	public static native double TimeSinceCreation();
	public static native String PurchaseHistory();
	public static native int RoundsPlayed();
	public static native void ResetMenus();
	
	/**
	 * Removes every "|" and "~" from the string; for example, "a|b~c" becomes "abc". A null string
	 * throws NullPointerException.
	 */
	protected String SanitizeString(String s)
	{
		//Strip arbitrary odd characters from strings to share
		s = s.replace("|","");
		s = s.replace("~","");    	
		return s;
	}
	
	
	//Sharing
	public void shareScreen(int[] pixels, int width, int height, String text, String subject, String title) 
	{
		// All three strings are cleaned before use; a null one throws before any file is written.
		text = SanitizeString(text);
		subject = SanitizeString(subject);
		title = SanitizeString(title);
		
		// pixels has to hold at least width*height ARGB values, or createBitmap throws.
		Bitmap bmp = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);

		//Save the file to a public directory
		String path = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES).getAbsolutePath();
		// The pictures folder is created if missing, and the image file gets a random UUID name,
		// so earlier shares are never overwritten.
		createDirectory(path);
		
		path += "/" + createUUID() + ".jpg";
		
		//Save the file
		try
		{
		    FileOutputStream out = new FileOutputStream(path);
		    // Saved as a JPEG at quality 70. If saving fails, the error is logged and the method
		    // returns before any share intent is sent.
		    bmp.compress(Bitmap.CompressFormat.JPEG, 70, out);
		    out.close();
		}
		catch (Exception e)
		{
			NativeLog("Failed to save image: " + e);
		    e.printStackTrace();
			return;
		}
		
		
		//Send the file
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		// The intent shares a file URI, so the receiving app reads the image from shared storage;
		// the text fields travel as extras next to it.
		sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		sharingIntent.setType("image/*");
		
		activity_.startActivity(Intent.createChooser(sharingIntent, title));
	}

	public static native void setActiveQuest(final String id, boolean completed, boolean claimed);
	public static native void syncQuests();
	
	/**
	 * Returns the last path segment of the URI that launched the activity. For example, a URI with
	 * the path /x/y gives "y". Returns null when there is no intent or no URI data.
	 */
	public String checkForRedeemCode()
	{
		String redeem_code = null;
	       
		// get launch intent
		Intent intent = activity_.getIntent();
		if (intent != null)
		{
			// check if we were launched from an URI
			Uri data = intent.getData();
			if (data != null)
			{
				// A URI with an empty path gives null here, the same result as having no URI at
				// all.
				redeem_code = data.getLastPathSegment();
			}
		} 
		return redeem_code;
	}
	
	/**
	 * This method and the game-service methods below it fetch activity_.gpgs_client() on each call
	 * and forward their arguments and return values unchanged.
	 */
	public void showLeaderboard(int campaign, int leaderboard)
	{
		activity_.gpgs_client().showLeaderboard(campaign, leaderboard);
	}
	public void reportScore(int campaign, int leaderboard, int score)
	{
		activity_.gpgs_client().reportScore(campaign, leaderboard, score);
	}
	public void showGPGSScreen()
	{
		activity_.gpgs_client().showGPGSScreen();
	}
	public boolean isGPGSLoggedIn()
	{
		return activity_.gpgs_client().isLoggedIn();
	}
	
	public void fetchFriendScores(int campaign, int leaderboard)
	{
		activity_.gpgs_client().fetchFriendScores(campaign, leaderboard);
	}
	public void unlockAchievement(String id)
	{
		activity_.gpgs_client().unlockAchievement(id);
	}
	
	public void questRefresh()
	{
		activity_.gpgs_client().questRefresh();
	}
	
	public boolean hasCheckedForQuests()
	{
		return activity_.gpgs_client().hasCheckedForQuests();
	}
	public void showQuestsScreen()
	{
		activity_.gpgs_client().showQuestsScreen();
	}
	
	public boolean questHasActive()
	{
		return activity_.gpgs_client().questHasActive();
	}
	public boolean questHasNext()
	{
		return activity_.gpgs_client().questHasNext();
	}
	public String nextQuestID()
	{
		return activity_.gpgs_client().nextQuestID();
	}
	public double questEndTimestamp(String id)
	{
		return activity_.gpgs_client().questEndTimestamp(id);
	}
	
	public boolean questKnownWithID(String id)
	{
		return activity_.gpgs_client().questKnownWithID(id);
	}
	public boolean questIsAccepted(String id)
	{
		return activity_.gpgs_client().questIsAccepted(id);
	}
	public void questAccept(String id)
	{
		activity_.gpgs_client().questAccept(id);
	}
	
	public boolean questIsCompleted(String id)
	{
		return activity_.gpgs_client().questIsCompleted(id);
	}
	public void questComplete(String id)
	{
		activity_.gpgs_client().questComplete(id);
	}
	
	public boolean questIsClaimed(String id)
	{
		return activity_.gpgs_client().questIsClaimed(id);
	}
	public void questClaim(String id)
	{
		activity_.gpgs_client().questClaim(id);
	}
	
	public int questBadgeCount()
	{
		return activity_.gpgs_client().questBadgeCount();
	}
	
	public void questSetEventCount(String id, int count)
	{
		activity_.gpgs_client().questSetEventCount(id,count);
	}
	public int questNumSteps(String id)
	{
		return activity_.gpgs_client().questNumSteps(id);
	}

	public byte[] questRewardData(String id)
	{
		return activity_.gpgs_client().questRewardData(id);
	}
	public boolean questIsExpired(String id)
	{
		return activity_.gpgs_client().questIsExpired(id);
	}
	
	public boolean questCheckVersion(int version)
	{
		return activity_.gpgs_client().questCheckVersion(version);
	}

	
	public void GPGSSignIn()
	{
		activity_.gpgs_client().GPGSSignIn();
	}
	public void GPGSSignOut()
	{
		activity_.gpgs_client().GPGSSignOut();
	}
	
	public void reportEvent(String id, int increment)
	{
		activity_.gpgs_client().reportEvent(id,increment);
	}
	
	
	
	/**
	 * An existing sound thread is interrupted and dropped without being joined, so it can still be
	 * finishing while the new one starts; waitForSoundThread is the call that blocks until the
	 * thread ends.
	 */
	public void startSoundThread()
	{
		if(sound_thread_ != null)
		{
			sound_thread_.interrupt();
			sound_thread_ = null;
		}
		final NativeBindings bindings = this;
		sound_thread_ = new Thread()
		{
			public void run()
			{
				try
				{
					setPriority(Thread.MAX_PRIORITY);
					// Stereo 16-bit PCM at 22050 Hz; the track's buffer is the smallest size the
					// platform accepts for that format.
					final int sampling_rate = 22050;
					int buffsize = AudioTrack.getMinBufferSize(
							sampling_rate, 
							AudioFormat.CHANNEL_CONFIGURATION_STEREO, 
							AudioFormat.ENCODING_PCM_16BIT);
					
					final AudioTrack at = new AudioTrack(
							AudioManager.STREAM_MUSIC,
							sampling_rate,
							AudioFormat.CHANNEL_CONFIGURATION_STEREO,
							AudioFormat.ENCODING_PCM_16BIT,
							buffsize,
							AudioTrack.MODE_STREAM
							);

					//Sample buffer handed to native code is capped at this size
					final int desiredsize = 2204;
					// The array length is the smaller of the two sizes: with a minimum buffer of
					// 4096 it holds 2204 shorts, and with 1500 it holds 1500.
					final short[] samples = new short[((desiredsize <= buffsize) ? desiredsize : buffsize)];
					
					at.play();
					
					// Blocks for the life of the native audio loop; the track is stopped and
					// released only after that call returns. Any exception is printed and ends the
					// thread.
					soundThreadMain(bindings, at, samples);
					
					at.stop();
					at.release();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		};
		sound_thread_.start();
	}
	
	public native static void soundThreadMain(final NativeBindings bindings, final AudioTrack at, final short[] samples);
	
	/**
	 * Writes up to desiredsize shorts starting at offset, and returns AudioTrack.write's result:
	 * the number of shorts written, or a negative error code.
	 */
	int audioWrite(final AudioTrack at, final short[] samples, final int offset, final int desiredsize)
	{
		return at.write(samples, offset, desiredsize);
	}
	
	/**
	 * Blocks until the current sound thread ends, then clears the reference; if there is no
	 * thread, it returns at once.
	 */
	public void waitForSoundThread()
	{
		if(sound_thread_ != null)
		{
			try
			{
				sound_thread_.join();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			sound_thread_ = null;
		}
	}
	
	/**
	 * These drive methods fetch activity_.drive_client() on each call and forward to it; results
	 * come back through the native callbacks such as reportDriveToken and downloadedDriveData.
	 */
	public void manualDriveSignin()
	{
		activity_.drive_client().manualSignin();
	}
	
	public boolean isSignedInToDrive()
	{
		return activity_.drive_client().isSignedIn();
	}
	public void listDriveTokens()
	{
		activity_.drive_client().listTokens();
	}
	public void newDriveToken()
	{
		activity_.drive_client().acquireToken(true);
	}
	public void pushDriveFile(final String path, final String filename)
	{
		activity_.drive_client().pushFile(path,filename);
	}
	
	public void cancelDriveDownload(int id)
	{
		activity_.drive_client().cancelDownload(id);
	}
	
	public void deleteDriveToken(String token)
	{
		activity_.drive_client().deleteToken(token);
	}
	public void downloadDriveFile(String token, String path, int id)
	{
		activity_.drive_client().downloadFile(token,path,id);
	}
	public void driveSignOut()
	{
		activity_.drive_client().signOut();
	}

	
	/**
	 * Checks each input device in turn and stops at the first match; it returns false when no
	 * device qualifies.
	 */
	public boolean gamepadActive()
	{
		int[] device_ids = InputDevice.getDeviceIds(); 
		
		boolean found_gamepad = false;
		for(int i : device_ids)
		{
			InputDevice d = InputDevice.getDevice(i);
			
			// Masking and then comparing with the full constant requires every bit of
			// SOURCE_GAMEPAD to be set, not just any one of them.
			if((d.getSources() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD)
			{
				found_gamepad = true;
				break;
			}
		}
		
		return found_gamepad;
		
	}
	
	/**
	 * Stores the id and language on the current installation record; saveInBackground returns
	 * without waiting for the save to finish.
	 */
	public void updateParse(String language, long guid)
	{
		ParseInstallation installation = ParseInstallation.getCurrentInstallation();
		installation.put("random_id", guid);
		installation.put("locale", language);
		installation.saveInBackground();		
	}
	
	/**
	 * AtomicFile writes to a new file and only replaces the old contents in finishWrite, so
	 * readers see either the complete old data or the complete new data. Returns false on any
	 * exception.
	 */
	public boolean atomicWrite(String path, byte[] data)
	{
		boolean success = false;
		AtomicFile file = null;
		FileOutputStream fos = null;
		try
		{
			file = new AtomicFile(new File(path));
			// If startWrite itself throws, fos stays null, and the catch block then skips
			// failWrite.
			fos = file.startWrite();
			fos.write(data,0,data.length);
			file.finishWrite(fos);
			success = true;
		}
		catch(Exception e)
		{
			// A failed write closes the stream and drops the new file, keeping the old contents.
			if(fos != null) file.failWrite(fos);
			success = false;
		}
		
		return success;
	}
	
	/**
	 * Shows a confirmation dialog on the UI thread and returns immediately; the reset only happens
	 * when the positive button is chosen.
	 */
	public void showResetDialoge()
	{
		// Made non-cancelable further down, so the user has to choose one of the two buttons.
		activity_.runOnUiThread(new Runnable()
		{
		    public void run() 
		    {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity_);
	 
				alertDialogBuilder.setTitle(activity_.getString(R.string.reset_title));
	 
				alertDialogBuilder
					.setMessage(activity_.getString(R.string.reset_text))
					.setCancelable(false)
					.setPositiveButton(activity_.getString(R.string.reset_yes),new DialogInterface.OnClickListener()
					{
					    public void onClick(DialogInterface dialog,int id) 
					    {
			    	    	 // ResetMenus is queued instead of called here, so it runs on the
			    	    	 // thread that drains the main-thread queue, not on the UI thread.
			    	    	 addMainThreadTask(new Runnable()
			    	    	 {
			    	    		 public void run()
			    	    		 {
			    	    			 ResetMenus();
			    	    		 }
			    	    	 });
					    }
					  })
					.setNegativeButton(activity_.getString(R.string.reset_no),new DialogInterface.OnClickListener()
					{
					    public void onClick(DialogInterface dialog,int id) 
					    {
					      dialog.cancel();
					    }
					  });
	 
					AlertDialog alertDialog = alertDialogBuilder.create();
	 
					alertDialog.show();		    
		    }
		});
	}
	
	/**
	 * reqGlEsVersion keeps the major version in its high 16 bits, so any value of 0x00030000 or
	 * above means ES 3.0 or later.
	 */
	public boolean supportsES3()
	{
		ActivityManager activityManager = 
			(ActivityManager)activity_.getSystemService(Context.ACTIVITY_SERVICE);
		
			ConfigurationInfo configurationInfo = 
					activityManager.getDeviceConfigurationInfo();
		
		return configurationInfo.reqGlEsVersion >= 0x00030000;
	}
	
	public void showSnapshotIntent()
	{
		activity_.gpgs_client().showSnapshotIntent();
	}
	/**
	 * Uses the static method on GPGSClient, so unlike the other snapshot calls it does not go
	 * through the activity's client.
	 */
	public String newSnapshotID()
	{
		return GPGSClient.newSnapshotID();
	}
	public void saveSnapshot(String id, byte[] json, float play_time, String desc)
	{
		activity_.gpgs_client().saveSnapshot(id,json,play_time,desc);
	}
	public void setSnapshotScreenshot(int[] pixels, int width, int height)
	{
		activity_.gpgs_client().setSnapshotScreenshot(pixels, width, height);
	}
	
	public native static void startLoadingSnapshot();
	public native static void loadingSnapshotFailed();
	public native static void loadSnapshot(final byte[] data);
	public native static void forceNewSnapshotToken();
	
	//Copy a file byte by byte
	private static void copyFile(File source, File destination) throws IOException 
	{
	    // Copies in 1024-byte chunks. Input is closed before output, and an exception thrown by
	    // input.close skips output.close.
	    InputStream input = null;
	    OutputStream output = null;
	    
	    try 
	    {
	        input = new FileInputStream(source);
	        output = new FileOutputStream(destination);
	        byte[] buf = new byte[1024];
	        int bytesRead;
	        while ((bytesRead = input.read(buf)) > 0) 
	        {
	            output.write(buf, 0, bytesRead);
	        }
	    } 
	    finally 
	    {
	        if(input != null) input.close();
	        if(output != null) output.close();
	    }
	}	
	
	/**
	 * Asks on the UI thread whether to send the log. Choosing yes copies the file at input_path to
	 * public storage and offers it through an ACTION_SEND email intent.
	 */
	public void sendSupportLog(final String input_path)
	{
		activity_.runOnUiThread(new Runnable()
		{
		    public void run() 
		    {
		    
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity_);
	
				alertDialogBuilder.setTitle(activity_.getString(R.string.support_title));
	
				alertDialogBuilder
				.setMessage(activity_.getString(R.string.support_text))
				.setCancelable(false)
				.setPositiveButton(activity_.getString(R.string.support_yes),new DialogInterface.OnClickListener() 
				{
				    public void onClick(DialogInterface dialog,int id) 
				    {
				    	Intent intent = new Intent(Intent.ACTION_SEND);
				        intent.setType("*/*");
				        String[] recipients = {"support@example.com"};
				        
				    	intent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
				    	intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "TowerMadness 2 Support Log");
				    	
				    	
				    	
				    	// DIRECTORY_DOCUMENTS is missing on older platforms and raises
				    	// NoSuchFieldError there. In that case the Downloads directory is
				    	// kept.
				    	String directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
				    	try
				    	{
				    		directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
				    	}
				    	catch(NoSuchFieldError e) {};
								    	
				    	// The copy goes into a fixed subfolder of the chosen public directory,
				    	// under a fixed name, so each send overwrites the previous copy.
				    	directory += "/Nuts";
				    	createDirectory(directory);
				    	
				    	String filename = "support.log";
				    	
				    	directory += "/" + filename;

				    	//Copy over the logfile
				    	
				    	File local_file = new File(input_path);
				    	File external_file = new File(directory);

				    	
				        //Add attachment file	        
				        try
				        {
				        	// Only attached when the copy exists afterwards. If the copy fails,
				        	// the failure is logged and the intent is still sent, without an
				        	// attachment.
				        	copyFile(local_file, external_file);
				        	if(external_file.exists())
				        	{
				        		NativeLog("File attached " + external_file);
				        		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(external_file));
				        	}
							else
							{
								NativeLog("Attachment does not exist " + external_file);
							}
				        }
						catch (IOException e)
						{
							NativeLog("Failed to copy attachment to external storage " + external_file);
						}
				        
				        // Verify that the intent will resolve to an activity
				        if (intent.resolveActivity(activity_.getPackageManager()) != null)
				        {
				        	// Only reached when some activity resolves the intent; otherwise the
				        	// tap does nothing, and startActivity cannot throw for lack of a
				        	// handler.
				        	activity_.startActivity(intent);
				        }
				    }
				})
				.setNegativeButton(activity_.getString(R.string.support_no),new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog,int id) 
				    {
				        dialog.cancel();
				    }
				});
	
				AlertDialog alertDialog = alertDialogBuilder.create();
	
				alertDialog.show();
			}
		});
	}

	/**
	 * Native callback for a drive download; ref matches the id passed to downloadDriveFile.
	 */
	public static native void downloadedDriveData(int ref, final byte[] data);
}
