/*
 * Camera stand-in: a plain local replacement for an IP camera's own HTTP (not any real camera's
 * code). GET /get_image?mac=..&session_id=..&_=.. answers a JPEG it draws (the mac, a frame count);
 * the cloud stand-in's ipCam/video reply gives its address as ipcam_url. Started with the cloud
 * stand-in (CloudStandIn.main), plain HTTP on 127.0.0.1:18445.
 */
package standin.camera;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpServer;

public final class CameraStandIn {
    public static final int PORT = 18445;
    private static final AtomicInteger FRAMES = new AtomicInteger();

    public static void start(String host) throws Exception {
        HttpServer server = null;
        // the stand-in of an earlier test JVM may still be shutting down: wait for the port
        for (int i = 0; server == null; i++) {
            try {
                server = HttpServer.create(new InetSocketAddress(host, PORT), 20);
            } catch (java.net.BindException e) {
                if (i >= 150) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        server.createContext("/get_image", ex -> {
            String q = ex.getRequestURI().getRawQuery();
            String mac = q != null && q.startsWith("mac=") ? q.substring(4).split("&")[0] : "?";
            BufferedImage img = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(40, 90, 60));
            g.fillRect(0, 0, 320, 180);
            g.setColor(Color.WHITE);
            g.drawString("camera " + mac + " frame " + FRAMES.incrementAndGet(), 12, 90);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "jpg", out);
            ex.getResponseHeaders().set("Content-Type", "image/jpeg");
            ex.sendResponseHeaders(200, out.size());
            try (OutputStream os = ex.getResponseBody()) {
                out.writeTo(os);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private CameraStandIn() {
    }
}
