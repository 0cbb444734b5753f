package com.lorvetro.print;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** The stand-in queues of stubs/start, whose jobs land as files, and the tests' config file. */
public class StubPrinters {

    public static final String HP = "HP_LaserJet_Stub";
    public static final String TSC = "TSC_Label_Stub";
    private static final Path SPOOL = Paths.get(System.getenv().getOrDefault("PRINT_STUB_SPOOL", "/tmp/print-stubs"));

    /** Writes ./config/print.properties (the tests' working directory) and reloads it. */
    public static void config(String... lines) throws IOException {
        Path cfg = Paths.get("config/print.properties");
        Files.createDirectories(cfg.getParent());
        Files.write(cfg, Arrays.asList(lines));
        Printer.reload();
    }

    public static Set<Path> jobs(String queue) throws IOException {
        try (Stream<Path> s = Files.list(SPOOL.resolve(queue))) {
            return s.filter(p -> p.toString().endsWith(".prn")).collect(Collectors.toSet());
        }
    }

    /** The bytes of the one job that reaches the queue after the jobs in before, waiting up to 20 s. */
    public static byte[] awaitNewJob(String queue, Set<Path> before) throws Exception {
        for (int i = 0; i < 200; i++) {
            Set<Path> added = new HashSet<>(jobs(queue));
            added.removeAll(before);
            if (added.size() == 1) return Files.readAllBytes(added.iterator().next());
            if (added.size() > 1) throw new AssertionError("more than one job reached " + queue + ": " + added);
            Thread.sleep(100);
        }
        throw new AssertionError("no job reached " + queue);
    }
}
