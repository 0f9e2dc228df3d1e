/*
 * Cloud stand-in, launcher for tests and scripts: starts CloudStandIn as a child JVM on the
 * caller's own class path and waits until it listens. Its output goes to
 * target/cloud-stand-in.log. close() stops it.
 *
 *   try (CloudStandInProcess cloud = CloudStandInProcess.start(new File("."))) { ... }
 */
package standin.cloud;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class CloudStandInProcess implements AutoCloseable {
    private final Process mProcess;

    private CloudStandInProcess(Process process) {
        mProcess = process;
    }

    /**
     * Starts the stand-in with the data file and TLS key under projectDir/stubs/cloud, on the
     * default ports (those of R.string.base_url and R.string.domain_address).
     */
    public static CloudStandInProcess start(File projectDir, String... extraArgs) throws IOException {
        File cloud = new File(projectDir, "stubs/cloud");
        List<String> cmd = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"),
                CloudStandIn.class.getName(),
                "--data", new File(cloud, "data/demo.json").getPath(),
                "--keystore", new File(cloud, "tls/standin.p12").getPath()));
        cmd.addAll(Arrays.asList(extraArgs));
        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.redirectErrorStream(true);
        Process process = pb.start();
        CloudStandInProcess me = new CloudStandInProcess(process);

        File logFile = new File(projectDir, "target/cloud-stand-in.log");
        logFile.getParentFile().mkdirs();
        Writer log = new FileWriter(logFile, StandardCharsets.UTF_8, true);
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        long deadline = System.currentTimeMillis() + 60_000;
        // readLine blocks: a stand-in that neither gets ready nor ends is stopped after the deadline
        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(60_000);
                process.destroyForcibly();
            } catch (InterruptedException ignored) {
            }
        }, "cloud-stand-in-watchdog");
        watchdog.setDaemon(true);
        watchdog.start();
        String line;
        boolean ready = false;
        while (System.currentTimeMillis() < deadline && (line = out.readLine()) != null) {
            log.write(line + "\n");
            if (line.startsWith("CLOUD-STAND-IN READY")) {
                ready = true;
                break;
            }
        }
        log.flush();
        watchdog.interrupt();
        if (!ready) {
            me.close();
            log.close();
            throw new IOException("cloud stand-in did not start, see " + logFile);
        }
        Thread drain = new Thread(() -> {
            try (Writer w = log) {
                String l;
                while ((l = out.readLine()) != null) {
                    w.write(l + "\n");
                    w.flush();
                }
            } catch (IOException ignored) {
            }
        }, "cloud-stand-in-log");
        drain.setDaemon(true);
        drain.start();
        Runtime.getRuntime().addShutdownHook(new Thread(me::close));
        return me;
    }

    @Override
    public void close() {
        mProcess.destroy();
        try {
            // the next test JVM starts its own stand-in on the same ports
            mProcess.waitFor(10, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
    }
}
