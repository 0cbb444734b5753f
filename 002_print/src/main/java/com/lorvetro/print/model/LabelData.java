/*
 * A plain bean for one label. Its four strings are set independently (PrinterTest gives SN,
 * barcode and QR code the same value), and nothing here validates them.
 */
package com.lorvetro.print.model;

/**
 * 标签数据，由 {@link com.lorvetro.print.template.LabelTspl} 拼成 TSPL 指令。
 */
public class LabelData {

    private String title;
    private String sn;
    private String barcode;
    private String qrcode;
    /**
     * Defaults to 0 when never set, and the bean accepts zero or negative counts as given.
     */
    private int copies;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public String getQrcode() {
        return qrcode;
    }

    public void setQrcode(String qrcode) {
        this.qrcode = qrcode;
    }

    public int getCopies() {
        return copies;
    }

    public void setCopies(int copies) {
        this.copies = copies;
    }
}
