package argus;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Point;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import argus.ArgusConfig.ServiceCfg;

/**
 * One row of the detail window: the group's name, then one button per Server, coloured by its
 * status. A click on a button pops up that server's window.
 */
class DetailGroup extends JPanel implements ServerContainer {
  Argus argus;
  String name;
  String fullName;
  int groupType = 0;
  Vector<Server> servers = null;

  Insets bmargin1 = new Insets(1, 1, 1, 1);

  /**
   * Service group: one Server for each configured host of the service; hosts whose address comes
   * back as 0 are dropped.
   */
  DetailGroup(Argus argus, ServiceCfg svc) {
    groupType = Argus.SERVICE_GROUP;

    this.argus = argus;
    name = svc.name;
    fullName = name;

    servers = new Vector<Server>(10, 10);

    for (int k = 0; k < svc.hosts.size(); k++) {
      Server svr = new Server(this, svc.hosts.elementAt(k), svc.name, svc);
      if (svr.iaddr != 0) {
	servers.add(svr);
      }
    }
    join();
  }

  /**
   * Host group: every configured service that names this host, compared ignoring case.
   */
  DetailGroup(Argus argus, String host) {
    groupType = Argus.HOST_GROUP;
    this.argus = argus;

    fullName = host;
    int b = fullName.indexOf(".campus.example");
    if (b > 0) {
      name = fullName.substring(0, b);
    } else {
      name = fullName;
    }

    servers = new Vector<Server>(10, 10);

    for (ServiceCfg svc : Argus.cfg.services) {
      for (ServiceCfg.Host h : svc.hosts) {
	if (fullName.equalsIgnoreCase(h.name)) {
	  Server svr = new Server(this, h, h.svc.name, svc);
	  if (svr.iaddr != 0) {
	    servers.add(svr);
	  }
	}
      }
    }
    join();
  }

  /**
   * Builds the row, then shows it in the detail panel and asks the daemon for its servers.
   */
  private void join() {
    setLayout(new FlowLayout(FlowLayout.LEFT, 2, 1));

    JLabel label = new JLabel(name);
    label.setFont(Argus.cfg.Servicefont);
    label.setBackground(Argus.cfg.svbgcolor);
    label.setOpaque(true);
    add(label);

    for (Server server : servers) {
      if (groupType == Argus.SERVICE_GROUP) {
	server.btn = new JButton(server.shortHostName);
      } else {
	server.btn = new JButton(server.displayName);
      }
      server.btn.setFont(Argus.cfg.Serverfont);
      server.btn.setMargin(bmargin1);
      server.btn.setActionCommand("create");
      server.btn.addActionListener(server);
      setStatus(server, server.status);
      add(server.btn);
    }

    Argus.detailList.add(this);
    argus.detailPanel.add(this);
    argus.detailPanel.revalidate();

    connect_servers();
    Argus.statusLine.setStatus();
  }

  /**
   * Sets the server's status and colours, and paints its button with them.
   */
  private void setStatus(Server server, byte status) {
    server.status = status;
    server.status_color = StatusColors.bg(status);
    server.status_fcolor = StatusColors.fg(status);
    server.btn.setBackground(server.status_color);
    server.btn.setForeground(server.status_fcolor);
  }

  /**
   * Keeps the row at its own height, so rows stack at the top of the panel.
   */
  public Dimension getMaximumSize() {
    return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
  }

  /**
   * Records each button's place in the row, so a popup opens under its button.
   */
  public void doLayout() {
    super.doLayout();
    for (Server server : servers) {
      server.s_x = server.btn.getX();
      server.s_w = server.btn.getWidth();
    }
  }

  public void stop() {
    Argus.debugmsg("dg: stopping service " + name + ", size = " + servers.size());

    for (Server s : servers) {
      s.stop();
    }

    argus.detailPanel.remove(this);
    argus.detailPanel.revalidate();
    argus.detailPanel.repaint();
    Argus.detailList.remove(this);

    Argus.statusLine.setStatus();
  }

  public String getName() {
    return fullName;
  }

  public Point getScreenPosition() {
    return getLocationOnScreen();
  }

  /**
   * As AlertGroup's, with detailAlertPopsup deciding the pop-up, and the button recoloured.
   */
  public void msgHandler(Server server, byte status,
			 long msg_time, String msg_text) {
    Argus.debugmsg(".. detail msg for " + server.hostName);

    server.msg_time = msg_time;
    server.msg_text = msg_text;
    if (status != server.status) {
      setStatus(server, status);

      if (server.status >= 5 &&
	  server.status < 11 &&
	  !server.popd) {
	if (ArgusConfig.detailAlertPopsup > 0) {
	  server.serverPop(false);
	}
      }

      if (server.status < 5 &&
	  server.popd) {
	if (!server.pclicked) {
	  server.serverUnpop();
	}
      }
    }

    if (server.popd)
      server.display_msg();
  }

  public void connect_servers() {
    Argus.debugmsg("connecting servers in " + name);

    synchronized(servers) {
      for (Server server : servers) {
	server.sendping(ArgusNetDaemonMessage.detailNo);
      }
    }
  }

  public void disconnect_servers() {
    synchronized(servers) {
      for (Server server : servers) {
	setStatus(server, (byte) 13);
      }
    }
  }

  public void setAlerts() {
  }

  public Vector<ServerContainer> getGroupList() {
    return Argus.detailList;
  }

  public int getGroupType() {
    return groupType;
  }
}
