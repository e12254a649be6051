/*
 * Shows a window of check boxes for choosing which groups appear in the detail or alert display.
 * The window lists either every configured service or the hosts of one service. Each box starts
 * checked when a container with the same name, ignoring case, is already in Argus.detailList or
 * Argus.alertList; tgt picks which list. Clicking a box stops the matching container if one
 * exists, and otherwise newSelection builds a DetailGroup or AlertGroup. The Select All and Invert
 * Selection menu items run the same two paths over every box, and each change repacks the main
 * frame.
 */
package argus;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.border.EtchedBorder;

class ServiceMenu extends JFrame implements ActionListener {
	
	private static final long serialVersionUID = 82907392945097509L;
	
	Argus argus;
	/**
	 * When equal to Argus.DETAIL_WINDOW, every lookup uses detailList and new groups are
	 * DetailGroups; any other value means alertList and AlertGroups.
	 */
	int tgt;
	String group;
	JScrollPane serverPane;
	Box serviceBox;
	String typeName = null;
	/**
	 * Holds only check boxes: Select All and Invert Selection cast every child to JCheckBox, so
	 * adding anything else here would throw ClassCastException.
	 */
	Box panel;
	Insets ins = new Insets(10, 10, 5, 5);
	
	/**
	 * Creates serviceBox, so it must run before setServices or setHosts, which add their scroll
	 * pane to it.
	 */
	private void setupWindow(String n) {
		if (tgt == Argus.DETAIL_WINDOW) {
			typeName = "Detail services";
		} else {
			typeName = "Alert services";
		}
		setTitle(typeName + ": " + n);	
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		// getLocationOnScreen needs the main frame to be showing, or AWT throws
		// IllegalComponentStateException.
		Point p = Argus.aFrame.getLocationOnScreen();
		setLocation(p.x + 20, p.y + 30);
		
		// Build menubar
		
		JMenuBar mb = new JMenuBar();
		
		JMenu mfile = new JMenu("File");
		mfile.setFont(Argus.cfg.Menufont);
		JMenuItem mclose = new JMenuItem("Close");
		mclose.addActionListener(this);
		mclose.setFont(Argus.cfg.Menufont);
		mfile.add(mclose);
		
		mb.add(mfile);
		
		// Select menu
		
		JMenu mselect = new JMenu("Select");
		mselect.setFont(Argus.cfg.Menufont);
		JMenuItem mall = new JMenuItem("Select All");
		mall.addActionListener(this);
		mall.setFont(Argus.cfg.Menufont);
		mselect.add(mall);
		
		mb.add(mselect);
		
		JMenuItem minvert = new JMenuItem("Invert Selection");
		minvert.addActionListener(this);
		minvert.setFont(Argus.cfg.Menufont);
		mselect.add(minvert);
		mb.add(mselect);
		
		setJMenuBar(mb);
		
		// Making a box to contain all components
		
		serviceBox = new Box(BoxLayout.Y_AXIS);
		serviceBox.setBorder(new EtchedBorder(EtchedBorder.LOWERED));
		
		JLabel temp;

		// The first label keeps the default font; only the name label below uses the menu font.
		temp = new JLabel(typeName);
		serviceBox.add(temp);
		temp = new JLabel("(" + n + ")");
		temp.setFont(Argus.cfg.Menufont);
		serviceBox.add(temp);
	}
	
	/**
	 * Lists every configured service, one check box each.
	 */
	ServiceMenu(Argus this_argus, int reqwin) {
		
		argus=this_argus;
		tgt = reqwin;
		
		setupWindow("by service");
		// Create a menu of services defined in the ArgusConfig.
		
		setServices();
		getContentPane().add(serviceBox);
		
		pack();
		setVisible(true);
	}
	
	/**
	 * Lists the hosts of scfg, one check box each, and titles the window with the service name.
	 */
	ServiceMenu(Argus this_argus, int reqwin, ArgusConfig.ServiceCfg scfg) {
		
		argus=this_argus;
		tgt = reqwin;
			
		setupWindow(scfg.name);
			
		// Create a menu of hosts within the given service.
			
		setHosts(scfg);
		getContentPane().add(serviceBox);
			
		pack();
		setVisible(true);	
	}
	
	private synchronized void setServices() {

		/*------------------------------------------------------------*
		 | Build the pane of check boxes, one per service.            |
		 *------------------------------------------------------------*/

		panel = new Box(BoxLayout.Y_AXIS);
		boolean selected;
		
		for (int s=0; s<Argus.cfg.services.size(); ++s) {
			ArgusConfig.ServiceCfg sCfg = Argus.cfg.services.get(s);
			Argus.debugmsg("setservice: " + sCfg.name);	
			
			selected = false;
			// The box is pre-checked only when some container's name equals the service name,
			// ignoring case.
			if (tgt == Argus.DETAIL_WINDOW) {
				// look for the name in the detailList
				
				for ( Iterator iter = Argus.detailList.iterator(); iter.hasNext(); ) {
					ServerContainer c = (ServerContainer) iter.next();
					if ( c.getName().equalsIgnoreCase(sCfg.name) ) {
						selected = true;
						break;
					}
				}
			} else {
				// look for the name in the alertList
				
				for ( Iterator iter = Argus.alertList.iterator(); iter.hasNext(); ) {
					ServerContainer c = (ServerContainer) iter.next();
					if ( c.getName().equalsIgnoreCase(sCfg.name) ) {
						selected = true;
						break;
					}
				}
			}
				
			// The label is upper-cased, but every later comparison ignores case, so the label
			// still matches the service name and its container.
			JCheckBox cbox = new JCheckBox(sCfg.name.toUpperCase(), selected);
			cbox.addActionListener(this);
			cbox.setFont(Argus.cfg.Menufont);
			panel.add(cbox);
		}
		
		serverPane = new JScrollPane(panel);
		// The pane has a fixed preferred size of 200 by 600; a longer list scrolls instead of
		// growing the window.
		serverPane.setPreferredSize( new Dimension(200, 600 ) );
		serviceBox.add(serverPane);
	}

	synchronized void setHosts( ArgusConfig.ServiceCfg sCfg ) {

		/*------------------------------------------------------------*
		 | Build the pane of check boxes, one per host.               |
		 *------------------------------------------------------------*/

		panel = new Box(BoxLayout.Y_AXIS);
		boolean selected = false;
		Argus.debugmsg("sethost: " + sCfg.name);	
		for ( ArgusConfig.ServiceCfg.Host host: sCfg.hosts ) {

			selected = false;
			
			if (tgt == Argus.DETAIL_WINDOW) {
				// look for the name in the detailList
				
				for ( Iterator iter = Argus.detailList.iterator(); iter.hasNext(); ) {
					ServerContainer c = (ServerContainer) iter.next();
					if ( c.getName().equalsIgnoreCase(host.name) ) {
						selected = true;
						break;
					}
				}
			} else {
				// look for the name in the alertList
				
				for ( Iterator iter = Argus.alertList.iterator(); iter.hasNext(); ) {
					ServerContainer c = (ServerContainer) iter.next();
					if ( c.getName().equalsIgnoreCase(host.name) ) {
						selected = true;
						break;
					}
				}
			}
			
			// The host name is used as written, and newSelection later resolves it first as a
			// service name, then as a host.
			JCheckBox cbox = new JCheckBox(host.name, selected);
			cbox.addActionListener(this);
			cbox.setFont(Argus.cfg.Menufont);
			panel.add(cbox);
		}
		
		serverPane = new JScrollPane(panel);
		serverPane.setPreferredSize( new Dimension(200, 600 ) );
		serviceBox.add(serverPane);
	}
	
	/**
	 * Swing flips a check box before firing its action, so choices here are made from list
	 * membership, not from the box's state. A matched container is stopped and unchecked;
	 * otherwise the box becomes a new group.
	 */
	public void actionPerformed(ActionEvent e) {

		// Figure out what button is pressed.
		Argus.debugmsg("Argus Click " + e.getActionCommand());

		String s = e.getActionCommand();
		
		if ( s.compareTo("Close") == 0 ) {
			try { Thread.sleep(100); } catch ( InterruptedException ex ) {};
			this.dispose();
			return;
		} else if ( s.compareTo("Select All") == 0 ) {
			// Only unchecked boxes are passed on, so groups that already exist are not created a
			// second time.
			for (Component c: panel.getComponents()) {
				JCheckBox b = (JCheckBox)c;
				if (!b.isSelected()) {
					newSelection(b);
				}
			}
			return;
		} else if ( s.compareTo("Invert Selection") == 0 ) {
			// Checked boxes go to delSelection and unchecked ones to newSelection, so each box's
			// state is swapped.
			for (Component c: panel.getComponents()) {
				JCheckBox b = (JCheckBox)c;
				if (b.isSelected()) {
					delSelection(b);
				} else {
					newSelection(b);
				}
			}
			return;
		} else if (tgt == Argus.DETAIL_WINDOW) {
			synchronized(Argus.detailList) {
				for ( Iterator iter = Argus.detailList.iterator(); iter.hasNext(); ) {
					ServerContainer c = (ServerContainer) iter.next(); 
					if ( c.getName().equalsIgnoreCase(s) ) {
						c.stop(); 
						((JCheckBox)e.getSource()).setSelected(false);
						Argus.aFrame.pack();
						return;
					}
				}	
			}
		} else {
			synchronized(Argus.alertList) {
				for ( Iterator iter = Argus.alertList.iterator(); iter.hasNext(); ) {
					ServerContainer c = (ServerContainer) iter.next(); 
					if ( c.getName().equalsIgnoreCase(s) ) {
						c.stop(); 
						((JCheckBox)e.getSource()).setSelected(false);
						Argus.aFrame.pack();
						return;
					}
				}	
			}
		}
		
		// It wasn't found on the list so this must be a new selection.
		
		newSelection((JCheckBox)e.getSource());
		return;
	}
	
	/**
	 * Does nothing when no container has this name, and the box keeps its current state.
	 */
	private void delSelection(JCheckBox b) {
		String s = b.getLabel();
		
		// If a container with this name is displayed, stop it and deselect the box
		if (tgt == Argus.DETAIL_WINDOW) {
			synchronized(Argus.detailList) {
				for ( Iterator iter = Argus.detailList.iterator(); iter.hasNext(); ) {
					ServerContainer c = (ServerContainer) iter.next(); 
					if ( c.getName().equalsIgnoreCase(s) ) {
						c.stop(); 
						b.setSelected(false);
						Argus.aFrame.pack();
						return;
					}
				}	
			}
		} else {
			synchronized(Argus.alertList) {
				for ( Iterator iter = Argus.alertList.iterator(); iter.hasNext(); ) {
					ServerContainer c = (ServerContainer) iter.next(); 
					if ( c.getName().equalsIgnoreCase(s) ) {
						c.stop(); 
						b.setSelected(false);
						Argus.aFrame.pack();
						return;
					}
				}	
			}
		}
	}
	
	/**
	 * Service names are tried first. Example: the box "h1" in a host menu matches no service, so
	 * DetailGroup(argus, "h1") builds a host view. A host whose name equals a service name,
	 * ignoring case, gets the whole service group instead.
	 */
	private void newSelection(JCheckBox b) {
		String s = b.getLabel();
		
		for ( ArgusConfig.ServiceCfg service: argus.cfg.services ) {
			if ( s.equalsIgnoreCase(service.name) ) {
				Argus.debugmsg("adding " + service.name);
				if (tgt == Argus.DETAIL_WINDOW) {
					new DetailGroup( argus, service );
				} else {
					new AlertGroup( argus, service );
				}
				b.setSelected(true);
				Argus.aFrame.pack();
				return;
			}
		}
		
		// We didn't find a service matching the name so it must be the name of a host.
		
		Argus.debugmsg("adding hostview" + s);
		if (tgt == Argus.DETAIL_WINDOW) {
			new DetailGroup(argus, s);
		} else {
			new AlertGroup(argus, s);
		}
		// Checked only after the group is built, so the box matches what is displayed.
		b.setSelected(true);
		Argus.aFrame.pack();
		return;
	}
	
}
