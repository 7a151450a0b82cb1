/*
 * Base callback class that games extend, overriding only the callbacks they need. Every method has
 * an empty default body, so an event that is not overridden is ignored. The overloads are separate
 * callbacks: for example, backPressed calls message(int) for the dialog button and then
 * message(boolean) on the game's listener.
 */
package com.dorsator.sdk;

import com.dorsator.sdk.model.GBSDKUserModel;

/**
 * 功能作用：SDK事件监听器
 */
public abstract class GBSDKListener {

    public void checkUpload(boolean stats) {
    }

    public void fbInvite(String successResult) {
    }

    public void fbLike(String message, String url) {
    }

    public void login(boolean success, String message, GBSDKUserModel user) {
    }

    // Login callback; resumed is true when a saved session was signed in again.
    public void login(boolean success, String message, GBSDKUserModel user, boolean resumed) {
    }

    public void logout(boolean stats) {
    }

    public void logout(boolean stats, String msg) {
    }

    public void message(String message) {
    }

    /**
     * Receives a DialogInterface button constant; in GBSDK.backPressed, BUTTON_NEGATIVE means
     * exit.
     */
    public void message(int option) {
    }

    public void message(boolean stats) {
    }

    public void message(boolean stats, String message) {
    }

    public void purchase(boolean state, String message) {
    }

    public void purchase(boolean state, String messageID, String jsonString) {
    }

    public void purchase(boolean state, String msg, String topupId, String status) {
    }

    public void stats(String message) {
    }

    public void tracker(String message) {
    }

    public void purchaseCancel() {
    }
}
