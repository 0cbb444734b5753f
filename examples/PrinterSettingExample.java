import com.lorvetro.print.Printer;
import com.lorvetro.print.ui.PrinterSettingDialog;

import javax.swing.SwingUtilities;

/**
 * Example for 002_print: warms the printer up in the background, shows the settings dialog, and
 * once it is closed prints the configured type and name (see README.md).
 */
public class PrinterSettingExample {

    public static void main(String[] args) throws Exception {
        // warmUp leaves scheduling to its caller
        Thread warmUp = new Thread(Printer::warmUp, "printer-warm-up");
        warmUp.setDaemon(true);
        warmUp.start();
        // the dialog is modal: setVisible returns once it is closed
        SwingUtilities.invokeAndWait(() -> new PrinterSettingDialog(null).setVisible(true));
        System.out.println("printer.type=" + Printer.getCurrentType());
        System.out.println("printer.name=" + Printer.getCurrentName());
        System.exit(0);
    }
}
