/*
 * Holds an account's stored fields, with no logic beyond getters and setters. The constructor sets
 * only name and password, so every other field stays null or 0 until a setter fills it.
 * TwitterServiceManager signs requests with the token and secret and uses restApi in place of its
 * default REST base when it is non-empty.
 */
package com.veldalin.data;

/**
 * An account as stored in the accounts table (see DB.Accounts), or the local account that
 * AccountManager.addLocalAccount keeps in memory while a login is checked.
 */
public class Account {

    /**
     * Null until setId; this is the value other classes pass around as accountId.
     */
    private String id;
    private String name;
    private String password;
    /**
     * With secret, the OAuth token pair that sign and verifyCredentials read; both are null until
     * set.
     */
    private String token;
    private String secret;
    /**
     * A null or empty value makes restUrl fall back to the built-in REST base.
     */
    private String restApi;
    private String searchApi;
    private String avatar;
    /**
     * Plain int; the only meaning given to a value here is type 6 in the getRestApi comment.
     */
    private int serviceType;
    private int homePos;
    private int homeY;
    private int mentionsPos;
    private int mentionsY;
    private int isDefault;
    private long addedIdx;

    public Account(String name, String password) {
        this.name = name;
        this.password = password;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    /**
     * For an aggregate account (type 6) this is the comma-separated list of its member account ids.
     */
    public String getRestApi() {
        return restApi;
    }

    public void setRestApi(String restApi) {
        this.restApi = restApi;
    }

    public void setSearchApi(String searchApi) {
        this.searchApi = searchApi;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public int getServiceType() {
        return serviceType;
    }

    public void setServiceType(int serviceType) {
        this.serviceType = serviceType;
    }

    public int getHomePos() {
        return homePos;
    }

    public void setHomePos(int homePos) {
        this.homePos = homePos;
    }

    public int getHomeY() {
        return homeY;
    }

    public void setHomeY(int homeY) {
        this.homeY = homeY;
    }

    public int getMentionsPos() {
        return mentionsPos;
    }

    public void setMentionsPos(int mentionsPos) {
        this.mentionsPos = mentionsPos;
    }

    public int getMentionsY() {
        return mentionsY;
    }

    public void setMentionsY(int mentionsY) {
        this.mentionsY = mentionsY;
    }

    public void setIsDefault(int isDefault) {
        this.isDefault = isDefault;
    }

    public void setAddedIdx(long addedIdx) {
        this.addedIdx = addedIdx;
    }
}
