package com.lorvetro.print.monitor;

import static com.lorvetro.print.StubPrinters.HP;
import static com.lorvetro.print.StubPrinters.jobs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** PrinterMonitor against the stand-in SNMP agent of stubs/start (127.0.0.1 udp 161). */
public class PrinterMonitorTest {

    @Test
    public void readsPageCountAndStatusFromTheAgent() throws Exception {
        PrinterMonitor monitor = new PrinterMonitor("127.0.0.1");
        monitor.init();
        try {
            assertTrue(monitor.testConnection());
            // The agent's page count equals the number of jobs in the HP queue.
            assertEquals(jobs(HP).size(), (long) monitor.getPageCount());
            assertEquals(3, (int) monitor.getPrinterStatus());
        } finally {
            monitor.close();
        }
    }

    @Test
    public void noAgentMeansNoConnection() throws Exception {
        // Community "public" on port 16161, where no agent answers: testConnection must return
        // false rather than throw.
        PrinterMonitor monitor = new PrinterMonitor("127.0.0.1", "public", 16161);
        monitor.init();
        try {
            assertFalse(monitor.testConnection());
        } finally {
            monitor.close();
        }
    }
}
