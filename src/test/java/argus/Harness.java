/*
 * Sets up Argus for a test: start copies the shipped settings and help pages from the basedir
 * folder into the working folder, opens a Daemon on a free loopback port, and writes that port
 * into services.xml before constructing Argus. It then waits until ArgusNetDaemon.connected is
 * true. The static daemon field holds the Daemon of the latest start, so it is valid only after
 * start returns. The other static helpers poll for conditions and look up servers in the group
 * lists and buttons in Swing containers, and Agent answers UDP dings.
 */
package argus;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * Starts Argus as its main does, in the test's working folder, on the shipped settings, with the
 * daemon played on loopback by {@link Daemon}.
 */
class Harness {
  static Daemon daemon;

  static Argus start() throws Exception {
    // Paths.get throws NullPointerException if the basedir property is not set.
    Path root = Paths.get(System.getProperty("basedir"));
    // Removes any argus.xml left in the working folder so none is read in place of argus.xml.dist.
    Files.deleteIfExists(Paths.get("argus.xml"));
    // Files.copy does not create parent folders, so help must exist before the help pages are
    // copied.
    Files.createDirectories(Paths.get("help"));
    for (String f : new String[] {"argus.xml.dist", "help/index.html", "help/statuses.html"}) {
      Files.copy(root.resolve(f), Paths.get(f), StandardCopyOption.REPLACE_EXISTING);
    }
    daemon = new Daemon();
    // Every literal port="5999" becomes the daemon's ephemeral port; if the listener got 40123,
    // the text reads port="40123".
    Files.writeString(Paths.get("services.xml"), Files.readString(root.resolve("services.xml"))
        .replace("port=\"5999\"", "port=\"" + daemon.listener.getLocalPort() + "\""));
    Argus argus = new Argus();
    waitFor(() -> ArgusNetDaemon.connected, "connected to the daemon");
    return argus;
  }

  /**
   * Polls every 50 ms for up to 15 s and fails the test through assertTrue when time runs out. The
   * condition is tested before the deadline, so one that holds at the last poll still passes.
   */
  static void waitFor(BooleanSupplier cond, String what) {
    long end = System.currentTimeMillis() + 15000;
    while (!cond.getAsBoolean()) {
      assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
      try {
	Thread.sleep(50);
      } catch (InterruptedException e) {
	throw new RuntimeException(e);
      }
    }
  }

  static int ip(String host) throws IOException {
    byte[] b = InetAddress.getByName(host).getAddress();
    return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
  }

  /** The servers a group of the list shows, found by the group's name. */
  static Vector<Server> servers(Vector<ServerContainer> list, String group) {
    // Returns the first group with that name; any group that is not a DetailGroup is cast to
    // AlertGroup, and an unknown name gives null.
    for (ServerContainer c : list) {
      if (c.getName().equals(group)) {
	return c instanceof DetailGroup ? ((DetailGroup) c).servers : ((AlertGroup) c).servers;
      }
    }
    return null;
  }

  static Server server(Vector<ServerContainer> list, String group, String host, String service) {
    // The group must exist, since the result of servers is iterated directly.
    for (Server s : servers(list, group)) {
      if (s.hostName.equals(host) && s.myServiceCfg.name.equals(service)) {
	return s;
      }
    }
    return null;
  }

  /** The first button or menu item with this text below a container or menu. */
  static AbstractButton button(Container c, String text) {
    // A JMenu's items are reached through getMenuComponents, not getComponents.
    Component[] all = c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c.getComponents();
    for (Component k : all) {
      // The search is depth-first and tests a component before descending, so a submenu whose own
      // text matches is returned ahead of its items.
      if (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText())) {
	return (AbstractButton) k;
      }
      if (k instanceof Container) {
	AbstractButton b = button((Container) k, text);
	if (b != null) {
	  return b;
	}
      }
    }
    return null;
  }

  static JMenuItem item(JMenu menu, String text) {
    // Throws ClassCastException if the first match is a button that is not a menu item.
    return (JMenuItem) button(menu, text);
  }

  /** Plays the daemon: takes one client at a time and records its 16-byte commands. */
  static class Daemon {
    final ServerSocket listener;
    volatile Socket client;
    volatile int connections;
    /**
     * Vector's methods lock the list itself, so find's synchronized block keeps the serve thread
     * from adding while it iterates.
     */
    final List<int[]> commands = new Vector<int[]>();

    Daemon() throws IOException {
      // Port 0 lets the system pick a free port, with a backlog of 5.
      listener = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
      Thread t = new Thread(this::serve, "test daemon");
      t.setDaemon(true);
      t.start();
    }

    private void serve() {
      try {
	// Serves one client until its stream fails or ends with EOFException, then accepts the next;
	// later clients wait in the backlog.
	while (true) {
	  Socket s = listener.accept();
	  client = s;
	  // Only the serve thread writes client and connections; client is the latest accepted socket
	  // and is null until one connects.
	  connections++;
	  try {
	    DataInputStream in = new DataInputStream(s.getInputStream());
	    while (true) {
	      // A 16-byte frame: short cmd, short detail, an unused int, int address, short port, byte
	      // proxy char, one unused byte. Both readShort and readByte sign-extend, so a port above
	      // 32767 is recorded as negative.
	      int cmd = in.readShort();
	      int detail = in.readShort();
	      in.readInt();
	      int addr = in.readInt();
	      int port = in.readShort();
	      int pchar = in.readByte();
	      in.readByte();
	      commands.add(new int[] {cmd, detail, addr, port, pchar});
	    }
	  } catch (IOException e) {
	    // the client went away; take the next
	  }
	}
      } catch (IOException e) {
	// the listener was closed
      }
    }

    /** Waits for a command {cmd, detail, address, port, proxy char} that matches. */
    int[] await(Predicate<int[]> match, String what) {
      // Nothing removes entries from commands, so the second find returns the earliest match, the
      // same one the wait saw.
      waitFor(() -> find(match) != null, what);
      return find(match);
    }

    int[] find(Predicate<int[]> match) {
      synchronized (commands) {
	for (int[] c : commands) {
	  if (match.test(c)) {
	    return c;
	  }
	}
      }
      return null;
    }

    /** A status message as the daemon frames it. */
    static byte[] message(String host, int port, int pchar, char status, String text)
	throws IOException {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(b);
      // The length counts every byte after itself: 4 for time, 4 for address, 2 for port, 2 spare,
      // 1 proxy char, 1 status, then the text. For "up", that is 16, and 20 bytes in all.
      out.writeInt(12 + 2 + text.length());
      out.writeInt((int) (System.currentTimeMillis() / 1000));
      out.writeInt(ip(host));
      out.writeShort(port);
      out.writeShort(0);
      out.writeByte(pchar);
      out.writeByte(status);
      // writeBytes keeps only the low byte of each char, so text.length() equals the number of
      // bytes written.
      out.writeBytes(text);
      return b.toByteArray();
    }

    void write(byte[] bytes) throws IOException {
      // Throws NullPointerException if no client has connected yet.
      client.getOutputStream().write(bytes);
      client.getOutputStream().flush();
    }

    void send(String host, int port, char status, String text) throws IOException {
      // The status char goes out as its low byte, so '3' is sent as 0x33, with proxy char 0.
      write(message(host, port, 0, status, text));
    }
  }

  /** Plays a host's agent at address:port: records each ding and answers with a status. */
  static class Agent {
    final DatagramSocket sock;
    final List<String> dings = new Vector<String>();
    /**
     * Volatile so a change made by the test thread is used in later replies.
     */
    volatile char status = '0';

    Agent(String address, int port) throws IOException {
      sock = new DatagramSocket(new InetSocketAddress(address, port));
      Thread t = new Thread(() -> {
	try {
	  while (true) {
	    // Datagrams longer than 1024 bytes are cut to the buffer's size.
	    DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
	    sock.receive(p);
	    String ding = new String(p.getData(), 0, p.getLength());
	    dings.add(ding);
	    // A reply is a NUL byte, the status char, then "agent got " and the ding, encoded in the
	    // default charset.
	    byte[] reply = ("\0" + status + "agent got " + ding).getBytes();
	    sock.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
	  }
	} catch (IOException e) {
	  // closed
	}
      }, "test agent");
      t.setDaemon(true);
      t.start();
    }
  }
}
