/*
 * Checks a server for a newer build, asks the user through UpdateTipActivity, downloads the
 * package with the system DownloadManager, and opens the installer only when the archive matches
 * this app's package name and signatures. onStartCommand registers one receiver for the user's
 * choice and for download completion, plus a content observer on downloads, then starts
 * checkVersion. The asynchronous response fills needUpdate, forceUpdate, updateUrl and
 * currentVersion, which showTipDialog reads to decide whether to prompt. A start broadcast calls
 * startDownload, which sets dm and enqueue. The observer then polls progress through
 * queryDownloadStatus and rebroadcasts it to UpdateProgressActivity. Cancelling stores an ignored
 * version in shared preferences that silences later non-forced prompts.
 */
package cn.lantara.mobile.update;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

/**
 * Background Service to download update package
 */
@TargetApi(9)
public class UpdateService extends Service {
	
	/**
	 * Action strings shared with both activities; receivers compare them with exact string
	 * equality.
	 */
	public static final String ACTION_UPDATE_INFO = "android.intent.action.LANTARA_UPDATE_INFO";
	public static final String ACTION_UPDATE_START = "android.intent.action.LANTARA_UPDATE_START";
	public static final String ACTION_UPDATE_FINISH = "android.intent.action.LANTARA_UPDATE_FINISH";
	public static final String ACTION_UPDATE_CANCEL = "android.intent.action.LANTARA_UPDATE_CANCEL";
    public static final String ACTION_VERSION_LATEST = "android.intent.action.LANTARA_VERSION_LATEST";
	/**
	 * Used both as an intent extra and as the JSON field name in the server's result.
	 */
	public static final String KEY_FORCE = "forceUpdate";
	public static final String KEY_SERVER_VERSION = "currentVersion";
    /**
     * Serves as the cancel broadcast's extra name and also as the preference key for the ignored
     * version.
     */
    public static final String KEY_IGNORE = "versionIgnore";
    public static final String KEY_NEED = "needUpdate";
    public static final String KEY_NEE_IGNORE = "needIgnore";

    /**
     * Name of the private preferences file holding the ignored version.
     */
    public static final String KEY_LANTARA = "lantara";
	public static final String KEY_UPDATE_PROGRESS = "updateProgress";

	/**
	 * The test variants are chosen in checkVersion when isTest is set.
	 */
	private static final String API_URL = "http://www.updatecheck.example/mobile/checkVersion";
    private static final String API_URL_TEST = "http://test.updatecheck.example/mobile/checkVersion";
    private static final String APK_URL = "http://mobile.appfiles.example/app.apk";
    private static final String APK_URL_TEST = "http://test.mobile.appfiles.example/app.apk";

    private boolean isTest = false;

    /**
     * Filled from the server response before showTipDialog runs.
     */
    private boolean needUpdate = false;
    /**
     * Starts from the start intent's extra; the server response can switch it on but never off.
     */
    private boolean forceUpdate = false;
    /**
     * Server's version code, compared against the stored ignored version; it stays 0 when the
     * response omits it.
     */
    private int currentVersion = 0;
    private String updateUrl;
    private String processInfo = "";
    
	/**
	 * Stays null until startDownload runs; queryDownloadStatus treats null as no download yet.
	 */
	private DownloadManager dm;
	/**
	 * Download id returned by enqueue, used both to filter queries and to match completion
	 * broadcasts.
	 */
	private long enqueue;
	private BroadcastReceiver receiver;
    
	@Override
	@Nullable
	public IBinder onBind(Intent intent) {
		// Started, never bound, so no binder is offered.
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("UpdateService", "onStartCommand");
		
		// get force state from Intent
		this.forceUpdate = intent.getBooleanExtra(KEY_FORCE, false);
    	Log.i("UpdateService", "forceUpdate = " + this.forceUpdate);
		
		receiver = new BroadcastReceiver(){
	        @TargetApi(9)
			@Override
	        public void onReceive(Context context, Intent intent) {           
	        	String action = intent.getAction();
	            if(action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)){
	                // Completion broadcasts for other downloads carry other ids and are skipped by
	                // the comparison below.
	                long reference = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
	                if(enqueue == reference){
	                	
	                	DownloadManager.Query myDownloadQuery = new DownloadManager.Query();
	                    //set the query filter to our previously Enqueued download 
	                	myDownloadQuery.setFilterById(reference);
	                	
	                	//Query the download manager about downloads that have been requested.
	                	Cursor myDownload = dm.query(myDownloadQuery);
	                	// If the row no longer exists, nothing happens here and the service keeps
	                	// running.
	                	if(myDownload.moveToFirst()){
		                     int fileNameIdx = 
		                     		myDownload.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
		                     int fileUriIdx = 
		                     		myDownload.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
		                     String fileName = myDownload.getString(fileNameIdx);
		                     String fileUri = myDownload.getString(fileUriIdx);
		                     
		                     Log.d("UpdateService", fileName + " : " + fileUri);
		                   
		                     // Installs only an archive with this app's package name and identical
		                     // signatures; otherwise the downloaded file is removed. Both paths
		                     // stop the service.
		                     if (isSignedLikeThisApp(fileName)) {
		                         Intent installIntent = new Intent(Intent.ACTION_VIEW);
		                         // A new task is required when starting an activity from a Service
		                         // context.
		                         installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		                         installIntent.setDataAndType(
                                         Uri.parse(fileUri),
                                         "application/vnd.android.package-archive");
		                         startActivity(installIntent);
		                     } else {
		                         Log.w("UpdateService", "downloaded package does not match this app's signature");
		                         dm.remove(reference);
		                     }
		                     stopSelf();
	                	}
	                	// Closed after stopSelf as well, since stopping does not end this
	                	// callback.
	                	myDownload.close();
	                }
	        	} else if (action.equals(ACTION_UPDATE_START)) {
					// action start update
	        		showUpdateProgressDialog();
					// Each call replaces dm and enqueue, so the receiver and observer follow only
					// the newest download.
					startDownload();
				} else if (action.equals(ACTION_UPDATE_CANCEL)) {
					// action cancel update
                    boolean needIgore = intent.getBooleanExtra(KEY_IGNORE, false);
                    // Checked stores the server version as ignored; unchecked stores 0, which any
                    // positive server version exceeds. For example, with 42 ignored, a non-forced
                    // server version 42 is treated as latest, while 43 prompts again.
                    if (needIgore) {
                        setIgnoreVersion(currentVersion);
                    } else {
                        setIgnoreVersion(0);
                    }
					stopSelf();
				}
	        }
	    };
		// One receiver covers completion, start and cancel; onDestroy unregisters it together with
		// the observer.
		IntentFilter iFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		iFilter.addAction(ACTION_UPDATE_START);
		iFilter.addAction(ACTION_UPDATE_CANCEL);
		registerReceiver(receiver, iFilter);
		
		// register ContentObserver to listen for download info
		this.getContentResolver().registerContentObserver(
				Uri.parse("content://downloads/my_downloads"), true, downloadObserver);
		
		// The request is asynchronous, so onStartCommand returns before any response arrives.
		checkVersion();

		// If the process is killed, the system does not recreate the service; the check runs only
		// when started again.
		return START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy() {
		unregisterReceiver(receiver);
		this.getContentResolver().unregisterContentObserver(downloadObserver);
		
		super.onDestroy();
	}

	/**
	 * Created while the service is constructed, so observer callbacks arrive on that thread's
	 * looper.
	 */
	Handler mHandler = new Handler() {};
	
	 private ContentObserver downloadObserver = new ContentObserver(mHandler) {
		@Override
		 public void onChange(boolean selfChange) {
		  super.onChange(selfChange);
		  
		  // Any change under the downloads URI triggers a query, but the query below is filtered
		  // to enqueue.
		  queryDownloadStatus();		  
		 }
		}; 
	 
	/**
	 * Reads the single row for enqueue and computes the downloaded percentage. Depending on status
	 * it then broadcasts progress, broadcasts finish, or removes a failed download.
	 */
	private void queryDownloadStatus() {
		// no download started yet
		if (dm == null) {
			return;
		}
		
		DownloadManager.Query query = new DownloadManager.Query();
		
		//set the query filter to our previously Enqueued download 
    	query.setFilterById(enqueue);
		
		//Query the download manager about downloads that have been requested.
    	Cursor c = dm.query(query);
    	if(c!=null && c.moveToFirst())
    	{
    	   int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
    	   int reasonIdx = c.getColumnIndex(DownloadManager.COLUMN_REASON);
    	   int titleIdx = c.getColumnIndex(DownloadManager.COLUMN_TITLE);
    	   int fileSizeIdx =  c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
    	   int bytesDLIdx = c.getColumnIndex(
    	     DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);

    	   String title = c.getString(titleIdx);
    	   int fileSize = c.getInt(fileSizeIdx);
    	   int bytesDL = c.getInt(bytesDLIdx);

    	   c.getInt(reasonIdx);
  
    	   // Display the status
    	   StringBuilder sb = new StringBuilder();
    	   sb.append(title).append("\n");
    	   sb.append("\u5df2\u4e0b\u8f7d ").append(bytesDL).append(" / ").append(fileSize);

    	   // Widening to long before multiplying keeps bytesDL*100 from overflowing int above
    	   // about 21 MB. For example, 5,000,000 of 20,000,000 bytes gives 500,000,000 /
    	   // 20,000,000 = 25.
    	   long percent = ((long)bytesDL)*100/fileSize;
           sb.append(" --- ").append(percent);

    	   Log.d(UpdateService.class.getName(), sb.toString());

           // Paused and pending have no break, so they fall through to the running case and also
           // broadcast the current percentage.
           switch(status)
    	   {
    				case DownloadManager.STATUS_PAUSED: 
    					Log.v("tag", "STATUS_PAUSED");
    				case DownloadManager.STATUS_PENDING: 
    					Log.v("tag", "STATUS_PENDING"); 
    				case DownloadManager.STATUS_RUNNING: 
    					Log.v("tag", "STATUS_RUNNING");
                        Intent i = new Intent(ACTION_UPDATE_INFO);
                        // The long percent passes through a string to become the int extra that
                        // the progress screen reads.
                        i.putExtra(KEY_UPDATE_PROGRESS, Integer.valueOf(percent+""));
                        sendBroadcast(i);
                        //Durring down
                        break;     
    			    // The finish broadcast only closes the progress screen; installing is handled
    			    // by the completion receiver. The cursor is closed here because the method
    			    // returns early.
    			    case  DownloadManager.STATUS_SUCCESSFUL: { 
    			    	//Down finished	 
    			    	Log.v("tag", "\u4e0b\u8f7d\u5b8c\u6210");
                        Intent intent = new Intent(ACTION_UPDATE_FINISH);
                        sendBroadcast(intent);
                        c.close();
                        return;
                    }
    			 case DownloadManager.STATUS_FAILED:
    				    //Down failed
    				    Log.v("tag", "STATUS_FAILED");
    				    // remove the enqueue download 
                    	dm.remove(enqueue);
        	    	    break;
    		}
    	}
    	c.close();
	}

	private void showTipDialog() {

        // Stops without prompting when the server reports no update, or when the update is not
        // forced and the server version is at or below the ignored one. A forced update always
        // prompts.
        if (!needUpdate || (!forceUpdate && currentVersion <= getIgnoreVersion())) {
            Intent intent = new Intent(ACTION_VERSION_LATEST);
            this.sendBroadcast(intent);
            stopSelf();
            return;
        }
    	// start activity from Service
		Intent it = new Intent(this, UpdateTipActivity.class);
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// set force state
		it.putExtra(UpdateService.KEY_FORCE, forceUpdate);

		// start without transition animation
		it.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(it);
	}

	private void showUpdateProgressDialog() {
		// The progress screen needs no extras; it learns everything from broadcasts.
		Intent it = new Intent(this, UpdateProgressActivity.class);
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// start without transition animation
		it.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(it);
	}
	
	private void startDownload(){
		// get DownloadManager service
		dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(updateUrl));
		// set read type for get rid of exception
		request.setMimeType("application/vnd.android.package-archive");
		// Saves into the public Downloads folder under a fixed name, which the completion receiver
		// later reads back from the row.
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS , "lantara.apk");
		
		enqueue = dm.enqueue(request);
	}
	
	/**
	 * Posts the platform and the installed versionCode, then lets the success handler decide
	 * whether to prompt. Any exception while preparing the request stops the service.
	 */
	private void checkVersion() {
		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			String version = info.versionName;
			int versionCode = info.versionCode;

            // A versionName containing develop or test switches both the check URL and the default
            // package URL to the test hosts.
            if (version.contains("develop") || version.contains("test")) {
                this.isTest = true;
            }
			
			RequestParams params = new RequestParams();
			params.put("platform", "android");
			params.put("version", String.valueOf(versionCode));
			AsyncHttpClient client = new AsyncHttpClient();
            String resquestUrl = this.API_URL;
            if (this.isTest) {
                resquestUrl = this.API_URL_TEST;
                // The default package URL is set before the request, so updateUrl has a value even
                // when the server omits versionUrl.
                updateUrl = this.APK_URL_TEST;
            } else {
                updateUrl = this.APK_URL;
            }
            client.post(resquestUrl, params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
                    // get data from json
                    if (response == null || !"-1".equals(response.optString("errorCode"))) {
                        stopSelf();
                        return;
                    }
                    try {
                        JSONObject resultJson = response.getJSONObject("result");
                        needUpdate = resultJson.optBoolean(KEY_NEED, false);
                        // update force or not
                        forceUpdate = forceUpdate || resultJson.optBoolean(KEY_FORCE, forceUpdate);
                        // get url of pagkage
                        updateUrl = resultJson.optString("versionUrl", updateUrl);
                        currentVersion = resultJson.optInt(KEY_SERVER_VERSION, 0);

                        Log.i("Update", "forceUpdate = " + forceUpdate);
                        Log.i("Update", "needUpdate = " + needUpdate);
                        Log.i("Update", "updateUrl = " + updateUrl);
                        // if no update exists,then no dialog
                        showTipDialog();

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A missing result object lands here and ends the service.
                        stopSelf();
                    }
                }
            });
		} catch (Exception e) {
			e.printStackTrace();
			stopSelf();
		}
	}

    /**
     * Returns true only for a readable archive with this app's package name and at least one
     * signature, where the installed signatures match. Arrays.equals requires the same count, the
     * same order and equal elements.
     */
    private boolean isSignedLikeThisApp(String archivePath) {
        if (archivePath == null) {
            return false;
        }
        PackageManager pm = this.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(archivePath, PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !this.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(this.getPackageName(), PackageManager.GET_SIGNATURES);
            return Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private int getIgnoreVersion() {
        SharedPreferences sp = this.getSharedPreferences(KEY_LANTARA, Context.MODE_PRIVATE);
        // Returns 0 when nothing is stored, so any positive server version counts as not ignored.
        return sp.getInt(KEY_IGNORE, 0);
    }

    private boolean setIgnoreVersion(int ver) {
        SharedPreferences sp = this.getSharedPreferences(KEY_LANTARA, Context.MODE_PRIVATE);
        // commit writes synchronously and returns whether it succeeded; callers discard the
        // result.
        return sp.edit().putInt(KEY_IGNORE, ver).commit();
    }

}
