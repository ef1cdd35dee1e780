package devicesink;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stands in for the devices the app sends raw bytes to over TCP, on this machine's loopback:
 * network receipt and kitchen printers (port 9100, ESC/POS), the PInventory server (1122) and the
 * PDisplay pole display (6666). JDK only:
 *
 *     java stubs/device-sink/devicesink/DeviceSink.java [--address 127.0.0.1,127.0.0.2] [--ports 9100,1122,6666] [--dir D]
 *     java stubs/device-sink/devicesink/DeviceSink.java --show capture.bin
 *
 * Each connection is one capture: its bytes are read to the end and kept, with the address and
 * port it came in on (printers on one host are told apart by their loopback address); nothing is
 * ever answered, as none of these devices answers the app. text() shows an ESC/POS capture as
 * the paper would read (GB18030), with [cut], [drawer] and [image] where the printer would cut,
 * kick the drawer or print a raster image. With --dir each capture is also written to a file,
 * and --show prints such a file as text.
 */
public class DeviceSink {

    public static final int PRINTER = 9100, PINVENTORY = 1122, PDISPLAY = 6666;

    /** The bytes of one connection, and the local address and port that took it. */
    public static final class Capture {
        public final String address;
        public final int port;
        public final byte[] bytes;

        Capture(String address, int port, byte[] bytes) {
            this.address = address;
            this.port = port;
            this.bytes = bytes;
        }

        /** A printer's bytes as text(); those of PInventory and the pole display as the app wrote them (UTF-8). */
        public String text() {
            return port == PRINTER ? DeviceSink.text(bytes) : new String(bytes, StandardCharsets.UTF_8);
        }
    }

    private final List<ServerSocket> listeners = new ArrayList<>();
    private final List<Capture> captures = new ArrayList<>();
    private final Path dir;
    // main() shows each capture on the console; the tests read captures() instead.
    boolean log = false;

    /** Listens on each port of each address; a port already taken throws java.net.BindException. */
    public DeviceSink(List<String> addresses, int[] ports, Path dir) throws IOException {
        this.dir = dir;
        try {
            for (String address : addresses) {
                for (int port : ports) {
                    ServerSocket listener = new ServerSocket();
                    listeners.add(listener);
                    listener.bind(new InetSocketAddress(InetAddress.getByName(address), port), 50);
                }
            }
        } catch (IOException e) {
            stop();
            throw e;
        }
    }

    public void start() {
        for (ServerSocket listener : listeners) {
            Thread accept = new Thread(() -> accept(listener), "device-sink " + listener.getLocalSocketAddress());
            accept.setDaemon(true);
            accept.start();
        }
    }

    public void stop() {
        for (ServerSocket listener : listeners) {
            try {
                listener.close();
            } catch (IOException ignored) {
                // closing is all that is asked of it
            }
        }
    }

    /** The captures so far of a port, on every address. */
    public List<Capture> captures(int port) {
        return captures(null, port);
    }

    /** Waits up to timeout_ms until a port has count captures, on every address. */
    public List<Capture> await(int port, int count, long timeout_ms) throws InterruptedException {
        return await(null, port, count, timeout_ms);
    }

    /** The captures so far of a port on an address (null: on any), in the order their connections ended. */
    public synchronized List<Capture> captures(String address, int port) {
        List<Capture> found = new ArrayList<>();
        for (Capture capture : captures) {
            if (capture.port == port && (address == null || capture.address.equals(address))) {
                found.add(capture);
            }
        }
        return found;
    }

    /** Waits up to timeout_ms until a port on an address (null: on any) has count captures, and returns those it has then. */
    public synchronized List<Capture> await(String address, int port, int count, long timeout_ms) throws InterruptedException {
        long end = System.currentTimeMillis() + timeout_ms;
        while (captures(address, port).size() < count && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return captures(address, port);
    }

    private void accept(ServerSocket listener) {
        while (!listener.isClosed()) {
            try {
                Socket connection = listener.accept();
                Thread read = new Thread(() -> read(connection), "device-sink connection");
                read.setDaemon(true);
                read.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void read(Socket connection) {
        String address = connection.getLocalAddress().getHostAddress();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (Socket c = connection; InputStream in = c.getInputStream()) {
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
        } catch (IOException e) {
            // a reset connection keeps what came before it
        }
        Capture capture = new Capture(address, connection.getLocalPort(), bytes.toByteArray());
        int number;
        synchronized (this) {
            captures.add(capture);
            number = captures.size();
            notifyAll();
        }
        if (dir != null) {
            try {
                Files.write(dir.resolve(number + "-" + capture.address + "-" + capture.port + ".bin"), capture.bytes);
            } catch (IOException e) {
                System.err.println("cannot write capture " + number + ": " + e);
            }
        }
        if (log) {
            System.out.println("=== " + number + ": " + capture.bytes.length + " bytes on " + capture.address + ":" + capture.port + "\n" + capture.text());
        }
    }

    /**
     * An ESC/POS capture as text: the printing commands of the app's vocabulary are left out
     * (ESC @, ESC a/!/r/E/-/d n, GS !/V, ESC p, GS v 0 with its image), the cut, the drawer kick
     * and an image are shown as [cut], [drawer] and [image], NUL and other control bytes but the
     * line feed are dropped, and the rest is read as GB18030.
     */
    public static String text(byte[] bytes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < bytes.length) {
            int b = bytes[i] & 0xFF;
            int next = i + 1 < bytes.length ? bytes[i + 1] & 0xFF : -1;
            if (b == 0x1B && next == '@') {
                i += 2;
            } else if (b == 0x1B && next == 'p') {
                mark(out, "[drawer]");
                i += 5;
            } else if (b == 0x1B && next >= 0) {
                i += 3;
            } else if (b == 0x1D && next == 'V') {
                int m = i + 2 < bytes.length ? bytes[i + 2] & 0xFF : 0;
                mark(out, "[cut]");
                i += m == 65 || m == 66 ? 4 : 3;
            } else if (b == 0x1D && next == 'v' && i + 7 < bytes.length) {
                int width = (bytes[i + 4] & 0xFF) + 256 * (bytes[i + 5] & 0xFF);
                int height = (bytes[i + 6] & 0xFF) + 256 * (bytes[i + 7] & 0xFF);
                mark(out, "[image]");
                i += 8 + width * height;
            } else if (b == 0x1D && next >= 0) {
                i += 3;
            } else {
                if (b == '\n' || b >= 0x20) {
                    out.write(b);
                }
                i++;
            }
        }
        return new String(out.toByteArray(), Charset.forName("GB18030"));
    }

    private static void mark(ByteArrayOutputStream out, String mark) {
        byte[] text = (mark + "\n").getBytes(StandardCharsets.US_ASCII);
        out.write(text, 0, text.length);
    }

    public static void main(String[] args) throws IOException {
        List<String> addresses = Arrays.asList("127.0.0.1");
        int[] ports = {PRINTER, PINVENTORY, PDISPLAY};
        Path dir = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--address": addresses = Arrays.asList(args[i + 1].split(",")); break;
                case "--ports": ports = Arrays.stream(args[i + 1].split(",")).mapToInt(Integer::parseInt).toArray(); break;
                case "--dir": dir = Files.createDirectories(Paths.get(args[i + 1])); break;
                case "--show": System.out.print(text(Files.readAllBytes(Paths.get(args[i + 1])))); return;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        DeviceSink sink = new DeviceSink(addresses, ports, dir);
        sink.log = true;
        sink.start();
        System.out.println("device sink on " + addresses + ", ports " + Arrays.toString(ports));
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            sink.stop();
        }
    }
}
