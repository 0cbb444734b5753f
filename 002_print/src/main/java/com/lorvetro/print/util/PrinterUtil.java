/*
 * Looks up system printers through javax.print, either listing every name or resolving one
 * configured name to a PrintService.
 */
package com.lorvetro.print.util;

import com.lorvetro.print.PrinterException;

import java.util.ArrayList;
import java.util.List;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

/**
 * 系统打印机查找工具。
 */
public class PrinterUtil {

    private PrinterUtil() {}

    /** 本机所有系统打印机名称 */
    public static List<String> listNames() {
        // Names come in the lookup's order, and the list is empty when the system reports no
        // printers.
        List<String> names = new ArrayList<>();
        for (PrintService s : PrintServiceLookup.lookupPrintServices(null, null)) {
            names.add(s.getName());
        }
        return names;
    }

    /**
     * 按名称找打印机：先全名精确匹配，再按名字片段（忽略大小写）模糊匹配。
     *
     * @throws PrinterException 名称为空或找不到打印机
     */
    public static PrintService find(String name) {
        // PrinterException goes undeclared in the signature, so it must be unchecked; callers see
        // it without any catch forcing them to.
        if (name == null || name.trim().isEmpty()) {
            throw new PrinterException("未配置 printer.name");
        }
        String key = name.trim();
        PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
        // An exact name match wins before any fragment is tried, so a printer named exactly "TSC"
        // is chosen even if another name merely contains it.
        for (PrintService s : services) {
            if (s.getName().equals(key)) return s;
        }
        for (PrintService s : services) {
            // A case-insensitive fragment match: "tsc_label" finds TSC_Label_Stub. When several
            // names contain the fragment, the first in lookup order is returned.
            if (s.getName().toLowerCase().contains(key.toLowerCase())) return s;
        }
        throw new PrinterException("找不到打印机: " + key);
    }
}
