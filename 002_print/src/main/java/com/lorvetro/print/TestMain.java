/*
 * Command-line check that picks one action from the first argument and sends it through the
 * Printer facade, so the printer type configured in print.properties decides what actually
 * happens.
 */
package com.lorvetro.print;

import com.lorvetro.print.model.FlowCardData;
import com.lorvetro.print.model.LabelData;

/**
 * 命令行打印测试入口，通过参数选择测试哪种打印。
 *
 * <p>用法：</p>
 * <pre>
 *   TestMain label   # 测试标签打印
 *   TestMain card    # 测试流转卡打印
 *   TestMain list    # 列出本机打印机（默认）
 * </pre>
 */
public class TestMain {

    public static void main(String[] args) {
        // With no arguments the mode falls back to list, which needs no configured printer type.
        String mode = args.length > 0 ? args[0] : "list";

        if ("list".equals(mode)) {
            System.out.println("本机识别到的打印机：");
            for (String name : Printer.listAvailablePrinters()) {
                System.out.println("  - " + name);
            }
            return;
        }

        if ("label".equals(mode)) {
            LabelData label = new LabelData();
            label.setTitle("TEST LABEL");
            label.setSn("TEST0001");
            label.setBarcode("TEST0001");
            label.setQrcode("TEST0001");
            // Under type hp this throws PrinterException, and under none nothing is printed, yet
            // the success message below is still shown.
            Printer.printLabel(label);
            System.out.println("测试标签已发送");
            return;
        }

        if ("card".equals(mode)) {
            FlowCardData card = new FlowCardData();
            card.setSn("+KB24IS3031T721000201");
            card.setSteelSn("GY100000LX");
            Printer.printFlowCard(card);
            System.out.println("测试流转卡已发送");
            return;
        }

        // Any other first argument only prints the usage line and exits normally.
        System.out.println("用法: TestMain [list|label|card]");
    }
}
