/*
 * Shows, in a four-column table, every server whose status meets the configured alert level; these
 * servers are kept in the static alertServers list. Groups call setServer whenever a server
 * changes, and it adds or removes the row, asks the server for detailed or plain pings to match,
 * re-sorts by the sortCol order and repaints. Clicking a header changes the sort order and
 * clicking a row pops the server's window. Rows can be dragged out to remove their group, and
 * names can be dropped in to add one.
 */
package argus;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import argus.ArgusConfig.ServiceCfg;

/**
 * AlertTable: JTable holding Servers whose status is at or above the
 * configured alert level.
 */
class AlertTable extends JTable
  implements
MouseListener,
  DragSourceListener,
  DragGestureListener,
  DropTargetListener {
  Argus argus;
  String name;
  DragSource dragSource = null;
  DropTarget dropTarget = null;

  int label_ascent;
  int label_width;
  int label_height;
  int box_width;
  int box_height;
  FontMetrics svrmetric;

  Insets bmargin0 = new Insets(0, 0, 0, 0);
  Insets bmargin1 = new Insets(1, 1, 1, 1);
  Insets bmargin3 = new Insets(3, 3, 3, 3);

  int svc_margin = 2;
  int svr_minwidth = 1;

  private String makeBold(String s) {
    // Sorry, need to use html to display bold text ..

    return "<html><b>" + s + "</b></html>";
  }

  AlertTable(Argus argus) {
    this.argus = argus;
    // alertModel is an instance field initialized before the constructor body runs, so it is ready
    // here.
    setModel(alertModel);

    setRowSelectionAllowed(false);
    setColumnSelectionAllowed(false);

    getTableHeader();

    addMouseListener(this);
    getTableHeader().addMouseListener(this);
    
    // Fancy renderer:
    //
    setDefaultRenderer(Object.class, new AlertCellRenderer(true));
    alertServers = new Vector<Server>(10, 10);

    dragSource = new DragSource();
    // Drags started on the table carry the row's group name, and the table is also its own drop
    // target.
    dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_MOVE, this);
    dropTarget = new DropTarget(this, this);    
  }
 
  SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm:ss");
  /**
   * This static list is the model's data: row i of the table is alertServers.get(i) after the last
   * sort.
   */
  static Vector<Server> alertServers = null;

  /**
   * Non-null only from the start of a drag out of this table until that drag ends; drop uses it to
   * ignore the table's own drags.
   */
  ServerContainer dragContainer = null;

  static int numCol = 4;
  // sort order: level, svc, host by default; a header click moves
  // that column to the front
  static int[] sortCol = {0, 1, 2, 3};
  static int[] colWidth = {35, 60, 100, 300};
  static String[] alertColumns = {
    "Level",
    "Service",
    "Host",
    "Message"
  };
  
  /**
   * Rows come straight from alertServers, so the model keeps no storage of its own.
   */
  TableModel alertModel = new AbstractTableModel () {   
    public String getColumnName(int col) { 
      String s = "";
      try {
	s = alertColumns[col];
      } catch (Exception e) {}
      return s;
    }
    public int getColumnCount() {
      return numCol;
    }
    public int getRowCount() {
      int rc = 0;
      if (alertServers != null) {
	rc = alertServers.size();
      }
      return rc;
    }
    // Status 11 shows as "Out of Service" and other statuses as their number; the column naming
    // the group's key (service for a service group, host for a host group) is made bold through
    // HTML.
    public synchronized String getValueAt(int row, int col) {
      if (alertServers == null) {
	return "";
      }
      Server s = alertServers.get(row);
      String ss = "-";
      
      Byte st = new Byte(s.status);
      switch (col) {
      case 0:
	ss = st.toString();
	if (st.byteValue() == 11) {
	  ss = "Out of Service";
	}
        break;
      case 1:
	ss = s.myServiceCfg.name;
	if(s.container.getGroupType() == Argus.SERVICE_GROUP)
	  ss = makeBold(ss);
        break;
      case 2:
	ss = s.shortHostName;
	if(s.container.getGroupType() == Argus.HOST_GROUP)
	  ss = makeBold(ss);
        break;
      case 3:
	// Line breaks are flattened to spaces so the message fits in one table row.
	ss = s.msg_text.replaceAll("\n", " ");
        break;
      }
      setBackground(Color.yellow);
      return ss;
    }
  };
  

  static void sortServers() {
    // Each pass of the loop applies one column of sortCol in order, and the first column that
    // differs decides. Example with the default order: status 9 sorts before status 6, status 11
    // goes after both, and two servers at 6 are then ordered by service name and then by host
    // name. Column 3 has no case, so the message never affects the order.
    Collections.sort(alertServers, new Comparator<Server>() {
      public int compare(Server s1, Server s2) {
	for (int sc = 0; sc < numCol; sc++) {
	  switch(sortCol[sc]) {
	  case 0:
	    // Two out-of-service servers tie on level and fall through to the next sort column.
	    if ((s1.status == 11) & 
		(s2.status == 11)) {
	      break;
	    }	    
	    if (s1.status == 11) {
	      return 1;
	    }
	    if (s2.status == 11) {
	      return -1;
	    }
	    if (s1.status < s2.status) {
	      return 1;
	    }
	    if (s1.status > s2.status) {
	      return -1;
	    }
	    break;
	    
	  case 1:
	    int c1 = s1.myServiceCfg.name.compareTo(s2.myServiceCfg.name);
	    if (c1 != 0) {
	      return c1;
	    }
	    break;
	    
	  case 2:
	    int c2 = s1.hostName.compareTo(s2.hostName);
	    if (c2 != 0) {
	      return c2;
	    }
	    break;
	  }
	}
	return 0;
      }
    });
  }

  synchronized void setServer(Server s1) {
    Server found = null;
    boolean addIt = true;
        
    Argus.debugmsg("possible alert for " + s1.displayName);

    // Finds an existing row by Server.equals.
    for (Server s2 : alertServers) {
      if (s2.equals(s1)) {
	found = s2;
	break;
      }
    }

    // A server is shown when its status reaches alertShowsLevel and it is not closing, except that
    // status 11 is hidden when alertShowDown is 0; for example, with alertShowsLevel 5, status 4
    // removes the row and status 7 adds it.
    if (s1.status >= ArgusConfig.alertShowsLevel  && !s1.closing) {
      if (ArgusConfig.alertShowDown == 0  && s1.status == 11) {
	addIt = false;
      }
    } else {
      addIt = false;
    }
    
    // Pings are sent only when membership changes, detailYes on adding and detailNo on removing,
    // so a repeated update for a server already shown sends nothing.
    if (addIt) {
      if (found == null) {
      	Argus.debugmsg(" ..  adding");

	alertServers.add(s1);
	s1.sendping(ArgusNetDaemonMessage.detailYes);
      }
    } else {
      if (found != null) {
      	Argus.debugmsg(" ..  removing");

	alertServers.remove(found);
	s1.sendping(ArgusNetDaemonMessage.detailNo);
      }
    }
    // Sorting after every call keeps row indices in step with what the table shows.
    sortServers();
    resizeAndRepaint();
  }
  
  public void mousePressed(MouseEvent e) {
  }

  public void mouseReleased(MouseEvent e) {
  }

  public void mouseEntered(MouseEvent e) {
  }

  public void mouseExited(MouseEvent e) {
  }

  /**
   * A header click moves the clicked column to the front of sortCol and shifts the columns before
   * it right. From {0,1,2,3}, clicking Host gives {2,0,1,3}, so every column stays in the order.
   */
  public void mouseClicked(MouseEvent e) {
    Argus.debugmsg("alert mouse click ");
    int row, col;

    // make sure if header, not cell.
    try {
      // A click on a cell has the table as its source, so this cast throws and control goes to the
      // outer catch, which falls through to cell handling.
      JTableHeader jth = (JTableHeader)e.getSource();
      TableColumnModel tcm = jth.getColumnModel();
      TableColumn tc = tcm.getColumn(tcm.getColumnIndexAtX(e.getX()));
      col = tc.getModelIndex();
      Argus.debugmsg(" .. header: col="+col
		     );

      try {
	if (sortCol[0] != col) {
	  // Searches from the end for the clicked column's place; each column occurs once in sortCol
	  // and index 0 was already ruled out, so the search stops at index 1 or above.
	  int at = numCol-1;
	  while (sortCol[at] != col) {
	    at--;
	  }
	  for (int i = at; i > 0 ; i--){
	    sortCol[i] = sortCol[i-1];
	  }
	  sortCol[0] = col;
	  Argus.debugmsg(" .. new sort="+col);

	  sortServers();
	  resizeAndRepaint();
	}
      } catch (Exception e1) {
	Argus.debugmsg("bad header col");
      }
	
      return;
    }
    catch (Exception e1) {
      Argus.debugmsg("wasn't header");
    }

    Point p = e.getPoint();
    row = rowAtPoint(p);
    col = columnAtPoint(p);
	
    Argus.debugmsg(" .. cell: row="+row+", col="+col);
    
    // A cell click closes the server's window if it is open and then pops it with true, unlike the
    // automatic pop in AlertGroup.msgHandler, which passes false.
    if (row >=0 && col >=0) {
      if (alertServers.get(row).popd) {
	alertServers.get(row).serverUnpop();
      }
      alertServers.get(row).serverPop(true);
    }
  }

  public String getToolTipText(MouseEvent ev) {
    int row, col;
    Point p = ev.getPoint();
    row = rowAtPoint(p);
    col = columnAtPoint(p);
    String tip = "--";

    // The tip is the full message with line breaks turned into HTML breaks; outside any row it is
    // "--".
    if (row>=0) {
      Server server = alertServers.get(row);
      tip = "<html>"+server.msg_text.replaceAll("\n", "<br>")+"</html>";
    }
    
    return tip;
  }


  /**
   * Drag/drop source methods.
   *
   */
  public void dragGestureRecognized(DragGestureEvent fromHere) {
    Argus.debugmsg("Drag started!");
    Point p = fromHere.getDragOrigin();
    int row = rowAtPoint(p);
    int col = columnAtPoint(p);
    Argus.debugmsg("Drag started: row " + row);
    
    // The drag carries the name of the row's group, not of the server, so a drop elsewhere acts on
    // the whole group.
    dragContainer = alertServers.get(row).container;
    StringSelection fromWhere = new StringSelection(dragContainer.getName());
    // startDrag can throw exceptions if the drag isn't valid; then no drag is under way.
    try {
      dragSource.startDrag(fromHere,
			   DragSource.DefaultMoveDrop,
			   fromWhere, 
			   this);
    } catch (InvalidDnDOperationException ex) {
      dragContainer = null;
      throw ex;
    }
  }

  public void dragEnter(DragSourceDragEvent e) {
    Argus.debugmsg("ats: dragEnter");
  }

  public void dragOver(DragSourceDragEvent e) {
    Argus.debugmsg("ats: dragOver");
  }

  public void dropActionChanged(DragSourceDragEvent e) {
    Argus.debugmsg("ats: dropActionChanged");
  }

  public void dragExit(DragSourceEvent e) {
    Argus.debugmsg("ats: dragExit");
  }

  public void dragDropEnd(DragSourceDropEvent e) {
    Argus.debugmsg("ats: dragDropEnd");
    // A successful drop stops the dragged container (an AlertGroup's stop removes it from
    // Argus.alertList); either way the stored container is cleared.
    if (e.getDropSuccess()) {
      Argus.debugmsg("successfull drop");
      // Check out who it was on
      if (dragContainer != null) {
        try {
          Argus.debugmsg("remove "+dragContainer.getName());
          dragContainer.stop();
          Argus.aFrame.pack();
        } catch (Exception ex) {
          Argus.debugmsg("drop: " + ex.toString());
        }
      }
      dragContainer = null;
    } else {
      Argus.debugmsg("unsuccessful drop");
      dragContainer = null;
    }
  }

  
  /**
   * Drop target methods.
   *
   */
  public void dragExit(DropTargetEvent e) {
    System.out.println("atd: dragExit");
  }

  public void dragEnter(DropTargetDragEvent e) {
    System.out.println("atd: dragEnter");
  }

  public void dragOver(DropTargetDragEvent e) {
    System.out.println("atd: dragOver");
  }

  public void dropActionChanged(DropTargetDragEvent e) {
    System.out.println("atd: dropActionChanged");
  }

  public void drop(DropTargetDropEvent e) {
    Argus.debugmsg("Alert table: drop");
    // A drag that started in this table is rejected, so it ends unsuccessfully and dropping a row
    // back on the table does not stop its own group.
    if (dragContainer != null) {
      Argus.debugmsg("  .. ignoring drop from us");
      e.rejectDrop();
      return;
    }
    try {
      Transferable t = e.getTransferable();
      if (t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
	e.acceptDrop(DnDConstants.ACTION_MOVE);
        String item =
	  (String)t.getTransferData(DataFlavor.stringFlavor);
	Argus.debugmsg(" .. item is " + item);

	boolean ok = false;
	synchronized (Argus.alertList) {
	  Iterator<ServerContainer> e2 = Argus.alertList.iterator();
	  while ( e2.hasNext() ) {
	    ServerContainer s = e2.next();
	    if (s.getName().equalsIgnoreCase(item)) {
	      // already shown: accepted and nothing changes, as on the alert panel
	      e.dropComplete(true);
	      ok = true;
	      break;
	    }
	  }
	}

	// Same order as AlertPanel.drop: shown names are left alone, service names open service
	// groups, and anything else opens a host group.
	if (!ok) {
	  // Check for service
	  for (ServiceCfg svc : Argus.cfg.services) {
	    if (item.equalsIgnoreCase(svc.name)) {
	      Argus.debugmsg("atd adding "+svc.name);
	      new AlertGroup(argus, svc);
	      Argus.aFrame.pack();
	      e.getDropTargetContext().dropComplete(true);
	      ok = true;
	    }
	  }
	}


	if (!ok) {
	  // Will try host view if not in there.
	  Argus.debugmsg(  "atd: adding hostview" + item);

	  new AlertGroup(argus, item);
	  Argus.aFrame.pack();
	  e.getDropTargetContext().dropComplete(true);
	  ok = true;
	}

	if (!ok) {
	  e.rejectDrop();
	}
      } else {
	e.rejectDrop();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      Argus.debugmsg( "drop err: " + ex.toString());
      e.rejectDrop();
    }
  }



  class AlertCellRenderer extends JLabel implements TableCellRenderer {
    
    public AlertCellRenderer(boolean isBordered) {
      setOpaque(true);
    }
    
    public Component getTableCellRendererComponent(JTable table,
						   Object obj, 
						   boolean isSelected,
						   boolean hasFocus,
						   int row, int column) {
      // Each cell's background comes from its server's bgColor, so a whole row shares one color.
      setBackground(alertServers.get(row).bgColor());
      setText((String) obj);
      return this;
    }
    
  }

}
