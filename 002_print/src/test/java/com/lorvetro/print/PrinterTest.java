/*
 * Checks the Printer facade's label and flow-card jobs against the spooled queue files. Each test
 * rewrites config/print.properties and reloads it through StubPrinters.config, so the facade's
 * loaded settings are shared state that every test resets first. Jobs are found by diffing a
 * queue's .prn files before and after a call. Error cases are checked by the PrinterException each
 * job throws, and the last test captures the console, where warmUp reports its result.
 */
package com.lorvetro.print;

import static com.lorvetro.print.StubPrinters.HP;
import static com.lorvetro.print.StubPrinters.TSC;
import static com.lorvetro.print.StubPrinters.awaitNewJob;
import static com.lorvetro.print.StubPrinters.config;
import static com.lorvetro.print.StubPrinters.jobs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lorvetro.print.model.FlowCardData;
import com.lorvetro.print.model.LabelData;
import com.lorvetro.print.template.LabelTspl;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;

import org.junit.Test;

/** The jobs of the Printer facade against the stand-in queues of stubs/start. */
public class PrinterTest {

    private static LabelData label() {
        LabelData label = new LabelData();
        label.setTitle("TEST LABEL");
        label.setSn("TEST0001");
        label.setBarcode("TEST0001");
        label.setQrcode("TEST0001");
        return label;
    }

    private static FlowCardData card() {
        FlowCardData card = new FlowCardData();
        card.setSn("+KB24IS3031T721000201");
        card.setSteelSn("GY100000LX");
        return card;
    }

    /**
     * fail throws an AssertionError, which this catch does not take, so a job that returns
     * normally fails the test.
     */
    private static void assertThrowsPrinterException(Runnable job) {
        try {
            job.run();
            fail("PrinterException expected");
        } catch (PrinterException expected) {
            // the job's error path
        }
    }

    @Test
    public void listShowsBothStandInQueues() {
        assertTrue(Printer.listAvailablePrinters().containsAll(java.util.Arrays.asList(HP, TSC)));
    }

    @Test
    public void labelWithTscAndNameFragmentSendsTsplToThatQueue() throws Exception {
        // The name is only a fragment: "tsc_label" resolves to TSC_Label_Stub through the
        // case-insensitive match.
        config("printer.type=tsc", "printer.name=tsc_label");
        Set<Path> before = jobs(TSC);
        Printer.printLabel(label());
        // The spooled bytes must equal LabelTspl's output exactly, so the job is sent unchanged.
        assertArrayEquals(LabelTspl.build(label()), awaitNewJob(TSC, before));
    }

    @Test
    public void cardWithHpSendsOnePageA5OrA4() throws Exception {
        config("printer.type=hp", "printer.name=" + HP);
        Set<Path> before = jobs(HP);
        Printer.printFlowCard(card());
        // ISO-8859-1 maps each byte to one char, so the PostScript reads back byte for byte.
        String ps = new String(awaitNewJob(HP, before), StandardCharsets.ISO_8859_1);
        // A split with limit -1 yields one more piece than there are "\n%%Page: " markers; two
        // pieces means exactly one page.
        assertEquals(1, ps.split("\n%%Page: ", -1).length - 1);
        // With no printer.paper set the page is A5, 419.5 points wide.
        assertTrue(ps.contains("/PageSize [419.5"));

        config("printer.type=hp", "printer.name=" + HP, "printer.paper=a4");
        before = jobs(HP);
        Printer.printFlowCard(card());
        ps = new String(awaitNewJob(HP, before), StandardCharsets.ISO_8859_1);
        // printer.paper=a4 switches to the A4 width of 595.2 points.
        assertTrue(ps.contains("/PageSize [595.2"));
    }

    @Test
    public void typeNonePrintsNothing() throws Exception {
        config("printer.type=none", "printer.name=" + TSC);
        Set<Path> hp = jobs(HP), tsc = jobs(TSC);
        Printer.printLabel(label());
        Printer.printFlowCard(card());
        // The sleep gives any wrongly spooled job time to land before the listings are compared.
        Thread.sleep(1000);
        assertEquals(hp, jobs(HP));
        assertEquals(tsc, jobs(TSC));
    }

    @Test
    public void jobOnPrinterOfOtherKindOrUnknownNameThrows() throws Exception {
        config("printer.type=hp", "printer.name=" + HP);
        // An hp type refuses labels and a tsc type refuses flow cards. Unknown names and empty
        // names also throw.
        assertThrowsPrinterException(() -> Printer.printLabel(label()));
        config("printer.type=tsc", "printer.name=" + TSC);
        assertThrowsPrinterException(() -> Printer.printFlowCard(card()));
        config("printer.type=tsc", "printer.name=no such printer");
        assertThrowsPrinterException(() -> Printer.printLabel(label()));
        config("printer.type=tsc", "printer.name=");
        assertThrowsPrinterException(() -> Printer.printLabel(label()));
    }

    @Test
    public void unsupportedOrMissingTypeThrowsUntilMendedAndReloaded() throws Exception {
        config("printer.type=zebra");
        assertThrowsPrinterException(() -> Printer.printLabel(label()));
        // The failure repeats on a second call rather than clearing itself.
        assertThrowsPrinterException(() -> Printer.printLabel(label()));
        // This config has a name but no type, and it still throws.
        config("printer.name=" + TSC);
        assertThrowsPrinterException(() -> Printer.printFlowCard(card()));
        // The file is changed without a reload, so the facade keeps the settings it already loaded
        // and still throws.
        Files.write(Paths.get("config/print.properties"), "printer.type=none\n".getBytes());
        assertThrowsPrinterException(() -> Printer.printFlowCard(card()));
        Printer.reload();
        // Only after reload does type none take effect, and the job then returns without throwing.
        Printer.printFlowCard(card());
    }

    @Test
    public void setPrinterWritesConfigThatReadsBack() throws Exception {
        config("printer.type=none", "printer.ip=127.0.0.1");
        Printer.setPrinter("tsc", "TSC");
        assertEquals("tsc", Printer.getCurrentType());
        assertEquals("TSC", Printer.getCurrentName());
        String saved = new String(Files.readAllBytes(Paths.get("config/print.properties")), StandardCharsets.UTF_8);
        // setPrinter rewrites type and name but keeps other keys such as printer.ip.
        assertTrue(saved, saved.contains("printer.ip=127.0.0.1"));

        // The type is trimmed and lower-cased, " HP " becoming "hp", and a null name leaves the
        // current name unchanged.
        Printer.setPrinter(" HP ", null);
        assertEquals("hp", Printer.getCurrentType());
        assertEquals("TSC", Printer.getCurrentName());
        Printer.setPrinter("", "");
        // An empty type falls back to "none".
        assertEquals("none", Printer.getCurrentType());

        Files.write(Paths.get("config/print.properties"), "printer.type=tsc\nprinter.name=label\n".getBytes());
        Printer.reload();
        assertEquals("tsc", Printer.getCurrentType());
        assertEquals("label", Printer.getCurrentName());
    }

    @Test
    public void warmUpPreRendersTemplateForHpAndOnlyLogsOnBadConfig() throws Exception {
        // warmUp reports through stdout or stderr, so both are captured and restored in the
        // finally block.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(log, true, "UTF-8");
        System.setOut(capture);
        System.setErr(capture);
        try {
            config("printer.type=hp", "printer.name=" + HP);
            Printer.warmUp();
            assertTrue(log.toString("UTF-8"), log.toString("UTF-8").contains("[流转卡] 预热完成"));
            log.reset();
            config("printer.type=zebra");
            Printer.warmUp();
            // A bad type is only logged: warmUp must return normally for this assertion to run.
            assertTrue(log.toString("UTF-8"), log.toString("UTF-8").contains("工厂预热失败"));
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
    }
}
