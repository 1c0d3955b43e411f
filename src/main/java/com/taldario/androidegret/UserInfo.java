package com.taldario.androidegret;

/**
 * Snapshot of the player's role as the game reports it.
 */
public class UserInfo {
    public String uid;
    public String userId;
    public String serverId;
    public String serverName;
    public String channelUserId;
    public String sex;
    public String friendParams;
    public String name;
    public int serverIdNum;
    public int level;
    public int vip;
    public int rank;
    public int balance;
    public long createTime;
}
