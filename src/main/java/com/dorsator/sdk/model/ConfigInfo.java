/*
 * Holds the service configuration as plain public fields. The lists and the set start empty, so
 * reads before loading find no entries rather than null.
 */
package com.dorsator.sdk.model;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The service configuration, filled by ConfigRequest.
 */
public class ConfigInfo {
    // set once every field below has been read from the server
    public boolean loaded;
    public boolean debug;
    public boolean showLoading;
    public int customTitleType;
    public String customTitle;
    // nothing sets these: the brand stays off
    public int customBrand;
    public String brandName;

    public String facebookId;
    public String fansPage;
    public String inviteButtonUrl;
    public String appLinkUrl;
    public String previewImageUrl;
    public Rect viewMargin;
    public boolean hidePayPage;
    public String language;
    public String publisher;
    public int copyrightIssue;
    /**
     * testUsers, loginList and productIdSet are created empty here. isTestUser and any loop over
     * them work before the config has loaded.
     */
    public ArrayList<String> testUsers = new ArrayList<String>();
    public ArrayList<String> loginList = new ArrayList<String>();
    public HashSet<String> productIdSet = new HashSet<String>();
    public String appsFlyerDevKey;
    public String tapDbAppId;
    public String tapDbChannel;
    public boolean tapDbDebug;
    public String googleBase64;
    public int payCloseType;
    public String shareLink;
    public String fortumoServiceId;
    public String fortumoInAppSecret;
    public String upayAppKey;
    public String upaySecret;
    public String upayChannelKey;
    public String upayBuildDate;
    public String bluepaySecret;
    public String bluepayProductId;
    public String bulletinUrl;
    // minutes between customer-service polls
    public int updateCustomerTime;
    public boolean hideFloatButton;
    public int menuViewX;
    public int menuViewY;

    /**
     * An exact, case-sensitive match through ArrayList.contains: "Abc" does not match "abc". A
     * null uid matches only a null entry.
     */
    public boolean isTestUser(String uid) {
        return testUsers.contains(uid);
    }
}
