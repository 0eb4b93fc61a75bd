/*
 * Connects the native game code to Facebook SDK sessions and Graph requests. The constructor
 * records the activity and itself in static fields and makes sure an active session exists, so it
 * must run before any static method here. Login, feed and Open Graph calls open the session with
 * their own status callback. Once the session is open, that callback issues a "me" request that
 * caches the user in sUser, then notifies native login, shows a feed dialog on the UI thread, or
 * posts Open Graph objects and actions. Outcomes reach native code through the static native
 * methods.
 */
package com.solberen.ptandroid;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class Facebook
{
	/**
	 * Set by the constructor; used to build open requests, restore sessions and run dialogs on the
	 * UI thread.
	 */
	static private Cocos2dxActivity mActivity = null;
    /**
     * Profile from the latest successful "me" request on the active session; read by isLoggedIn,
     * getUserId and getUserEmail and cleared by logout.
     */
    private static GraphUser sUser = null;
    /**
     * Last constructed instance; the static entry points reach the callbacks and pending
     * parameters through it, so they fail before construction.
     */
    public  static Facebook sFacebook = null;
    

    /**
     * Dialog state is filled when a dialog is shown and reset in its completion listener.
     */
    private WebDialog dialog = null;
    private String dialogAction = null;
    private Bundle dialogParams = null;

    /**
     * The three callbacks decide what follows an opened session: plain login, feed dialog, or Open
     * Graph posting.
     */
    private Session.StatusCallback statusCallback = new SessionStatusCallback();
    private Session.StatusCallback statusCallbackForFeed = new SessionStatusCallbackForFeed();
    private Session.StatusCallback statusCallbackForOpenGraph = new SessionStatusCallbackForOpenGraph();

    
    /**
     * Each map describes one post by the keys type, title, image, description and
     * open_graph_action, read in postToGraphWithSession.
     */
    HashMap<String, String> []m_openGraphObjectsArr;
    
    /**
     * Built by postToFeedAfterLoginCheck and consumed once the "me" request has finished and the
     * feed dialog is shown.
     */
    private Bundle feedParams = null;

    // Native methods invoked from Java code

    static native public void onUserLogin();
    /**
     * Implemented in the loaded native library and called back from here with results.
     */
    static native public void onError(String error);
    static native public void onPostFeedCompleted();
    static native public void onPostFeedCancelled();
    static native public void onPostFeedFailed();
    static native public void onFacebookOperationCancelledException();
    
    public Facebook(Cocos2dxActivity activity)
    {
        sFacebook = this;

	mActivity = activity;
        
        // Reuse an existing active session, else restore one from the activity's saved state, else
        // create a fresh one, and make it active so the static methods find it.
        Session session = Session.getActiveSession();
        if (session == null) {
            if (mActivity.savedInstanceState != null) {
                session = Session.restoreSession(mActivity, null, statusCallback, mActivity.savedInstanceState);
            }
            if (session == null) {
                session = new Session(mActivity);
            }
            Session.setActiveSession(session);
        }
    }


    public static void login() {

		Session session = Session.getActiveSession();
		// Login asks only for read permission "email" and routes status changes to statusCallback.
		Session.OpenRequest openRequest = new Session.OpenRequest(mActivity).setCallback(sFacebook.statusCallback);
		openRequest.setPermissions(Arrays.asList("email"));
		// A cached token can be opened directly for reading.
		if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) { 
			session.openForRead(openRequest);
			
		} else if (session.isOpened()  || session.isClosed()) {
			Session.openActiveSession(mActivity, true, sFacebook.statusCallback);
		}
		else
		{
			session.openForRead(openRequest);
			
		}
    }
    
    public static void logout() {
		Session session = Session.getActiveSession();
		// Closing also clears the stored token, so a later login does not find
		// CREATED_TOKEN_LOADED.
		if (!session.isClosed()) {
			session.closeAndClearTokenInformation();
		}
		sUser = null;
    }

    public static boolean isLoggedIn() {
		Session session = Session.getActiveSession();
		// Needs both an open session and a cached user, so an open session whose "me" request
		// failed still reports false.
		return session != null && session.isOpened() && sUser != null;
    }

    public static String getUserId() {

		return (sUser != null) ? sUser.getId() : null;
	}

    public static String getUserEmail() {
        // The email is read from the raw field map and is null when it was not returned.
        return (sUser != null) ? (String) sUser.asMap().get("email") : null;
    }

    public static String getAccessToken() {
		Session session = Session.getActiveSession();
        // Does not check sUser or whether the session is open.
        return (session != null) ? session.getAccessToken() : null;
	}

    private void makeMeRequest(final Session session) {
        Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
            @Override
            public void onCompleted(GraphUser user, Response response) {
                // Responses for a session that is no longer active are dropped.
                if (session == Session.getActiveSession()) {
                    // A failed lookup is reported as an error, not as a login.
                    if (response.getError() != null) {
                        onError(response.getError().getErrorMessage());
                        return;
                    }
                    // With no error but a null user, the previous sUser stays and onUserLogin
                    // still fires.
                    if (user != null) {
                        sUser = user;
                    }
                    onUserLogin();
                }
            }
        });
        request.executeAsync();    
    }
    
    private void makeMeRequestForFeed(final Session session) {
        Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
            @Override
            public void onCompleted(GraphUser user, Response response) {
                if (session == Session.getActiveSession()) {
                    if (user != null) {
                        sUser = user;
                    }

                    // The dialog is built and shown through runOnUiThread, as Android views must
                    // be touched on the UI thread.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                        sFacebook.showDialogWithoutNotificationBar("feed", sFacebook.feedParams, session);
                        // Pending feed parameters are cleared after use.
                        feedParams = null;
                        }

                    });

                    
                }
            }
        });
        request.executeAsync();    
    }

    private void makeMeRequestForOpenGraph(final Session session) {
        Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
            @Override
            public void onCompleted(GraphUser user, Response response) {
                if (session == Session.getActiveSession()) {
                    if (user != null) {
                        sUser = user;
                    }

                    // With publish_actions already granted, posting starts at once; with only
                    // email, publish_actions is requested instead of posting; otherwise nothing
                    // happens.
                    if(checkForPermission(Arrays.asList("publish_actions")))
                    {
                        postToGraphWithSession();
                    }
                    else if(checkForPermission(Arrays.asList("email")))
                    {
                        session.requestNewPublishPermissions(new Session.NewPermissionsRequest(
                                                                             mActivity, Arrays.asList("publish_actions")));
                    }
                    else
                    {
                        return;
                    }

                }
            }
        });
        request.executeAsync();    
    }
    private class SessionStatusCallback implements Session.StatusCallback 
    {
        @Override
		public void call(Session session, SessionState state, Exception exception) 
        {
            // Only an opened session triggers the "me" request; other state changes are ignored.
            if (session != null && session.isOpened()) 
            {
                makeMeRequest(session);
            }
        }
    }

    private class SessionStatusCallbackForFeed implements Session.StatusCallback 
    {
        @Override
        public void call(Session session, SessionState state, Exception exception) 
        {
            if (session != null && session.isOpened()) 
            {
                
                makeMeRequestForFeed(session);
            }
        }
    }
    private class SessionStatusCallbackForOpenGraph implements Session.StatusCallback
    {
        @Override
        public void call(Session session, SessionState state, Exception exception)
        {
            // A cancelled operation is reported to native code; other exceptions send no
            // notification.
            if(exception == null)
            {
                if (session != null && session.isOpened())
                {
                    makeMeRequestForOpenGraph(session);
                }   
            }
            else if(exception instanceof FacebookOperationCanceledException)
            {
                onFacebookOperationCancelledException();
            }
        }
    }

    

    private void showDialogWithoutNotificationBar(String action, Bundle params, final Session session)
    {
        // Builds the WebDialog for the given action and parameters on the given session.
        dialog = new WebDialog.Builder(mActivity, session,action, params).
            setOnCompleteListener(new WebDialog.OnCompleteListener()
            {
                @Override
                public void onComplete(Bundle values, FacebookException error) 
                {
                    // A non-cancel error reports failure, a cancel reports cancellation, and no
                    // error at all reports completion.
                    if(error != null && !(error instanceof FacebookOperationCanceledException))
                    {
                        onPostFeedFailed();
                    }
                    else if(error instanceof FacebookOperationCanceledException)
                    {
                        onPostFeedCancelled();
                    }
                    else
                    {
                        onPostFeedCompleted();
                    }
                    
                    // Dismisses the dialog and clears its state.
                    dialog.cancel();
                    dialog = null;
                    dialogAction = null;
                    dialogParams = null;
                }
            })
            .build();
        // The fullscreen flag is set before show so the dialog opens without the status bar.
        Window dialog_window = dialog.getWindow();
        dialog_window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialogAction = action;
        dialogParams = params;
        dialog.show();
    }

    /**
     * All five arguments must be non-null, since new String throws NullPointerException on null.
     */
    public static void postToFeedAfterLoginCheck(String feed_name,String feed_caption,String feed_description,String feed_link,String feed_picture)
    {
        
        String feed_nameCpy = new String(feed_name);
        String feed_captionCpy = new String(feed_caption);
        String feed_descriptionCpy = new String(feed_description);
        String feed_linkCpy = new String(feed_link);
        String feed_pictureCpy = new String(feed_picture);
        
        // Kept on the instance because the dialog is shown later from an async callback.
        sFacebook.feedParams = new Bundle();
        
        sFacebook.feedParams.putString("name", feed_nameCpy);
        sFacebook.feedParams.putString("caption", feed_captionCpy);
        sFacebook.feedParams.putString("description", feed_descriptionCpy);
        sFacebook.feedParams.putString("link",feed_linkCpy);
        sFacebook.feedParams.putString("picture",feed_pictureCpy);
        
        Session session = Session.getActiveSession();
        // Same three-way open as login, but with the feed callback, so an opened session leads to
        // the feed dialog.
        Session.OpenRequest openRequest = new Session.OpenRequest(mActivity)
            .setCallback(sFacebook.statusCallbackForFeed);
        
        if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED))
        {
            session.openForRead(openRequest);
        } 
        else if (session.isOpened() || session.isClosed())
        {
            Session.openActiveSession(mActivity, true, sFacebook.statusCallbackForFeed);
        }
        else
        {
            
            session.openForRead(openRequest);
            
        }

    }

    public static void postToGraphAfterLoginCheck(HashMap<String, String> [] openGraphObjectsArr)
    {
        
        // Stored for postToGraphWithSession, which runs only after the session opens and
        // publish_actions is held.
        sFacebook.m_openGraphObjectsArr = openGraphObjectsArr;
        
       
        
        Session session = Session.getActiveSession();
        // Same three-way open as login, using the Open Graph callback.
        Session.OpenRequest openRequest = new Session.OpenRequest(mActivity)
            .setCallback(sFacebook.statusCallbackForOpenGraph);
        
        if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED))
        {
            session.openForRead(openRequest);
        } 
        else if (session.isOpened() || session.isClosed())
        {
            Session.openActiveSession(mActivity, true, sFacebook.statusCallbackForOpenGraph);
        }
        else
        {
            
            session.openForRead(openRequest);
            
        }

    }

        
    /**
     * Two POSTs per entry: the object goes to me/objects/puzzletrooper:type, and its returned id
     * feeds an action POST. Example: type "badge", open_graph_action "earn" posts to
     * me/objects/puzzletrooper:badge, then to me/puzzletrooper:earn with badge set to the new id.
     */
    public static void postToGraphWithSession()
    {
        // Created once outside the loop; each iteration overwrites its "object" key.
        Bundle params = new Bundle();
        for(int i = 0; i < sFacebook.m_openGraphObjectsArr.length; i++)
        {
            // Final copy lets the callbacks capture this iteration's index.
            final int index = i; 
            Request.Callback objectCallback = new Request.Callback() {
                @Override
                public void onCompleted(Response response) {
                    // Without a graph object in the response, no action is posted for that entry.
                    if( response.getGraphObject() != null ) {
                        try {
                            String id = response.getGraphObject().getInnerJSONObject().getString("id");
                            
                            // publish the open graph action for the created object
                            Bundle actionParams = new Bundle();
                            // The action parameter is named after the object type and carries the
                            // created object's id.
                            actionParams.putString( sFacebook.m_openGraphObjectsArr[index].get("type"), id);
                            // Marks the action as explicitly shared by the user.
                            actionParams.putString("fb:explicitly_shared", "true");
                            Request.Callback actionCallback = new Request.Callback() {
                                @Override
                                public void onCompleted(Response response) {
                                }
                            };

                            // Action path combines the namespace prefix with the entry's
                            // open_graph_action.
                            Request actionRequest = new Request(Session.getActiveSession(), "me/puzzletrooper:"+sFacebook.m_openGraphObjectsArr[index].get("open_graph_action"), actionParams, HttpMethod.POST, actionCallback);
                            
                            RequestAsyncTask actionTask = new RequestAsyncTask( actionRequest );
                            actionTask.execute();
                            
                        } catch(JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            
            try
            {
                JSONObject graphObject = new JSONObject();
                // The object type gets the namespace prefix; title, image and description come
                // straight from the map.
                graphObject.put("type", "puzzletrooper:" + sFacebook.m_openGraphObjectsArr[index].get("type"));
                graphObject.put("title", sFacebook.m_openGraphObjectsArr[index].get("title"));
                graphObject.put("image", sFacebook.m_openGraphObjectsArr[index].get("image"));
                graphObject.put("description", sFacebook.m_openGraphObjectsArr[index].get("description"));
                params.putString("object",graphObject.toString());
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }
            // Create the open graph object by performing a POST request
            // to the me/objects endpoint
            Request objectRequest = new Request(Session.getActiveSession(), "me/objects/puzzletrooper:"+sFacebook.m_openGraphObjectsArr[index].get("type"), params, HttpMethod.POST, objectCallback);
            
            // Each entry's object request runs as its own async task, so entries complete in no
            // fixed order.
            RequestAsyncTask objectTask = new RequestAsyncTask( objectRequest );
            objectTask.execute();
        }
    
        
    }
    
    public static boolean checkForPermission(List<String> permissions)
    {
        Session session = Session.getActiveSession();
        List<String> permissionList = session.getPermissions();
        // True only when every requested permission is granted; an empty request list yields true.
        return permissionList.containsAll(permissions);
        
    }


    
}
