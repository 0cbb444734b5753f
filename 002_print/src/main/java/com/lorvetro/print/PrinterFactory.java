package com.lorvetro.print;

import com.lorvetro.print.config.PrinterConfig;
import com.lorvetro.print.impl.HpPrinter;
import com.lorvetro.print.impl.NonePrinter;
import com.lorvetro.print.impl.PrinterImpl;
import com.lorvetro.print.impl.TscPrinter;

/**
 * PrinterFactory 根据 print.properties 的 printer.type 返回对应的 PrinterImpl 单例。
 *
 * <p>懒加载 + 双重检查锁，第一次 {@link #get()} 时才根据配置创建实例。</p>
 *
 * <p>分发关系：</p>
 * <ul>
 *   <li>hp   → new HpPrinter()（支持流转卡打印）</li>
 *   <li>tsc  → new TscPrinter()（支持标签 TSPL 打印）</li>
 *   <li>none → new NonePrinter()（两种打印都静默）</li>
 * </ul>
 *
 * <p><b>热重载</b>：调用 {@link #reset()} 可清除缓存实例，下次 get() 重新读配置。
 * Printer.reload() 会调它。</p>
 */
class PrinterFactory {

    /** 缓存实例，懒加载 + 双重检查锁。volatile 保证多线程可见性 */
    private static volatile PrinterImpl impl;

    /**
     * 根据配置获取打印机实例。
     *
     * <p>双重检查锁（DCL）：第一次 if 不加锁快速判断，已初始化就直接返回；
     * 未初始化才进 synchronized。避免每次调用都要抢锁。</p>
     */
    static PrinterImpl get() {
        // 第一次快速判断，不加锁
        PrinterImpl ins = impl;
        // Reads the volatile field once into a local, so the fast path does a single volatile
        // read.
        if (ins != null) return ins;

        // 公共锁：多个线程同时到这里时串行执行
        synchronized (PrinterFactory.class) {
            // 第二次判断，加锁后再来一次，防止"等锁期间别人已经初始化了"
            if (impl != null) return impl;

            String type = PrinterConfig.get("printer.type");
            // A missing key fails here. A present but blank value instead selects NonePrinter
            // below.
            if (type == null) throw new PrinterException("未配置 printer.type");

            type = type.trim().toLowerCase();
            if ("hp".equals(type)) {
                HpPrinter hp = new HpPrinter();
                // 启用 SNMP：printer.ip 未配置则跳过，不影响打印功能
                String ip = PrinterConfig.get("printer.ip");
                if (ip != null && !ip.trim().isEmpty()) {
                    // enableSnmpMonitor swallows its own failures, so a bad IP never stops the HP
                    // printer from being cached.
                    hp.enableSnmpMonitor(ip.trim());
                }
                impl = hp;
            } else if ("tsc".equals(type)) {
                impl = new TscPrinter();
            } else if ("none".equals(type) || type.isEmpty()) {
                impl = new NonePrinter();
            } else {
                // Nothing is cached on failure, so every get() throws again until the config is
                // changed and reloaded.
                throw new PrinterException("不支持的打印机类型: " + type
                        + "（支持 hp / tsc / none）");
            }
            return impl;
        }
    }

    /**
     * 重置缓存，下次 {@link #get()} 时重新读配置并创建实例。
     *
     * <p>对 HpPrinter 先 close()，释放旧的 SNMP 监控资源。</p>
     */
    static synchronized void reset() {
        // Uses the same class lock as get(), so an instance cannot be closed while another thread
        // is creating one.
        if (impl instanceof HpPrinter) {
            ((HpPrinter) impl).close();
        }
        impl = null;
    }
}
