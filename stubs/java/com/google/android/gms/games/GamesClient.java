// Stand-in for Google Play games' client (a sign-in service): it connects as the device's first
// Google account and fails without one; scores and achievements are kept, not sent.
package com.google.android.gms.games;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GamesClient {
    private final Context context;
    private String accountName;
    public final Map<String, Long> scores = new HashMap<String, Long>();
    public final List<String> achievements = new ArrayList<String>();

    public GamesClient(Context context) {
        this.context = context;
    }

    /**
     * Connects at once and returns the result, while Play games connects asynchronously and
     * reports through callbacks.
     */
    public boolean connect() {
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        accountName = accounts.length > 0 ? accounts[0].name : null;
        return accountName != null;
    }

    public boolean isConnected() {
        return accountName != null;
    }

    public void signOut() {
        accountName = null;
    }

    public String getCurrentAccountName() {
        return accountName;
    }

    public void submitScore(String leaderboardId, long score) {
        scores.put(leaderboardId, score);
    }

    public void unlockAchievement(String achievementId) {
        achievements.add(achievementId);
    }

    public Intent getAchievementsIntent() {
        return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
    }
}
