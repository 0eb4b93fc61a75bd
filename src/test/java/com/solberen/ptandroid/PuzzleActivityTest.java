/*
 * Robolectric tests that launch PuzzleActivity as on a GLES 2 device and check what it builds and
 * hands on. They cover the views of its screen, the store, Facebook and analytics bridges, and the
 * web view's routing of URLs and touches. They also cover push registration and messages through
 * GCMIntentService, and Play Games sign-in, scores and achievements. Each test starts from a
 * cleared log, no active Facebook session and no frame drawn. Most tests check their outcome
 * through nativeCalls.
 */
package com.solberen.ptandroid;

import static com.solberen.ptandroid.TestSupport.await;
import static com.solberen.ptandroid.TestSupport.launch;
import static com.solberen.ptandroid.TestSupport.nativeCalls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;

import com.crittercism.app.Crittercism;
import com.facebook.Session;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.games.GamesClient;
import com.soomla.cocos2dx.store.StoreControllerBridge;
import com.testflightapp.lib.TestFlight;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxRenderer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PuzzleActivityTest {

    private ActivityController<PuzzleActivity> controller;
    private PuzzleActivity activity;
    private ViewGroup screen;

    @Before
    public void setUp() {
        ShadowLog.clear();
        Session.setActiveSession(null);
        // renderComplete is a static flag that outlives a test, so it is cleared before launch to
        // start as if no frame had been drawn.
        Cocos2dxRenderer.renderComplete = false;
        // 0x20000 launches as on a GLES 2 device; launchWithoutGles2Finishes passes 0x10000 to
        // launch without it.
        controller = launch(0x20000).setup();
        activity = controller.get();
        screen = (ViewGroup) activity.findViewById(android.R.id.content);
        // The game's root view is the first child of the content view, and every test looks up its
        // parts by index from here.
        screen = (ViewGroup) screen.getChildAt(0);
    }

    @Test
    public void launchBuildsTheScreenAndTheBridges() {
        assertNotNull(PuzzleApplication.getAppContext());
        assertEquals("YOUR_TESTFLIGHT_APP_TOKEN", TestFlight.appToken);
        // The four children in drawing order are the text field, the GL view, a zero-width web
        // view, and the splash image on top.
        assertEquals(4, screen.getChildCount());
        assertTrue(screen.getChildAt(0) instanceof EditText);
        assertSame(activity.getGLView(), screen.getChildAt(1));
        assertEquals(0, screen.getChildAt(2).getLayoutParams().width);
        assertTrue(screen.getChildAt(3) instanceof ImageView);
        assertSame(activity, StoreControllerBridge.activity);
        assertSame(activity.getGLView(), StoreControllerBridge.glView);
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Android/data/com.solberen.ptandroid").isDirectory());
        assertSame(activity, ReflectionHelpers.getStaticField(Facebook.class, "mActivity"));
        // Launch also opens a Facebook Session, so an active one exists without any login.
        assertNotNull(Session.getActiveSession());
    }

    @Test
    public void launchWithoutGles2Finishes() {
        // Only create runs, so the activity must refuse before the later lifecycle steps.
        PuzzleActivity old = launch(0x10000).create().get();
        assertTrue(old.isFinishing());
        // No GL view is made, so the store bridge never receives one.
        assertNull(StoreControllerBridge.glView);
        assertEquals("don't support gles2.0", ShadowLog.getLogsForTag("activity").get(0).msg);
    }

    @Test
    public void splashHidesOnceAFrameIsDrawn() {
        View splash = screen.getChildAt(3);
        Cocos2dxRenderer.renderComplete = false;
        // 1.5 seconds with no frame drawn leave the splash up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.VISIBLE, splash.getVisibility());
        // Resuming the GL view marks a frame as drawn, and within the next 500 ms the splash goes.
        activity.getGLView().onResume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, splash.getVisibility());
    }

    @Test
    public void lifecycleOpensAnalyticsAndResumesTheGlView() {
        // The analytics session opens with the activity at launch and closes on stop.
        assertSame(activity, FlurryAgent.session);
        Cocos2dxRenderer.renderComplete = false;
        // Resuming the activity resumes the GL view, which sets renderComplete.
        controller.pause().resume();
        assertTrue(Cocos2dxRenderer.renderComplete);
        controller.pause().stop();
        assertNull(FlurryAgent.session);
        activity.onActivityResult(7, Activity.RESULT_OK, null);
        // Activity results are passed to the store bridge with their request code, here 7.
        assertEquals("handleActivityResult 7", ShadowLog.getLogsForTag("StoreControllerBridge").get(0).msg);
    }

    @Test
    public void webViewLoadsHttpAndHandsOtherSchemesToNativeCode() {
        WebView web = (WebView) screen.getChildAt(2);
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(web, "about:blank"));
        // Both URLs return true, and the http URL is loaded into the same web view.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://localhost/news"));
        assertEquals("http://localhost/news", shadowOf(web).getLastLoadedUrl());
        client.shouldOverrideUrlLoading(web, "https://localhost/shop");
        // https and other schemes are not loaded; each goes to nativeWebViewCallback with its URL,
        // as asserted below.
        client.shouldOverrideUrlLoading(web, "puzzle:close");
        client.onPageStarted(web, "http://localhost/news", null);
        // Page start and finish reach native code without the URL and load nothing new.
        client.onPageFinished(web, "http://localhost/news");
        assertEquals("http://localhost/news", shadowOf(web).getLastLoadedUrl());
        assertEquals(Arrays.asList("nativeWebViewCallback https://localhost/shop", "nativeWebViewCallback puzzle:close",
                "nativeWebViewDidStartLoadCallback", "nativeWebViewDidFinishLoadCallback"), nativeCalls());

        View.OnTouchListener touch = shadowOf(web).getOnTouchListener();
        long now = SystemClock.uptimeMillis();
        touch.onTouch(web, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 12, 40, 0));
        MotionEvent move = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 90, 60, 0);
        // The listener returns false, so the web view still handles the move itself.
        assertFalse(touch.onTouch(web, move));
        assertEquals(12, move.getX(), 0);
        // A move keeps its Y but takes the X of the ACTION_DOWN: down at (12, 40) then a move to
        // (90, 60) gives (12, 60), so only vertical movement reaches the page.
        assertEquals(60, move.getY(), 0);
    }

    @Test
    public void crashReportingKeepsUserAndBreadcrumbs() {
        PuzzleActivity.setCrittercismUser("device-7");
        PuzzleActivity.leaveCrittercismBreadcrumb("level 3 cleared");
        assertEquals("device-7", Crittercism.username);
        assertTrue(Crittercism.breadcrumbs.contains("level 3 cleared"));
    }

    private void deliver(Intent intent) throws InterruptedException {
        // Runs GCMIntentService on the given intent in this thread. startCommand queues the intent
        // on the service's own looper, read from the private mServiceLooper field, and idling that
        // looper handles it before destroy.
        ServiceController<GCMIntentService> service = Robolectric.buildService(GCMIntentService.class, intent).create();
        service.startCommand(0, 1);
        Looper looper = ReflectionHelpers.getField(service.get(), "mServiceLooper");
        shadowOf(looper).idle();
        service.destroy();
    }

    @Test
    public void pushRegistrationRegistersThenHandsTheIdToNativeCode() throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        PuzzleActivity.setRemoteNotificationsEnable(true);
        // Enabling with no id yet starts the REGISTER service, with the project id as the sender.
        Intent register = shadowOf(activity).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
        assertEquals(PuzzleActivity.GCM_PROJECT_ID, register.getStringExtra("sender"));

        deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-41"));
        // The id from the REGISTRATION answer reaches native code once.
        assertEquals(Arrays.asList("nativeSetDeviceRegistrationId reg-41"), nativeCalls());

        ShadowLog.clear();
        PuzzleActivity.setRemoteNotificationsEnable(true);
        // With the id already known, enabling again starts no service but hands reg-41 to native
        // code again. The log was cleared first, so only this call is counted.
        assertNull(shadowOf(activity).getNextStartedService());
        assertEquals(Arrays.asList("nativeSetDeviceRegistrationId reg-41"), nativeCalls());

        PuzzleActivity.setRemoteNotificationsEnable(false);
        assertEquals("com.google.android.c2dm.intent.UNREGISTER", shadowOf(activity).getNextStartedService().getAction());
    }

    @Test
    public void pushMessageShowsANotificationThatOpensTheGame() throws InterruptedException {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        String receive = "com.google.android.c2dm.intent.RECEIVE";
        deliver(new Intent(receive).putExtra("message", "Your energy is full"));
        // An empty message falls back to msg, so this one shows New puzzles.
        deliver(new Intent(receive).putExtra("message", "").putExtra("msg", "New puzzles"));
        deliver(new Intent(receive).putExtra("data", "sync"));
        deliver(new Intent(receive));

        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // Neither data alone nor an intent with no extras shows anything, which leaves two
        // notifications.
        assertEquals(2, shown.size());
        assertEquals("Your energy is full", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals("New puzzles", shown.get(1).extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Puzzle Trooper", shown.get(1).extras.getString(Notification.EXTRA_TITLE));
        // notifId is one past the id of the last notification shown.
        assertNotNull(shadowOf(manager).getNotification(GCMIntentService.notifId - 1));
        Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(PuzzleActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void playGamesSignInFollowsTheDeviceAccount() {
        PuzzleActivity.GPGSSignIn();
        // With no Google account on the device, sign-in fails.
        assertFalse(PuzzleActivity.isSignedInToGPGS());
        // Adding an account of type com.google lets the next sign-in succeed.
        shadowOf(AccountManager.get(activity)).addAccount(new Account("player@example.com", "com.google"));
        PuzzleActivity.GPGSSignIn();
        assertTrue(PuzzleActivity.isSignedInToGPGS());
        PuzzleActivity.GPGSSignOut();
        assertFalse(PuzzleActivity.isSignedInToGPGS());
        // Each outcome reaches native code in order, one call apiece.
        assertEquals(Arrays.asList("onGPGSSignInFailed", "onGPGSSignInSucceeded", "onGPGSSignOutSucceeded"), nativeCalls());
    }

    @Test
    public void playGamesScoresAndAchievementsNeedASignIn() throws InterruptedException {
        GamesClient games = activity.getGamesClient();
        PuzzleActivity.updateGPGSLeaderboard(900, "leaderboard_high_score");
        PuzzleActivity.unlockGPGSAchievement("achievement_first_clear");
        PuzzleActivity.showAchievements();
        // Before sign-in, neither the score nor the achievement is recorded.
        assertTrue(games.scores.isEmpty() && games.achievements.isEmpty());

        shadowOf(AccountManager.get(activity)).addAccount(new Account("player@example.com", "com.google"));
        PuzzleActivity.GPGSSignIn();
        PuzzleActivity.updateGPGSLeaderboard(1200, "leaderboard_high_score");
        PuzzleActivity.unlockGPGSAchievement("achievement_first_clear");
        // The leaderboard and achievement names map to the ids that reach the GamesClient, here
        // YOUR_LEADERBOARD_ID and YOUR_ACHIEVEMENT_ID.
        assertEquals(Long.valueOf(1200), games.scores.get("YOUR_LEADERBOARD_ID"));
        assertEquals(Arrays.asList("YOUR_ACHIEVEMENT_ID"), games.achievements);

        ShadowActivity shadow = shadowOf(activity);
        PuzzleActivity.showAchievements();
        ShadowActivity.IntentForResult shown = shadow.getNextStartedActivityForResult();
        // Achievements open for result with request code 5001 and the client's achievements
        // intent.
        assertEquals(5001, shown.requestCode);
        assertEquals(games.getAchievementsIntent().getAction(), shown.intent.getAction());

        PuzzleActivity.resetGPGSAchievements();
        // The reset finishes later, so the test waits for the activity it starts. That activity
        // uses request code 0, and a failure is logged under the BaseGameActivity tag.
        await(() -> shadow.peekNextStartedActivityForResult() != null);
        assertEquals(0, shadow.getNextStartedActivityForResult().requestCode);
        assertTrue(ShadowLog.getLogsForTag("BaseGameActivity").get(0).msg.startsWith("Failed to reset"));
    }
}
