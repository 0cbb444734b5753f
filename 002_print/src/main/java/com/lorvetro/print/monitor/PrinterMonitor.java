/*
 * Queries a printer over SNMP v2c for its page counter and status, and uses the counter to detect
 * when a print job has finished. init must run before anything else, because the Snmp session, the
 * target and the scheduler stay null until then. getPageCount and getPrinterStatus each send one
 * blocking GET and turn every failure into null. waitForPrintComplete reads a baseline, then polls
 * getPageCount on the single daemon scheduler thread until the target count or the timeout is
 * reached. testConnection combines both queries, and close shuts down the scheduler and the
 * session.
 */
package com.lorvetro.print.monitor;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * 打印机实时监控
 *
 * 通过 SNMP 协议查询打印机页数，确认打印是否真正完成：
 * <ol>
 *   <li>打印前调用 {@link #getPageCount()} 拿一个 baseline（页数）</li>
 *   <li>调用 {@link #waitForPrintComplete(int, Runnable, int)} 在后台线程每 2 秒查页数；
 *       一旦 currentCount - baseline &ge; expectedIncrease，就回调 onComplete</li>
 * </ol>
 *
 * 依赖 snmp4j。
 */
public class PrinterMonitor {

    /**
     * OID read by getPageCount; its value is converted with toLong.
     */
    private static final String OID_PRINTER_LIFE_COUNT = "1.3.6.1.2.1.43.10.2.1.4.1.1";
    /**
     * OID read by getPrinterStatus; the returned integer is passed on as is and not interpreted
     * here.
     */
    private static final String OID_PRINTER_STATUS     = "1.3.6.1.2.1.25.3.5.1.1.1";

    private final String printerIp;
    private final String community;
    private final int port;

    /**
     * snmp, target and scheduler are set once by init and shared by every query and every wait on
     * this instance.
     */
    private Snmp snmp;
    private CommunityTarget target;
    private ScheduledExecutorService scheduler;

    public PrinterMonitor(String printerIp) {
        // Port 161 is the standard SNMP agent port.
        this(printerIp, "public", 161);
    }

    public PrinterMonitor(String printerIp, String community, int port) {
        this.printerIp = printerIp;
        this.community = community;
        this.port = port;
    }

    public void init() throws IOException {
        DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping();
        snmp = new Snmp(transport);
        // listen starts the UDP transport, so the responses to the synchronous send calls reach
        // this session.
        transport.listen();

        // For example, IP a.b.c.d and port 161 give the address "udp:a.b.c.d/161".
        Address targetAddr = GenericAddress.parse("udp:" + printerIp + "/" + port);
        target = new CommunityTarget();
        target.setCommunity(new OctetString(community));
        target.setAddress(targetAddr);
        target.setRetries(2);
        target.setTimeout(1500);
        target.setVersion(SnmpConstants.version2c);

        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "PrinterMonitor-" + printerIp);
            // The thread is a daemon, so pending polls do not keep the JVM alive.
            t.setDaemon(true);
            return t;
        });
        System.out.println("[PrinterMonitor] 已连接到打印机：" + printerIp);
    }

    public void close() {
        // shutdownNow drops scheduled polls, so an unfinished wait never calls its onComplete
        // after close.
        if (scheduler != null) scheduler.shutdownNow();
        if (snmp != null) {
            try { snmp.close(); } catch (IOException e) { e.printStackTrace(); }
        }
    }

    /**
     * Returns null instead of throwing, so callers must treat null as "count unknown".
     */
    public Long getPageCount() {
        try {
            PDU pdu = new PDU();
            pdu.add(new VariableBinding(new OID(OID_PRINTER_LIFE_COUNT)));
            pdu.setType(PDU.GET);

            ResponseEvent event = snmp.send(pdu, target);
            // A timed-out synchronous send yields an event with no response, which maps to null
            // here.
            if (event == null || event.getResponse() == null) return null;
            PDU response = event.getResponse();
            if (response.getErrorStatus() != PDU.noError) return null;
            // get(0) is the single binding that was requested; any exception from the conversion
            // falls to the catch below and yields null.
            return response.get(0).getVariable().toLong();
        } catch (Exception e) {
            System.err.println("[PrinterMonitor] 查询页数失败: " + e.getMessage());
            return null;
        }
    }

    /**
     * Same request flow as getPageCount, but the value is read with toInt.
     */
    public Integer getPrinterStatus() {
        try {
            PDU pdu = new PDU();
            pdu.add(new VariableBinding(new OID(OID_PRINTER_STATUS)));
            pdu.setType(PDU.GET);

            ResponseEvent event = snmp.send(pdu, target);
            if (event == null || event.getResponse() == null) return null;
            PDU response = event.getResponse();
            if (response.getErrorStatus() != PDU.noError) return null;
            return response.get(0).getVariable().toInt();
        } catch (Exception e) {
            System.err.println("[PrinterMonitor] 查询状态失败: " + e.getMessage());
            return null;
        }
    }

    /**
     * 异步监控：从 baseline 起每 2 秒查一次页数，达到 expected 触发 onComplete；
     * 超过 timeoutSeconds 仍未达成也触发。
     */
    public void waitForPrintComplete(int expectedIncrease, Runnable onComplete, int timeoutSeconds) {
        // The baseline is read on the caller's thread and can block for about 4.5 s against a
        // silent printer.
        Long initialPageCount = getPageCount();
        if (initialPageCount == null) {
            System.err.println("[PrinterMonitor] 无法获取初始页数，跳过监控");
            // With no baseline, onComplete runs at once on the caller's thread, before this method
            // returns.
            onComplete.run();
            return;
        }
        System.out.println("[PrinterMonitor] 开始监控，当前页数=" + initialPageCount + "，预期增加=" + expectedIncrease);

        long startTime = System.currentTimeMillis();
        // For example, a baseline of 1000 with expectedIncrease 2 gives a target of 1002; any poll
        // that reads 1002 or more completes the wait.
        long targetCount = initialPageCount + expectedIncrease;

        // First run is immediate, then every 2 s. snmp.send blocks; with 2 retries of 1500 ms an
        // unresponsive printer takes about 3 × 1.5 = 4.5 s per query. Runs then follow back to
        // back on the single thread and never overlap. Each wait cancels only its own task, so the
        // scheduler stays open for the next wait; join() holds a first run until the task is known.
        CompletableFuture<ScheduledFuture<?>> task = new CompletableFuture<>();
        task.complete(scheduler.scheduleAtFixedRate(() -> {
            try {
                // The timeout is checked only when a run starts, so it can fire up to one slow
                // query late; multiplying by 1000L keeps large timeoutSeconds from overflowing
                // int.
                if (System.currentTimeMillis() - startTime > timeoutSeconds * 1000L) {
                    System.err.println("[PrinterMonitor] 监控超时（" + timeoutSeconds + "秒），停止监控");
                    task.join().cancel(false);
                    onComplete.run();
                    return;
                }
                Long currentCount = getPageCount();
                // A failed read only skips this tick; monitoring continues until a good read or
                // the timeout.
                if (currentCount == null) return;
                System.out.println("[PrinterMonitor] 当前页数=" + currentCount + "，目标=" + targetCount);
                if (currentCount >= targetCount) {
                    System.out.println("[PrinterMonitor] 打印完成检测到！页数从 " + initialPageCount + " → " + currentCount);
                    // cancel(false) stops future runs without interrupting this one; onComplete
                    // then runs on the scheduler thread and delays any other wait's polls while it
                    // works.
                    task.join().cancel(false);
                    onComplete.run();
                }
            } catch (Exception e) {
                // Catching here keeps the periodic task alive, because an exception escaping the
                // runnable would suppress all later runs; exceptions thrown by onComplete also
                // land here.
                System.err.println("[PrinterMonitor] 监控异常: " + e.getMessage());
            }
        }, 0, 2, TimeUnit.SECONDS));
    }

    /** 检查打印机连通性：页数或状态任一可取即视为连通 */
    public boolean testConnection() {
        // Both queries always run, even when the first succeeds, so a dead printer costs two full
        // timeouts.
        Long pageCount = getPageCount();
        Integer status = getPrinterStatus();
        System.out.println("[PrinterMonitor] 测试连接 - 页数=" + pageCount + ", 状态=" + status);
        return pageCount != null || status != null;
    }
}
