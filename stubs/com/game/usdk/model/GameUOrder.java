/*
 * Stand-in for the GameU channel SDK's order; the SDK keeps what it is handed.
 */
package com.game.usdk.model;

public class GameUOrder {
    public int realPayMoney;
    public int radio;
    public int serverId;
    public String serverName;
    public String roleId;
    public String roleName;
    public String orderTime;
    public String sign;
    public String cpOrderId;
    public String productId;
    public String productName;
    public String ext;

    public void setRealPayMoney(int realPayMoney) {
        this.realPayMoney = realPayMoney;
    }

    public void setRadio(int radio) {
        this.radio = radio;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public void setOrderTime(String orderTime) {
        this.orderTime = orderTime;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public void setCpOrderId(String cpOrderId) {
        this.cpOrderId = cpOrderId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }
}
