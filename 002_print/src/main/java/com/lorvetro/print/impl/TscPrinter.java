package com.lorvetro.print.impl;

import com.lorvetro.print.PrinterException;
import com.lorvetro.print.config.PrinterConfig;
import com.lorvetro.print.model.FlowCardData;
import com.lorvetro.print.model.LabelData;
import com.lorvetro.print.template.LabelTspl;
import com.lorvetro.print.util.PrinterUtil;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.SimpleDoc;

/**
 * TscPrinter 只打印标签，不打印流转卡。
 *
 * <p>流程：LabelData → {@link LabelTspl} 生成 TSPL 指令字节 →
 * {@link PrinterUtil#find} 找打印机 → 通过 DocPrintJob 发送字节流。</p>
 *
 * <p>前置：</p>
 * <ul>
 *   <li>config/print.properties 配置 printer.name（系统打印机显示名）</li>
 *   <li>打印机需支持 TSPL 指令</li>
 * </ul>
 *
 * <p>不支持流转卡打印（流转卡走 HpPrinter），调 printFlowCard 会抛错。</p>
 */
public class TscPrinter implements PrinterImpl {

    @Override
    public void printFlowCard(FlowCardData data) {
        // Always throws, even for null data.
        throw new PrinterException("TSC 打印机不支持流转卡打印，请配置 HP 打印机");
    }

    @Override
    public void printLabel(LabelData data) {
        // Checked before the printer lookup, so no printer is touched for empty data.
        if (data == null) throw new PrinterException("标签数据为空");

        PrintService tsc = PrinterUtil.find(PrinterConfig.get("printer.name"));

        // LabelTspl.build 把数据拼成 TSPL 指令字节数组
        byte[] tspl = LabelTspl.build(data);

        try {
            // The TSPL bytes go out as AUTOSENSE data with no request attributes, so the printer's
            // defaults apply to copies and media.
            tsc.createPrintJob().print(
                    new SimpleDoc(tspl, DocFlavor.BYTE_ARRAY.AUTOSENSE, null), null);
        } catch (PrinterException pe) {
            // 业务抛错直接透传，不要再包装
            throw pe;
        } catch (Exception e) {
            // 底层异常转统一错误
            throw new PrinterException("标签打印失败: " + e.getMessage(), e);
        }
    }
}
