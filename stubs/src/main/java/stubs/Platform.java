/*
 * Stand-in host: a third-party platform that speaks JT/T 808-2013 over TCP and admits only
 * authenticated terminals. It reads frames with its own code, prints what it receives and sends,
 * and answers:
 *   0x0100 register -> 0x8100: the request's serial, result 0, an auth code made for that mobile
 *   0x0102 auth     -> 0x8001: result 0 when the code is the one given to that mobile, else 1
 *   any other ID    -> 0x8001: result 0 from an authenticated mobile, else 1
 * Usage: Platform <port>
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.HexFormat;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class Platform {

    private static final int TAG = 0x7E;
    private static final int ESCAPE = 0x7D;
    private static final Charset GBK = Charset.forName("GBK");
    private static final HexFormat HEX = HexFormat.of();
    private static final Map<String, String> CODES = new ConcurrentHashMap<>();
    private static final Set<String> AUTHENTICATED = ConcurrentHashMap.newKeySet();
    private static final AtomicInteger SERIAL = new AtomicInteger();
    private static final Random RANDOM = new Random();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        try (ServerSocket server = new ServerSocket(port)) {
            System.out.println("platform listening on port " + port);
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> serve(socket)).start();
            }
        }
    }

    private static void serve(Socket socket) {
        System.out.println("connected: " + socket.getRemoteSocketAddress());
        try (socket; InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream()) {
            ByteArrayOutputStream frame = null;
            int value;
            while ((value = in.read()) != -1) {
                if (value != TAG) {
                    if (frame != null) {
                        frame.write(value);
                    }
                } else if (frame == null || frame.size() == 0) {
                    frame = new ByteArrayOutputStream();
                } else {
                    byte[] reply = answer(frame.toByteArray());
                    if (reply != null) {
                        out.write(reply);
                        out.flush();
                    }
                    frame = null;
                }
            }
        } catch (IOException e) {
            System.out.println("link error: " + e.getMessage());
        }
        System.out.println("disconnected: " + socket.getRemoteSocketAddress());
    }

    /**
     * @param escaped what stood between the two tags
     * @return the framed reply, or null for a frame that fails
     */
    private static byte[] answer(byte[] escaped) {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        for (int i = 0; i < escaped.length; i++) {
            int value = escaped[i] & 0xFF;
            if (value == ESCAPE) {
                int next = ++i < escaped.length ? escaped[i] : -1;
                if (next != 0x01 && next != 0x02) {
                    System.out.println("<- bad escape: " + HEX.formatHex(escaped));
                    return null;
                }
                value = next == 0x02 ? TAG : ESCAPE;
            }
            plain.write(value);
        }
        byte[] data = plain.toByteArray();
        byte check = 0;
        for (int i = 0; i < data.length - 1; i++) {
            check ^= data[i];
        }
        // Any frame of at least 13 unescaped bytes with a matching XOR is accepted. The body
        // length held in the low ten bits of the attributes is never compared with the bytes that
        // arrived, whereas JT/T 808 puts the body's byte count there.
        if (data.length < 13 || check != data[data.length - 1]) {
            System.out.println("<- bad frame (length or check code): " + HEX.formatHex(escaped));
            return null;
        }
        ByteBuffer buf = ByteBuffer.wrap(data, 0, data.length - 1);
        int id = buf.getShort() & 0xFFFF;
        int attributes = buf.getShort() & 0xFFFF;
        byte[] mobileBcd = new byte[6];
        buf.get(mobileBcd);
        String mobile = HEX.formatHex(mobileBcd);
        int serial = buf.getShort() & 0xFFFF;
        // Only bit 13 of the attributes is read here. A split message just loses its 4-byte
        // package item, and each package is answered on its own without being joined. The
        // encryption bits 10 to 12, which JT/T 808 uses to flag an RSA-encrypted body, are
        // ignored, so the body is always read as plain bytes.
        if ((attributes & 0x2000) != 0) {
            buf.position(buf.position() + 4);
        }
        byte[] body = new byte[buf.remaining()];
        buf.get(body);
        System.out.printf("<- %04x mobile %s serial %d body %s%n", id, mobile, serial, HEX.formatHex(body));

        ByteBuffer reply = ByteBuffer.allocate(64);
        reply.putShort((short) serial);
        switch (id) {
            case 0x0100 -> {
                String code = Integer.toString(100000 + RANDOM.nextInt(900000));
                CODES.put(mobile, code);
                reply.put((byte) 0).put(code.getBytes(GBK));
                return frame(0x8100, mobileBcd, reply);
            }
            case 0x0102 -> {
                boolean known = new String(body, GBK).equals(CODES.get(mobile));
                if (known) {
                    AUTHENTICATED.add(mobile);
                }
                reply.putShort((short) id).put((byte) (known ? 0 : 1));
            }
            default -> reply.putShort((short) id).put((byte) (AUTHENTICATED.contains(mobile) ? 0 : 1));
        }
        return frame(0x8001, mobileBcd, reply);
    }

    private static byte[] frame(int id, byte[] mobileBcd, ByteBuffer body) {
        body.flip();
        int serial = SERIAL.incrementAndGet() & 0xFFFF;
        ByteBuffer data = ByteBuffer.allocate(12 + body.remaining());
        data.putShort((short) id).putShort((short) body.remaining()).put(mobileBcd).putShort((short) serial);
        System.out.printf("-> %04x mobile %s serial %d body %s%n", id, HEX.formatHex(mobileBcd), serial,
                HEX.formatHex(body.array(), 0, body.limit()));
        data.put(body);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(TAG);
        byte check = 0;
        for (byte value : data.array()) {
            check ^= value;
            escape(out, value);
        }
        escape(out, check);
        out.write(TAG);
        return out.toByteArray();
    }

    private static void escape(ByteArrayOutputStream out, byte value) {
        if ((value & 0xFF) == TAG || (value & 0xFF) == ESCAPE) {
            out.write(ESCAPE);
            out.write((value & 0xFF) == TAG ? 0x02 : 0x01);
        } else {
            out.write(value);
        }
    }
}
