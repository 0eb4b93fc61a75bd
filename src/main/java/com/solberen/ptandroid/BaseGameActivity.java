/*
 * Creates one GamesClient per activity on first use and runs sign-in and sign-out through it. Each
 * outcome becomes one of three abstract callbacks that the subclass implements. isSignedIn reads
 * its answer from the same client, so all the methods share that one instance.
 */
package com.solberen.ptandroid;

import com.google.android.gms.games.GamesClient;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Holds the Play Games client and reports the outcome of each sign-in and sign-out to the
 * subclass.
 */
public abstract class BaseGameActivity extends Cocos2dxActivity {

    protected String mDebugTag = "BaseGameActivity";
    private GamesClient mGamesClient;

    public abstract void onSignInFailed();

    public abstract void onSignInSucceeded();

    public abstract void onSignOutSucceeded();

    public GamesClient getGamesClient() {
        if (mGamesClient == null) {
            mGamesClient = new GamesClient(this);
        }
        return mGamesClient;
    }

    public String getScopes() {
        return "oauth2:https://www.googleapis.com/auth/games";
    }

    public void beginUserInitiatedSignIn() {
        // connect answers synchronously here, so exactly one of the two callbacks runs before this
        // method returns.
        if (getGamesClient().connect()) {
            onSignInSucceeded();
        } else {
            onSignInFailed();
        }
    }

    public void signOut() {
        getGamesClient().signOut();
        onSignOutSucceeded();
    }

    public boolean isSignedIn() {
        return getGamesClient().isConnected();
    }
}
