package com.solberen.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.mobileapptracker.MobileAppTracker;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents a Solberen user session. The UIdCreationDate can be
 * null.
 */
public class SolberenSession {

    /**
     * Holds the result of trackInstall and is overwritten on every init.
     */
    public static int matResult;
    public static final String TAG = SolberenSession.class.getCanonicalName();

    //Used for tests to create mocks.
    private static AsyncTaskService asyncTaskService = new AsyncTaskServiceImpl();

    /**
     * True while one upload of queued payment logs is pending, so only one batch is ever in
     * flight. It is cleared in postPaymentLogsAsyncTaskResult.
     */
    public volatile static boolean paymentLogsInTransit = false;

    //The active session.
    private static SolberenSession session;

    //Utility Objects
    private StatusCallback callback;
    private Settings settings;
    private TokenCache cache;
    private PaymentLogCollection payLogs;

    private String uid;
    private Long uidCreationDate;

    //These vars can be modified by more than one thread.
    private Activity activity;
    private SessionState state;
    private AccessToken accessToken;

    // This object is used to make static calls thread-safe.
    private static final Object STATIC_LOCK = new Object();

    /**
     * Initialize the session by performing the following steps.
     * 	- Load the NAID. This could include an HTTP request.
     * 	- Create the PaymentLogCollection
     */
    public static SolberenSession init(Activity activity, String uid, Long uidCreationDate, StatusCallback callback) {
        // A null or empty uid is rejected before anything changes, so the previous session stays
        // active.
        if (uid == null || uid.length() <= 0) {
            throw new IllegalStateException("Invalid uid");
        }

        // We allow the creation of a new SolberenSession as long it is not currently in progress.
        synchronized (STATIC_LOCK) {
            // A closed or finished session may be replaced, but one whose state is in progress may
            // not.
            if (session != null && session.state != null && session.state.inProgress()) {
                throw new IllegalStateException("Existing session in progress.");
            }
        }

        // The constructor already loads the cached token, so loadNaid can skip the request when a
        // cached naid exists.
        session = new SolberenSession(uid, uidCreationDate, activity, callback);
        session.initMatTracker();

        session.loadNaid();
        // Created after loadNaid; only processPaymentLogRetryQueue, reached from resume, needs it.
        session.payLogs = PaymentLogCollection.make(activity);

        return session;
    }

    public static void resume() {
        synchronized (STATIC_LOCK) {
            // Nothing to resume before init.
            if (session == null || session.state == null) {
                return;
            }

            if (session.state.inProgress()) {
                return;
            }

            // Only reload the NAID if we closed previously.
            if (session.state.isClosed()) {
                session.loadNaid();
                return;
            }
        }

        // PlayEvent method performs its own check whether to send a Play event
        session.playEvent();

        // Process retry queue for payment logs
        session.processPaymentLogRetryQueue();
    }

    /**
     * Closes the session and drops the in-memory token. The cached token survives unless
     * clearCache is true, so a later init for the same uid can reuse it.
     */
    public void destroy(boolean clearCache) {

        //Change the state to closed.
        updateSessionState(SessionState.CLOSED, null);

        // Clear the token information
        setAccessToken(AccessToken.createEmptyToken());

        //Clear the cache if the user says to.
        if (clearCache) {
            cache.clear(activity);
        }
    }

    /**
     * Log a payment to the server.
     */
    public static boolean logPayment(Context context, String inAppPurchaseData) {
        String country = "";
        String lang = Locale.getDefault().getLanguage();
        String appId;
        long naid;
        String androidId;

        // Copy non-static members
        synchronized (STATIC_LOCK) {
            if (session == null) {
                throw new IllegalStateException("Invalid session");
            }

            // Payments are logged only once the session holds a positive naid.
            if (session.getNaid() == null || session.getNaid() <= 0) {
                throw new IllegalStateException("Invalid naid");
            }

            // Values are copied under the lock so the rest of the method runs without holding it.
            appId = session.getAppId();
            naid = session.getNaid();
            androidId = Utility.getAndroidId(session.getActivity());
        }

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null) {
            country = tm.getSimCountryIso();
        }

        // Falls back to the locale country when there is no SIM country.
        if (country == null || country.isEmpty()) {
            country = Locale.getDefault().getCountry();
        }

        String platform = "googleapp";

        boolean logged = false;

        try {
            // Malformed purchase JSON or a missing key returns false instead of throwing.
            JSONObject jobj = new JSONObject(inAppPurchaseData);

            //Extract Receipt Data Android
            String orderId = jobj.getString("orderId");
            String packageName = jobj.getString("packageName");
            String productId = jobj.getString("productId");

            // All three fields must be non-empty, otherwise nothing is logged.
            if (!orderId.isEmpty() && !packageName.isEmpty() && !productId.isEmpty()) {

                // Price and currency are left empty and cents set to 0; the full purchase data is
                // kept as the receipt.
                PaymentLog log = PaymentLog.make(appId, naid, androidId, inAppPurchaseData, "", 0L, "", country, lang, platform,
                                                 orderId, productId, packageName);
                asyncTaskService.getPaymentLogGooglePlay().log(context, log);

                logged = true;
            }

        } catch (JSONException ex) {
            // Do nothing
        }

        return logged;
    }


    public static SolberenSession getActiveSession() {
        synchronized (STATIC_LOCK) {
            return session;
        }
    }

    public static void setAsyncTaskService(AsyncTaskService asyncTaskService) {
        SolberenSession.asyncTaskService = asyncTaskService;
    }

    public Activity getActivity() {
        return activity;
    }

    public String getAppId() {
        return settings.getAppId();
    }

    public String getMobileKey() {
        return settings.getMobileKey();
    }

    public Settings getSettings() {
        return settings;
    }

    public Long getNaid() {
        return getAccessToken().getNaid();
    }

    public String getToken() {
        return getAccessToken().getToken();
    }

    public String getUId() {
        return uid;
    }

    public Long getUIdCreationDate() {
        return uidCreationDate;
    }

    private synchronized AccessToken getAccessToken() {
        return accessToken;
    }

    private synchronized void setAccessToken(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public void postMobileAccountResult(MobileAccountResponse response, Exception exception) {
        // A missing response, or a naid that is null or not positive, closes the session without a
        // naid.
        if (response == null || response.naid == null || response.naid <= 0) {

            updateSessionState(SessionState.CLOSED_NO_NAID, exception);
            return;

        } else { //We have the info we need

            // Create the AccessToken
            setAccessToken(AccessToken.create(uid, response.naid, response.token));

            //Save to cache.
            Bundle bundle = new Bundle();
            bundle.putLong("naid", response.naid);
            bundle.putString("unique_id", uid);
            bundle.putString("token", response.token);
            bundle.putLong("play_event_ts", System.currentTimeMillis());
            cache.save(activity, bundle);

            // The state changes only after the token is set and cached, so callbacks already see
            // the new naid.
            updateSessionState(SessionState.NAID_SET, null);
        }
    }

    /**
     * Callback for the BIEvent.
     */
    public void postBIEventResult(Integer httpResponseCode, Exception exception) {
        if (httpResponseCode != null) {
            // Any 2xx counts as sent; the current time becomes the play event time that playEvent
            // checks.
            if (httpResponseCode >= 200 && httpResponseCode <= 299) {
                cache.savePlayEvent(activity, System.currentTimeMillis());
                updateSessionState(SessionState.BI_EVENT_SENT, null);
                return;
            } else if (httpResponseCode == 401) {
                //Try to refresh the access to token. NO recursion.
                updateSessionState(SessionState.BI_EVENT_FAILED, null);
                // On 401 the token and cache are dropped. loadNaid then finds an empty token and
                // requests a new naid.
                session.destroy(true);
                session.loadNaid();
                return;
            }
        }
        updateSessionState(SessionState.BI_EVENT_FAILED, exception);
    }


    /**
     * Callback for the PaymentLogsAsyncTask.
     */
    public void postPaymentLogsAsyncTaskResult(List<PaymentLog> logs) {
        // Sent and exhausted logs are dropped by update. The flag is cleared only afterwards, so a
        // new upload can start.
        payLogs.update(activity, logs);

        //Allow to send logs again
        paymentLogsInTransit = false;
    }

    private SolberenSession(String uid, Long uidCreationDate, Activity activity, StatusCallback callback) {
        this.uid = uid;
        this.uidCreationDate = uidCreationDate;
        this.activity = activity;
        this.callback = callback;
        // Must be set before any state change, since updateSessionState reads the environment from
        // settings.
        this.settings = new Settings(activity);

        // Stays OPENING until loadNaid runs.
        state = SessionState.OPENING;

        //Load the access token from the cache first.
        cache = new TokenCache();
        Bundle tokenState = cache.load(activity);

        if (cache.hasTokenInformation(tokenState)) {

            AccessToken cachedToken = cache.createAccessToken(tokenState);

            // Verify this is the same user
            if (uid.equals(cachedToken.getUniqueId())) {
                // Setup the Access Token.
                setAccessToken(cachedToken);
                return;
            }

            // New user? Clear cache
            destroy(true);
        }

        // Set the default Empty Access Token
        setAccessToken(AccessToken.createEmptyToken());
    }


    private void initMatTracker() {
        MobileAppTracker mobileAppTracker = new MobileAppTracker(activity, settings.getMatAdvertiserId(), settings.getMatAppKey());

        mobileAppTracker.setSiteId(settings.getMatSiteId());

        matResult = mobileAppTracker.trackInstall();
    }

    /**
     * Asynchronously Load the access NAID information needed to make requests.
     */
    private void loadNaid() {
        AccessToken accessToken = getAccessToken();

        // A cached positive naid skips the request and goes straight to the play event.
        if (accessToken.getNaid() != null && accessToken.getNaid() > 0) {

            updateSessionState(SessionState.NAID_SET, null);
            playEvent();

        } else {

            updateSessionState(SessionState.REQUESTING_NAID, null);

            // Create and execute the AsyncTask by using an internalFactory.
            asyncTaskService.getMobileAccountAsyncTask().execute();
        }
    }

    // Update the state and call the callback if it exists.
    private void updateSessionState(SessionState newState, Exception exception) {

        // A repeated state does not notify the callback again.
        if (state != newState) {
            state = newState;

            // In the sandbox environment every state change is also shown as a toast.
            if (settings.getEnv().equals("sandbox")) {
                CharSequence text = "Sandbox Environment. Session State changed to " + newState;
                Toast toast = Toast.makeText(activity, text, Toast.LENGTH_SHORT);
                toast.show();
            }

            if (callback != null) {
                callback.call(this, state, exception);
            }

        }
    }

    /**
     * Asynchronously Send the BI "play" event given the cache and settings.
     * This method must be called from the main thread.
     */
    private void playEvent() {
        Long playEventTs = cache.getPlayEvent(activity);

        // With no stored time, or zero, the event is sent right away.
        if (playEventTs != null && playEventTs > 0) {
            // Let's call the event once per 6 hours.
            long expires = playEventTs + 21600000L;
            long now = System.currentTimeMillis();
            if (now < expires) {
                return;
            }
        }

        updateSessionState(SessionState.SENDING_BI_EVENT, null);

        // Create and execute the AsyncTask by using an internalFactory.
        asyncTaskService.getBIEventAsyncTask().execute();
    }

    /**
     * Call server to send payment logs that are queued.
     */
    private void processPaymentLogRetryQueue() {
        // Skips when an upload is pending or the queue is empty.
        if (!paymentLogsInTransit && !payLogs.isEmpty()) {
            //Do not allow to send logs until response has been received
            paymentLogsInTransit = true;

            List<PaymentLog> logs = payLogs.getList();
            asyncTaskService.getPaymentLogsAsyncTask()
            .setPaymentLogs(logs)
            .execute();
        }
    }
}
