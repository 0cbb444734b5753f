/*
 * Holds a flow card's SN and steel value as a plain bean with no checks; both fields stay null
 * until set.
 */
package com.lorvetro.print.model;

/**
 * 流转卡数据：SN（二维码与文字）和钢种。
 */
public class FlowCardData {

    private String sn;
    private String steelSn;

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getSteelSn() {
        return steelSn;
    }

    public void setSteelSn(String steelSn) {
        this.steelSn = steelSn;
    }
}
