/*
 * Hosts a WebView browser for the mirror site, plus an update screen, media playback and file
 * downloads. onCreateView shows an offline message or reads the "json" argument: "false" loads the
 * index page through view_web, and anything else is parsed as update details. WapdamWebViewClient
 * routes every link: mirror pages reload through view_web, load-file links go to DownloadManager,
 * and other URLs go to an external app. InstallUpdate enqueues the APK and records its id, and
 * DownloadComplete opens the installer when that id finishes. The static webView is shared with
 * the static canGoBack and goBack helpers.
 */
package com.talvavia.waptrick;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentMain extends Fragment {
	
    /**
     * This field is static so canGoBack and goBack can reach it without an instance. It is
     * assigned only in onCreateView, so those helpers need a created view first.
     */
    public static WebView webView;
	/**
	 * A fixed user-agent string, reapplied to the WebView on every view_web call.
	 */
	private static String ua = "Mozilla/5.0 (Linux; Android 5.0; SAMSUNG SM-G900H Build/LRX21T) AppleWebKit/537.36 (KHTML, like Gecko) SampleNetwork/2.1 Chrome/34.0.1847.76 Mobile Safari/537.36";
	static B0t1j0MCrypt mcrypt = new B0t1j0MCrypt();
	private ProgressBar progress;
    private View rootView;
    private TextView info;
    private String texterror;
    public String urlindex = "http://mirror.example/";
    private ImageButton fab_play;
    private ScrollView scrollupdate;
    private TextView infoupdate;
    private Button updateButton;
    private String jsonupdate;
    private AppConfig appconfig;
    /**
     * downloadFile adds this as a Cookie header only when it is not null.
     */
    private String cookie = null;
    /**
     * onPageFinished sets this flag to decide whether the play button shows. Pages outside the
     * mirror prefix keep the previous value.
     */
    private boolean fab_show = false;
    private DownloadComplete mDownload;
    private DownloadManager dManager;
    /**
     * The minimum gap, in milliseconds, between interstitials: 300000 ms is five minutes.
     */
    private int timelimit = 300000;
    private String updateFileName = "com.talvavia.waptrick_latest.apk";
    /**
     * The public Downloads directory. Both downloadFile and InstallUpdate save there, and
     * updateFile points at the update APK inside it.
     */
    private File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
	private File updateFile = new File(path, updateFileName);
	/**
	 * updating becomes true after the update download is enqueued, and updateId holds its
	 * DownloadManager id (-1 means none yet). DownloadComplete needs both to tell the update apart
	 * from ordinary downloads.
	 */
	private boolean updating = false;
	private long updateId = -1;
	   
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_main, container, false);
        info = rootView.findViewById(R.id.info);
        info.setVisibility(View.GONE);
        webView = rootView.findViewById(R.id.view_web);
        webView.setVisibility(View.GONE);
        progress = rootView.findViewById(R.id.progressBar);
        progress.setVisibility(View.GONE);
        fab_play = rootView.findViewById(R.id.fab_play);
        fab_play.setVisibility(View.GONE);
        appconfig = new AppConfig(getActivity());
        scrollupdate = rootView.findViewById(R.id.scrollupdate);
        scrollupdate.setVisibility(View.GONE);
        infoupdate = rootView.findViewById(R.id.infoupdate);
        updateButton = rootView.findViewById(R.id.updateButton);
        
        // With no network nothing else runs: there is no analytics hit and no page load, only the
        // message.
        if (!isOnline()) { 
        	texterror = "Ops... It looks like you do not have an internet connection."+"\n"+"Please check your internet connection";
        	info.setVisibility(View.VISIBLE);
            info.setText(texterror); 
        } else {
        	Tracker t = ((AnalyticsTracking) getActivity().getApplication()).getTracker(AnalyticsTracking.TrackerName.APP_TRACKER);
        	t.setScreenName("com.talvavia.waptrick");
        	t.send(new HitBuilders.AppViewBuilder().build());
        	// The exact string "false" selects the normal browser. Any other value is passed to
        	// showUpdateInfo as update JSON.
        	jsonupdate = getArguments().getString("json");
        	if("false".equals(jsonupdate)) {
        		view_web(urlindex);
        	}else {
        		showUpdateInfo(jsonupdate);
        	}
        }
        
		return rootView;
    }
	 
    /**
     * Expects an object with string fields versioncode (parsed as int), versionname, date and
     * news, and news is appended as raw HTML. Any JSONException, such as a missing field, loads
     * the index page instead.
     */
    public void showUpdateInfo(String jsonupdate) {
    	try {
	    	JSONObject jsonObj = new JSONObject(jsonupdate);
	    	int versioncode = Integer.parseInt(jsonObj.getString("versioncode"));
	        String versionname = jsonObj.getString("versionname");
	        String date = jsonObj.getString("date");
	        String news = jsonObj.getString("news");
	        final String infotxt = "New version has been available"+"<br/>"+
	        					   "Version Code : "+versioncode+"<br/>"+
	        					   "Version Name : "+versionname+"<br/>"+
	        					   "Build Date : "+date+"<br/>"+
	        					   news;
	        scrollupdate.setVisibility(View.VISIBLE);
        	infoupdate.setText(Html.fromHtml(infotxt));
        	// The button label comes from Function.encript, which turns the comma-separated byte
        	// values into text.
        	updateButton.setText(Function.encript("68,111,119,110,108,111,97,100,32,38,32,73,110,115,116,97,108,108,32,85,112,100,97,116,101"));
        	updateButton.setOnClickListener(new View.OnClickListener() {
	        	@Override
	        	public void onClick(View v) {
	        		// Enqueues the APK download off the main thread. Installation happens later,
	        		// in DownloadComplete.
	        		new InstallUpdate().execute();
	        	}
        	});
        } catch (final JSONException e) {
        	view_web(urlindex);
    	}
    }
    
    @SuppressLint("SetJavaScriptEnabled")
	public void view_web(final String urlclick) {
    	webView.setVisibility(View.VISIBLE);
    	webView.getSettings().setUserAgentString(ua);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.setWebViewClient(new WapdamWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setSupportMultipleWindows(false);
        webView.loadUrl(urlclick);
        // Show an interstitial once the last ad is older than timelimit
        Long lastads = appconfig.lasttime();
        Long timenow = System.currentTimeMillis();
    	// With no stored row, lastads becomes now, so no ad shows. Example: lastads 1,000,000 and
    	// now 1,300,001 gives 1,300,001 > 1,300,000, so displayInterstitial runs; at exactly
    	// 1,300,000 it does not.
    	if (lastads == null ) lastads = timenow;
    	if (timenow > (lastads + timelimit)) Main.displayInterstitial();
    }
    
	public void play(final String source,final String mime) {
		Intent playerIntent = new Intent(Intent.ACTION_VIEW);
		playerIntent.setDataAndType(Uri.parse(source), mime+"/*");
		startActivity(playerIntent);
	}

    private class WapdamWebViewClient extends WebViewClient {
    	@Override
     	public boolean shouldOverrideUrlLoading(WebView view, String url) {
    		if (!isOnline()) { 
    			texterror = "Ops... It looks like you do not have an internet connection."+"\n"+"Please check your internet connection";
                webView.setVisibility(View.GONE);
                info.setVisibility(View.VISIBLE);
                info.setText(texterror); 
			 } else if ( url.startsWith("http://mirror.example/")) {
			   	 // Mirror links go back through view_web, so the settings and the ad check run
			   	 // again.
			   	 view_web(url);
			 } else if ( url.startsWith("http://waptrick.com/load-file/")) {
				 String fileName = url.substring( url.lastIndexOf('/')+1, url.length() );
				 downloadFile(url, fileName, cookie);
			 } else {
			   	// Any other URL goes to whichever app handles ACTION_VIEW. If none does, the link
			   	// is silently ignored.
			   	Intent i=new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				try {
					startActivity(i);
				} catch (ActivityNotFoundException ignored) {}
			 }
			 return true; 
    	}
    	
    	@Override
    	public void onPageStarted(WebView view, String url, Bitmap favicon) {
    		super.onPageStarted(view, url, favicon);
    		progress.setVisibility(View.VISIBLE);
    	}
    	
    	@Override
    	public void onPageFinished(WebView view, String url) {
    		progress.setVisibility(View.GONE);
    		// fab_show is reset only for mirror pages; other URLs leave the previous value in
    		// place.
    		if (url.startsWith("http://mirror.example/")) {
    			fab_show = false;
    			if (url.startsWith("http://mirror.example/en/buffer_mwap.jsp")) {
    				String ext = url.substring(url.lastIndexOf('.')+1, url.length());
    				if ("mp3".equals(ext)) {
    					String[] tempurl = url.split("floc=");
    					String filepath;
    					try {
    						filepath = URLDecoder.decode(tempurl[1], "UTF-8");
    						fab_show = true;
    	    				fab_play.setOnClickListener(new View.OnClickListener() {
    	    					@Override
    	    					public void onClick(View v) {
    	    						if(v.getId() == R.id.fab_play) {
    	    							play("http://waptrick.com"+filepath, "audio");
    	    						}
    	    					}
    	    				});
    					} catch (UnsupportedEncodingException ignored) {}
    				} else if ("mp4".equals(ext) || "3gp".equals(ext)) {
    					String[] tempurl = url.split("floc=");
    					String filepath;
    					try {
    						filepath = URLDecoder.decode(tempurl[1], "UTF-8");
    						fab_show = true;
    	    				fab_play.setOnClickListener(new View.OnClickListener() {
    	    					@Override
    	    					public void onClick(View v) {
    	    						if(v.getId() == R.id.fab_play) {
    	    							play("http://waptrick.com"+filepath, "video");
    	    						}
    	    					}
    	    				});
    					} catch (UnsupportedEncodingException ignored) {}
    				}
    			}
    		}
    		// The button's visibility follows fab_show after every finished page.
    		if (fab_show) {
    			fab_play.setVisibility(View.VISIBLE);
    		} else {
    			fab_play.setVisibility(View.GONE);
    		}
    	}
    	
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        	// Replaces the page with the error text. The WebView stays hidden until view_web runs
        	// again.
        	texterror = "Ops... It looks like Error Pages."+"\n"+PageError(errorCode)+"\n"+"Please Try again";
            webView.setVisibility(View.GONE);
            info.setVisibility(View.VISIBLE);
            info.setText(texterror);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
         
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        	// Cancelling aborts any load with a certificate error, so such pages never display.
        	handler.cancel(); 
        }
    }
    
    /**
     * Matches the code against the WebViewClient error constants in turn. A code not listed leaves
     * err as null.
     */
    private String PageError(int errorCode){
    	String err = null;
        if (errorCode == WebViewClient.ERROR_AUTHENTICATION) err = "User authentication failed on server";
        else if (errorCode == WebViewClient.ERROR_TIMEOUT) err = "The server is taking too much time to communicate. Try again later." ;
        else if (errorCode == WebViewClient.ERROR_TOO_MANY_REQUESTS) err = "Too many requests during this load" ;
        else if (errorCode == WebViewClient.ERROR_UNKNOWN) err = "Generic error" ;
        else if (errorCode == WebViewClient.ERROR_BAD_URL) err = "Check entered URL.." ;
        else if (errorCode == WebViewClient.ERROR_CONNECT) err = "Failed to connect to the server";
        else if (errorCode == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE) err = "Failed to perform SSL handshake";
        else if (errorCode == WebViewClient.ERROR_HOST_LOOKUP) err = "Server or proxy hostname lookup failed";
        else if (errorCode == WebViewClient.ERROR_PROXY_AUTHENTICATION) err = "User authentication failed on proxy";
        else if (errorCode == WebViewClient.ERROR_REDIRECT_LOOP) err = "Too many redirects";
        else if (errorCode == WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME) err = "Unsupported authentication scheme (not basic or digest)";
        else if (errorCode == WebViewClient.ERROR_UNSUPPORTED_SCHEME) err = "Unsupported URI scheme";
        else if (errorCode == WebViewClient.ERROR_FILE) err = "Generic file error";
    	else if (errorCode == WebViewClient.ERROR_FILE_NOT_FOUND) err = "File not found";
        else if (errorCode == WebViewClient.ERROR_IO)  err = "The server failed to communicate. Try again later.";
    	
        return err;
    }
    

    public boolean isOnline() {
        // A network that is still connecting counts as online.
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }
    
   public static boolean canGoBack() {
	   return webView.canGoBack();
   }
   
   public static void goBack() {
	   webView.goBack();
   }
 
   /**
    * Creates the Downloads directory if needed, then hands the transfer to DownloadManager over
    * Wi-Fi or mobile data. DownloadComplete reports the finish as an ordinary download.
    */
   public void downloadFile(String dUrl, String fName, String cookie) {
	   File direct = new File(path.toString());
	   if(!direct.exists()) {
		   direct.mkdirs();
	   }
	   dManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
	   Uri Download_Uri = Uri.parse(dUrl);
	   DownloadManager.Request mRqRequest = new DownloadManager.Request(Download_Uri);
	   if (cookie != null) mRqRequest.addRequestHeader("Cookie", cookie);
	   mRqRequest.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
	   mRqRequest.setDescription(fName);
	   mRqRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fName);
	   dManager.enqueue(mRqRequest);
	   Toast.makeText(getActivity(), "Download Starting", Toast.LENGTH_LONG).show();
   }
   
   @Override
   public void onStart() {
       super.onStart();
       // Unregistering the earlier receiver keeps only one DownloadComplete registered when
       // onStart runs again.
       if (mDownload != null) getActivity().unregisterReceiver(mDownload);
       mDownload=new DownloadComplete();
       getActivity().registerReceiver(mDownload,new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
   }
   
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Undoes the registration made in onStart or in onPostExecute.
		getActivity().unregisterReceiver(mDownload);
	}

	private class DownloadComplete extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast counts as the update only when updating is set and its id equals
			// updateId. Every other completed download just shows the toast.
			if(intent.getAction().equalsIgnoreCase(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
				if(updating && intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == updateId) {
					progress.setVisibility(View.GONE);
					Intent intents = new Intent(Intent.ACTION_VIEW);
					// Opens updateFile, where the update was saved, with the APK mime type so the
					// package installer handles it.
					intents.setDataAndType(Uri.fromFile(updateFile), "application/vnd.android.package-archive");
					intents.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intents);
				} else {
					Toast.makeText(context,"Download Completed! Check in " + Environment.DIRECTORY_DOWNLOADS + " directory", Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	class InstallUpdate extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			progress.setVisibility(View.VISIBLE);
		}
		@Override
		protected String doInBackground(String... params) {
			// Runs off the main thread. Only the enqueueing happens here; DownloadManager performs
			// the transfer itself.
			String durl = "http://mirror.example/com.talvavia.waptrick_latest.apk";
			File direct = new File(path.toString());
		   	if(!direct.exists()) {
		   		direct.mkdirs();
		   	}
		   	// Deletes an earlier APK so that updateFile refers to this download rather than a
		   	// stale copy.
		   	if(updateFile.exists()) updateFile.delete();
		   	dManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
		   	DownloadManager.Request mRqRequest = new DownloadManager.Request(Uri.parse(durl));
		   	mRqRequest.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
		   	mRqRequest.setDescription(updateFileName);
		   	mRqRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, updateFileName);
		   	// The id is kept so DownloadComplete can match it against the finished download.
		   	updateId = dManager.enqueue(mRqRequest);
			return updateFileName;
		}
		@Override
		protected void onPostExecute(String fileName) {
			// updating is set only after enqueue has returned, and it stays true for this
			// fragment. The receiver is then swapped for a fresh one so exactly one stays
			// registered.
			updating = true;
			getActivity().unregisterReceiver(mDownload);
			mDownload=new DownloadComplete();
			getActivity().registerReceiver(mDownload,new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		}
	}
}
