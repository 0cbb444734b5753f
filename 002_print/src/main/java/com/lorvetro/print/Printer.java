package com.lorvetro.print;

import com.lorvetro.print.config.PrinterConfig;
import com.lorvetro.print.model.FlowCardData;
import com.lorvetro.print.model.LabelData;
import com.lorvetro.print.template.FlowCardRenderer;
import com.lorvetro.print.util.PrinterUtil;

import java.util.List;

/**
 * Printer 对外门面，所有打印相关入口都从这里进。
 *
 * <p>业务代码只调这里，不需要再去 new PrinterFactory / new PrinterConfig。
 * 打印机类型和名称由 config/print.properties 决定。</p>
 *
 * <p>用法：</p>
 * <pre>
 *   FlowCardData card = new FlowCardData();
 *   card.setSn("KB...");
 *   ...
 *   Printer.printFlowCard(card);
 * </pre>
 */
public class Printer {

    /**
     * Static entry points only; no instances are ever created.
     */
    private Printer() {}

    /**
     * 打印流转卡（厂商由 print.properties printer.type 决定）。
     */
    public static void printFlowCard(FlowCardData data) {
        PrinterFactory.get().printFlowCard(data);
    }

    /**
     * 打印标签（TSC 支持，HP 抛 PrinterException，none 静默忽略）。
     */
    public static void printLabel(LabelData data) {
        PrinterFactory.get().printLabel(data);
    }

    /**
     * 列出本机打印机名称。
     */
    public static List<String> listAvailablePrinters() {
        return PrinterUtil.listNames();
    }

    /**
     * 重新加载配置并清除已创建的打印机实例。
     *
     * <p>修改 print.properties 后调用此方法，下次打印自动生效。</p>
     */
    public static void reload() {
        PrinterConfig.reset();
        // Config is cleared before the factory, so the next get() builds from freshly read
        // properties. Resetting the factory also closes an HP printer's SNMP monitor.
        PrinterFactory.reset();
    }

    /**
     * 设置打印机类型和名称到 print.properties。
     *
     * @param printerType 打印机类型: none/hp/tsc
     * @param printerName 打印机名称
     */
    public static void setPrinter(String printerType, String printerName) {
        PrinterConfig.save(printerType, printerName);
        // save() already clears the config cache, so only the cached printer has to be dropped
        // here.
        PrinterFactory.reset();
    }

    /**
     * 获取当前配置的打印机类型。
     *
     * @return 打印机类型: none/hp/tsc
     */
    public static String getCurrentType() {
        String type = PrinterConfig.get("printer.type", "none");
        // A blank value reads as "none", the same as the factory treats it. Case and surrounding
        // spaces are ignored, so " HP " gives "hp".
        return type == null || type.trim().isEmpty() ? "none" : type.trim().toLowerCase();
    }

    /**
     * 获取当前配置的打印机名称。
     *
     * @return 打印机名称
     */
    public static String getCurrentName() {
        return PrinterConfig.get("printer.name", "");
    }

    /**
     * 预热打印机，消除首次打印的冷启动延迟。
     *
     * <p>执行两件事：</p>
     * <ol>
     *   <li>初始化 PrinterFactory（HP 配置了 printer.ip 时会建立 SNMP 监控）</li>
     *   <li>预热流转卡渲染模板，<b>仅 HP 打印机时执行</b></li>
     * </ol>
     *
     * <p>本方法本身不负责"异步"，异步调度由调用方负责。</p>
     */
    public static void warmUp() {
        long start = System.currentTimeMillis();
        try {
            // 1. 工厂预热：创建 PrinterImpl 单例
            PrinterFactory.get();
        } catch (Exception e) {
            System.err.println("[Printer] 工厂预热失败: " + e.getMessage());
            // Template warm-up is skipped when the factory fails, for example on an unknown
            // printer.type. The error is only logged, never rethrown.
            return;
        }
        // 2. 模板预热：只对 HP 打印机有意义
        if ("hp".equals(getCurrentType())) {
            FlowCardRenderer.warmUp();
        }
        System.out.println("[Printer] 预热总耗时 " + (System.currentTimeMillis() - start) + "ms");
    }
}
