/*
 * Shows a city-guide web portal in a full-screen WebView after a short animated logo intro.
 * onCreate configures the WebView and starts the logo animation. It also starts a background
 * thread that waits at least 3.8 seconds, then waits until InternalWebViewClient reports a
 * finished page, and then swaps the layout for the WebView through webViewOn.
 * InternalWebViewClient decides for each link whether the WebView loads it or another app handles
 * it, covering PDFs, store links, phone and mail links, and direction pages that getHtml turns
 * into a navigation intent. GeoClient answers geolocation prompts and drives the loading spinner,
 * while the shared fields fortschritt, disableLoadAnimation and starting link the intro thread to
 * these callbacks.
 */
package selvorix.Wien;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;

/**
 * Stadtfuehrerbroschuere für Android
 */
@SuppressLint("SetJavaScriptEnabled")
public class SelvoRixActivity extends Activity {  

	/**
	 * Load state read by the intro thread: it stays 0 until onPageFinished sees a page finish with
	 * no pending redirect and sets it to 100, which ends the thread's 50 ms polling.
	 */
	private int fortschritt=0;
	/**
	 * Spinner shown by GeoClient.onProgressChanged while pages load; it is not cancelable, so only
	 * a progress of 100 or a back key after the intro dismisses it.
	 */
	private ProgressDialog mProgress;
	private WebView webview;
	private final String url="http://wien.stadtportal.example";
	private ImageView logo;
	/**
	 * Counts back presses that showed the long-press hint; once it reaches 1 the toast is no
	 * longer shown.
	 */
	private int count=0;
	/**
	 * loadingFinished and redirect together tell onPageFinished whether a finished page ends a
	 * navigation or is only an intermediate step of a redirect chain.
	 */
	private boolean loadingFinished = true;
	private boolean redirect = false;
	private AlertDialog.Builder alertDialogBuilder=null;
	/**
	 * True during the intro so that onProgressChanged does not show the spinner over the logo
	 * animation.
	 */
	private boolean disableLoadAnimation=false;
	/**
	 * Activity reference used from the inner client classes and the download thread, where this
	 * would mean the inner object.
	 */
	private Context ctx=this;
	/**
	 * Stays true until webViewOn; while true the back key goes to the default handling instead of
	 * the WebView history path.
	 */
	private boolean starting=true;

    @Override
 	public void onCreate(Bundle savedInstanceState) 
   	{
   		super.onCreate(savedInstanceState);

   			// Allowing all thread operations lets getHtml fetch a page synchronously from a
   			// WebViewClient callback on the main thread; the policy class exists only after API
   			// level 9.
   			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) { 
   				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
   				StrictMode.setThreadPolicy(policy); 
   			}
   			
   			setContentView(R.layout.main);
   			// The WebView is created but not attached; the main layout with the logo stays on
   			// screen until webViewOn makes the WebView the content view.
   			webview = new WebView(this);

   			// WebView-Einstellungen
   			webview.getSettings().setLoadWithOverviewMode(true); 
   			webview.getSettings().setJavaScriptEnabled(true);
   			webview.getSettings().setAllowFileAccess(true);
   			webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
   			
   			webview.getSettings().setGeolocationEnabled(true);
   			webview.getSettings().setDomStorageEnabled(true);
   			// The app cache may use up to 8 * 1024 * 1024 = 8,388,608 bytes under the package
   			// cache directory.
   			webview.getSettings().setAppCacheMaxSize(8 * 1024 * 1024);  // 8MB 
   			webview.getSettings().setAppCachePath("/data/data/" + getPackageName() + "/cache"); 
   			webview.getSettings().setAllowFileAccess(true); 
   			webview.getSettings().setAppCacheEnabled(true); 
   			webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT); 
   			webview.getSettings().setAppCacheEnabled(true); 
   			webview.getSettings().setDatabaseEnabled(true);   
   			webview.getSettings().setDomStorageEnabled(true); 
   			webview.getSettings().setUserAgentString("Android (in-app)");
   			
   			// The client is set before loadUrl so that the first page's onPageStarted and
   			// onPageFinished callbacks reach it and can set fortschritt.
   			webview.setWebViewClient(new InternalWebViewClient());
   			webview.loadUrl(url);    
   			
   			logo = this.findViewById(R.id.imageView1);
   			
   		    // lade die animation des bildes
   		    Animation zoomOutAnim = AnimationUtils.loadAnimation(this, R.drawable.fadein);

   		    // lade die animation für die transparentitat
   		    Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
   		    
   		    fadeOut.setInterpolator(new LinearInterpolator());
   		    
   		    // Because the set is built with AnimationSet(false), each part keeps its own
   		    // interpolator; the fade starts 900 ms in and ends at 900 + 1500 = 2400 ms, before the
   		    // intro thread's 3800 ms wait runs out.
   		    fadeOut.setStartOffset(900);
   		    
   		    fadeOut.setDuration(1500);

   		    // erzeuge ein neues animation set und setze die animationen
   		    AnimationSet animation = new AnimationSet(false);
   		    animation.addAnimation(zoomOutAnim);
   		    animation.addAnimation(fadeOut);
   		    // Fill-after keeps the logo at its final, fully transparent state instead of snapping
   		    // back when the animation ends.
   		    animation.setFillEnabled(true);
   		    animation.setFillAfter(true);
   		    
   			// WebChromeClient für Standortfreigabe und Ladeanzeige
   			webview.setWebChromeClient(new GeoClient());
   			webview.requestFocus(View.FOCUS_DOWN);
   			
   			webview.getSettings().setUserAgentString("Android (in-app)");
   			// Stores the WebView's geolocation permission data in the app's private files
   			// directory.
   			webview.getSettings().setGeolocationDatabasePath(getFilesDir().getPath());
   			
   			mProgress = new ProgressDialog(this, R.style.MyTheme);
   			mProgress.setCancelable(false);
   			mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
   			mProgress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.cityrotate));
   			
   		    // starte die animation des bildes
   		    logo.startAnimation(animation);

   		    // warte auf das Ende des Intros und der Ladevorgangs, dann WebView anzeigen
   		    Thread thread = new Thread()
   		    {
   		        @Override
   		        public void run() {
   		            try {
   		                // The monitor is the Thread object itself, which wait requires; nothing
   		                // notifies it, so each wait simply sleeps for its timeout.
   		                synchronized(this){
   		                	disableLoadAnimation=true;
   		                    // Minimum intro time is 3.8 s; after that the thread polls every 50 ms
   		                    // until fortschritt reaches 100, so if no page ever finishes the intro
   		                    // stays on screen.
   		                    wait(3800);
   		                    while(fortschritt!=100){
   		                    	wait(50);
   		                    }
   		               
   		                    // setContentView must run on the main thread, so the switch is posted
   		                    // to the main looper.
   		                    Handler refresh = new Handler(Looper.getMainLooper());
   		                    refresh.post(new Runnable(){
   		                        public void run()
   		                        {
   		                        	webViewOn();
   		                        }
   		                    });
   		                }
   		            }
   		            catch(InterruptedException ex){}

   		        }
   		    };

   		    thread.start(); 
 	}
    
    /**
     * Shown when a link is followed without a connection; its only button closes the activity.
     */
    private void fireOffline(){
		// Alert bei fehlender Netzverbindung
		alertDialogBuilder = new AlertDialog.Builder(this);
		 
		// Setze Titel
		alertDialogBuilder.setTitle("Kein Datennetz vorhanden.");
		// Setze Dialog Nachricht 
		alertDialogBuilder.setMessage("Leider stehen Ihnen die Inhalte dieser App zur Zeit nicht zur Verf\u00fcgung. Bitte stellen Sie sicher, dass Sie mit dem Internet verbunden sind.");
		
		
		alertDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					finish();
				}
		});
		 
		// Zeige Alert Nachricht
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
    }
    
    /**
     * Returns false both when there is no active network (null info) and when one exists but is
     * not connected.
     */
    private boolean isNetAvailable() { 
    	  ConnectivityManager connectivityManager =   (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    	  NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo(); 
    	  return activeNetworkInfo != null && activeNetworkInfo.isConnected(); 
    	}  
    
    /**
     * Ends the intro: re-enables the spinner, lets the back key reach the WebView history
     * handling, and replaces the logo layout with the WebView.
     */
    public void webViewOn(){
    	disableLoadAnimation=false; 
    	starting=false;
   	    setContentView(webview);
    }
    
    /**
     * Returning true consumes the key, and the search key is always swallowed. After the intro the
     * back key starts tracking, so the framework later reports either a long press to
     * onKeyLongPress or, on release, a normal press to onBackPressed; any open spinner is
     * dismissed first.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        
    	if(keyCode == KeyEvent.KEYCODE_SEARCH)
    	{
    		// Suchtaste wird ignoriert
    	}
    	else if (keyCode == KeyEvent.KEYCODE_BACK && !this.starting) { 
    		event.startTracking();
    		if(this.mProgress.isShowing())this.mProgress.dismiss();
        }
        else{
        	handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }
    
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
    	// A tracked long back press closes the activity; this is the action the toast in
    	// onBackPressed hints at.
    	if (keyCode == KeyEvent.KEYCODE_BACK) { 
            finish();
            return true;
        }
        else{
        	return super.onKeyLongPress(keyCode, event);
        }
    }
    
    @Override
    public void onBackPressed() {
    	
    	// Only the first press shows the hint, and count is never reset, so later presses only
    	// navigate back in the WebView history.
    	if(count<1){
    		count++;
    		Toast.makeText(this, "Zum Beenden Taste l\u00e4nger dr\u00fccken.",
                    Toast.LENGTH_SHORT).show();
    	}
    	
    	// Zurück springen
    	webview.goBack();
    }
    
    /**
     * Turns a portal direction page into a navigation intent for its destination. It downloads the
     * page with the Apache HTTP client on the calling thread and takes the text between the Ziel
     * field's value attribute and the next occurrence of driving. It cuts that text at the first
     * &nbsp and expects at least three parts separated by comma plus space; if any step fails, the
     * page is loaded in the WebView instead.
     */
    public void getHtml(final String url)
	{		
		HttpClient vClient=new DefaultHttpClient();
		HttpGet  vGet = new HttpGet(url);
		
		String html = "";
		
		// Any failure leaves html empty, which the checks below treat as destination not found.
		try{
			ResponseHandler<String> vHandler=new BasicResponseHandler();
			html=vClient.execute(vGet, vHandler);
		}
		catch(Exception e){}
		vClient.getConnectionManager().shutdown();
		
		final String vergleichstring="placeholder=\"Ziel\" value=\"";
		
		int start=html.indexOf(vergleichstring);
		
		// The marker is 26 characters long, so a missing marker gives start = -1 + 26 = 25, while
		// a real match gives at least 26; that is why 25 means not found.
		start=start+vergleichstring.length();
		
		// ende < start covers both a missing word driving (-1) and one that appears before the
		// address.
		int ende=html.indexOf("driving");
		
		// Zieladresse nicht gefunden: Seite direkt laden
		if(start==25||ende<start){
			webview.loadUrl(url);
		}
		else{
			String zieladresse=html.substring(start, ende);
			// With no &nbsp in the extracted text, Math.max turns -1 into 0, the substring is
			// empty, split yields one empty element, and the length check falls back to loading
			// the page.
			ende=zieladresse.indexOf("&nbsp");
			
			String[] separated = zieladresse.substring(0,Math.max(ende,0)).split(", ");
			// Three parts are indexed below, so fewer would throw; for example, text "A, B, C"
			// splits into ["A", "B", "C"].
			if(separated.length<3){
				webview.loadUrl(url);
				return;
			}
			
			// Replaces the numeric HTML entities for the German umlauts and sharp s with the
			// characters themselves, repeated for each of the three parts.
			separated[0]=separated[0].replace("&#246;","\u00f6");
			separated[0]=separated[0].replace("&#214;","\u00d6");
			separated[0]=separated[0].replace("&#252;","\u00fc");
			separated[0]=separated[0].replace("&#220;","\u00dc");
			separated[0]=separated[0].replace("&#228;","\u00e4");
			separated[0]=separated[0].replace("&#196;","\u00c4");
			separated[0]=separated[0].replace("&#223;","\u00df");
			
			separated[1]=separated[1].replace("&#246;","\u00f6");
			separated[1]=separated[1].replace("&#214;","\u00d6");
			separated[1]=separated[1].replace("&#252;","\u00fc");
			separated[1]=separated[1].replace("&#220;","\u00dc");
			separated[1]=separated[1].replace("&#228;","\u00e4");
			separated[1]=separated[1].replace("&#196;","\u00c4");
			separated[1]=separated[1].replace("&#223;","\u00df");
			
			separated[2]=separated[2].replace("&#246;","\u00f6");
			separated[2]=separated[2].replace("&#214;","\u00d6");
			separated[2]=separated[2].replace("&#252;","\u00fc");
			separated[2]=separated[2].replace("&#220;","\u00dc");
			separated[2]=separated[2].replace("&#228;","\u00e4");
			separated[2]=separated[2].replace("&#196;","\u00c4");
			separated[2]=separated[2].replace("&#223;","\u00df");
			
			// The second and third parts are joined by + into the navigation query; this scheme is
			// handled by the Maps app, which is why callers check isGoogleMapsInstalled first.
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + separated[1] + "+" + separated[2]));
			startActivity(intent);
		}
	}
    
    /**
     * WebChromeClient that answers geolocation prompts and shows or hides the loading spinner.
     */
    final class GeoClient extends WebChromeClient{ 
    	
        @Override 
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) { 
          super.onGeolocationPermissionsShowPrompt(origin, callback); 
          // Grants location only to origins in the portal's domain; with retain set to false the
          // decision is not remembered, so the prompt repeats on later requests.
          callback.invoke(origin, isPortalOrigin(origin), false);
        }
        
        /**
         * Drops the first label of the start page's host to get the domain (host a.b.c gives b.c)
         * and accepts an origin whose host equals that domain or ends with a dot plus it. A host
         * without a dot leaves indexOf at -1, so the whole host is used. The comparison ignores
         * case through ROOT lower-casing, and null hosts are rejected.
         */
        private boolean isPortalOrigin(String origin) {
          String host = origin == null ? null : Uri.parse(origin).getHost();
          String portalHost = Uri.parse(url).getHost();
          if (host == null || portalHost == null) return false;
          String domain = portalHost.substring(portalHost.indexOf('.') + 1);
          host = host.toLowerCase(java.util.Locale.ROOT);
          domain = domain.toLowerCase(java.util.Locale.ROOT);
          return host.equals(domain) || host.endsWith("." + domain);
        }
        
		/**
		 * Called repeatedly as a page loads: the spinner is shown while not showing unless the
		 * intro is running, and dismissed once progress reaches 100.
		 */
		@Override
		public void onProgressChanged(WebView view, int progress) 
		{ 
		   
			if(!mProgress.isShowing()){
				if(!disableLoadAnimation)mProgress.show();
				
			}
				
		    if(progress==100)
		    {
		    	if(mProgress.isShowing())mProgress.dismiss();
		    } 
		    
		} 
    }

/**
 * Routes every link click and tracks page-load completion for the intro thread.
 */
private class InternalWebViewClient extends WebViewClient 
{ 
	@Override 
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) { 
	 // Cancelling makes the WebView abort any load that has a certificate error instead of
	 // continuing it.
	 handler.cancel();  
	} 
		
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon){
		// A new load is in progress; shouldOverrideUrlLoading uses this to recognise redirects
		// that arrive before it finishes.
		loadingFinished = false;
	}
	
	@Override
	public void onPageFinished(WebView view, String url){
	    // When the finish belongs to a redirect step, only the redirect flag is cleared and
	    // fortschritt is left unchanged, so the intro thread keeps waiting for the final page.
	    if(!redirect){
	         loadingFinished = true;
	    }
	    
	    if(loadingFinished && !redirect){
	    	fortschritt=100;
	    	
	    }
	    else{
	         redirect = false;
	    }

	}
	
	@Override
	 public boolean shouldOverrideUrlLoading(WebView view, String url)
	  { 
		// true tells the WebView not to load the URL itself; it becomes false only for PDFs on
		// docs.google.com and for portal pages other than panorama, which the WebView then loads.
		boolean override=true;
		final String adresse=url;
		
		// A navigation requested while a page is still loading is treated as a redirect.
		if(!loadingFinished){
		  redirect = true;
		}

		// Without a connection no branch runs: the offline dialog is shown and the URL is not
		// loaded.
		if(isNetAvailable())  // Überwache die Netzwerkverbindung
		  { 
			// PDF-Dateien gesondert behandeln
			  if(url.contains(".pdf")||url.contains(".PDF")||url.contains(".Pdf")){ 
				// PDF detection matches only the three listed spellings of .pdf anywhere in the
				// URL; PDFs already on docs.google.com are left to the WebView.
				if(url.contains("docs.google.com")){
					super.shouldOverrideUrlLoading(view, url);
					override=false;
				}
				else{
					// Looks for any installed activity that can view application/pdf, to choose
					// between downloading for an external viewer and offering a dialog.
					PackageManager packageManager = ctx.getPackageManager();
					 Intent testIntent = new Intent(Intent.ACTION_VIEW);
					 testIntent.setType("application/pdf");
					 List<ResolveInfo> list =
					packageManager.queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY);
					 if(list.size() > 0) { 
						 // im Hintergrund laden, damit die Oberfläche nicht blockiert
						 new Thread(){
							 // The download does network and file I/O, so it runs off the main
							 // thread; DownloadFromUrl starts the viewer itself when done.
							 public void run(){ DownloadFromUrl(adresse,"tmp.pdf"); }
						 }.start();
					 }
					 else{
						alertDialogBuilder = new AlertDialog.Builder(ctx);
		    			 
						alertDialogBuilder.setTitle("Kein PDF Betrachter gefunden.");
						
						alertDialogBuilder.setMessage("Es wird empfohlen eine PDF App von Google Play herunter zu laden. Ein direkte Anzeige kann Darstellungsprobleme verursachen.");
						
						// First tries the store app through a market URI and, if no activity
						// handles it, opens the store search over https; the WebView also loads
						// the store page.
						alertDialogBuilder.setPositiveButton("Herunterladen",new DialogInterface.OnClickListener() { 
			    				public void onClick(DialogInterface dialog,int id) {
			    					
			    					try{
			    						webview.loadUrl("https://play.google.com/store/search?q=pdf&c=apps&docType=1&sp=CAFiBQoDcGRmegIYAIoBAggB:S:ANO1ljLIIW4"); 
			    				        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pdf")));
			    					    } 
			    				    catch (ActivityNotFoundException anfe) 
			    				    {
			    				    	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/search?q=pdf&c=apps&docType=1&sp=CAFiBQoDcGRmegIYAIoBAggB:S:ANO1ljLIIW4")));
			    				    }
			    				}
						});
						
						alertDialogBuilder.setNegativeButton("Direkt anzeigen",new DialogInterface.OnClickListener() {
			    				public void onClick(DialogInterface dialog,int id) {
			    					// Falls back to the Google Docs viewer, passing the PDF
			    					// address encoded as a query parameter.
			    					webview.loadUrl("http://docs.google.com/gview?embedded=true&url="+Uri.encode(adresse));
			    				}
						});
							
						// Erstelle den Alert Dialog
						AlertDialog alertDialog = alertDialogBuilder.create();
						// Zeige Alert Nachricht
						alertDialog.show();
					 }
				}
			}
			else{
				// Store links and the other host named here always go to an external app through
				// ACTION_VIEW.
				if(url.contains("play.google.com/store")||url.contains("facebook"))
				  { 
				    Intent i = new Intent(Intent.ACTION_VIEW);
				    i.setData(Uri.parse(url));
				    startActivity(i);
				  } 
				else{
					// Portal direction pages become a navigation intent only when Maps is
					// installed; otherwise they fall through to the portal-page branch below.
					if(url.contains(".stadtportal.")&&url.contains("/POI/Direction/")&&isGoogleMapsInstalled()){
						getHtml(url);
					}
					else{
						// Eigene Seiten (ausser Panorama) in der WebView laden
						if(url.contains(".stadtportal.")&&override&&!(url.contains("panorama.stadtportal."))){ 
						 	// Portal pages load inside the WebView because false is returned;
						 	// panorama pages go to an external app like any other site.
						 	super.shouldOverrideUrlLoading(view, url);
						 	override=false;
						 }
						else{
						  	// A tel: anywhere in the URL opens the dialer with the number filled
						  	// in rather than placing the call.
						  	if(url.indexOf("tel:")>-1) 
						    	{ 
						        	startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url))); 
						    	} 
						    	else if (url.startsWith("mailto:")) 
						    	{ 
						        	// For mailto:a@b the split gives ["mailto", "a@b"], and the
						        	// second element becomes the recipient.
						        	String[] email = url.split(":") ; 
						        	Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND); 
						        	emailIntent.setType("text/plain"); 
						        	emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email[1]}); 
						        	startActivity(emailIntent); 
						    	} 
						    	else{ 
						    		// Any other URL, including sites outside the portal, is opened
						    		// by the system's default handler.
						    		Intent i = new Intent(Intent.ACTION_VIEW); 
						    		i.setData(Uri.parse(url)); 
						    		startActivity(i); 
						    	} 
						  	  }
					}
			  	} 
			  } 
			    } 
		else  // falls kein Netz vorhanden
			{ 
			fireOffline();
			} 
	// Also true after an external app is started, so the WebView stays on its current page.
	return override;
   }
 } 

 @Override 
 public void onConfigurationChanged(Configuration newConfig) { 
  super.onConfigurationChanged(newConfig); 
 } 
  
  /**
   * Forwarding the lifecycle calls lets the WebView pause and resume its own processing together
   * with the activity.
   */
  @Override 
  public void onResume() 
  { 
    super.onResume(); 
    webview.onResume(); 
  } 
  
  @Override 
  public void onPause(){ 
    super.onPause(); 
    webview.onPause(); 
  } 

  
 /**
  * Runs on a background thread: it saves the whole response as Temp/fileName on external storage,
  * overwriting any earlier file, then opens it with an external PDF viewer. An IOException is
  * logged and reported with a toast posted to the UI thread, because toasts need a looper.
  */
 public void DownloadFromUrl(String DownloadUrl,String fileName) {


		 try {
		        File root = Environment.getExternalStorageDirectory();
		        File dir = new File (root.getAbsolutePath() + "/" + "Temp");
		        if(dir.exists()==false) {
		             // mkdirs also creates missing parent folders; if it fails, the problem
		             // surfaces later as an IOException when the file is opened.
		             dir.mkdirs();
		        }



		        URL url = new URL(DownloadUrl);
		        File file = new File(dir, fileName);

		        /* Open a connection to that URL. */
		        URLConnection ucon = url.openConnection();

		        /*
		        * Define InputStreams to read from the URLConnection.
		        */
		        InputStream is = ucon.getInputStream();
		        BufferedInputStream bis = new BufferedInputStream(is);

		        /*
		        *  Read bytes to the Buffer until there is nothing more to read(-1).
		        */
		        ByteArrayBuffer baf = new ByteArrayBuffer(5000);
		        int current = 0;
		        try {
		        // Reads one byte at a time from the buffered stream; 5000 is only the buffer's
		        // initial capacity, and it grows as bytes are appended.
		        while ((current = bis.read()) != -1) {
		                baf.append((byte) current);
		        }
		        } finally {
		                bis.close();
		        }

		        /* Write the bytes read to the file. */
		        FileOutputStream fos = new FileOutputStream(file);
		        try {
		        // The whole file is held in memory until this single write.
		        fos.write(baf.toByteArray());
		        fos.flush();
		        } finally {
		                fos.close();
		        }

		        // PDF mit einer externen App anzeigen
		        Intent intent = new Intent();
		        intent.setAction(android.content.Intent.ACTION_VIEW);
		        // A file Uri points the viewer at the saved copy rather than the remote address.
		        Uri uri = Uri.fromFile(file);

		        intent.setDataAndType(uri, "application/pdf");
		        startActivity(intent);

		 } catch (IOException e) {
		        Log.d("DownloadManager", "Error: " + e);
		        runOnUiThread(new Runnable(){
		                public void run(){ Toast.makeText(ctx, "PDF konnte nicht geladen werden.", Toast.LENGTH_SHORT).show(); }
		        });
		 }

}
 
 public boolean isGoogleMapsInstalled()
 { 
     try
     {
         // getApplicationInfo throws NameNotFoundException when the Maps package is absent, which
         // is the only signal used here.
         getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
         return true;
     } 
     catch(PackageManager.NameNotFoundException e)
     {
         return false;
     }
 }
}
