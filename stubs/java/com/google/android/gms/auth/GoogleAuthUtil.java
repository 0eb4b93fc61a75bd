// Stand-in for Google Play services' auth (a sign-in service): gives a new token for an account
// that is on the device, and refuses any other.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public final class GoogleAuthUtil {
    /**
     * Ignores scope, and every call mints a new token, unlike Play services.
     */
    public static String getToken(Context context, String accountName, String scope) throws IOException {
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            if (account.name.equals(accountName)) {
                return UUID.randomUUID().toString();
            }
        }
        throw new IOException("Unknown account " + accountName);
    }
}
