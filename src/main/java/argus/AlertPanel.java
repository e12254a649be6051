/*
 * Scroll pane that accepts string drops and turns the dropped name into a new alert group. A name
 * already shown is accepted without change, a name matching a configured service opens a service
 * group, and any other name opens a host group. AlertGroup's constructors register themselves in
 * Argus.alertList, so the new objects need not be kept.
 */
package argus;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.util.Iterator;

import javax.swing.JScrollPane;

import argus.ArgusConfig.ServiceCfg;

/**
 * Panel for alerts. Not much of a class, and it probably is not even
 * necessary. But someday it may have more functionality.
 */
class AlertPanel extends JScrollPane implements DropTargetListener {
  Argus argus = null;
  String name;
  DropTarget dropTarget = null;

  AlertPanel(Argus argus, Component ac, int a, int b) {
    super(ac, a, b);
    this.argus = argus;

    // Registers this pane as its own drop target so that drop below receives the events.
    dropTarget = new DropTarget(this, this);
  }

  public void dragExit(DropTargetEvent e) {
    System.out.println("apt: dragExit");
  }

  public void dragEnter(DropTargetDragEvent e) {
    System.out.println("apt: dragEnter");
  }

  public void dragOver(DropTargetDragEvent e) {
    System.out.println("apt: dragOver");
  }

  public void dropActionChanged(DropTargetDragEvent e) {
    System.out.println("apt: dropActionChanged");
  }

  public void drop(DropTargetDropEvent e) {
    Argus.debugmsg("Alert panel: drop");
    try {
      Transferable t = e.getTransferable();
      if (t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
	e.acceptDrop(DnDConstants.ACTION_MOVE);
        String item =
	  (String)t.getTransferData(DataFlavor.stringFlavor);
	Argus.debugmsg( " .. item is " + item);

	boolean ok = false;
	synchronized (Argus.alertList) {
	  Iterator<ServerContainer> e2 = Argus.alertList.iterator();
	  while ( e2.hasNext() ) {
	    ServerContainer s = e2.next();
	    if (s.getName().equalsIgnoreCase(item)) {
	      ok = true;
	      Argus.debugmsg("dpt ignoring " + item);
	      break;
	    }
	  }
	}

	if (!ok) {
	  // Check for service
	  for (ServiceCfg svc : Argus.cfg.services) {
	    if (item.equalsIgnoreCase(svc.name)) {
	      Argus.debugmsg("dpt adding "+svc.name);
	      new AlertGroup(argus, svc);
	      Argus.aFrame.pack();
	      ok = true;
	    }
	  }
	}


	// Any name not matched above is taken as a host, so a string drop is never rejected past this
	// point.
	if (!ok) {
	  // OK, provide host view.
	  Argus.debugmsg(  "adding hostview" + item);

	  new AlertGroup(argus, item);
	  Argus.aFrame.pack();
	  ok = true;
	}

	if (ok) {
	  e.getDropTargetContext().dropComplete(true);
	} else {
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


}
