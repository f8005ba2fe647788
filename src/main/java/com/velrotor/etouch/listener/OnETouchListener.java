/*
 * Callback contract through which a caller receives one string result.
 */
package com.velrotor.etouch.listener;

public interface OnETouchListener {
    /**
     * The result arrives as plain text; implementations interpret its format.
     */
    void onETouchCallback(String result);
}
