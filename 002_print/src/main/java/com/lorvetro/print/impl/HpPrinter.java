/*
 * Prints a flow card on a system printer through java.awt PrinterJob: the data is rendered to a
 * Printable, laid out on an A4 or A5 page chosen by printer.paper, and sent with a matching media
 * attribute. After the job is submitted, the optional SNMP monitor and optional callback decide
 * the next step: hand the callback to the monitor, run it at once, or do nothing. close() releases
 * the monitor.
 */
package com.lorvetro.print.impl;

import com.lorvetro.print.PrinterException;
import com.lorvetro.print.config.PrinterConfig;
import com.lorvetro.print.model.FlowCardData;
import com.lorvetro.print.model.LabelData;
import com.lorvetro.print.monitor.PrinterMonitor;
import com.lorvetro.print.template.FlowCardRenderer;
import com.lorvetro.print.util.PrinterUtil;

import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;

import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.MediaSizeName;

/**
 * HpPrinter 走 PrinterJob 打印流转卡。
 *
 * <p>流程：FlowCardData → FlowCardRenderer 生成 Printable → PrinterJob 打印到系统打印机 →
 * 若配置了 printer.ip 则启用 SNMP 监控，打印完成后触发回调。</p>
 *
 * <p>前置：</p>
 * <ul>
 *   <li>config/print.properties 配置 printer.name（系统打印机显示名）</li>
 *   <li>可选：printer.ip 配置打印机 IP，用于 SNMP 监控打印完成</li>
 *   <li>可选：printer.paper 选择纸张 A4 / A5（默认 A5）</li>
 * </ul>
 */
public class HpPrinter implements PrinterImpl {

    /** A5 纸页面宽高，对应 config printer.paper=A5 */
    private static final double A5_PAGE_WIDTH_PT = 419.527559012; // 148mm
    /**
     * Sizes are millimetres times 72/25.4 points, so 210mm gives about 595.28pt, shared by the A5
     * height and the A4 width.
     */
    private static final double A5_PAGE_HEIGHT_PT = 595.27559049; // 210mm
    /** A4 纸页面宽高，对应 config printer.paper=A4 */
    private static final double A4_PAGE_WIDTH_PT  = 595.27559049; // 210mm
    private static final double A4_PAGE_HEIGHT_PT = 841.889763693; // 297mm
    /** 页边距 (pt)，约 5.3mm */
    private static final double PAGE_MARGIN_PT = 15;
    private static final double MM_TO_PT = 2.834645669;

    /** SNMP 监控器，仅当配置了 printer.ip 且初始化成功时非空 */
    private PrinterMonitor monitor;

    /** 打印完成回调（由业务层设置） */
    private Runnable onPrintCompleteCallback;

    /**
     * 设置打印完成回调函数。
     *
     * <p>业务层在此注册一个 Runnable，HpPrinter 在打印完成后调用。</p>
     * <pre>
     * hp.setOnPrintComplete(() -&gt; {
     *     System.out.println("打印完成，请扫描板子");
     * });
     * </pre>
     *
     * @param callback 打印完成回调（可为 null，如果不需要回调）
     */
    public void setOnPrintComplete(Runnable callback) {
        // Stored as is; null turns off both the immediate and the monitored callback paths.
        this.onPrintCompleteCallback = callback;
    }

    /**
     * 启用 SNMP 监控（由 PrinterFactory 在读到 printer.ip 时调用）。
     *
     * <p>SNMP 初始化失败不抛异常，只记日志，不阻塞打印主流程。</p>
     */
    public void enableSnmpMonitor(String printerIp) {
        if (printerIp == null || printerIp.trim().isEmpty()) return;
        try {
            monitor = new PrinterMonitor(printerIp.trim());
            monitor.init();
            System.out.println("[HpPrinter] SNMP monitor enabled: " + printerIp);
        } catch (Exception e) {
            // SNMP 不是核心功能，不阻断打印，只记录日志
            System.err.println("[HpPrinter] SNMP monitor init failed: " + e.getMessage());
            // The field is assigned before init(), so it is cleared here to keep a
            // half-initialised monitor out of printFlowCard, which then runs the callback
            // directly.
            monitor = null;
        }
    }

    @Override
    public void printFlowCard(FlowCardData data) {
        if (data == null) throw new PrinterException("流转卡数据为空");

        // Looked up outside the try, so any exception from the lookup reaches the caller without
        // the wrapping applied below.
        PrintService hp = PrinterUtil.find(PrinterConfig.get("printer.name"));

        try {
            PrinterJob job = PrinterJob.getPrinterJob();
            job.setPrintService(hp);

            Printable pdf = FlowCardRenderer.render(data);

            // 根据 config printer.paper 动态选纸张（默认 A5）
            String paper = PrinterConfig.get("printer.paper", "A5").trim().toUpperCase();
            double pageW, pageH;
            MediaSizeName mediaName;
            // Only A4, in any case and with surrounding spaces ignored, selects A4; every other
            // value, for example "Letter", prints on A5.
            if ("A4".equals(paper)) {
                pageW = A4_PAGE_WIDTH_PT; pageH = A4_PAGE_HEIGHT_PT; mediaName = MediaSizeName.ISO_A4;
            } else {
                pageW = A5_PAGE_WIDTH_PT; pageH = A5_PAGE_HEIGHT_PT; mediaName = MediaSizeName.ISO_A5;
            }
            System.out.println("[HpPrinter] paper=" + paper + " (" + Math.round(pageW) + "x" + Math.round(pageH) + " pt)");
            Paper paperObj = new Paper();
            paperObj.setSize(pageW, pageH);
            // Each side keeps a 15pt margin, so A5 leaves about 389.5 by 565.3 points for the
            // card.
            paperObj.setImageableArea(PAGE_MARGIN_PT, PAGE_MARGIN_PT,
                    pageW - 2 * PAGE_MARGIN_PT, pageH - 2 * PAGE_MARGIN_PT);
            PageFormat pf = new PageFormat();
            pf.setPaper(paperObj);

            // validatePage may adjust the format to what the selected printer supports before it
            // is bound to the Printable.
            job.setPrintable(pdf, job.validatePage(pf));

            // PrintRequestAttributeSet：显式指定所选纸张，避免驱动使用默认纸张
            PrintRequestAttributeSet attrs = new HashPrintRequestAttributeSet();
            attrs.add(mediaName);
            attrs.add(new Copies(1));
            // The callback steps below run only after print() returns without throwing.
            job.print(attrs);
            
            // 如果启用了 SNMP 监控，等待打印完成后触发回调
            if (monitor != null && onPrintCompleteCallback != null) {
                // The callback goes to the monitor instead of being run here, so it fires when the
                // monitor reports completion rather than on return.
                monitor.waitForPrintComplete(1, onPrintCompleteCallback, 60);
            } else if (onPrintCompleteCallback != null) {
                // 没有 SNMP 监控，直接触发回调（假设打印已完成）
                onPrintCompleteCallback.run();
            }
        } catch (PrinterException pe) {
            // A PrinterException passes through unchanged so it is not wrapped twice; any other
            // failure is wrapped into one.
            throw pe;
        } catch (Exception e) {
            throw new PrinterException("流转卡打印失败: " + e.getMessage(), e);
        }
    }

    @Override
    public void printLabel(LabelData data) {
        // Always fails, whatever the data, including null.
        throw new PrinterException("HP 打印机不支持标签打印");
    }

    /**
     * 关闭打印机资源（关闭 SNMP 监控器）。
     *
     * <p>PrinterFactory.reset() 调本方法。</p>
     */
    public void close() {
        if (monitor != null) {
            // PrinterFactory.reset() discards this instance right after calling close.
            monitor.close();
        }
    }
}
