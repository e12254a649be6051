package argus;

import static argus.Harness.daemon;
import static argus.Harness.ip;
import static argus.Harness.server;
import static argus.Harness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The program on the shipped settings, with the daemon and an agent played on loopback: the
 * connection, status messages and what they show.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ArgusTest {
  static Argus argus;
  static Harness.Agent agent;

  /**
   * The agent and the program are shared by every test in the class, so each test starts where the
   * one before it stopped.
   */
  @BeforeAll
  static void start() throws Exception {
    agent = new Harness.Agent("127.0.0.1", 7001);
    argus = Harness.start();
  }

  /**
   * Finds a detail server by group name, host and service. The alert helper passes the group name
   * as the service too, so it finds servers only in service groups.
   */
  static Server detail(String group, String host, String service) {
    return server(Argus.detailList, group, host, service);
  }

  static Server alert(String group, String host) {
    return server(Argus.alertList, group, host, group);
  }

  /**
   * Column 0 of the alert table holds the level as text.
   */
  static String level(int row) {
    return (String) argus.alertTable.getValueAt(row, 0);
  }

  /**
   * Hands a single click at p straight to the component's listeners, not through the event queue,
   * so it has been handled by the time this returns.
   */
  static void click(java.awt.Component c, Point p) {
    c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, 0, p.x, p.y, 1, false));
  }

  @Test
  @Order(1)
  void startsConnectedAndAddsEveryShownServer() {
    // The shipped settings show 3 detail groups and 2 alert groups, 9 servers in all. Each of them
    // must have sent an add, code 0, with its own address and port.
    waitFor(() -> Argus.statusLine.getText().equals("Connected to localhost | 3 detail | 2 alert | "),
	    "status line, now " + Argus.statusLine.getText());
    assertEquals(9, Argus.serverList.size());
    for (Server s : Argus.serverList) {
      daemon.await(c -> c[0] == 0 && c[2] == s.iaddr && c[3] == s.port, "add for " + s.hostName);
    }
  }

  @Test
  @Order(2)
  void statusGoesToEveryServerWithThatAddressAndPortAndIsAcknowledged() throws Exception {
    daemon.send("127.0.0.1", 7001, '3', "busy");
    Server[] hit = {detail("web", "localhost", "web"), detail("localhost", "localhost", "web"),
		    alert("web", "localhost")};
    for (Server s : hit) {
      waitFor(() -> s.status == 3 && "busy".equals(s.msg_text), s.container.getName());
    }
    // Servers at another address or another port must keep status 14.
    assertEquals(14, detail("web", "127.0.0.2", "web").status);
    assertEquals(14, detail("localhost", "localhost", "mail").status);
    int addr = ip("127.0.0.1");
    // The program acknowledges with code 3, the status 3, the address, the port and proxy char 0.
    daemon.await(c -> Arrays.equals(c, new int[] {3, 3, addr, 7001, 0}), "acknowledgement");
    // below AlertShowsLevel 5: no row
    assertEquals(0, argus.alertTable.getRowCount());
  }

  @Test
  @Order(3)
  void detailButtonsTakeTheStatusColourAndPopTheirServer() throws Exception {
    Server far = detail("web", "127.0.0.2", "web");
    // Level 7 falls in the range 5 to 10 that DetailGroup.msgHandler pops for, and
    // detailAlertPopsup is on, so the window opens by itself without a click.
    daemon.send("127.0.0.2", 7001, '7', "slow");
    waitFor(() -> far.popd, "level 7 pops the window with DetailAlertPopsup on");
    assertEquals(StatusColors.bg(7), far.btn.getBackground());
    assertEquals(StatusColors.fg(7), far.btn.getForeground());

    // A click runs the button's create action. The window opens at the row's screen x plus the
    // button's x within the row, the offset that DetailGroup.doLayout records.
    Server mail = detail("mail", "localhost", "mail");
    mail.btn.doClick();
    assertTrue(mail.pop_frame.isShowing());
    assertEquals("Argus:mail:mail", mail.pop_frame.getTitle());
    Point row = ((DetailGroup) mail.container).getLocationOnScreen();
    assertEquals(row.x + mail.btn.getX(), mail.pop_frame.getX());

    // Back below 5 closes a window that popped by itself, not one opened by a click.
    daemon.send("127.0.0.2", 7001, '1', "fine");
    daemon.send("127.0.0.1", 7002, '0', "fine");
    waitFor(() -> !far.popd, "popup closed");
    int addr = ip("127.0.0.1");
    // The acknowledgement of the 0 shows that mail's message was handled before popd is checked.
    daemon.await(c -> Arrays.equals(c, new int[] {3, 0, addr, 7002, 0}), "mail handled");
    assertTrue(mail.popd);
    // Clicking the button of a window that is already open leaves it open.
    mail.btn.doClick();
    assertTrue(mail.popd);
  }

  @Test
  @Order(4)
  void alertTableShowsSortsAndOpensServers() throws Exception {
    // Levels 9 and 6, and a B that the table shows as Out of Service. It is listed because
    // alertShowDown is on in the shipped settings.
    daemon.send("127.0.0.1", 7001, '9', "very slow\nsee log");
    daemon.send("127.0.0.2", 7001, '6', "slow");
    daemon.send("127.0.0.1", 7002, 'B', "maintenance");
    waitFor(() -> argus.alertTable.getRowCount() == 3, "three rows");
    // level first, higher first, out of service last
    waitFor(() -> "9".equals(level(0)), "sorted rows");
    assertEquals("6", level(1));
    assertEquals("Out of Service", level(2));
    // The service cell is bold HTML. The message cell joins the lines with a space, while its
    // tooltip keeps them as HTML line breaks.
    assertEquals("<html><b>web</b></html>", argus.alertTable.getValueAt(0, 1));
    assertEquals("very slow see log", argus.alertTable.getValueAt(0, 3));
    Rectangle cell = argus.alertTable.getCellRect(0, 3, true);
    Point p = new Point(cell.x + 5, cell.y + 5);
    assertEquals("<html>very slow<br>see log</html>", argus.alertTable.getToolTipText(
	new MouseEvent(argus.alertTable, MouseEvent.MOUSE_MOVED, 0, 0, p.x, p.y, 0, false)));

    // A click on a cell opens that server's window as a clicked one.
    Server top = AlertTable.alertServers.get(0);
    // The level 9 row popped its window on arrival, and a click on one of the row's cells then
    // marks the window as clicked.
    assertTrue(top.popd, "level 9 pops the window with AlertAlertPopsup on");
    click(argus.alertTable, p);
    assertTrue(top.popd && top.pclicked);

    // A click on the Host header sorts by host first.
    JTableHeader header = argus.alertTable.getTableHeader();
    Rectangle host = header.getHeaderRect(2);
    click(header, new Point(host.x + 5, host.y + 5));
    assertEquals("127.0.0.2", argus.alertTable.getValueAt(0, 2));
    assertEquals("9", level(1));
    // Puts back the default key order of level, service, host and message, so later tests see rows
    // in that order.
    AlertTable.sortCol = new int[] {0, 1, 2, 3};

    // Out of service is listed only with AlertShowDown.
    ArgusConfig.alertShowDown = 0;
    // Argus.setAlerts rebuilds the rows after each change of the flag, and the Out of Service row
    // goes and comes back with it.
    Argus.setAlerts();
    assertEquals(2, argus.alertTable.getRowCount());
    ArgusConfig.alertShowDown = 1;
    Argus.setAlerts();
    assertEquals(3, argus.alertTable.getRowCount());
  }

  @Test
  @Order(5)
  void readerSkipsBadLengthsDecodesLettersAndJoinsSplitMessages() throws Exception {
    Server mail = alert("mail", "localhost");
    byte[] bad = new byte[4 + 12 + 1];
    bad[3] = 13; // a body of one byte, shorter than proxy char and status
    // The reader must skip this frame and still read the message written after it.
    daemon.write(bad);
    // Lower-case status letters are accepted as well: a gives 10 and b gives 11.
    daemon.send("127.0.0.1", 7002, 'a', "not responding");
    waitFor(() -> mail.status == 10, "status A");
    daemon.send("127.0.0.1", 7002, 'b', "out");
    waitFor(() -> mail.status == 11, "status B");

    // The message is written in two pieces with a pause between them. The reader must keep the
    // first 20 bytes and finish the status from the rest.
    byte[] m = Harness.Daemon.message("127.0.0.1", 7002, 0, '8', "a message split in two");
    daemon.write(Arrays.copyOf(m, 20));
    Thread.sleep(300);
    daemon.write(Arrays.copyOfRange(m, 20, m.length));
    waitFor(() -> mail.status == 8, "split message");
    assertEquals("a message split in two", mail.msg_text);
  }

  @Test
  @Order(6)
  void popupSendsDingsShowsHelpCopiesTextAndCloses() throws Exception {
    // Check sends a ding to the agent, whose reply goes straight to the program's datagram socket
    // and not through the daemon. The window then shows Recv, the receive time in seconds
    // formatted as hh:mm:ss, and the status in brackets.
    Server s = detail("web", "localhost", "web");
    s.btn.doClick();
    agent.status = '8';
    long before = System.currentTimeMillis() / 1000;
    Harness.button(s.pop_frame, "Check").doClick();
    waitFor(() -> s.pop_statusmsg.getText().endsWith("(8)"), "the agent's reply");
    // The agent records ding s and replies with the text agent got s.
    assertEquals("s", agent.dings.get(0));
    assertEquals("agent got s", s.msg_text);
    assertTrue(s.msg_time >= before && s.msg_time <= System.currentTimeMillis() / 1000);
    assertEquals("Recv " + new SimpleDateFormat("hh:mm:ss").format(new Date(s.msg_time * 1000))
		 + " (8)", s.pop_statusmsg.getText());

    // a reply too short to read leaves the receiver taking the next one
    byte[] shortReply = {0};
    // Sends a one-byte datagram to the program's receiving port. The next Check must still get its
    // reply through.
    agent.sock.send(new DatagramPacket(shortReply, 1, InetAddress.getLoopbackAddress(),
				       Argus.netDG.dgSock.getLocalPort()));
    agent.status = '6';
    Harness.button(s.pop_frame, "Check").doClick();
    waitFor(() -> s.pop_statusmsg.getText().endsWith("(6)"), "the reply after a short one");

    // Restart is a ding configured for the web service, and the agent sees it as restart.
    Harness.button(s.pop_frame, "Restart").doClick();
    waitFor(() -> agent.dings.contains("restart"), "the Restart ding");

    // on the event thread, as a user's click comes, so the page loads after the window is built
    SwingUtilities.invokeAndWait(() -> Harness.button(s.pop_frame, "Help").doClick());
    // The help window holds a scroll pane around an editor pane. Its page is the help index, with
    // an anchor of service and host joined by a dot.
    JEditorPane page = (JEditorPane) ((JScrollPane) s.helpwindow.getContentPane())
      .getViewport().getView();
    assertTrue(page.getPage().toString().endsWith("help/index.html#web.localhost"));
    waitFor(() -> page.getText().contains("Argus help"), "help page");

    // Selecting characters 6 to 9 of the window text, which are got, and then releasing the mouse
    // copies the selection to the system clipboard.
    s.pop_pane.select(6, 9);
    s.pop_pane.dispatchEvent(new MouseEvent(s.pop_pane, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1,
					    false));
    assertEquals("got", Toolkit.getDefaultToolkit().getSystemClipboard()
		 .getData(DataFlavor.stringFlavor));

    // Done must close and dispose the window, and then send the daemon a command that reads 0, 0,
    // the address, 7001 and 0.
    int addr = ip("127.0.0.1");
    int sent = daemon.commands.size();
    Harness.button(s.pop_frame, "Done").doClick();
    assertFalse(s.popd);
    assertFalse(s.pop_frame.isDisplayable());
    waitFor(() -> daemon.commands.size() > sent, "detail off");
    assertTrue(Arrays.equals(daemon.commands.get(sent), new int[] {0, 0, addr, 7001, 0}));

    // Closing the window from its title bar does the same as Done.
    s.btn.doClick();
    s.pop_frame.dispatchEvent(new WindowEvent(s.pop_frame, WindowEvent.WINDOW_CLOSING));
    assertFalse(s.popd);
    assertFalse(s.pop_frame.isDisplayable());
  }

  @Test
  @Order(7)
  void lostConnectionIsNoticedAndRetried() throws Exception {
    // Twice, so the second round also meets what the first one left behind. The daemon thread
    // looks every 5 seconds, so every detail server is added again within 8.
    for (int round = 0; round < 2; round++) {
      // Each round closes the daemon's client socket. The program must connect again exactly once,
      // add every detail server again, and still run only one thread named send.
      int before = daemon.connections;
      int sent = daemon.commands.size();
      long lost = System.currentTimeMillis();
      daemon.client.close();
      for (ServerContainer c : Argus.detailList) {
	for (Server s : ((DetailGroup) c).servers) {
	  waitFor(() -> daemon.commands.subList(sent, daemon.commands.size()).stream()
		  .anyMatch(m -> m[0] == 0 && m[2] == s.iaddr && m[3] == s.port), "add again");
	}
      }
      assertTrue(System.currentTimeMillis() - lost < 8000, "added again within a retry");
      assertEquals(before + 1, daemon.connections);
      // A writer thread left over from the broken connection would make this count 2 in the second
      // round.
      assertEquals(1, Thread.getAllStackTraces().keySet().stream()
		   .filter(t -> t.getName().equals("send")).count(), "one writer thread");
    }
    waitFor(() -> Argus.statusLine.getText().startsWith("Connected to localhost"), "status");
  }

  @Test
  @Order(8)
  void detailButtonsShowNoDaemonWhileNoneCanBeReached() throws Exception {
    // With the listener closed as well, nothing can be reached. Every detail button must show
    // status 13, the value DetailGroup.disconnect_servers sets, with its colour, and the status
    // line must report the failure.
    daemon.listener.close();
    daemon.client.close();
    for (ServerContainer c : Argus.detailList) {
      for (Server s : ((DetailGroup) c).servers) {
	waitFor(() -> s.status == 13 && s.btn.getBackground().equals(StatusColors.bg(13)),
		"status 13 on " + s.hostName);
      }
    }
    waitFor(() -> Argus.statusLine.getText().contains("connection to daemon failed"), "status");
  }
}
