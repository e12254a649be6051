/*
 * Drives one program, started by Harness on the shipped settings, through its menus, dialogs and
 * drop targets. The tests run in the given order, and each starts from what the earlier ones left:
 * the rows kept after the Services window, the relay service added by the reread, the alert groups
 * dropped in, and the preferences applied and saved. Menu items and buttons are found by their
 * text and clicked directly. The last test installs a SecurityManager that turns System.exit into
 * an exception, then removes it.
 */
package argus;

import static argus.Harness.button;
import static argus.Harness.daemon;
import static argus.Harness.item;
import static argus.Harness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The program's windows and menus on the shipped settings: Services, Preferences, Reread, Help,
 * About, drag and drop, resizing, and the ways out.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ArgusWindowsTest {
  static Argus argus;

  @BeforeAll
  static void start() throws Exception {
    argus = Harness.start();
  }

  /**
   * Lists the group names in list order, as getName gives them; for a detail host group that is
   * the full host name.
   */
  static List<String> names(Vector<ServerContainer> list) {
    return list.stream().map(ServerContainer::getName).collect(Collectors.toList());
  }

  /**
   * Returns the first group whose name matches exactly, or null when there is none.
   */
  static ServerContainer group(Vector<ServerContainer> list, String name) {
    return list.stream().filter(c -> c.getName().equals(name)).findFirst().orElse(null);
  }

  @Test
  @Order(1)
  void servicesWindowAddsAndStopsRows() {
    // The by-service window has one checkbox per service, labelled in capitals and ticked for each
    // service shown. mail is shown from the start, as the second row of the detail panel.
    item(Argus.menuBar.detailMenu, "by service name").doClick();
    ServiceMenu w = Argus.menuBar.detailServicePopup;
    assertTrue(w.isShowing());
    JCheckBox mail = (JCheckBox) button(w.panel, "MAIL");
    assertTrue(mail.isSelected());
    DetailGroup row = (DetailGroup) group(Argus.detailList, "mail");
    assertSame(row, argus.detailPanel.getComponent(1));

    // Unticking stops the row: it leaves detailList and the panel, and the daemon gets a delete,
    // code 1, for its address and port 7002.
    mail.doClick();
    assertFalse(mail.isSelected());
    assertFalse(Argus.detailList.contains(row));
    assertEquals(2, argus.detailPanel.getComponentCount());
    int addr = row.servers.get(0).iaddr;
    daemon.await(c -> c[0] == 1 && c[2] == addr && c[3] == 7002, "delete for mail");

    // Ticking again appends the row at the end of the list, not back in its old place.
    mail.doClick();
    assertTrue(mail.isSelected());
    assertEquals(List.of("web", "localhost", "mail"), names(Argus.detailList));

    // Select All adds only ping, the one service not yet shown. Invert Selection then stops every
    // service row, which leaves only the host group localhost.
    item(w.getJMenuBar().getMenu(1), "Select All").doClick();
    assertEquals(List.of("web", "localhost", "mail", "ping"), names(Argus.detailList));
    item(w.getJMenuBar().getMenu(1), "Invert Selection").doClick();
    assertEquals(List.of("localhost"), names(Argus.detailList));
    assertEquals(1, argus.detailPanel.getComponentCount());

    // Close disposes the window.
    item(w.getJMenuBar().getMenu(0), "Close").doClick();
    assertFalse(w.isDisplayable());

    // the ping service's own window lists its hosts
    item(Argus.menuBar.detailMenu, "ping").doClick();
    // Each service's host window is kept in detailXhmPopup under the service name. A click on a
    // host adds a host group for it, and its buttons show the service names in service order, web
    // then ping.
    ServiceMenu hosts = Argus.menuBar.detailXhmPopup.get("ping");
    assertTrue(((JCheckBox) button(hosts.panel, "localhost")).isSelected());
    button(hosts.panel, "127.0.0.2").doClick();
    DetailGroup far = (DetailGroup) group(Argus.detailList, "127.0.0.2");
    assertEquals(Argus.HOST_GROUP, far.getGroupType());
    assertEquals("web", far.servers.get(0).btn.getText());
    assertEquals("ping", far.servers.get(1).btn.getText());
  }

  @Test
  @Order(2)
  void rereadMergesTheListAndProxyCharsRouteMessages() throws Exception {
    String list = Files.readString(Paths.get("services.xml"));
    Files.writeString(Paths.get("services.xml"), list.replace("</services>",
	"<service name=\"relay\" port=\"7005\">"
	+ "<host name=\"far.example\" proxy=\"127.0.0.1\" char=\"p\"/></service></services>"));
    item(Argus.menuBar.fileMenu, "Reread Configuration").doClick();
    assertEquals(4, Argus.cfg.services.size());
    assertEquals(2, Argus.cfg.service("web").hosts.size());

    // The by-service window can only be opened afresh once the old one has been let go, which the
    // menu bar shows by a null field.
    waitFor(() -> Argus.menuBar.detailServicePopup == null, "the closed window let go");
    item(Argus.menuBar.detailMenu, "by service name").doClick();
    button(Argus.menuBar.detailServicePopup.panel, "RELAY").doClick();
    Server relay = Harness.server(Argus.detailList, "relay", "far.example", "relay");
    assertEquals("far.example", relay.btn.getText());

    // Two messages for the same address and port differ only in their proxy char. Only the one
    // with p, the relay host's char, reaches it, and the acknowledgement found carries p in its
    // last field.
    daemon.write(Harness.Daemon.message("127.0.0.1", 7005, 'q', '7', "other proxy"));
    daemon.write(Harness.Daemon.message("127.0.0.1", 7005, 'p', '3', "this proxy"));
    int addr = relay.iaddr;
    daemon.await(c -> c[0] == 3 && c[2] == addr && c[3] == 7005, "the message for char p");
    assertEquals("this proxy", relay.msg_text);
    assertEquals('p', daemon.find(c -> c[0] == 3 && c[2] == addr)[4]);
  }

  @Test
  @Order(3)
  void initialListsStartAGroupPerName() throws Exception {
    // startInitialType is private, so it is reached by reflection.
    Method start = Argus.class.getDeclaredMethod("startInitialType", int.class, String.class);
    start.setAccessible(true);
    List<String> before = names(Argus.alertList);
    // An empty list adds nothing. So does a list whose only real name is mail, which is already
    // shown; the empty entry before the comma is skipped.
    start.invoke(argus, Argus.ALERT_WINDOW, "");
    start.invoke(argus, Argus.ALERT_WINDOW, ",mail");
    assertEquals(before, names(Argus.alertList));

    // A service name in any case gives a service group named in lower case, with its 2 hosts. A
    // name that matches no service becomes a host group with no servers.
    start.invoke(argus, Argus.ALERT_WINDOW, "PING,nosuch.example");
    AlertGroup ping = (AlertGroup) group(Argus.alertList, "ping");
    assertEquals(Argus.SERVICE_GROUP, ping.getGroupType());
    assertEquals(2, ping.servers.size());
    AlertGroup other = (AlertGroup) group(Argus.alertList, "nosuch.example");
    assertEquals(Argus.HOST_GROUP, other.getGroupType());
    assertEquals(0, other.servers.size());
  }

  /** A drop of a string, handed to a drop target's own listener. */
  static class Drop extends DropTargetDropEvent {
    /**
     * The string this drop offers.
     */
    final Transferable data;
    boolean rejected;
    Boolean completed;

    /**
     * Uses the target's own context and a point inside it, with move as both the offered action
     * and the chosen action.
     */
    Drop(DropTarget target, String s) {
      super(target.getDropTargetContext(), new Point(1, 1), DnDConstants.ACTION_MOVE,
	    DnDConstants.ACTION_MOVE);
      data = new StringSelection(s);
    }

    public Transferable getTransferable() {
      return data;
    }

    /**
     * Accepting records nothing, while rejecting and completing are recorded, so a test can tell
     * how the listener ended the drop.
     */
    public void acceptDrop(int action) {
    }

    public void rejectDrop() {
      rejected = true;
    }

    public void dropComplete(boolean success) {
      completed = success;
    }
  }

  @Test
  @Order(4)
  void dropsOnTheAlertSideAddGroupsAndADraggedRowMoves() throws Exception {
    // Dropping WEB on the alert panel adds nothing, because web is already an alert group and
    // names are matched ignoring case.
    AlertPanel panel = (AlertPanel) Argus.alertPane;
    List<String> before = names(Argus.alertList);
    panel.drop(new Drop(panel.dropTarget, "WEB"));
    assertEquals(before, names(Argus.alertList));

    // relay, known since the reread, becomes a service group. Relay dropped again matches it
    // ignoring case, and the drop completes with success without a second group.
    argus.alertTable.drop(new Drop(argus.alertTable.dropTarget, "relay"));
    assertEquals(Argus.SERVICE_GROUP, group(Argus.alertList, "relay").getGroupType());
    Drop again = new Drop(argus.alertTable.dropTarget, "Relay");
    argus.alertTable.drop(again);
    assertEquals(Boolean.TRUE, again.completed, "a name already shown ends the drop");
    assertEquals(1, names(Argus.alertList).stream().filter("relay"::equals).count());
    // A host name dropped on the panel becomes a host group.
    panel.drop(new Drop(panel.dropTarget, "127.0.0.2"));
    AlertGroup far = (AlertGroup) group(Argus.alertList, "127.0.0.2");
    assertEquals(Argus.HOST_GROUP, far.getGroupType());

    // a row of that host group is dragged out and dropped elsewhere
    daemon.send("127.0.0.2", 1, '9', "no answer");
    waitFor(() -> AlertTable.alertServers.contains(far.servers.get(1)), "an alert row");
    AlertTable table = argus.alertTable;
    int mine = 0;
    while (AlertTable.alertServers.get(mine).container != far) {
      mine++;
    }
    // A press in the host cell of that row starts the gesture. The drag source is replaced by one
    // that only records the Transferable, so no real drag begins.
    Rectangle cell = table.getCellRect(mine, 2, true);
    Point p = new Point(cell.x + 2, cell.y + 2);
    MouseEvent press = new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0,
				      InputEvent.BUTTON1_DOWN_MASK, p.x, p.y, 1, false);
    DragGestureEvent gesture = new DragGestureEvent(table.dragSource
	.createDefaultDragGestureRecognizer(table, DnDConstants.ACTION_MOVE, table),
	DnDConstants.ACTION_MOVE, p, List.of(press));
    List<Transferable> dragged = new Vector<Transferable>();
    table.dragSource = new DragSource() {
	public void startDrag(DragGestureEvent trigger, Cursor c, Transferable t,
			      DragSourceListener l) {
	  dragged.add(t);
	}
      };
    table.dragGestureRecognized(gesture);
    // The table remembers the group being dragged and offers its name as a string.
    assertSame(far, table.dragContainer);
    assertEquals("127.0.0.2", dragged.get(0).getTransferData(DataFlavor.stringFlavor));
    // A drop back onto the table the drag came from is rejected.
    Drop back = new Drop(table.dropTarget, "127.0.0.2");
    table.drop(back);
    assertTrue(back.rejected, "a drop back on the same table");
    // Ending the drag with a successful move removes the group and its rows from the alert side.
    table.dragDropEnd(new DragSourceDropEvent(new DragSourceContext(gesture, Cursor
	.getDefaultCursor(), null, null, new StringSelection(far.getName()), table),
	DnDConstants.ACTION_MOVE, true));
    assertNull(group(Argus.alertList, "127.0.0.2"));
    assertFalse(AlertTable.alertServers.contains(far.servers.get(1)));
  }

  @Test
  @Order(5)
  void resizingStoresTheSizeAndSizesTheDetailRows() {
    // Resizing the frame stores the new width and height in the configuration.
    Argus.aFrame.setSize(720, 480);
    waitFor(() -> Argus.cfg.winwidth == 720 && Argus.cfg.winheight == 480, "stored size");
    // The panel's preferred height must equal the row count times one row's height. Its width must
    // be the pane's width less the vertical scrollbar's width and another 12.
    int rows = Argus.detailList.size();
    int row = argus.detailPanel.getComponent(0).getHeight();
    // every row shows, and the width leaves room for the scrollbar
    waitFor(() -> argus.detailPanel.getPreferredSize().height == row * rows, "rows");
    assertEquals(Argus.detailPane.getWidth() - Argus.detailPane.getVerticalScrollBar().getWidth()
		 - 12, argus.detailPanel.getPreferredSize().width);
  }

  @Test
  @Order(6)
  void preferencesApplyAndSave() throws Exception {
    // The font set here must come through Apply unchanged.
    Argus.cfg.Servicefont = new Font("SansSerif", Font.BOLD, 12);
    item(Argus.menuBar.fileMenu, "Preferences").doClick();
    ArgusPref p = Argus.menuBar.prefsWindow;
    Server mail = Harness.server(Argus.alertList, "mail", "localhost", "mail");
    // Status 3 is below the level 5 in force, so mail has no alert row until Apply lowers the
    // level to 3.
    daemon.send("127.0.0.1", 7002, '3', "low");
    waitFor(() -> mail.status == 3, "status 3");
    assertFalse(AlertTable.alertServers.contains(mail));

    // Use current fills the initial-detail field with the detail groups now shown.
    button(p, "Use current").doClick();
    assertEquals(Argus.getCurrentDetail(), p.initialDetail.getText());
    p.alertLevel.setSelectedIndex(3);
    // Ticking the popup box changes nothing until Apply.
    p.detailPopup.doClick();
    assertEquals(1, ArgusConfig.detailAlertPopsup, "pending until Apply");
    button(p, "Apply changes").doClick();
    assertEquals(3, ArgusConfig.alertShowsLevel);
    assertEquals(0, ArgusConfig.detailAlertPopsup);
    assertEquals(Argus.getCurrentDetail(), Argus.cfg.initial_detail);
    // Apply trims the service URL field before storing it.
    assertEquals("file:services.xml", Argus.cfg.service_url, "the field's padding is not kept");
    assertEquals(new Font("SansSerif", Font.BOLD, 12), Argus.cfg.Servicefont);
    assertTrue(AlertTable.alertServers.contains(mail));

    // Save writes argus.xml. The static values are reset before reading it back, so the 3 and 0
    // can only come from the file.
    button(p, "Save changes").doClick();
    ArgusConfig.alertShowsLevel = 5;
    ArgusConfig.detailAlertPopsup = 1;
    ArgusConfig saved = new ArgusConfig("argus.xml");
    assertEquals(3, ArgusConfig.alertShowsLevel);
    assertEquals(0, ArgusConfig.detailAlertPopsup);
    assertEquals(Argus.getCurrentDetail(), saved.initial_detail);
    assertEquals(Argus.cfg.winwidth, saved.winwidth);
    assertEquals(Argus.mainPanel.getDividerLocation(), saved.divider_location);
  }

  @Test
  @Order(7)
  void helpFollowsLinksAndAboutShowsTheVersion() throws Exception {
    // Runs on the event thread, as a user's click would, so the page loads after the help window
    // is built.
    SwingUtilities.invokeAndWait(() -> item(Argus.menuBar.helpMenu, "Argus help").doClick());
    JEditorPane page = (JEditorPane) ((JScrollPane) Argus.menuBar.helpWindow.getContentPane())
      .getViewport().getView();
    waitFor(() -> page.getText().contains("Argus help"), "the help page");
    // Activating a link loads the linked page in the same pane.
    page.fireHyperlinkUpdate(new HyperlinkEvent(page, HyperlinkEvent.EventType.ACTIVATED,
						new URL(page.getPage(), "statuses.html")));
    waitFor(() -> page.getText().contains("out of service"), "the linked page");

    // The About box's first component is a label that shows the version.
    item(Argus.menuBar.helpMenu, "About Argus").doClick();
    JLabel text = (JLabel) Argus.menuBar.aboutWindow.aboutBox.getComponent(0);
    assertTrue(text.getText().contains("Java version 2.1.007"));
  }

  @Test
  @Order(8)
  void exitAndClosingTheMainWindowEndTheProgram() {
    // checkPermission allows everything, so installing the manager and the rest of the run go on
    // as before. checkExit throws with the exit code, so an exit comes back to the test as an
    // exception.
    System.setSecurityManager(new SecurityManager() {
	public void checkPermission(Permission perm) {
	}

	public void checkExit(int status) {
	  throw new SecurityException("exit " + status);
	}
      });
    try {
      // Exit on the File menu exits with status 0.
      assertEquals("exit 0", assertThrows(SecurityException.class,
	  () -> item(Argus.menuBar.fileMenu, "Exit").doClick()).getMessage());
      // The frame's window monitor also exits when the frame is closing. The frame must already be
      // disposed when the exits are refused.
      for (WindowListener l : Argus.aFrame.getWindowListeners()) {
	if (l instanceof ArgusWindowMonitor) {
	  assertThrows(SecurityException.class, () -> l.windowClosing(
	      new WindowEvent(Argus.aFrame, WindowEvent.WINDOW_CLOSING)));
	}
      }
      assertFalse(Argus.aFrame.isDisplayable());
    } finally {
      // Removes the manager so later code can exit normally.
      System.setSecurityManager(null);
    }
  }
}
