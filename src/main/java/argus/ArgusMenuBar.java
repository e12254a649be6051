/*
 * Builds the main window's menu bar: File (preferences, reread configuration, exit), Services with
 * Detail Window and Alert Window submenus, and Help. Each submenu lists "by service name" and then
 * one item per ping service group from the configuration. Clicks are dispatched by comparing the
 * item's label text. At most one preferences, help, about and by-name popup exists at a time, plus
 * one per group name for each window kind; a repeated request re-shows the open one. Because the
 * bar listens to every window it creates, windowClosed clears the matching reference so the next
 * request builds a fresh window.
 */
package argus;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

class ArgusMenuBar extends JMenuBar implements ActionListener, WindowListener {
	private static final long serialVersionUID = 974118097931937125L;

	Argus argus;

	JMenuItem connect_itm;
	JFrame svcw;
	ArgusPref prefsWindow;
	ArgusHelp helpWindow;
	AboutArgus aboutWindow;

	/**
	 * Each is null until first requested and reset to null when its window closes; a non-null
	 * value means the popup still exists.
	 */
	ServiceMenu alertServicePopup, detailServicePopup;
	/**
	 * Keyed by group name, so two groups sharing a name share one popup; entries are removed in
	 * windowClosed.
	 */
	HashMap<String, ServiceMenu> alertXhmPopup, detailXhmPopup;

	int svc_margin = 2;
	int svr_minwidth = 1;
	Dimension screen_size = Toolkit.getDefaultToolkit().getScreenSize();

	JMenu fileMenu, serviceMenu, detailMenu, alertMenu, helpMenu;

	ArgusConfig cfg;
	/**
	 * Assigned only here, so both submenus and MenuSelect's name matching use the groups as read
	 * at construction.
	 */
	Vector<ArgusConfig.ServiceCfg> hostGroups;

	public ArgusMenuBar(Argus argus) {
		this.argus = argus;
		prefsWindow = null;
		alertServicePopup = null;
		detailServicePopup = null;
		alertXhmPopup = new HashMap<String, ServiceMenu>();
		detailXhmPopup = new HashMap<String, ServiceMenu>();

		cfg = Argus.cfg;
		hostGroups = cfg.getPingServices();

		setFont(cfg.Menufont);
		// main menu
		fileMenu = new JMenu("File");

		JMenuItem m;

		m = new JMenuItem("Preferences");
		m.addActionListener(this);
		m.setFont(cfg.Menufont);
		fileMenu.add(m);

		m = new JMenuItem("Reread Configuration");
		m.addActionListener(this);
		m.setFont(cfg.Menufont);
		fileMenu.add(m);

		m = new JMenuItem("Exit");
		m.addActionListener(this);
		m.setFont(cfg.Menufont);
		fileMenu.add(m);
		add(fileMenu);

		serviceMenu = new JMenu("Services");
		serviceMenu.addActionListener(this);
		add(serviceMenu);

		detailMenu = new JMenu("Detail Window");
		// One MenuSelect per submenu carries the target window kind, so the same label in both
		// submenus opens different popups.
		MenuSelect ms = new MenuSelect(Argus.DETAIL_WINDOW);

		m = new JMenuItem("by service name");
		m.addActionListener(ms);
		m.setFont(cfg.Menufont);
		detailMenu.add(m);
		// Item labels are group names, and MenuSelect later looks a group up by comparing the
		// click's command against these same names.
		for (ArgusConfig.ServiceCfg n : hostGroups) {
			m = new JMenuItem(n.name);
			m.addActionListener(ms);
			m.setFont(cfg.Menufont);
			detailMenu.add(m);
		}

		serviceMenu.add(detailMenu);

		alertMenu = new JMenu("Alert Window");
		ms = new MenuSelect(Argus.ALERT_WINDOW);

		m = new JMenuItem("by service name");
		m.addActionListener(ms);
		m.setFont(cfg.Menufont);
		alertMenu.add(m);
		for (ArgusConfig.ServiceCfg n : hostGroups) {
			m = new JMenuItem(n.name);
			m.addActionListener(ms);
			m.setFont(cfg.Menufont);
			alertMenu.add(m);
		}

		serviceMenu.add(alertMenu);

		helpMenu = new JMenu("Help");
		m.addActionListener(this);
		add(helpMenu);

		m = new JMenuItem("Argus help");
		m.addActionListener(this);
		m.setFont(cfg.Menufont);
		helpMenu.add(m);

		m = new JMenuItem("About Argus");
		m.addActionListener(this);
		m.setFont(cfg.Menufont);
		helpMenu.add(m);

	}

	void allow_connect(boolean boo) {
		// the menu has no connect item
		if (connect_itm != null)
			connect_itm.setEnabled(boo);
		if (boo) {
			if (Argus.ncwindow == null) {
			}
		} else {
			Argus.debugmsg("remove no connect window");
		}
	}

	// make a window appear even if iconified
	private void makeVisible(JFrame f) {
		// ICONIFIED is one bit among other state bits. For example, an iconified maximized frame
		// keeps MAXIMIZED_BOTH after only the ICONIFIED bit is cleared.
		Argus.debugmsg("MB making ... visible");
		int state = f.getExtendedState();
		if ((state & Frame.ICONIFIED) != 0) {
			Argus.debugmsg("... deiconifying");
			f.setExtendedState(state & ~Frame.ICONIFIED);
		}
		f.setVisible(true);
	}

	// Main Window
	// visible actions

	public void actionPerformed(ActionEvent evt) {
		// The command is the clicked item's label. Renaming a label in the constructor needs the
		// same string changed here, or the click does nothing.
		Argus.debugmsg("Argus Click " + evt.getActionCommand());
		String command = evt.getActionCommand();
		if (command.compareTo("Exit") == 0) {
			System.exit(0);
		} else if (command.compareTo("Argus help") == 0) {
			// Only the first request creates the window. Registering this bar as its listener is
			// what lets windowClosed null the field, so a closed window is rebuilt rather than
			// re-shown after disposal.
			if (helpWindow == null) {
				helpWindow = new ArgusHelp(cfg, "");
				helpWindow.addWindowListener(this);
			} else {
				makeVisible(helpWindow);
			}
		} else if (command.compareTo("About Argus") == 0) {
			if (aboutWindow == null) {
				aboutWindow = new AboutArgus();
				aboutWindow.addWindowListener(this);
			} else {
				makeVisible(aboutWindow);
			}
		} else if (command.compareTo("Preferences") == 0) {
			if (prefsWindow == null) {
				prefsWindow = new ArgusPref(cfg);
				prefsWindow.addWindowListener(this);
			} else {
				makeVisible(prefsWindow);
			}
		} else if (command.compareTo("Reread Configuration") == 0) {
			argus.readConfig();
		}
	}

	/**
	 * Values of w other than DETAIL_WINDOW and ALERT_WINDOW are ignored.
	 */
	void popupServiceMenu(int w) {
		if (w == Argus.DETAIL_WINDOW) {
			if (detailServicePopup == null) {
				detailServicePopup = new ServiceMenu(argus, w);
				detailServicePopup.addWindowListener(this);
			} else {
				makeVisible(detailServicePopup);
			}
		} else if (w == Argus.ALERT_WINDOW) {
			if (alertServicePopup == null) {
				alertServicePopup = new ServiceMenu(argus, w);
				alertServicePopup.addWindowListener(this);
			} else {
				makeVisible(alertServicePopup);
			}
		}
	}

	void popupXhmMenu(int w, ArgusConfig.ServiceCfg c) {
		ServiceMenu m;
		if (w == Argus.DETAIL_WINDOW) {
			// Lookup is by name, not by the ServiceCfg object, so a group reached through a
			// different config instance with the same name reuses the open popup.
			if (detailXhmPopup.containsKey(c.name)) {
				makeVisible(detailXhmPopup.get(c.name));
			} else {
				m = new ServiceMenu(argus, w, c);
				m.addWindowListener(this);
				detailXhmPopup.put(c.name, m);
			}
		} else if (w == Argus.ALERT_WINDOW) {
			if (alertXhmPopup.containsKey(c.name)) {
				makeVisible(alertXhmPopup.get(c.name));
			} else {
				m = new ServiceMenu(argus, w, c);
				m.addWindowListener(this);
				alertXhmPopup.put(c.name, m);
			}
		}
	}

	public void windowActivated(WindowEvent e) {
		Argus.debugmsg("MB activated");
	}

	// remove popups from stacks when closed

	public void windowClosed(WindowEvent e) {
		// Windows are matched by identity. The singleton fields are checked first, then the two
		// maps.
		String h;
		Argus.debugmsg("MB Closed: " + e.toString());
		Window w = e.getWindow();
		if (w == prefsWindow) {
			Argus.debugmsg("  .. was prefs window");
			prefsWindow = null;
		} else if (w == helpWindow) {
			Argus.debugmsg("  .. was help window");
			helpWindow = null;
		} else if (w == aboutWindow) {
			Argus.debugmsg("  .. was about window");
			aboutWindow = null;
		} else if (w == detailServicePopup) {
			Argus.debugmsg("  .. was detail srvices window");
			detailServicePopup = null;
		} else if (w == alertServicePopup) {
			Argus.debugmsg("  .. was alert srvices window");
			alertServicePopup = null;
		} else if (detailXhmPopup.containsValue(w)) {
			Argus.debugmsg("MB window is in detail set");
			// Stopping right after remove matters: continuing with this key-set iterator after
			// removing from the map would throw ConcurrentModificationException.
			for (Iterator<String> i = detailXhmPopup.keySet().iterator(); i.hasNext();) {
				h = i.next();
				if (detailXhmPopup.get(h) == w) {
					Argus.debugmsg(".. found and removing: " + h);
					detailXhmPopup.remove(h);
					break;
				}
			}
		} else if (alertXhmPopup.containsValue(w)) {
			Argus.debugmsg("MB window is in alert set");
			for (Iterator<String> i = alertXhmPopup.keySet().iterator(); i.hasNext();) {
				h = i.next();
				if (alertXhmPopup.get(h) == w) {
					Argus.debugmsg(".. found and removing: " + h);
					alertXhmPopup.remove(h);
					break;
				}
			}
		}
	}

	public void windowClosing(WindowEvent e) {
		Argus.debugmsg("MB Closing");
	}

	public void windowDeactivated(WindowEvent e) {
		Argus.debugmsg("MB Deactivated");
	}

	public void windowDeiconified(WindowEvent e) {
		Argus.debugmsg("MB deiconified");
	}

	public void windowIconified(WindowEvent e) {
		Argus.debugmsg("MB Iconified");
	}

	public void windowOpened(WindowEvent e) {
		Argus.debugmsg("MB Opened");
	}

	private class MenuSelect implements ActionListener {

		private int tgt;

		/**
		 * tgt is DETAIL_WINDOW or ALERT_WINDOW and chooses which popup set the selection opens.
		 */
		MenuSelect(int tgt) {
			this.tgt = tgt;
		}

		public synchronized void actionPerformed(ActionEvent evt) {
			String command = evt.getActionCommand();
			Argus.debugmsg(" .. menu " + command);
			// There is no else and the loop does not stop at a match. A group literally named "by
			// service name" would open both popups, and duplicate group names each call
			// popupXhmMenu, which re-shows the popup after the first.
			if (command.compareTo("by service name") == 0) {
				Argus.debugmsg("Starting services config");
				popupServiceMenu(tgt);
			}
			for (ArgusConfig.ServiceCfg n : hostGroups) {
				if (command.compareTo(n.name) == 0) {
					popupXhmMenu(tgt, n);
				}
			}
		}
	}
}
