/*
 * Groups monitored Server objects either by configured service or by host name, registers the
 * group in the shared Argus.alertList and pings every server on creation. msgHandler handles
 * incoming status messages: it updates a server's state and colors, opens or closes its pop-up
 * window, and passes it to the alert table. stop tears the group down and removes it from the
 * list.
 */
package argus;

import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.Point;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JTable;

import argus.ArgusConfig.ServiceCfg;

/**
 * Constructs a group of Server objects that act as a service (defined
 * in the configuration file).
 */
class AlertGroup implements ServerContainer {
  Argus argus;
  String name;
  String fullName;
  int groupType = 0;
  boolean closing = false;
  Vector<Server> servers = null;

  static JTable alertTable = null;

  int num_servers;

  int label_ascent;
  int label_width;
  int label_height;
  int box_width;
  int box_height;
  FontMetrics svcmetric;
  FontMetrics svrmetric;

  Insets bmargin0 = new Insets(0, 0, 0, 0);
  Insets bmargin1 = new Insets(1, 1, 1, 1);
  Insets bmargin3 = new Insets(3, 3, 3, 3);

  int svc_margin = 2;
  int svr_minwidth = 1;

  AlertGroup(Argus argus, ServiceCfg svc) {
    groupType = Argus.SERVICE_GROUP;

    this.argus = argus;
    name = svc.name;
    fullName = name;

    // Connect to hosts.
    //
    servers = new Vector<Server>(10, 10);

    // Servers whose iaddr is 0 are dropped, so a group may end up with fewer servers than
    // configured hosts, or with none.
    for (int k = 0; k < svc.hosts.size(); k++) {
      ServiceCfg.Host h = svc.hosts.elementAt(k);
      Server svr = new Server(this, h, svc.name, svc);

      // Get a valid IP address so we know the host is real.
      //
      if (svr.iaddr != 0) {
	servers.add(svr);
      }
    }

    // Show the service in Argus's main window.
    //
    Argus.alertList.add(this);

    connect_servers();
    Argus.statusLine.setStatus();
    
  }

  AlertGroup(Argus argus, String host) {
    groupType = Argus.HOST_GROUP;
    this.argus = argus;

    fullName = host;
    // The short name is the full name cut before a fixed domain suffix, but only when the suffix
    // appears after at least one character; otherwise both names are the same.
    int b = fullName.indexOf(".campus.example");
    if (b > 0) {
      name = fullName.substring(0, b);
    } else {
      name = fullName;
    }

    // Connect to hosts.
    //
    servers = new Vector<Server>(10, 10);

    // Every configured service is scanned, and each host entry whose name equals this host,
    // ignoring case, adds a Server, so one host group can hold servers from several services.
    for (int i = 0; i < Argus.cfg.services.size(); i++) {
      ServiceCfg svc = Argus.cfg.services.get(i);
      for (int k = 0; k < svc.hosts.size(); k++) {
	if (fullName.equalsIgnoreCase(svc.host(k).name)) {
	  ServiceCfg.Host h = svc.host(k);
	  Server svr = new Server(this, h, h.svc.name, svc);

	  // Get a valid IP address so we know the host is real.
	  //
	  if (svr.iaddr != 0) {
	    servers.add(svr);
	    num_servers++;
	  }
	}
      }
    }

    // Show the service in Argus's main window.
    //
    Argus.alertList.add(this);

    connect_servers();
    Argus.statusLine.setStatus();
    
  }

  public void stop() {
    Argus.debugmsg("ag: stopping service "+ name + ", size = "+servers.size());

    closing = true;
    
    // Each stopped server is passed back to the alert table so its row can be re-evaluated.
    for (int i = 0; i < servers.size(); i++) {
      Server s = servers.elementAt(i);
      s.stop();
      argus.alertTable.setServer(s);
    }

    // now remove ourself from the panel
    synchronized (Argus.alertList) {
      // Removes only the first entry whose name matches, ignoring case; the cast assumes every
      // entry in alertList is an AlertGroup.
      Iterator<ServerContainer> e = Argus.alertList.iterator();
      while (e.hasNext()) {      
	AlertGroup ag = (AlertGroup) e.next();
	if (ag.name.equalsIgnoreCase(name)) {
	  e.remove();
	  break;
	}
      }
    }

    Argus.statusLine.setStatus();
  }

  public String getName() {
    return fullName;
  }

  public Point getScreenPosition() {
    return Argus.aFrame.getLocationOnScreen();
  }

  public void msgHandler(Server server, byte status,
			 long msg_time, String msg_text) {
    Argus.debugmsg(".. msg for " + server.hostName);

    server.msg_time = msg_time;
    server.msg_text = msg_text;
    // Colors are recomputed only when the status changes, while message time and text are stored
    // on every call.
    if (status != server.status) {
      server.status = status;
      server.status_color = StatusColors.bg(status);
      server.status_fcolor = StatusColors.fg(status);

      // Statuses 5 through 10 pop the server's window once if pop-ups are enabled; for example,
      // status 7 on a server not yet popped opens it, while status 11 does not.
      if (server.status >= 5 &&
	  server.status < 11 &&
	  !server.popd) {
	if (ArgusConfig.alertAlertPopsup > 0) {
	  server.serverPop(false);
	}
      }

      // A status below 5 closes an automatically opened window, but a window the user clicked
      // stays open.
      if (server.status < 5 &&
	  server.popd) {
	if (!server.pclicked) {
	  server.serverUnpop();
	}
      }
    }

    if(server.popd)
      server.display_msg();

    argus.alertTable.setServer(server);
  }

  public void connect_servers() {
    Argus.debugmsg("connecting servers in "+name);

    synchronized(servers) {
      for(Server server : servers) {
	server.sendping(ArgusNetDaemonMessage.detailNo);
      }
    }
  }

  public void disconnect_servers() {

    synchronized(servers) {
      for(Server server : servers) {
	server.status = 13;
      }
    }
  }

  public synchronized void setAlerts() {
    for(Server server : servers) {
      argus.alertTable.setServer(server);
    }
  }

  public void repaint() {
  }

  public Vector<ServerContainer> getGroupList() {
    return Argus.alertList;
  }

  public int getGroupType() {
    return groupType;
  }

}
