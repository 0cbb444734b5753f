/*
 * Stand-alone SNMP check against one printer address: it connects, prints the page count and
 * status once, then waits for a job to finish and ends the process when it does.
 */
package com.lorvetro.print;

import com.lorvetro.print.monitor.PrinterMonitor;

/**
 * SNMP 打印机监控测试主程序。
 *
 * <p>用法：</p>
 * <pre>
 * TestSnmp &lt;打印机IP&gt;
 * </pre>
 *
 * <p>示例：</p>
 * <pre>
 * TestSnmp 192.168.1.100
 * </pre>
 */
public class TestSnmp {

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.out.println("用法: TestSnmp <打印机IP>");
            System.out.println("示例: TestSnmp 192.168.1.100");
            return;
        }

        String ip = args[0];
        System.out.println("=== SNMP 打印机监控测试 ===");
        System.out.println("打印机 IP: " + ip);
        System.out.println();

        // 1. 创建监控器并初始化
        PrinterMonitor monitor = new PrinterMonitor(ip);
        // Initialisation comes first; the connection test and both queries below all go through
        // this same monitor.
        monitor.init();

        // 2. 测试连接
        System.out.println("1. 测试连接...");
        boolean connected = monitor.testConnection();

        if (!connected) {
            System.err.println("连接失败，请检查：");
            System.err.println("  - 打印机 IP 是否正确");
            System.err.println("  - 打印机是否开启 SNMP（默认端口 161）");
            System.err.println("  - 防火墙是否放行 UDP 161 端口");
            // The monitor is closed only on this early return; on the success path it stays open
            // until the process exits.
            monitor.close();
            return;
        }

        System.out.println("\n2. 查询打印机状态...");
        Long pageCount = monitor.getPageCount();
        Integer status = monitor.getPrinterStatus();
        System.out.println("  总打印页数: " + pageCount);
        System.out.println("  打印机状态: " + status + " (3=空闲, 4=打印中, 5=预热)");

        System.out.println("\n3. 开始监控打印完成（请手动发送打印任务）...");
        System.out.println("  按 Ctrl+C 退出监控");

        // 3. 启动监控：检测到打印完成后退出程序
        monitor.waitForPrintComplete(1, () -> {
            // System.exit ends the JVM, which is the only way out besides Ctrl+C, because main
            // then sleeps for Long.MAX_VALUE milliseconds.
            System.out.println("\n✓ 检测到打印完成！");
            System.exit(0);
        }, 300);

        // 阻塞等待，直到用户 Ctrl+C 或检测到打印完成
        Thread.sleep(Long.MAX_VALUE);
    }
}
