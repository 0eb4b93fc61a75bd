/*
 * Runs SolberenSession against the local SdkServer on port 8099, and checks both the order of
 * SessionState values that the status callback receives and what the server recorded. Each test
 * starts with no active session, no payment send in flight, a fresh server and an Activity that
 * has been set up. open returns once the latest state is no longer in progress. restartServer
 * swaps in a server with a new key, or with empty naid and token tables, so that the session's
 * signature or cached token stops matching. Payment logs that fail to send stay in
 * PaymentLogCollection, which queued counts.
 */
package com.solberen.sdk;

import static com.solberen.ptandroid.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class SolberenSessionTest {

    /**
     * The server checks every signature against these two values, so the session must sign with
     * the same app id and key for any request to pass. Passing another key to restartServer makes
     * every signature fail.
     */
    private static final String APP_ID = "YOUR_SOLBEREN_APP_ID";
    private static final String KEY = "YOUR_SOLBEREN_MOBILE_KEY";
    /**
     * A receipt with the three fields that logPayment needs. The server later shows orderId as
     * transactionId, and productId unchanged, with the whole string as receipt.
     */
    private static final String PURCHASE = "{\"orderId\":\"GPA.1\",\"packageName\":\"com.solberen.ptandroid\",\"productId\":\"gems_100\"}";

    private SdkServer server;
    private Activity activity;
    /**
     * Every state passed to the callback, in order. Tests clear it to look at one phase at a time.
     */
    private final List<SessionState> states = new ArrayList<SessionState>();
    /**
     * The last naid given to onNaidSet. It stays null when no naid is ever set.
     */
    private Long naidSet;
    private final StatusCallback callback = new DefaultStatusCallback() {
        @Override
        public void call(SolberenSession session, SessionState state, Exception exception) {
            states.add(state);
            super.call(session, state, exception);
        }

        @Override
        public void onNaidSet(Long naid) {
            naidSet = naid;
        }
    };

    @Before
    public void setUp() throws Exception {
        // Clears the static session and the in-transit flag, so no test sees what an earlier one
        // left. Several tests wait for that flag to turn false.
        ReflectionHelpers.setStaticField(SolberenSession.class, "session", null);
        SolberenSession.paymentLogsInTransit = false;
        // The port is fixed, so tearDown has to stop each server before the next test binds the
        // port again.
        server = new SdkServer(8099, APP_ID, KEY);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private SolberenSession open(String uid) throws InterruptedException {
        SolberenSession session = SolberenSession.init(activity, uid, 1400000000000L, callback);
        // The wait ends once the last state is not in progress, for example NAID_SET, or
        // CLOSED_NO_NAID when the server refuses.
        await(() -> !states.isEmpty() && !states.get(states.size() - 1).inProgress());
        return session;
    }

    /**
     * Stopping first frees the port. The new server starts with no naids or tokens, so a cached
     * token is unknown to it even under the same key.
     */
    private void restartServer(String key) throws Exception {
        server.stop();
        server = new SdkServer(8099, APP_ID, key);
    }

    /**
     * The number of payment logs stored on the device that have not yet been sent.
     */
    private int queued() {
        return PaymentLogCollection.make(activity).size();
    }

    @Test
    public void initGetsANaidFromTheServer() throws Exception {
        SolberenSession session = open("player-1");
        assertEquals(Arrays.asList(SessionState.REQUESTING_NAID, SessionState.NAID_SET), states);
        // The server's counter starts at 1000, and player-1 is the first account it sees, so it
        // hands out 1001.
        assertEquals(Long.valueOf(1001), naidSet);
        assertEquals(naidSet, session.getNaid());
        assertEquals(1, SolberenSession.matResult);
        assertEquals("Sandbox Environment. Session State changed to NAID_SET", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void initRules() throws Exception {
        try {
            // An empty uid is refused at once, before any request is made.
            SolberenSession.init(activity, "", null, callback);
            fail();
        } catch (IllegalStateException expected) {
        }
        SolberenSession.init(activity, "player-1", null, callback);
        // The first init is not awaited, so this second init for the same uid comes before the
        // first has settled, and it is refused.
        try {
            SolberenSession.init(activity, "player-1", null, callback);
            fail();
        } catch (IllegalStateException expected) {
        }
        await(() -> states.contains(SessionState.NAID_SET));
        String token = SolberenSession.getActiveSession().getToken();

        // destroy(false) closes the session but keeps the cached token. The next open for the same
        // uid therefore reuses that token with no server round trip, and reports only NAID_SET.
        SolberenSession.getActiveSession().destroy(false);
        states.clear();
        SolberenSession cached = open("player-1");
        assertEquals(token, cached.getToken());
        assertEquals(Arrays.asList(SessionState.NAID_SET), states);

        states.clear();
        // Another uid gets a naid of its own. The counter moves from 1001 to 1002, and the session
        // still ends on NAID_SET.
        SolberenSession other = open("player-2");
        assertEquals(Long.valueOf(1002), other.getNaid());
        assertEquals(SessionState.NAID_SET, states.get(states.size() - 1));
    }

    @Test
    public void aRefusedMobileAccountClosesWithoutNaid() throws Exception {
        // Under a different key every signature fails with 403, so no naid arrives and the session
        // ends in CLOSED_NO_NAID.
        restartServer("another key");
        open("player-1");
        assertEquals(SessionState.CLOSED_NO_NAID, states.get(states.size() - 1));
        assertNull(naidSet);
        // Without a naid, logPayment throws rather than queueing the log.
        try {
            SolberenSession.logPayment(activity, PURCHASE);
            fail();
        } catch (IllegalStateException expected) {
            assertEquals("Invalid naid", expected.getMessage());
        }
    }

    @Test
    public void playEventIsSentOncePerSixHoursAndA401AsksForANewNaid() throws Exception {
        SolberenSession session = open("player-1");
        // A resume right after open sends no play event, because none is due yet.
        SolberenSession.resume();
        assertTrue(server.playEvents.isEmpty());

        // 21600001 ms is six hours (6 × 3600 × 1000 = 21600000) plus one, so the stored last play
        // event is just past due.
        new TokenCache().savePlayEvent(activity, System.currentTimeMillis() - 21600001L);
        SolberenSession.resume();
        await(() -> states.contains(SessionState.BI_EVENT_SENT));
        assertEquals(1, server.playEvents.size());
        assertEquals(session.getToken(), server.playEvents.get(0).getString("token"));
        // A resume right after the send adds no new state, because the next event is six hours
        // away.
        SolberenSession.resume();
        assertEquals(SessionState.BI_EVENT_SENT, states.get(states.size() - 1));

        String oldToken = session.getToken();
        // The new server knows no token, and a stored time of 1 makes the event due, so the send
        // gets 401. The session then closes, asks for a new naid and takes a fresh token, and the
        // server records no play event.
        restartServer(KEY);
        new TokenCache().savePlayEvent(activity, 1L);
        states.clear();
        SolberenSession.resume();
        await(() -> states.contains(SessionState.NAID_SET));
        assertEquals(Arrays.asList(SessionState.SENDING_BI_EVENT, SessionState.BI_EVENT_FAILED, SessionState.CLOSED,
                SessionState.REQUESTING_NAID, SessionState.NAID_SET), states);
        assertNotEquals(oldToken, session.getToken());
        assertTrue(server.playEvents.isEmpty());
    }

    @Test
    public void resumeAfterCloseReloadsTheNaidThenSendsQueuedLogs() throws Exception {
        SolberenSession session = open("player-1");
        // The server is down, so the send fails, yet logPayment still returns true and the log
        // stays queued.
        server.stop();
        assertTrue(SolberenSession.logPayment(activity, PURCHASE));
        await(() -> queued() == 1);

        restartServer(KEY);
        // After destroy(false), the first resume only fetches the naid again. The queued log is
        // not sent on that resume.
        session.destroy(false);
        states.clear();
        SolberenSession.resume();
        await(() -> states.contains(SessionState.NAID_SET));
        assertEquals(Arrays.asList(SessionState.REQUESTING_NAID, SessionState.NAID_SET), states);
        assertTrue(server.paymentLogs.isEmpty());

        // The next resume sends the queue. attempts is 2 because the try made while the server was
        // down counted as the first.
        SolberenSession.resume();
        await(() -> queued() == 0);
        assertEquals("GPA.1", server.paymentLogs.get(0).getString("transactionId"));
        assertEquals(2, server.paymentLogs.get(0).getInt("attempts"));
    }

    @Test
    public void logPaymentSendsTheLog() throws Exception {
        SolberenSession session = open("player-1");
        assertTrue(SolberenSession.logPayment(activity, PURCHASE));
        // The receipt arrives whole, along with the session's naid. The test then waits for the
        // send flag to drop and the queue to empty, so a log that was accepted does not stay
        // stored.
        await(() -> !server.paymentLogs.isEmpty());
        assertEquals("gems_100", server.paymentLogs.get(0).getString("productId"));
        assertEquals(PURCHASE, server.paymentLogs.get(0).getString("receipt"));
        assertEquals((long) session.getNaid(), server.paymentLogs.get(0).getLong("naid"));
        await(() -> !SolberenSession.paymentLogsInTransit && queued() == 0);
    }

    @Test
    public void logPaymentRules() throws Exception {
        try {
            // With no session at all, logPayment throws with this message.
            SolberenSession.logPayment(activity, PURCHASE);
            fail();
        } catch (IllegalStateException expected) {
            assertEquals("Invalid session", expected.getMessage());
        }
        open("player-1");
        // Each of these returns false without throwing: text that is not JSON, a receipt missing
        // packageName and productId, and one whose orderId is empty.
        assertFalse(SolberenSession.logPayment(activity, "not json"));
        assertFalse(SolberenSession.logPayment(activity, "{\"orderId\":\"GPA.2\"}"));
        assertFalse(SolberenSession.logPayment(activity, "{\"orderId\":\"\",\"packageName\":\"p\",\"productId\":\"x\"}"));
    }

    @Test
    public void anUnsentLogIsDroppedAfterFiveRetries() throws Exception {
        open("player-1");
        server.stop();
        SolberenSession.logPayment(activity, PURCHASE);
        // The count reads 1 after logPayment's own try and rises by one with each resume. Once it
        // has reached 5, the next resume leaves the queue empty.
        for (int attempt = 1; attempt <= 5; attempt++) {
            await(() -> !SolberenSession.paymentLogsInTransit && queued() == 1);
            assertEquals(attempt, PaymentLogCollection.make(activity).getList().get(0).getAttemptCount());
            SolberenSession.resume();
        }
        await(() -> !SolberenSession.paymentLogsInTransit && queued() == 0);
    }

    @Test
    public void destroyClearsTheCacheOnlyWhenAsked() throws Exception {
        SolberenSession session = open("player-1");
        TokenCache cache = new TokenCache();
        // destroy(false) closes the session and clears its naid in memory, but leaves the stored
        // token cache. Only destroy(true) clears that cache.
        session.destroy(false);
        assertEquals(SessionState.CLOSED, states.get(states.size() - 1));
        assertNull(session.getNaid());
        assertTrue(cache.hasTokenInformation(cache.load(activity)));
        session.destroy(true);
        assertFalse(cache.hasTokenInformation(cache.load(activity)));
    }
}
