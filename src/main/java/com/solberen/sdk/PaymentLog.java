/*
 * Holds one in-app purchase record to report to the server: the factory fills in the purchase
 * details, while the id, the attempt count and the sent flag track delivery. PaymentLogCollection
 * keys its retry queue by getId, drops logs that are marked sent or have too many attempts, and
 * saves the queue to a file with Java serialization, so field changes affect queues already on
 * disk.
 */
package com.solberen.sdk;

import java.io.Serializable;
import java.util.UUID;

/**
 * Represents a payment log for in-app purchases.
 * It can be serializable in order to implement
 * a queue to retry failed attempts.
 */
public final class PaymentLog implements Serializable {

    /**
     * Kept fixed so queues saved by PaymentLogCollection still deserialize; a mismatch makes the
     * load fail, and that collection then starts empty.
     */
    private static final long serialVersionUID = 1L;

    /**
     * A random UUID set once per instance; as the queue's map key, it makes a re-added log replace
     * its own entry instead of duplicating it.
     */
    private final String id;
    private String appId;
    private long naid;
    /**
     * Starts at zero; PaymentLogCollection keeps a log while this is at most 5, so a count of 5
     * stays queued and 6 is dropped.
     */
    private int attempts;
    private String androidId;
    private boolean isSent;

    private String receipt;
    private String freeFormatPrice;
    private Long priceAmountCents;
    private String priceCurrencyCode;
    private String country;
    private String lang;
    private String platform;
    private String transactionId;
    private String productId;
    private String packageName;

    /**
     * Constructor is private to force callers
     * to use the factory method.
     */
    private PaymentLog(String appId, long naid, String androidId) {
        id = UUID.randomUUID().toString();
        attempts = 0;
        isSent = false;

        this.appId = appId;
        this.naid = naid;
        this.androidId = androidId;

    }

    /**
     * Factory method.
     */
    public static PaymentLog make(String appId, long naid, String androidId, String receipt, String freeFormatPrice,
                           Long priceAmountCents, String priceCurrencyCode, String country, String lang, String platform,
                           String transactionId, String productId, String packageName) {

        // The constructor sets only identity and delivery state, so every purchase detail must
        // come through this factory.
        PaymentLog pLog = new PaymentLog(appId, naid, androidId);

        pLog.receipt = receipt;
        pLog.freeFormatPrice = freeFormatPrice;
        pLog.priceAmountCents = priceAmountCents;
        pLog.priceCurrencyCode = priceCurrencyCode;
        pLog.country = country;
        pLog.lang = lang;
        pLog.platform = platform;
        pLog.transactionId = transactionId;
        pLog.productId = productId;
        pLog.packageName = packageName;

        return pLog;
    }

    public String getId() {
        return id;
    }

    public int getAttemptCount() {
        return attempts;
    }

    public void incrementAttemptCount() {
        ++attempts;
    }

    public boolean isSent() {
        return isSent;
    }

    /**
     * Once this is true, the next PaymentLogCollection.update removes the log from the stored
     * queue.
     */
    public void setIsSent(boolean isSent) {
        this.isSent = isSent;
    }

    public String getAppId() {
        return appId;
    }

    public long getNaid() {
        return naid;
    }

    public String getAndroidId() {
        return androidId;
    }

    public String getReceipt() {
        return receipt;
    }

    public String getFreeFormatPrice() {
        return freeFormatPrice;
    }

    public void setFreeFormatPrice(String freeFormatPrice) {
        this.freeFormatPrice = freeFormatPrice;
    }

    public Long getPriceAmountCents() {
        return priceAmountCents;
    }

    public void setPriceAmountCents(Long priceAmountCents) {
        this.priceAmountCents = priceAmountCents;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public void setPriceCurrencyCode(String priceCurrencyCode) {
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public String getCountry() {
        return country;
    }

    public String getLang() {
        return lang;
    }

    public String getPlatform() {
        return platform;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getProductId() {
        return productId;
    }

    public String getPackageName() {
        return packageName;
    }

}
