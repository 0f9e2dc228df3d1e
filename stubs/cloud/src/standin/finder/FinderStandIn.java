/*
 * LAN finder stand-in: a plain local replacement for the UDP finder a panel answers on its LAN
 * (not any real device's code). It listens on UDP 55030 and answers every search datagram with one
 * panel: its MAC, hardware and software version, name and address, one "KEY=value" line each, in
 * the byte coding the app's LanScanFragment reads (each byte xor'ed with the app's finder key, then
 * inverted).
 *
 * The search goes to the limited broadcast 255.255.255.255. The tests' network namespace has only
 * a loopback interface and so no route for it; start() gives it one through lo (only where
 * `ip route get 255.255.255.255` fails, as it does in that namespace), so the broadcast reaches
 * this stand-in on this machine as it would reach a panel on a LAN.
 */
package standin.finder;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class FinderStandIn {
    public static final int PORT = 55030;
    public static final String MAC = "00:1d:94:0a:1b:2c";
    public static final String HW_VER = "HPGW-G";
    private static final String KEY = "A9er4n]Dsa[totn;himrroo/u&aecll]rhbLs.k,allguJ,aAibfxmaqScyd1/jn";
    private static DatagramSocket sSocket;

    /** Starts once per JVM; later calls do nothing. */
    public static synchronized void start() throws Exception {
        if (sSocket != null) {
            return;
        }
        try {
            if (new ProcessBuilder("ip", "route", "get", "255.255.255.255").start().waitFor() != 0) {
                new ProcessBuilder("ip", "route", "add", "255.255.255.255/32", "dev", "lo", "src", "127.0.0.1")
                        .inheritIO().start().waitFor();
            }
        } catch (java.io.IOException noIpCommand) {
            // a machine without iproute2 keeps its routes as they are
        }
        sSocket = new DatagramSocket(null);
        sSocket.setReuseAddress(true);
        sSocket.bind(new InetSocketAddress("0.0.0.0", PORT));
        Thread t = new Thread(FinderStandIn::answer, "finder-stand-in");
        t.setDaemon(true);
        t.start();
    }

    private static void answer() {
        byte[] buf = new byte[256];
        while (true) {
            try {
                DatagramPacket search = new DatagramPacket(buf, buf.length);
                sSocket.receive(search);
                String ip = "127.0.0.1";
                String text = "FINDER/1.0 200 OK\r\nMAC=" + MAC + "\r\nHW_VER=" + HW_VER + "\r\nSW_VER=0.0.2.23F\r\n"
                        + "NAME=Demo panel\r\nIP4=" + ip + "\r\n";
                byte[] plain = text.getBytes(StandardCharsets.US_ASCII);
                byte[] out = new byte[plain.length];
                for (int i = 0; i < plain.length; i++) {
                    out[i] = (byte) ~(plain[i] ^ KEY.charAt(i % KEY.length()));
                }
                sSocket.send(new DatagramPacket(out, out.length, search.getSocketAddress()));
            } catch (Exception e) {
                return;
            }
        }
    }

    private FinderStandIn() {
    }
}
