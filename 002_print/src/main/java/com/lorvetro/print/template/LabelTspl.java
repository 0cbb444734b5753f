/*
 * Builds a TSPL command string for one 40×30 mm label and returns it as US-ASCII bytes. Each
 * CRLF-terminated command sets up the page and clears the buffer. Title, SN, barcode and QR are
 * each added only when non-empty, with quotes and line breaks stripped by esc. A final PRINT
 * command carries the copy count.
 */
package com.lorvetro.print.template;

import com.lorvetro.print.PrinterException;
import com.lorvetro.print.model.LabelData;

import java.io.UnsupportedEncodingException;

/**
 * 标签 TSPL 构造模板
 *
 * 规格 40×30mm，见 {@link #SIZE}。
 */
public class LabelTspl {

    private static final String SIZE  = "40 mm,30 mm";
    /**
     * A 2 mm gap between labels with no offset.
     */
    private static final String GAP   = "2 mm,0 mm";
    private static final int    DIRECTION = 1;

    public static byte[] build(LabelData data) {
        StringBuilder sb = new StringBuilder(256);
        sb.append("SIZE ").append(SIZE).append("\r\n");
        sb.append("GAP ").append(GAP).append("\r\n");
        sb.append("DIRECTION ").append(DIRECTION).append("\r\n");
        sb.append("CLS\r\n");
        if (nonEmpty(data.getTitle())) {
            sb.append("TEXT 20,20,\"3\",0,1,1,\"").append(esc(data.getTitle())).append("\"\r\n");
        }
        if (nonEmpty(data.getSn())) {
            sb.append("TEXT 20,60,\"2\",0,1,1,\"SN:").append(esc(data.getSn())).append("\"\r\n");
        }
        if (nonEmpty(data.getBarcode())) {
            sb.append("BARCODE 20,100,\"128\",60,1,0,2,2,\"").append(esc(data.getBarcode())).append("\"\r\n");
        }
        if (nonEmpty(data.getQrcode())) {
            sb.append("QRCODE 260,60,H,5,A,0,\"").append(esc(data.getQrcode())).append("\"\r\n");
        }
        // A copy count of zero or less becomes 1; for example, -3 gives "PRINT 1,1".
        int copies = data.getCopies() <= 0 ? 1 : data.getCopies();
        sb.append("PRINT 1,").append(copies).append("\r\n");
        try {
            // US-ASCII encoding replaces any non-ASCII character, such as Chinese text, with '?'.
            return sb.toString().getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {
            throw new PrinterException("生成 TSPL 失败", e);
        }
    }

    private static boolean nonEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    // 引号和换行会截断 TSPL 命令，替换掉
    private static String esc(String s) {
        // For example, a"b on two lines becomes a'b with a space; a quote left in would close the
        // quoted TSPL argument early.
        return s.replace("\"", "'").replace("\r", " ").replace("\n", " ");
    }
}
