package com.lorvetro.print.impl;

import com.lorvetro.print.model.FlowCardData;
import com.lorvetro.print.model.LabelData;

/**
 * 打印实现接口，面向接口编程。
 *
 * <p>对外只暴露两种打印能力：</p>
 * <ul>
 *   <li>{@link #printFlowCard} 流转卡，HP 实现，TSC 实现里会抛错</li>
 *   <li>{@link #printLabel} 标签，TSC 实现，HP 实现里会抛错</li>
 * </ul>
 */
public interface PrinterImpl {

    /**
     * 打印流转卡。
     *
     * @param data 流转卡数据
     */
    void printFlowCard(FlowCardData data);

    /**
     * 打印标签。
     *
     * @param data 标签数据
     */
    void printLabel(LabelData data);
}
