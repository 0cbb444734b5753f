import com.lorvetro.print.service.PrinterService;

import org.json.JSONObject;

/**
 * Example for 001_print: prints the system printers, then the result of printService for the JSON
 * request given as the first argument (see README.md).
 */
public class PrintServiceExample {

    public static void main(String[] args) {
        PrinterService service = new PrinterService();
        System.out.println(service.getPrintService().toString(2));
        if (args.length > 0) {
            System.out.println(service.printService(new JSONObject(args[0])));
        }
    }
}
