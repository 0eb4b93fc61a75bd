package com.solberen.sdk;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class manages the payment logs queue based on the PaymentLog objects.
 * It handles loading and persisting the queue to disk, given the available Context.
 */
public class PaymentLogCollection {

    /**
     * A log is dropped when its attempt count exceeds this. With 5, it is kept after 5 attempts
     * and removed at 6.
     */
    private static final int MAX_RETRIES = 5;
    private static final String FILENAME = "paymentlogs.ser";

    private Map<String, PaymentLog> logs;

    private PaymentLogCollection() {
        logs = new HashMap<String, PaymentLog>();
    }

    /**
     * Factory method that loads the collection of payment logs from a file.
     */
    public static PaymentLogCollection make(Context context) {
        PaymentLogCollection collection = new PaymentLogCollection();
        FileInputStream fInStream = null;

        try {
            fInStream = context.openFileInput(FILENAME);
            ObjectInputStream objInStream = new ObjectInputStream(fInStream);
            // Any read failure, including a missing file or an incompatible class, leaves the map
            // empty.
            collection.logs = (HashMap<String, PaymentLog>) objInStream.readObject();
        } catch (Exception e) {
            // Keep the empty collection if the file cannot be read.
        } finally {
            try {
                // fInStream is null when openFileInput throws; the resulting exception is ignored
                // here.
                fInStream.close();
            } catch (Exception e) {
            }
        }

        return collection;
    }

    public synchronized boolean isEmpty() {
        return logs.isEmpty();
    }

    public synchronized List<PaymentLog> getList() {
        // Returns a copy, so the caller can iterate while the map changes.
        return new ArrayList<PaymentLog>(logs.values());
    }

    public synchronized int size() {
        return logs.size();
    }

    /**
     * Add the log to the collection. Only add the logs
     * that are not sent and don't have exhausted all the retries.
     * The list is then stored to the file.
     */
    public synchronized void update(Context context, List<PaymentLog> logList) {

        for (PaymentLog log : logList) {
            // Only add the things we will try to send again.
            if (log.isSent() || log.getAttemptCount() > MAX_RETRIES) {
                logs.remove(log.getId());
            } else {
                logs.put(log.getId(), log);
            }
        }

        FileOutputStream fOutStream = null;

        try {
            // The whole map is rewritten on each update, replacing the previous file.
            fOutStream = context.openFileOutput(FILENAME, Context.MODE_PRIVATE);

            ObjectOutputStream objOutStream = new ObjectOutputStream(fOutStream);
            // Write failures are ignored, and the in-memory queue stays updated.
            objOutStream.writeObject(logs);
        } catch (Exception e) {
            // Writing the queue is best effort.
        } finally {
            try {
                fOutStream.close();
            } catch (Exception e) {
            }
        }
    }
}
