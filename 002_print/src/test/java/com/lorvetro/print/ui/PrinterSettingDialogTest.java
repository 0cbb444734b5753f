/*
 * Opens the settings dialog on a real display and drives it through its radio buttons, its printer
 * combo and its action buttons, each found by its text. Modal message boxes would block the
 * clicks, so a Swing timer closes each showing box with OK and records its message. The tests then
 * check the recorded messages, whether the dialog closed, the saved properties file and the queue
 * files.
 */
package com.lorvetro.print.ui;

import static com.lorvetro.print.StubPrinters.HP;
import static com.lorvetro.print.StubPrinters.TSC;
import static com.lorvetro.print.StubPrinters.awaitNewJob;
import static com.lorvetro.print.StubPrinters.config;
import static com.lorvetro.print.StubPrinters.jobs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorvetro.print.Printer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The dialog on a display (the README runs the tests under xvfb-run), driven through its buttons. */
public class PrinterSettingDialogTest {

    /** The messages of the modal boxes that the dialog showed, each closed with OK. */
    private final List<String> messages = new CopyOnWriteArrayList<>();
    /**
     * Runs on the event thread every 100 ms. While a click waits inside a modal box, that box's
     * event loop keeps dispatching, so the timer still fires and can close it. Only the first pane
     * in each window is closed on each tick.
     */
    private final Timer closer = new Timer(100, e -> {
        for (Window w : Window.getWindows()) {
            List<JOptionPane> panes = find(w, JOptionPane.class);
            if (w.isShowing() && !panes.isEmpty()) {
                messages.add(String.valueOf(panes.get(0).getMessage()));
                panes.get(0).setValue(JOptionPane.OK_OPTION);
            }
        }
    });
    private PrinterSettingDialog dialog;

    @Before
    public void open() throws Exception {
        // Starts each test from type none, which the last test expects to find unchanged after
        // cancelling.
        config("printer.type=none");
        closer.start();
        // The dialog is built with invokeAndWait but shown with invokeLater, because showing a
        // modal dialog blocks until it closes. The loop then waits up to 100 × 50 ms, 5 s, for it
        // to appear.
        SwingUtilities.invokeAndWait(() -> dialog = new PrinterSettingDialog(null));
        SwingUtilities.invokeLater(() -> dialog.setVisible(true));
        for (int i = 0; i < 100 && !dialog.isShowing(); i++) Thread.sleep(50);
        assertTrue(dialog.isShowing());
    }

    @After
    public void close() throws Exception {
        // Disposing runs on the event thread, and the timer stops only after the dialog is gone.
        SwingUtilities.invokeAndWait(() -> dialog.dispose());
        closer.stop();
    }

    /**
     * A depth-first search that includes c itself, so it finds components at any nesting depth.
     */
    private static <T> List<T> find(Component c, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(c)) found.add(type.cast(c));
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) found.addAll(find(child, type));
        }
        return found;
    }

    /** Chooses the type and printer name as a person would, then presses the button. */
    private void choose(String typeRadio, String name, String button) throws Exception {
        // All three steps run in one event-thread task, so type, name and button apply in that
        // order. A button that shows a box stays blocked until the timer closes it.
        SwingUtilities.invokeAndWait(() -> {
            for (AbstractButton b : find(dialog, AbstractButton.class)) {
                if (b.getText().equals(typeRadio)) b.doClick();
            }
            // The first combo found is taken as the printer-name box.
            find(dialog, JComboBox.class).get(0).setSelectedItem(name);
            for (AbstractButton b : find(dialog, AbstractButton.class)) {
                if (b.getText().equals(button)) b.doClick();
            }
        });
    }

    @Test
    public void listsPrintersAndSaveWritesTypeAndNameAndCloses() throws Exception {
        JComboBox<?> combo = find(dialog, JComboBox.class).get(0);
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < combo.getItemCount(); i++) items.add(combo.getItemAt(i));
        assertTrue(items.toString(), items.containsAll(Arrays.asList(HP, TSC)));

        // The fragment "tsc_label" is saved as typed, not resolved to the full printer name.
        choose("标签 (TSC)", "tsc_label", "保存");
        assertEquals(Arrays.asList("打印机配置已保存"), messages);
        // Saving disposes the dialog, so it is no longer displayable.
        assertFalse(dialog.isDisplayable());
        Properties saved = new Properties();
        try (InputStream in = new FileInputStream("config/print.properties")) {
            saved.load(in);
        }
        assertEquals("tsc", saved.getProperty("printer.type"));
        assertEquals("tsc_label", saved.getProperty("printer.name"));
    }

    @Test
    public void checksShowTheirMessagesAndTestPrintSendsLabel() throws Exception {
        Set<Path> hp = jobs(HP), tsc = jobs(TSC);
        // A test print under type none and a save with an empty name each show one error. The
        // dialog stays open and neither queue gets a job.
        choose("不打印", TSC, "测试打印");
        choose("标签 (TSC)", "", "保存");
        assertEquals(Arrays.asList("请先选择打印类型（流转卡/标签）", "请选择或填写目标打印机"), messages);
        assertTrue(dialog.isDisplayable());
        assertEquals(hp, jobs(HP));
        assertEquals(tsc, jobs(TSC));

        choose("标签 (TSC)", "tsc_label", "测试打印");
        // This is the third box of the test, after the two errors above.
        assertEquals("测试打印已发送", messages.get(2));
        // TSPL is plain ASCII, and the test label's SN appears in the job.
        assertTrue(new String(awaitNewJob(TSC, tsc), "US-ASCII").contains("SN:TEST0001"));
        // only 保存 keeps the chosen printer: after a test print, 取消 leaves the settings as they were
        choose("标签 (TSC)", "tsc_label", "取消");
        assertFalse(dialog.isDisplayable());
        assertEquals("none", Printer.getCurrentType());
    }
}
