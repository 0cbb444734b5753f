/*
 * Modal Swing dialog that shows and edits the printer configuration held by Printer: a print type
 * (hp, tsc or none) and a target printer name. The constructor builds the form, selects the stored
 * type and name, then fills the editable combo with system printers while keeping the stored name
 * selected. Test printing applies the chosen settings only for one sample flow card or label and
 * then restores the earlier ones. Saving applies them for good and closes the dialog, and
 * exceptions from both actions are shown in message boxes rather than thrown.
 */
package com.lorvetro.print.ui;

import com.lorvetro.print.Printer;
import com.lorvetro.print.model.FlowCardData;
import com.lorvetro.print.model.LabelData;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class PrinterSettingDialog extends JDialog {

    private static final Font FONT_LABEL = new Font("微软雅黑", Font.PLAIN, 18);
    private static final Font FONT_INPUT = new Font("微软雅黑", Font.PLAIN, 16);

    private JRadioButton hpRadio, tscRadio, noneRadio;
    private JComboBox<String> printerCombo;

    public PrinterSettingDialog(Frame owner) {
        // Passing true makes the dialog modal, so input to the owner frame is blocked until the
        // dialog is disposed.
        super(owner, "打印机设置", true);
        buildUI();
        // loadCurrent must run before reloadPrinters, which saves the combo's selection before
        // clearing the list and restores it afterwards, so the stored name survives the refill.
        loadCurrent();
        reloadPrinters();
        pack();
        setLocationRelativeTo(owner);
    }

    private void buildUI() {
        setLayout(new BorderLayout(0, 0));

        JPanel form = new JPanel(new GridBagLayout());
        form.setBorder(BorderFactory.createEmptyBorder(20, 25, 10, 25));
        GridBagConstraints gc = new GridBagConstraints();
        gc.insets = new Insets(10, 8, 10, 8);
        gc.anchor = GridBagConstraints.WEST;

        int row = 0;
        gc.gridx = 0; gc.gridy = row; form.add(label("打印类型："), gc);
        hpRadio   = radio("流转卡 (HP)");
        tscRadio  = radio("标签 (TSC)");
        noneRadio = radio("不打印");
        ButtonGroup g = new ButtonGroup();
        g.add(hpRadio); g.add(tscRadio); g.add(noneRadio);
        JPanel radios = new JPanel(new FlowLayout(FlowLayout.LEFT, 15, 0));
        radios.add(hpRadio); radios.add(tscRadio); radios.add(noneRadio);
        gc.gridx = 1; gc.fill = GridBagConstraints.HORIZONTAL; gc.weightx = 1.0;
        form.add(radios, gc);

        row++;
        // One constraints object is reused for every add, so fill and weightx set for the radio
        // row would carry over to this label unless reset here.
        gc.gridx = 0; gc.gridy = row; gc.fill = GridBagConstraints.NONE; gc.weightx = 0;
        form.add(label("目标打印机："), gc);

        printerCombo = new JComboBox<>();
        // Editable so a name fragment that is not in the list can be typed in; currentName reads
        // whatever the editor holds.
        printerCombo.setEditable(true);
        printerCombo.setFont(FONT_INPUT);
        printerCombo.setPreferredSize(new Dimension(320, 32));
        JButton refresh = btn("刷新");
        refresh.addActionListener(e -> reloadPrinters());
        JPanel comboRow = new JPanel(new BorderLayout(6, 0));
        comboRow.add(printerCombo, BorderLayout.CENTER);
        comboRow.add(refresh, BorderLayout.EAST);
        gc.gridx = 1; gc.fill = GridBagConstraints.HORIZONTAL; gc.weightx = 1.0;
        form.add(comboRow, gc);

        row++;
        JLabel hint = new JLabel("<html><span style='color:gray'>下拉列出本机所有系统打印机，也可手动输入名字片段（支持模糊匹配）</span></html>");
        hint.setFont(new Font("微软雅黑", Font.PLAIN, 12));
        // gridwidth 2 lets the hint span both the label and input columns; it is never reset
        // because this is the last form row.
        gc.gridx = 0; gc.gridy = row; gc.gridwidth = 2; gc.fill = GridBagConstraints.HORIZONTAL;
        form.add(hint, gc);

        add(form, BorderLayout.CENTER);

        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 10));
        JButton test   = btn("测试打印");
        JButton save   = btn("保存");
        JButton cancel = btn("取消");
        test.addActionListener(e -> doTest());
        save.addActionListener(e -> doSave());
        cancel.addActionListener(e -> dispose());
        bottom.add(test); bottom.add(save); bottom.add(cancel);
        add(bottom, BorderLayout.SOUTH);
    }

    private JLabel label(String s) {
        JLabel l = new JLabel(s);
        l.setFont(FONT_LABEL);
        return l;
    }

    private JRadioButton radio(String s) {
        JRadioButton r = new JRadioButton(s);
        r.setFont(FONT_LABEL);
        return r;
    }

    private JButton btn(String s) {
        JButton b = new JButton(s);
        b.setFont(FONT_INPUT);
        return b;
    }

    private void loadCurrent() {
        String type = Printer.getCurrentType();
        String name = Printer.getCurrentName();
        // Any other stored type, including null, falls through to the none option.
        if ("hp".equals(type))            hpRadio.setSelected(true);
        else if ("tsc".equals(type))      tscRadio.setSelected(true);
        else                              noneRadio.setSelected(true);
        // An editable combo accepts a selected item that is not among its entries, so a stored
        // name shows even before the printer list loads.
        if (name != null && !name.isEmpty()) printerCombo.setSelectedItem(name);
    }

    private void reloadPrinters() {
        // removeAllItems clears the selection, so the current value, typed or picked, is kept to
        // put back.
        Object cur = printerCombo.getSelectedItem();
        printerCombo.removeAllItems();
        for (String n : Printer.listAvailablePrinters()) printerCombo.addItem(n);
        // Restoring the old value keeps a typed fragment such as one not matching any listed
        // printer; an empty or null value leaves the first listed printer selected.
        if (cur != null && !cur.toString().isEmpty()) printerCombo.setSelectedItem(cur);
    }

    private String currentType() {
        if (hpRadio.isSelected())  return "hp";
        if (tscRadio.isSelected()) return "tsc";
        return "none";
    }

    private String currentName() {
        Object o = printerCombo.getSelectedItem();
        // Trimming makes a name of only spaces count as empty, which the validation in doTest and
        // doSave then rejects.
        return o == null ? "" : o.toString().trim();
    }

    private void doTest() {
        String type = currentType();
        String name = currentName();
        if ("none".equals(type))    { msg("请先选择打印类型（流转卡/标签）"); return; }
        if (name.isEmpty())         { msg("请先选择或填写目标打印机"); return; }
        try {
            String savedType = Printer.getCurrentType();
            String savedName = Printer.getCurrentName();
            // The chosen type and name are passed to setPrinter before sending, and the saved ones
            // are put back afterwards: only 保存 keeps the choice.
            Printer.setPrinter(type, name);
            try {
                if ("hp".equals(type)) sendTestFlowCard();
                else                   sendTestLabel();
            } finally {
                // Runs even when sending throws, so a failed test never leaves the trial printer
                // active; the exception then reaches the outer catch.
                Printer.setPrinter(savedType, savedName);
            }
            // Reached only if sending and restoring raised no exception.
            msg("测试打印已发送");
        } catch (Exception e) {
            err("测试打印失败：" + e.getMessage());
        }
    }

    private void sendTestFlowCard() {
        FlowCardData d = new FlowCardData();
        // Only these fields are filled; the rest of the test card keeps the defaults of a new
        // FlowCardData.
        d.setSn("+TEST0001");
        d.setSteelSn("TEST-STEEL");
        Printer.printFlowCard(d);
    }

    private void sendTestLabel() {
        LabelData l = new LabelData();
        l.setTitle("TEST");
        l.setSn("TEST0001");
        l.setBarcode("TEST0001");
        Printer.printLabel(l);
    }

    private void doSave() {
        String type = currentType();
        String name = currentName();
        // Type none needs no printer name; the other two types do.
        if (!"none".equals(type) && name.isEmpty()) {
            msg("请选择或填写目标打印机");
            return;
        }
        try {
            // For none the stored name is cleared, so loadCurrent later shows an empty combo.
            Printer.setPrinter(type, "none".equals(type) ? "" : name);
            msg("打印机配置已保存");
            // The dialog closes only on success; on failure it stays open with the user's choices
            // intact.
            dispose();
        } catch (Exception e) {
            err("保存失败：" + e.getMessage());
        }
    }

    private void msg(String s) {
        JOptionPane.showMessageDialog(this, s, "提示", JOptionPane.INFORMATION_MESSAGE);
    }

    private void err(String s) {
        JOptionPane.showMessageDialog(this, s, "错误", JOptionPane.ERROR_MESSAGE);
    }
}
