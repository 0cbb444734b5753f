/*
 * Reads print.properties once into a static Properties cache that every get call goes through, and
 * writes printer.type and printer.name back to disk. load() finds the file through openStream.
 * reset() drops the cache so the next read reloads from disk, and save() calls it itself. Every
 * method that touches the cache is synchronized on the class.
 */
package com.lorvetro.print.config;

import com.lorvetro.print.PrinterException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.Properties;

/**
 * PrinterConfig 加载 print.properties 配置。
 *
 * <p>配置文件路径解析顺序：</p>
 * <ol>
 *   <li>-Dprint.config=/abs/path/print.properties（优先）</li>
 *   <li>工作目录下的 config/print.properties</li>
 *   <li>classpath 下的 print.properties</li>
 *   <li>都找不到时抛 PrinterException</li>
 * </ol>
 */
public class PrinterConfig {

    /**
     * Null until the first load() and again after reset(); otherwise holds the last fully loaded
     * file.
     */
    private static Properties props;

    /** 默认配置文件路径，通过系统属性 -Dprint.config 可覆盖 */
    private static final String CONFIG_FILE = "config/print.properties";

    /**
     * 加载配置到内存（只加载一次，后续调用直接返回缓存）。
     */
    public static synchronized Properties load() {
        // Repeated calls return the same instance, so edits to the file take effect only after
        // reset().
        if (props != null) return props;

        Properties p = new Properties();
        try (InputStream in = openStream()) {
            p.load(in);
        } catch (Exception e) {
            throw new PrinterException("加载打印配置失败: " + e.getMessage(), e);
        }
        // Assigned only after a complete read, so a failed load leaves the cache empty and the
        // next call tries again.
        props = p;
        return props;
    }

    private static InputStream openStream() throws Exception {
        String path = System.getProperty("print.config");
        // A print.config path that does not exist is skipped without error, and the search goes on
        // to the working-directory file.
        if (path != null && new File(path).exists()) {
            return new FileInputStream(path);
        }
        // 1. 从工作目录下的 config/print.properties 查找
        File cfg = new File(CONFIG_FILE);
        System.out.println("[PrinterConfig] 当前工作目录: " + new File(".").getAbsolutePath());
        System.out.println("[PrinterConfig] 查找配置文件: " + cfg.getAbsolutePath() + " (exists=" + cfg.exists() + ")");
        if (cfg.exists()) {
            return new FileInputStream(cfg);
        }
        // 2. 最后兜底从 classpath 加载
        InputStream cp = PrinterConfig.class.getClassLoader().getResourceAsStream("print.properties");
        if (cp != null) {
            System.out.println("[PrinterConfig] 从 classpath 加载配置");
            return cp;
        }
        throw new PrinterException("找不到配置文件: " + CONFIG_FILE + "，工作目录=" + new File(".").getAbsolutePath());
    }

    public static String get(String key) {
        return load().getProperty(key);
    }

    public static String get(String key, String def) {
        // The default applies only when the key is missing; a key present with an empty value
        // returns the empty string.
        String v = load().getProperty(key);
        return v == null ? def : v;
    }

    public static int getInt(String key, int def) {
        String v = get(key);
        if (v == null) return def;
        // Spaces are trimmed first, so " 8 " gives 8, while a value such as "8a" falls back to def
        // instead of throwing.
        try { return Integer.parseInt(v.trim()); } catch (Exception e) { return def; }
    }

    /**
     * 清空缓存配置，下次 load() 时重新读文件。
     *
     * <p>场景：修改了 print.properties（比如换了打印机名称或类型）后，
     * 调用 Printer.reload() → 内部调本方法，实现不重启进程就刷新配置。</p>
     */
    public static synchronized void reset() {
        props = null;
    }

    /**
     * 保存打印机配置到 config/print.properties 文件。
     *
     * @param printerType 打印机类型 (none/hp/tsc)
     * @param printerName 打印机名称
     */
    public static synchronized void save(String printerType, String printerName) {
        File cfg = new File(CONFIG_FILE);
        Properties p = new Properties();

        // 读取现有配置（保留其他配置项）
        if (cfg.exists()) {
            try (InputStream in = new FileInputStream(cfg)) {
                // Existing entries are loaded first so that keys other than type and name survive
                // the rewrite.
                p.load(in);
            } catch (Exception e) {
                // 读取失败则不写，以免覆盖掉其他配置项
                throw new PrinterException("读取打印配置失败: " + e.getMessage(), e);
            }
        }

        // 更新打印机配置
        if (printerType != null) {
            // A null argument leaves the stored value unchanged rather than removing the key.
            p.setProperty("printer.type", printerType);
        }
        if (printerName != null) {
            p.setProperty("printer.name", printerName);
        }

        // 确保 config 目录存在
        File parent = cfg.getAbsoluteFile().getParentFile();
        // The parent comes from the absolute path, so the relative config/print.properties still
        // yields the config directory.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }

        // 写入文件
        try (BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(
                        new FileOutputStream(cfg),
                        "UTF-8"))) {
            p.store(writer, "printer settings");
        } catch (Exception e) {
            throw new PrinterException("保存打印配置失败: " + e.getMessage(), e);
        }

        // 清空缓存，下次重新加载
        reset();
    }
}
