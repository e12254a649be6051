/*
 * Stand-in for the monitoring daemon (Argusd) and for the watched hosts' agents, so that Argus can
 * be tried on one machine. It watches nothing itself: the only statuses it sends are those typed
 * on its standard input.
 *
 *   java stubs/Argusd.java PORT [ADDRESS:PORT ...]
 *
 * - TCP on 127.0.0.1:PORT takes any number of Argus clients and prints each 16-byte command they
 *   send (0 add, 1 delete, 3 acknowledge).
 * - A line "HOST PORT STATUS TEXT" on standard input keeps STATUS and TEXT as the latest for that
 *   target and sends them to every client that has added it. STATUS is one character: 0-9, A (not
 *   responding) or B (out of service); "\n" in TEXT is a newline.
 * - Each ADDRESS:PORT answers dings (datagrams) there as that host's agent, with the latest status
 *   it holds for that target, else 0.
 */

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One thread accepts clients and starts one thread per connection, one more reads statuses from
 * standard input, and one thread runs per agent address. Every read or write of latest, of clients
 * and of each client's added map happens while the clients lock is held. So a client that adds a
 * target either gets that target's stored status at once, or is already listed when a new status
 * line is sent out.
 */
public class Argusd {

    /** Latest status per target "address:port": { status character, text }. */
    static final Map<String, String[]> latest = new HashMap<>();
    static final List<Client> clients = new ArrayList<>();

    static class Client {
        final DataOutputStream out;
        final Map<String, Byte> added = new HashMap<>(); // target -> proxy char

        Client(Socket s) throws IOException {
            out = new DataOutputStream(s.getOutputStream());
        }
    }

    public static void main(String[] args) throws Exception {
        ServerSocket listener = new ServerSocket(Integer.parseInt(args[0]), 50,
                InetAddress.getLoopbackAddress());
        for (int i = 1; i < args.length; i++) {
            startAgent(args[i]);
        }
        new Thread(Argusd::readStatuses).start();
        System.out.println("daemon stand-in listening on " + listener.getLocalSocketAddress());
        while (true) {
            Socket s = listener.accept();
            new Thread(() -> serve(s)).start();
        }
    }

    /** A status character as the client's reader decodes it. */
    static int decode(char c) {
        if (c == 'A' || c == 'a') return 10;
        if (c == 'B' || c == 'b') return 11;
        return c - '0';
    }

    static String target(InetAddress addr, int port) {
        return addr.getHostAddress() + ":" + port;
    }

    static void serve(Socket s) {
        Client c = null;
        try {
            c = new Client(s);
            synchronized (clients) {
                clients.add(c);
            }
            System.out.println("client " + s.getRemoteSocketAddress() + " connected");
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                short cmd = in.readShort();
                short detail = in.readShort();
                short cycle = in.readShort();
                short timeout = in.readShort();
                byte[] addr = new byte[4];
                in.readFully(addr);
                int port = in.readUnsignedShort();
                byte pchar = in.readByte();
                in.readByte();
                String target = target(InetAddress.getByAddress(addr), port);
                synchronized (clients) {
                    if (cmd == 0) {
                        System.out.println("add " + target + " char " + pchar + " detail " + detail
                                + " cycle " + cycle + " timeout " + timeout);
                        c.added.put(target, pchar);
                        String[] st = latest.get(target);
                        if (st != null) {
                            send(c, target, st);
                        }
                    } else if (cmd == 1) {
                        System.out.println("delete " + target + " char " + pchar);
                        c.added.remove(target);
                    } else if (cmd == 3) {
                        System.out.println("ack " + target + " char " + pchar + " status " + detail);
                    } else {
                        System.out.println("unknown command " + cmd + " for " + target);
                    }
                }
            }
        } catch (IOException e) {
            System.out.println("client " + s.getRemoteSocketAddress() + " gone: " + e);
        }
        synchronized (clients) {
            clients.remove(c);
        }
    }

    /** Sends one status message: int n, int time, int address, short port, short spare, body. */
    static void send(Client c, String target, String[] st) throws IOException {
        int colon = target.lastIndexOf(':');
        byte[] text = st[1].getBytes();
        DataOutputStream o = c.out;
        o.writeInt(12 + 2 + text.length);
        o.writeInt((int) (System.currentTimeMillis() / 1000));
        o.write(InetAddress.getByName(target.substring(0, colon)).getAddress());
        o.writeShort(Integer.parseInt(target.substring(colon + 1)));
        o.writeShort(0);
        o.writeByte(c.added.get(target));
        o.writeByte(st[0].charAt(0));
        o.write(text);
        o.flush();
    }

    static void readStatuses() {
        BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
        try {
            String line;
            while ((line = r.readLine()) != null) {
                if (line.isBlank()) {
                    continue;
                }
                try {
                    String[] f = line.trim().split("\\s+", 4);
                    if (f.length < 3 || f[2].length() != 1) {
                        throw new IllegalArgumentException("want HOST PORT STATUS TEXT");
                    }
                    int status = decode(f[2].charAt(0));
                    if (status < 0 || status > 12) {
                        throw new IllegalArgumentException("status is 0-9, A or B");
                    }
                    int port = Integer.parseInt(f[1]);
                    if (port < 1 || port > 65535) {
                        throw new IllegalArgumentException("port out of range");
                    }
                    String target = target(InetAddress.getByName(f[0]), port);
                    String[] st = { f[2], f.length > 3 ? f[3].replace("\\n", "\n") : "" };
                    int sent = 0;
                    synchronized (clients) {
                        latest.put(target, st);
                        for (Client c : clients) {
                            if (c.added.containsKey(target)) {
                                try {
                                    send(c, target, st);
                                    sent++;
                                } catch (IOException e) {
                                    System.out.println("send failed: " + e);
                                }
                            }
                        }
                    }
                    System.out.println("status " + st[0] + " for " + target + " sent to " + sent
                            + " client(s)");
                } catch (Exception e) {
                    System.out.println("refused \"" + line + "\": " + e.getMessage());
                }
            }
        } catch (IOException e) {
            System.out.println("standard input: " + e);
        }
        System.out.println("end of input; still serving");
    }

    static void startAgent(String spec) throws IOException {
        int colon = spec.lastIndexOf(':');
        InetAddress addr = InetAddress.getByName(spec.substring(0, colon));
        int port = Integer.parseInt(spec.substring(colon + 1));
        DatagramSocket sock = new DatagramSocket(new InetSocketAddress(addr, port));
        String target = target(addr, port);
        System.out.println("agent for " + target);
        new Thread(() -> {
            byte[] buf = new byte[8192];
            while (true) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    sock.receive(p);
                    String ding = new String(p.getData(), 0, p.getLength());
                    String[] st;
                    synchronized (clients) {
                        st = latest.get(target);
                    }
                    int status = st == null ? 0 : decode(st[0].charAt(0));
                    byte[] text = ("agent " + target + " got ding \"" + ding + "\"").getBytes();
                    byte[] reply = new byte[2 + text.length];
                    reply[0] = 0;
                    reply[1] = (byte) ('0' + status);
                    System.arraycopy(text, 0, reply, 2, text.length);
                    sock.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                    System.out.println("agent " + target + ": ding \"" + ding
                            + "\" answered with status " + status);
                } catch (IOException e) {
                    System.out.println("agent " + target + ": " + e);
                }
            }
        }).start();
    }
}
