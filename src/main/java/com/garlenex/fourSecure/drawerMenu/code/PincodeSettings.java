package com.garlenex.fourSecure.drawerMenu.code;

import java.io.Serializable;

/**
 * One entry of the panel's PIN code list (PANEL_PIN_CODE). It travels to PinCodeRemoveActivity
 * inside an ArrayList extra, so it is Serializable.
 */
public class PincodeSettings implements Serializable {
    private String area = "";
    private String no = "";
    private String userName = "";
    private String userCode = "";
    private String latch = "";

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getNo() {
        return no;
    }

    public void setNo(String no) {
        this.no = no;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserCode() {
        return userCode;
    }

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    public String getLatch() {
        return latch;
    }

    public void setLatch(String latch) {
        this.latch = latch;
    }
}
