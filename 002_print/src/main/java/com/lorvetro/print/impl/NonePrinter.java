/*
 * Printer for type none or an empty type: both methods return at once, ignore the data, even null,
 * and never throw.
 */
package com.lorvetro.print.impl;

import com.lorvetro.print.model.FlowCardData;
import com.lorvetro.print.model.LabelData;

/**
 * NonePrinter：打印功能静默，不报错不打印。
 *
 * <p>对应 printer.type=none（或为空）的配置，例如没有配置真实打印机的开发/测试机。</p>
 *
 * <p>方法体故意留空，调用方不会感知异常，也不会打印。</p>
 */
public class NonePrinter implements PrinterImpl {

    @Override
    public void printFlowCard(FlowCardData data) {
        // 不支持流转卡打印，静默忽略
    }

    @Override
    public void printLabel(LabelData data) {
        // 不支持标签打印，静默忽略
    }
}
