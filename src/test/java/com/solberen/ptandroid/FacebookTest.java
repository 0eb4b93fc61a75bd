/*
 * Robolectric tests of the game's Facebook bridge, run against a local graph server that answers
 * profile requests and records the objects and actions posted to it. Each test resets the SDK's
 * static session state and launches the game with or without a cached token. Login screens and
 * dialogs are driven by feeding redirect URLs to their web view clients. Outcomes are checked
 * through the Facebook statics, the active Session, the server's records and the calls that
 * reached native code.
 */
package com.solberen.ptandroid;

import static com.solberen.ptandroid.TestSupport.await;
import static com.solberen.ptandroid.TestSupport.launch;
import static com.solberen.ptandroid.TestSupport.nativeCalls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.webkit.WebView;

import com.facebook.AccessTokenSource;
import com.facebook.LoginActivity;
import com.facebook.Session;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import standin.GraphServer;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

    /**
     * A new server is started for each test and stopped in tearDown; tests read its objects and
     * actions lists to see what was posted.
     */
    private GraphServer graph;
    private PuzzleActivity activity;

    @Before
    public void setUp() throws Exception {
        // The server answers profile requests with the user id 4242 and the email given here,
        // which the login tests assert.
        graph = new GraphServer("target/graph.jks", "changeit", "4242", "Jin Park", "jin@example.com");
        com.facebook.Settings.setFacebookDomain(graph.domain());
        ShadowLog.clear();
        // Each test starts with no active Session, so the game opens its own on launch.
        Session.setActiveSession(null);
        // The SDK keeps the first test's application as its context; each test has a new one.
        ReflectionHelpers.setStaticField(Session.class, "staticContext", null);
        // Clears Facebook's static sUser field, so no value set by an earlier test remains.
        ReflectionHelpers.setStaticField(Facebook.class, "sUser", null);
    }

    @After
    public void tearDown() {
        graph.stop();
    }

    /** Launches the game with a Facebook token cached from an earlier run (none without permissions). */
    private void launchGame(String... permissions) {
        // With no permissions no token is cached, so login has to go through the login screen.
        if (permissions.length > 0) {
            Bundle token = new Bundle();
            TokenCachingStrategy.putToken(token, "cached-token");
            // The token expires an hour (3600000 ms) from now, so it is still valid when the
            // session opens from it.
            TokenCachingStrategy.putExpirationDate(token, new Date(System.currentTimeMillis() + 3600000));
            TokenCachingStrategy.putLastRefreshDate(token, new Date());
            TokenCachingStrategy.putSource(token, AccessTokenSource.WEB_VIEW);
            TokenCachingStrategy.putPermissions(token, Arrays.asList(permissions));
            // The token is saved in the SDK's default shared-preferences cache before launch, so
            // the game finds it when it starts.
            new SharedPreferencesTokenCachingStrategy(RuntimeEnvironment.getApplication()).save(token);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
        activity = launch(0x20000).setup().get();
    }

    /** Plays Facebook's login screen to the redirect given, and hands its result to the game. */
    private void playLoginScreen(String redirect) throws InterruptedException {
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, started.intent);
        // Gives the login activity the game's package as its caller before setup runs.
        shadowOf(login.get()).setCallingPackage(activity.getPackageName());
        login.setup();
        playDialog(redirect);
        ShadowActivity shadow = shadowOf(login.get());
        // The login activity's result code and intent are handed to the game directly, as the
        // system would do when the screen returns.
        activity.onActivityResult(started.requestCode, shadow.getResultCode(), shadow.getResultIntent());
    }

    private static void playDialog(String redirect) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's web view sits in a private webView field, which is read by reflection.
        WebView web = ReflectionHelpers.getField(dialog, "webView");
        // Calling the client with the redirect acts as if the page had navigated there, and that
        // is how the dialog learns the outcome.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
    }

    @Test
    public void loginFromACachedTokenThenLogout() throws Exception {
        launchGame("email");
        // A cached token alone does not count as logged in; login must run first.
        assertFalse(Facebook.isLoggedIn());
        Facebook.login();
        await(Facebook::isLoggedIn);
        assertEquals("4242", Facebook.getUserId());
        assertEquals("jin@example.com", Facebook.getUserEmail());
        assertEquals("cached-token", Facebook.getAccessToken());
        // Exactly one native call, onUserLogin, marks a successful login.
        assertEquals(Arrays.asList("onUserLogin"), nativeCalls());

        Facebook.logout();
        assertFalse(Facebook.isLoggedIn());
        assertNull(Facebook.getUserId());
        assertNull(Facebook.getUserEmail());
        // Logout closes the active Session as well as clearing the user's id and email.
        assertTrue(Session.getActiveSession().isClosed());
    }

    @Test
    public void loginWhoseProfileRequestFailsReportsTheError() throws Exception {
        launchGame("email");
        // Stopping the server after launch lets the cached token open the session but makes the
        // profile request fail.
        graph.stop();
        Facebook.login();
        await(() -> !nativeCalls().isEmpty());
        assertTrue(nativeCalls().get(0), nativeCalls().get(0).startsWith("onError "));
        // The failure is reported once, as onError followed by a message, and no login follows.
        assertEquals(1, nativeCalls().size());
        assertFalse(Facebook.isLoggedIn());
    }

    @Test
    public void freshLoginThroughTheLoginScreen() throws Exception {
        launchGame();
        Facebook.login();
        // The access_token and expires_in parameters of the redirect carry the new token and its
        // one-hour lifetime.
        playLoginScreen("fbconnect://success?access_token=new-token&expires_in=3600");
        await(Facebook::isLoggedIn);
        assertEquals("new-token", Facebook.getAccessToken());
        assertEquals("jin@example.com", Facebook.getUserEmail());

        Facebook.logout();
        Facebook.login();
        playLoginScreen("fbconnect://success?access_token=second-token&expires_in=3600");
        await(Facebook::isLoggedIn);
        // A second login after logout goes through the login screen again and keeps the new token,
        // not the first one.
        assertEquals("second-token", Facebook.getAccessToken());
    }

    @Test
    public void feedPostReportsCompletedCancelledAndFailed() throws Exception {
        launchGame("email");
        // post_id marks a completed post, cancel a cancelled one and error_code a failed one, and
        // the native calls below follow this order.
        String[] redirects = {"fbconnect://success?post_id=4242_1", "fbconnect://cancel",
            "fbconnect://success?error_code=506&error_msg=Duplicate+status"};
        for (String redirect : redirects) {
            // The previous dialog is kept so that the wait below sees the new feed dialog, not the
            // one left over from the last round.
            Dialog previous = ShadowDialog.getLatestDialog();
            Facebook.postToFeedAfterLoginCheck("Stage 12", "Cleared", "Three stars", "http://localhost/", "http://localhost/a.png");
            await(() -> ShadowDialog.getLatestDialog() != previous);
            playDialog(redirect);
        }
        assertEquals(Arrays.asList("onPostFeedCompleted", "onPostFeedCancelled", "onPostFeedFailed"), nativeCalls());
    }

    /**
     * Builds one open graph entry: type names the object type, and the action is earn for every
     * entry.
     */
    private static HashMap<String, String> entry(String type, String title) {
        HashMap<String, String> entry = new HashMap<String, String>();
        entry.put("type", type);
        entry.put("title", title);
        entry.put("image", "http://localhost/" + type + ".png");
        entry.put("description", title + " won");
        entry.put("open_graph_action", "earn");
        return entry;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void openGraphPostLeavesAnObjectAndAnActionForEachEntry() throws Exception {
        launchGame("email", "publish_actions");
        Facebook.postToGraphAfterLoginCheck(new HashMap[] {entry("badge", "Gold badge"), entry("trophy", "Cup")});
        // Two entries must leave two objects and two actions. Waiting on the actions covers the
        // objects, since each action names an object's id.
        await(() -> graph.actions.size() == 2);
        assertEquals(2, graph.objects.size());
        for (Map<String, String> object : graph.objects) {
            // The type is whatever follows me/objects/puzzletrooper: in the object's path, so
            // badge for the gold badge.
            String type = object.get("path").substring("me/objects/puzzletrooper:".length());
            assertTrue(object.get("object").contains("\"type\":\"puzzletrooper:" + type + "\""));
            // Exactly one earn action must name this object's id under the key of its type, for
            // example badge mapped to the badge object's id.
            long named = graph.actions.stream()
                    .filter(a -> a.get("path").equals("me/puzzletrooper:earn") && object.get("id").equals(a.get(type))).count();
            assertEquals(1, named);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void openGraphPostWithOnlyEmailAsksForPublishActions() throws Exception {
        launchGame("email");
        assertTrue(Facebook.checkForPermission(Arrays.asList("email")));
        // Asks for a subset of the cached permissions; an empty request passes too.
        assertTrue(Facebook.checkForPermission(Collections.<String>emptyList()));
        assertFalse(Facebook.checkForPermission(Arrays.asList("publish_actions")));
        Facebook.postToGraphAfterLoginCheck(new HashMap[] {entry("badge", "Gold badge")});
        // Posting without publish_actions opens the login screen to ask for it, and cancelling
        // there ends the post.
        playLoginScreen("fbconnect://cancel");
        assertEquals(Arrays.asList("onFacebookOperationCancelledException"), nativeCalls());
        assertTrue(graph.objects.isEmpty());
        List<String> permissions = Session.getActiveSession().getPermissions();
        // Cancelling leaves the session's permissions without publish_actions and posts nothing.
        assertFalse(permissions.contains("publish_actions"));
    }
}
