/*
 * Drives PrinterService end to end. printService takes a JSON request naming a printer, a lab file
 * and a barCodeList, and answers with MSG_CODE and RESPONSE_TEXT. The job itself may reach the TSC
 * queue directory as a .prn file after the call returns. Each print test lists the queue's .prn
 * files before the call and diffs the listing afterwards, so it needs that directory to exist and
 * nothing else to spool into it meanwhile. The file also checks printer listing and the add and
 * getString calls.
 */
package com.lorvetro.print.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** PrinterService over the PrintComponents stand-in and the stand-in queues of stubs/start. */
public class PrinterServiceTest {

    private static final String TSC = "TSC_Label_Stub";
    /**
     * The spool root comes from PRINT_STUB_SPOOL, or /tmp/print-stubs when it is unset, and each
     * queue is a subdirectory named after its printer.
     */
    private static final Path QUEUE = Paths.get(System.getenv().getOrDefault("PRINT_STUB_SPOOL", "/tmp/print-stubs"), TSC);

    private final PrinterService service = new PrinterService();

    /**
     * Only files ending in .prn count as jobs, so other files in the queue directory never change
     * the diff.
     */
    private static Set<Path> jobs() throws Exception {
        try (Stream<Path> s = Files.list(QUEUE)) {
            return s.filter(p -> p.toString().endsWith(".prn")).collect(Collectors.toSet());
        }
    }

    private static JSONObject request(String printer) {
        // Java turns each \\\\ into \\, and the JSON parser reads that as one backslash, so
        // labName becomes C:\B&P\conf\mes04.lab. org.json reads the unquoted ABD123 as a string,
        // and LOTNO is quoted so that it stays a string rather than a number.
        return new JSONObject("{printerName:'" + printer + "',labName:'C:\\\\B&P\\\\conf\\\\mes04.lab',"
                + "barCodeList:[{SN:ABD123,LOTNO:'1235'},{SN:ABD124,LOTNO:'1236'}]}");
    }

    @Test
    public void printServicePrintsTheBarCodeListOnTheNamedPrinter() throws Exception {
        Set<Path> before = jobs();
        JSONObject result = service.printService(request(TSC));
        assertEquals("0000", result.getString("MSG_CODE"));
        assertEquals("打印成功！", result.getString("RESPONSE_TEXT"));
        // Polls up to 200 times at 100 ms, which is 20 s in all, and stops as soon as the job
        // count changes.
        for (int i = 0; i < 200 && jobs().size() == before.size(); i++) Thread.sleep(100);
        Set<Path> added = new HashSet<>(jobs());
        added.removeAll(before);
        assertEquals(1, added.size());
        String job = new String(Files.readAllBytes(added.iterator().next()), StandardCharsets.UTF_8);
        // The spooled job carries the barcode entries as JSON, so both SN values must appear in
        // it.
        assertTrue(job, job.contains("\"SN\":\"ABD123\"") && job.contains("\"SN\":\"ABD124\""));
    }

    @Test
    public void printServiceFailsOnUnknownPrinterOrMissingLabName() throws Exception {
        JSONObject result = service.printService(request("No_Such_Printer"));
        assertEquals("0007", result.getString("MSG_CODE"));
        assertEquals("打印时发生错误！", result.getString("RESPONSE_TEXT"));

        Set<Path> before = jobs();
        JSONObject noLab = request(TSC);
        noLab.remove("labName");
        assertEquals("0007", service.printService(noLab).getString("MSG_CODE"));
        // Waits a second so that any job wrongly spooled by the failed call has time to land
        // before the listings are compared.
        Thread.sleep(1000);
        assertEquals(before, jobs());
    }

    @Test
    public void getPrintServiceListsSystemPrintersAsNameValuePairs() {
        JSONArray printers = service.getPrintService();
        Set<String> names = new HashSet<>();
        for (int i = 0; i < printers.length(); i++) {
            JSONObject p = printers.getJSONObject(i);
            // Each entry repeats the printer name under both keys.
            assertEquals(p.getString("name"), p.getString("value"));
            names.add(p.getString("name"));
        }
        assertTrue(names.toString(), names.contains(TSC) && names.contains("HP_LaserJet_Stub"));
    }

    @Test
    public void nativeBridgeCallsAnswer() {
        // add(523, 100) must give 623, the boolean add must return the negation of its argument,
        // and getString must echo its argument within the result.
        assertEquals(623, service.add(523, 100));
        assertEquals(false, service.add(true));
        assertEquals(true, service.add(false));
        assertTrue(service.getString("MES").contains("MES"));
    }
}
