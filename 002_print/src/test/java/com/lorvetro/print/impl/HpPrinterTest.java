package com.lorvetro.print.impl;

import static com.lorvetro.print.StubPrinters.HP;
import static com.lorvetro.print.StubPrinters.config;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorvetro.print.model.FlowCardData;
import com.lorvetro.print.monitor.PrinterMonitor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class HpPrinterTest {

    @Test
    public void printCompleteCallbackRunsWhenPageCountRisesByOneForEachCard() throws Exception {
        config("printer.type=hp", "printer.name=" + HP);
        // A separate monitor on the same agent reads the page counter that HpPrinter watches.
        PrinterMonitor agent = new PrinterMonitor("127.0.0.1");
        agent.init();
        HpPrinter hp = new HpPrinter();
        try {
            hp.enableSnmpMonitor("127.0.0.1");
            // the second card goes through the same monitor as the first
            for (int i = 0; i < 2; i++) {
                long before = agent.getPageCount();
                CountDownLatch done = new CountDownLatch(1);
                // A fresh latch each round replaces the callback, so the first card's completion
                // cannot satisfy the second.
                hp.setOnPrintComplete(done::countDown);
                FlowCardData card = new FlowCardData();
                // The SN ends in the round number, giving distinct cards ...2000 and ...2001.
                card.setSn("+KB24IS3031T72100020" + i);
                hp.printFlowCard(card);
                // the monitor itself gives up after 60 s: a callback within 30 s is the count's
                assertTrue(done.await(30, TimeUnit.SECONDS));
                assertEquals(before + 1, (long) agent.getPageCount());
            }
        } finally {
            // Both monitors are closed even when an assertion fails.
            hp.close();
            agent.close();
        }
    }
}
