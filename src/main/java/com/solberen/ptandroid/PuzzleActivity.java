/*
 * Hosts a Cocos2d-x game whose logic lives in the bundled native library, stacking a text field,
 * the GL surface, a zero-size WebView and a full-screen splash image in one RelativeLayout, and
 * hiding the splash once the renderer reports a finished frame. Static methods use mContext, the
 * last created activity, to drive Google Play Games sign-in, scores and achievements and push
 * registration. Sign-in, WebView and registration results go back into native code on the GL
 * thread through queueEvent. Analytics and crash-reporting sessions follow onCreate, onStart and
 * onStop.
 */
package com.solberen.ptandroid;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.crittercism.app.Crittercism;
import com.crittercism.app.CrittercismConfig;
import com.facebook.Session;
import com.flurry.android.FlurryAgent;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.soomla.cocos2dx.store.StoreControllerBridge;
import com.tapjoy.TapjoyConnect;

import java.io.File;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxEditText;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxRenderer;

/**
 * The static block loads the puzzletrooper library when the class loads, before any of the native
 * methods declared below can be called.
 */
public class PuzzleActivity extends BaseGameActivity {

// native game library
	static 
    	{System.loadLibrary("puzzletrooper");}


	public static final String GCM_PROJECT_ID = "YOUR_GCM_PROJECT_ID";
	/**
	 * Static, created in Create and set back to null once the splash is hidden, which ends the
	 * polling loop.
	 */
	private static Handler splashHandler = null;	
	/**
	 * Milliseconds before the first splash check; later checks repeat every 500 ms.
	 */
	private static final long SPLASHTIME = 1000;
	private View splash = null;						// splash
	private RelativeLayout framelayout = null;


	
	/**
	 * Set in onCreate; every static GPGS entry point casts it to PuzzleActivity, so they need an
	 * activity to have been created first.
	 */
	static Context mContext;
	@SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);  
    	mContext = this;


// Crittercism -------------------------------------------------------------------------
        CrittercismConfig crittercismconfig = new CrittercismConfig(); 
        crittercismconfig.setLogcatReportingEnabled(true);
   	    Crittercism.initialize(getApplicationContext(), "YOUR_CRITTERCISM_APP_ID");
   	    
   	    
// 초기화 ---------------------------------------------------------------------------
    	Create();
    	new Facebook(this);

    }



    /**
     * Builds the views only when the device reports GLES 2.0, otherwise logs and finishes; the
     * store bridge and cache directory steps after the if/else run in both cases.
     */
    @SuppressLint("NewApi")
	public void Create()
    {
// OpenGLES2.0를 지원하는지 검출
    	if(detectOpenGLES20()){
    		

// 	Tapjoy
		TapjoyConnect.requestTapjoyConnect(this, "YOUR_TAPJOY_APP_ID", "YOUR_TAPJOY_SECRET_KEY");
    		
        String pkgName = getApplication().getPackageName();
		super.setPackageName(pkgName);
		
// Layout set
		ViewGroup.LayoutParams framelayout_params =
	            new ViewGroup.LayoutParams(
	            		ViewGroup.LayoutParams.FILL_PARENT,
	            		ViewGroup.LayoutParams.FILL_PARENT);
		// Children are added as edittext, GL view, WebView, then splash; with no layout rules they
		// all sit at the top-left, and later children draw over earlier ones, so the splash covers
		// the game until hidden.
		framelayout = new RelativeLayout(this);
		framelayout.setLayoutParams(framelayout_params);
		
		ViewGroup.LayoutParams edittext_layout_params =
	            new ViewGroup.LayoutParams(
	            		ViewGroup.LayoutParams.FILL_PARENT,
	            		ViewGroup.LayoutParams.WRAP_CONTENT);
		// Full width and wrap-content height; handed to the GL view as its text field further
		// down.
		Cocos2dxEditText edittext = new Cocos2dxEditText(this);
		edittext.setLayoutParams(edittext_layout_params);

// Add WebView...
		ViewGroup.LayoutParams webview_layout_params =
	            new ViewGroup.LayoutParams(
	            		0,
	            		0);
		// Starts at 0 by 0 pixels, so it takes no space on screen.
		WebView web = new WebView(this);
		web.setLayoutParams(webview_layout_params);
		web.setWebViewClient(new PWWebViewClient());
		web.setVerticalScrollBarEnabled(false);
		web.setHorizontalScrollBarEnabled(false);
		web.getSettings().setJavaScriptEnabled(true);
		web.getSettings().setNeedInitialFocus(false);
		// The software layer is set only from API 11, where setLayerType exists, up to but not
		// including 16 (Jelly Bean).
		int currentApiVersion = Build.VERSION.SDK_INT;// need API Level >= 11
		if(currentApiVersion >= Build.VERSION_CODES.HONEYCOMB && currentApiVersion < Build.VERSION_CODES.JELLY_BEAN)
			web.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		web.requestFocus(View.FOCUS_DOWN);
		// Passing true also removes cached files on disk, not only in memory.
		web.clearCache(true);
		

		// Pins the x coordinate to the down position for move, cancel and up, so a drag from x=120
		// to x=300 still reaches the WebView at x=120; returning false lets the WebView handle the
		// changed event itself.
		web.setOnTouchListener(new View.OnTouchListener() {
			float downPosX; // 다운때의 위치를 기억해 둔다.
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				// 다운때의 위치를 기억해 둔다.
				case MotionEvent.ACTION_DOWN:
					downPosX = event.getX();
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				// 모션 도중에 위치가 벗어나도 다운때의 위치를 사용함.
				case MotionEvent.ACTION_MOVE:
				case MotionEvent.ACTION_CANCEL:
					event.setLocation(downPosX, event.getY());
					break;
				// Falls through to default, which only breaks.
				case MotionEvent.ACTION_UP:
					event.setLocation(downPosX, event.getY());
					if (!v.hasFocus()) {
						v.requestFocus();
					}
				default:
					break;
				}
				return false;
			}
		});


   	    this.mGLView = new Cocos2dxGLSurfaceView(this);
   	    framelayout.addView(edittext);
   	    framelayout.addView(this.mGLView);
   	    framelayout.addView(web);



   	    // Requests a GLES 2 context, matching the detectOpenGLES20 check that guards this branch.
   	    this.mGLView.setEGLContextClientVersion(2);
		this.mGLView.setCocos2dxRenderer(new Cocos2dxRenderer());
		this.mGLView.setTextField(edittext);
		this.mGLView.setWebView(web);

		

// splash
			int drawableId = R.drawable.splash;
			ImageView imageView = new ImageView(this);
			DisplayMetrics dm = new DisplayMetrics();
			// Width and height come from the display in pixels so the splash fills the screen.
			this.getWindowManager().getDefaultDisplay().getMetrics(dm);
			int width = dm.widthPixels;
			int height= dm.heightPixels;
			imageView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
			splash = imageView;
		    splash.setPadding(0, 0, 0, 0);
		    splash.setBackgroundResource(drawableId);
		    framelayout.addView(splash);
		    

		    // hides the splash once the first frame has been rendered
		    splashHandler = new Handler() {
	
				// For what 0, re-posts itself every 500 ms until renderComplete is true; e.g. if
				// the first frame finishes at 1300 ms, the 1000 ms check re-posts and the splash
				// is hidden at 1500 ms.
				@Override
				public void handleMessage(Message msg) {				
					super.handleMessage(msg);
	
					// A message that arrives after the splash was hidden does nothing.
					if(splash == null) return;
	
					switch(msg.what) {
					case 0:
						if(Cocos2dxRenderer.renderComplete == false) {
							Message sendMsg = new Message();
							sendMsg.what = 0;
							splashHandler.sendMessageDelayed(sendMsg, 500);
						}
						else {
							
							// Gone rather than invisible, so the splash no longer takes layout space.
							splash.setVisibility(View.GONE);
							// Clearing both references stops further polling and drops the
							// ImageView.
							splash = null;
							splashHandler = null;
						}
					}
				}				
			};
	
			Message sendMsg = new Message();
			sendMsg.what = 0;
			splashHandler.sendMessageDelayed(sendMsg, SPLASHTIME);
		    
	
		    // Set after all four children are added, so the hierarchy is complete when shown.
		    this.setContentView(framelayout);

    	}
    	else
    	{
    		Log.d("activity", "don't support gles2.0");
    		finish();
    	} 

    	
    	StoreControllerBridge.initialize(mGLView, this);
    	
// cache dir -----------------------------------------------------------------------
    	String path = "/Android/data/" + getPackageName();
	    // External storage root plus /Android/data/<package>; mkdirs also creates missing parents,
	    // and a failure is only printed while startup continues.
	    File f = new File(Environment.getExternalStorageDirectory().getPath() + path);
	    if (!f.exists()) 
	    {
	        if (!f.mkdirs()) {
	            System.out.println("Error creating cache directory");
	        }
	    }
// ---------------------------------------------------------------------------------
    }

    
    /**
     * Static wrapper so callers without an activity reference can tag crash reports with a device
     * id.
     */
    public static void setCrittercismUser(String deviceId) {
		Crittercism.setUsername(deviceId);
    }
    
    /**
     * Static wrapper that adds a breadcrumb to crash reports.
     */
    public static void leaveCrittercismBreadcrumb(String breadcrumb) {
    	Crittercism.leaveBreadcrumb(breadcrumb);
    }
    
// flurry ============================================================================
    @Override
    protected void onStart()
    {
       super.onStart();
       // Exception capture is enabled before the session starts; each session started here is
       // ended in onStop.
       FlurryAgent.setCaptureUncaughtExceptions(true);
       FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }
 
    @Override
    protected void onStop()
    {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

 

    
//    ============================================================================
	@Override
    protected void onPause() {
    	super.onPause();
        // mGLView stays null when GLES 2.0 is missing because Create never builds it, so the check
        // avoids a NullPointerException.
        if (this.mGLView != null) {
            this.mGLView.onPause();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.mGLView != null) {
            this.mGLView.onResume();
        }
    }

    
    @Override
    public void onActivityResult(int iRequestCode, int iResultCode, Intent mIntent){
        // The store bridge sees results first; only results it does not consume reach the base
        // class and the active Facebook session.
        if(!StoreControllerBridge.handleActivityResult(iRequestCode, iResultCode, mIntent)){
            super.onActivityResult(iRequestCode, iResultCode, mIntent);
            Session.getActiveSession().onActivityResult(this, iRequestCode, iResultCode, mIntent);
        }
    }
    private boolean detectOpenGLES20() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        // reqGlEsVersion keeps the major version in the upper 16 bits and the minor in the lower,
        // so 0x20000 is 2.0 and 0x30000 (3.0) also passes.
        return (info.reqGlEsVersion >= 0x20000);
    }

	/**
	 * Enabling checks device and manifest, then reads the stored registration id: an empty id
	 * means none is stored, so registration is requested; otherwise the id is passed to native
	 * code on the GL thread. Disabling unregisters.
	 */
	public static void setRemoteNotificationsEnable(boolean enable) {
		if (me==null) {
			return;
		}
		
		try {
			if (enable) {
				GCMRegistrar.checkDevice(me);
				GCMRegistrar.checkManifest(me);
				
				String deviceId = GCMRegistrar.getRegistrationId(me);
				if (deviceId.equals(""))
				{
					GCMRegistrar.register(me, GCM_PROJECT_ID);
				} else {
					if (me == null) {
						Cocos2dxActivity.nativeSetDeviceRegistrationId(deviceId);
					} else {
						Cocos2dxGLSurfaceView glview = ((Cocos2dxActivity)Cocos2dxActivity.me).getGLView();
						glview.queueEvent(new Runnable() {
							@Override
							public void run() {
								Cocos2dxActivity.nativeSetDeviceRegistrationId(deviceId);
								
							}
						});
					}
				}
			} else {
				GCMRegistrar.unregister(me);
			}
			
		} catch (Exception e) {
			// Any exception from the checks or registration is only printed.
			e.printStackTrace();
		}
	}
	/**
	 * Implemented in the native library and called only through queueEvent so they run on the GL
	 * thread.
	 */
	public static native void onGPGSSignInFailed();
	public static native void onGPGSSignInSucceeded();
	public static native void onGPGSSignOutSucceeded();
	
	@Override
	public void onSignInFailed() {
	   
		// Each sign-in result below is forwarded to native code on the GL thread instead of
		// running on the calling thread.
		mGLView.queueEvent(new Runnable() {
            @Override public void run() {
            	onGPGSSignInFailed();
            }
        });
	}

	@Override
	public void onSignInSucceeded() {
		mGLView.queueEvent(new Runnable() {
            @Override public void run() {
            	onGPGSSignInSucceeded();
            }
        });
		
        
	}

	@Override
	public void onSignOutSucceeded() {
		mGLView.queueEvent(new Runnable() {
            @Override public void run() {
            	onGPGSSignOutSucceeded();
            }
        });
		
	}
	
	/**
	 * Sign-in is posted to the UI thread, while GPGSSignOut and isSignedInToGPGS run on whatever
	 * thread calls them.
	 */
	public static void GPGSSignIn() {
		  ((PuzzleActivity) mContext).runOnUiThread(new Runnable() {
			    @Override
			    public void run() {
			    	((PuzzleActivity) mContext).beginUserInitiatedSignIn();
			    }
			});
	}
	public static void GPGSSignOut() {
		((PuzzleActivity) mContext).signOut();
	}
	public static boolean isSignedInToGPGS() {
		return  ((PuzzleActivity) mContext).isSignedIn();
	}
	/**
	 * id names a string resource holding the leaderboard ID; getIdentifier turns e.g.
	 * "leaderboard_high" into R.string.leaderboard_high and getString reads the real ID, and an
	 * unknown name gives 0, which makes getString throw Resources.NotFoundException. Nothing is
	 * submitted when not signed in.
	 */
	public static void updateGPGSLeaderboard(int score,String id) {
		if (isSignedInToGPGS()) {
			Resources res = mContext.getResources();
			String pkgName = mContext.getPackageName();
	        int res_id = res.getIdentifier(id, "string", pkgName);
	        String leaderboardID = res.getString(res_id);
			 ((PuzzleActivity) mContext).getGamesClient().submitScore(leaderboardID, score);
	         
		}
	}
	
	/**
	 * Resolves id through string resources the same way as updateGPGSLeaderboard.
	 */
	public static void unlockGPGSAchievement(String id) {
		if (isSignedInToGPGS()) {
			Resources res = mContext.getResources();
			String pkgName = mContext.getPackageName();
	        int res_id = res.getIdentifier(id, "string", pkgName);
	        String achievementID = res.getString(res_id);
	        ((PuzzleActivity) mContext).getGamesClient().unlockAchievement(achievementID);
		}
	}
	/**
	 * Shows the achievements screen on the UI thread with request code 5001, only when signed in.
	 */
	public static void showAchievements() {
if (isSignedInToGPGS()) {
    ((PuzzleActivity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((PuzzleActivity) mContext).startActivityForResult(((PuzzleActivity) mContext).getGamesClient().getAchievementsIntent(), 5001); 

            }
        });
			}
	}
	
// reset achievements	
	public static void  resetGPGSAchievements() {
		// Account name and scopes are read on the calling thread; the token fetch and HTTP call
		// run on the task's background thread.
		if (isSignedInToGPGS()) {
			String mAccountName = ((PuzzleActivity) mContext).getGamesClient().getCurrentAccountName();
			String mScope = ((PuzzleActivity) mContext).getScopes();
			((PuzzleActivity) mContext).new ResetterTask(mContext,mAccountName,mScope).execute((Void) null);
			
		}
	}
	
	/**
	 * Its fields shadow the outer mContext and are filled by the constructor before execute runs
	 * doInBackground.
	 */
	private class ResetterTask extends AsyncTask<Void, Void, Void> {
        public ResetterTask(Context con, String name, String sc){
            this.mContext = con;
            this.mAccountName = name;
            this.mScope = sc;
        }
        public Context mContext;
        public String mAccountName;
        public String mScope;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // getToken can block on the network, which is why this runs off the main thread.
                String accesstoken = GoogleAuthUtil.getToken(mContext, mAccountName, mScope);    
                HttpClient client = new DefaultHttpClient();
                HttpPost post = new HttpPost("https://www.googleapis.com/games/v1management/achievements/reset?access_token="+accesstoken);
                client.execute(post);
                Log.w(mDebugTag,"Reset achievements done.");
            }
            catch (Exception e){
                // Errors are only logged; onPostExecute still runs afterward.
                Log.e(mDebugTag,"Failed to reset: "+e.getMessage(),e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
           // Opens the achievements screen with request code 0 whether or not the reset succeeded.
           startActivityForResult(getGamesClient().getAchievementsIntent(), 0);
        }
    }
	
    
    
    // WebView callback ---------------------------------------------------------------
    private class PWWebViewClient extends WebViewClient {

    	// 추가시킨 url에 들어가면 여기서 콜백 발생시킨다.
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			// The scheme is the text before the first colon, e.g. "game:close" gives "game", which
			// goes to native code; "https" does not equal "http", so such URLs also go to native
			// code.
			String callBackName = url.substring(0, url.indexOf(":"));

			if(callBackName.equalsIgnoreCase("http") || callBackName.equalsIgnoreCase("about")) {
				view.loadUrl(url);
			}
			else {

				mGLView.queueEvent(new Runnable() {
		            @Override public void run() {
		            	Cocos2dxActivity.nativeWebViewCallback(url);
		            }
		        });
             
			}
			// Always true, so the WebView never loads a URL on its own; http and about URLs load
			// only through the explicit loadUrl above.
			return true;

		}
		
		/**
		 * Tells native code a load began, without the URL.
		 */
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			
			mGLView.queueEvent(new Runnable() {
	            @Override public void run() {
	            	Cocos2dxActivity.nativeWebViewDidStartLoadCallback();	
	            }
	        });
		}
		
		/**
		 * Tells native code the load finished, without the URL.
		 */
		public void onPageFinished(WebView view, String url) {
			
			mGLView.queueEvent(new Runnable() {
	            @Override public void run() {
	            	Cocos2dxActivity.nativeWebViewDidFinishLoadCallback();	           	
	            }
	        });
			
		}

		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		
			// Load errors are only printed; native code is not notified.
			System.out.println(failingUrl + "\n" + errorCode + ": " + description);
	
		}

	}    

}
