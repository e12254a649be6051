package argus;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * One service on one host. It resolves the host address once, registers itself in Argus.serverList
 * and owns the detail popup window for that service.
 */
class Server extends WindowAdapter implements ActionListener, MouseListener, ClipboardOwner {
	/**
	 * Called when something else replaces the selection this object put on the system clipboard;
	 * it is only logged.
	 */
	public void lostOwnership(Clipboard clip, Transferable trans) {
		Argus.debugmsg("lost clipboard");
	}

	String hostName;          /* foo.bar.edu                       */
	String shortHostName;     /* host name without the local domain */
	String displayName;       /* display name or short name        */
	int port;                 /* port/socket number of ArgusNetDaemon on that host */
	InetAddress saddr;    /* InterNet addr  etc                */
	int     iaddr;        /* same in an integer                */
	byte baddr[] = new byte[4]; /* same in an array                  */
	JButton  btn;
	String   msg_text;    /* To be dispalyed by Msghandler     */
	long     msg_time;    /* Msg arrived server status as of   */
	boolean  popd;        /* currently popped up?              */
	boolean  pclicked;    /* mouse clicked on button?          */
	ServerContainer container;
	byte status;          /* status of the *service*           */
	short add_cmd = 0;            /* Specification of ArgusNetDaemon */
	short del_cmd = 1;            /* command instructionsg	     */
	int duw;              /* Standard width of a button i.e the host name   */
	byte pchar;           /* proxy identifier                  */
	String realhost;      /* if this is a proxy hostname is not useful here */
	int  s_x, s_w;        /* x offset of the popup within the container, and width */
	Color status_color;
	Color status_fcolor;
	boolean closing = false;
	ArgusConfig.ServiceCfg myServiceCfg;	// Service config
	JFrame pop_frame;
	JPanel pbox;
	JTextArea pop_pane;
	JLabel pop_statusmsg;
	ArgusHelp helpwindow;

	Vector<ArgusConfig.ServiceCfg.Ding> dings;	// The "dings" for the popup message box

	Insets bmargin0 = new Insets(0,0,0,0);
	Insets bmargin1 = new Insets(1,1,1,1);
	Insets bmargin3 = new Insets(3,3,3,3);

	SimpleDateFormat  dateFormat = new SimpleDateFormat("hh:mm:ss");

	/**
	 * In a horizontal Box each button is held to its preferred size. The button marked last
	 * reports a maximum 10000 pixels wider, so it takes all the spare width in the row.
	 */
	class DingButton extends JButton {
		boolean last=false;
		public DingButton(String t) {
			super(t);
		}
		public Dimension getMaximumSize() { 
			Dimension d = getPreferredSize(); 
			if ( last ){ 
				d.width += 10000; 
			} 
			return d; 
		}

	}

	/**
	 * Copies any text selected in the popup to the system clipboard when the mouse is released. A
	 * null or empty selection leaves the clipboard alone. Passing this object as owner is what
	 * routes lostOwnership here.
	 */
	public void mouseReleased(MouseEvent e) {
		String s = pop_pane.getSelectedText();
		if ( s == null ) return;
		if ( s.length() < 1 ) return;

		StringSelection ss = new StringSelection(s);
		Argus.debugmsg("Mouse released " + displayName + ". Text = \""
				+ s + "\"");
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ss,this);
	}
	public void mousePressed( final MouseEvent e) {
		Argus.debugmsg("Pressed " + displayName);

	}

	public void mouseClicked(final MouseEvent e) { 
		Argus.debugmsg("Clicked " + displayName);
	}
	public void mouseEntered(final MouseEvent e) {
		Argus.debugmsg("Entered " + displayName);
	}
	public void mouseExited(final MouseEvent e)  {
		Argus.debugmsg("Exited " + displayName);
	}

	/**
	 * "create", "Done" and "Help" are fixed commands. Anything else is matched against the dings
	 * loaded by serverPop, and every ding with that name sends its text to saddr:port.
	 */
	public void actionPerformed(ActionEvent e) {
		Argus.debugmsg("  button is " + e.getActionCommand());
		String cmd = e.getActionCommand();

		if ( cmd.equals("create") ) {	// pop up a window of the service
			Argus.debugmsg("Click " + displayName);
			serverPop(true);
		} else if ( cmd.equals("Done") ) {
			Argus.debugmsg("Done " + displayName);
			serverUnpop();
		} else if ( cmd.equals("Help") ) {
			Argus.debugmsg("Help " + displayName);
			helpwindow = new ArgusHelp(Argus.cfg, myServiceCfg.name + "." + hostName);
		} else { // One of the config defined Dings
			for ( ArgusConfig.ServiceCfg.Ding d: dings ) {
				if ( cmd.equals(d.name) ) {
					Argus.netDG.sendDing(saddr, port, d.text);
				}
			}
		}
	}

	// Process an event only if it is to close the window
	public void windowClosing(WindowEvent e) {
		// Closing the frame goes through serverUnpop, so the daemon is also told to stop sending
		// detail.
		Argus.debugmsg("Window closing for " + displayName);
		serverUnpop();
	}

	/*--------------------------------------------------------*
	 | Constructor for the Argus Server class.                |
	 | This class contains almost everything needed for any   |
	 |   actual polling of services.                          |
	 |                                                        |
	 *--------------------------------------------------------*/

	public Server( ServerContainer c, ArgusConfig.ServiceCfg.Host h, String name, ArgusConfig.ServiceCfg sc ) {

		Argus.debugmsg("New server: " + h.name + ":" + h.pport);

		displayName = name;
		Argus.debugmsg(" .. name: " + displayName);

		myServiceCfg = sc;	// Save away this stuff
		hostName  = h.name;
		port      = h.pport;
		container = c;

		// Strip off the local domain if present
		int end = hostName.indexOf(".campus.example");
		// Only end > 0 strips: a name without the suffix, or one starting with it, is kept whole.
		// foo.campus.example becomes foo.
		if (end > 0) {
			shortHostName = hostName.substring(0, end);
		} else {
			shortHostName = hostName;
		}

		msg_text = "checking host ... ";
		pchar    = h.pchar;

		// An empty proxy means the host is contacted directly. Otherwise the proxy's address is
		// resolved and used, while hostName is still used for titles and help.
		if ( h.proxy.length() == 0 ){
			realhost = h.name;
		} else {
			realhost = h.proxy;
		}

		try {
			saddr = InetAddress.getByName(realhost);
			baddr = saddr.getAddress();
			iaddr = 0;
			for (int j = 0; j<4; ++j) {
				iaddr = ( iaddr << 8 ) | ( 0xff & baddr[j] );
			}
		} catch (UnknownHostException e1) {
			Argus.printmsg("no such host: " + realhost);
			iaddr = 0;
		}

		Argus.debugmsg("  adding: " + Integer.toHexString(iaddr)
				+ ":" + port
				+ " proxy = " + pchar);

		// Registered before any status arrives; stop() removes it again.
		Argus.serverList.add(this);	// Add this server to the file server list

		popd   = false;

		// Status 14 is the starting value until the first message. StatusColors must already be
		// constructed, or this lookup reads a null table.
		status  = 14;
		status_color = StatusColors.bg(status);
		status_fcolor = StatusColors.fg(status);

	}

	/*------------------------------------------*
	 | Pop up the server detail status display  |
	 *------------------------------------------*/

	void serverPop(boolean doclick) {

		// Tracks the last button made so that only it is marked last below; it stays null when the
		// service has no dings.
		DingButton ding = null;
		ArgusConfig cfg = Argus.cfg;

		// A second request only restores and raises the existing frame, so one server never has
		// two popups.
		if ( popd == true ) {
			pop_frame.setState(Frame.NORMAL);
			pop_frame.toFront();
			return;
		}

		// Set up the main text window with the message passed back from the ArgusNetDaemon.

		pop_pane = new JTextArea();
		pop_pane.setEditable(false);
		pop_pane.setFont(cfg.Textfont);
		pop_pane.addMouseListener(this);
		pop_pane.setMargin( bmargin3);

		pop_frame = new JFrame("Argus:" + container.getName() + ":" + displayName);
		pop_frame.addWindowListener(this);	/* for window close */
		pbox = new JPanel();
		pbox.setLayout( new BoxLayout(pbox, BoxLayout.Y_AXIS) );
		pbox.setAlignmentX(Component.LEFT_ALIGNMENT);
		pbox.setAlignmentY(Component.TOP_ALIGNMENT);

		// At the top, put a header giving the name of the service.

		JLabel header = new JLabel("Status of " + container.getName() + " on "  + hostName );
		header.setFont(cfg.Menufont);
		header.setAlignmentX(Component.RIGHT_ALIGNMENT);
		pbox.add(header);

		Box buttons = Box.createHorizontalBox();

		// Draw the buttons on the horizontal bow.
		dings = myServiceCfg.getDings();
		// dings is reloaded from the config on every pop, and actionPerformed matches against this
		// list.
		for ( ArgusConfig.ServiceCfg.Ding d : dings ) {
			ding = new DingButton(d.name);
			ding.setActionCommand(d.name);
			ding.setFont(cfg.Menufont);
			ding.addActionListener(this);
			ding.setMargin(bmargin0);
			buttons.add(ding);
		}

		// Set the last flag in the button object so that it can override the
		// maxiumum size.

		if ( ding != null ) {
			ding.last = true;
		}

		// Do the status message

		pop_statusmsg = new JLabel("...");
		pop_statusmsg.setFont(cfg.Menufont);
		pop_statusmsg.setAlignmentX(Component.RIGHT_ALIGNMENT);
		pop_statusmsg.setBackground(status_color);
		pop_statusmsg.setForeground(status_fcolor);
		pop_statusmsg.setOpaque(true);
		pop_statusmsg.setMaximumSize(new Dimension(2000,200));
		pbox.add(buttons);
		pbox.add(pop_statusmsg);
		pbox.add(pop_pane);

		pop_frame.getContentPane().add(pbox, BorderLayout.CENTER);

		// display_msg sizes the frame, so it runs after the panel is filled and before the frame
		// is shown.
		display_msg();

		// Set the position of the popup to be down from the container with
		// an x offset given by the server depending on its nmber within the group.

		Point p = container.getScreenPosition();
		// Placed 20 pixels below the container's screen position and shifted right by s_x.
		pop_frame.setLocation(p.x+s_x, p.y + 20);

		pop_frame.setVisible(true);

		// popd is set only after the frame exists; serverUnpop and stop dispose pop_frame while it
		// is true.
		popd = true;
		pclicked  = doclick;

		// Asks the daemon to start sending detail messages for this server.
		sendping(ArgusNetDaemonMessage.detailYes);

	}

	/*-----------------------------------*
	 | Close the detail popup and stop   |
	 | asking for detail messages.       |
	 *-----------------------------------*/

	void serverUnpop() {

		Argus.debugmsg("Window disposed for " + hostName);
		// popd is cleared even while closing. stop() then disposes the frame itself and sends the
		// delete, so no detailNo follows.
		popd = false;
		if ( closing == true ) return;
		pop_frame.dispose();
		sendping(ArgusNetDaemonMessage.detailNo);

	}

	/*--------------------------------------*
	 | Send a Ping request to ArgusNetDaemon  |
	 *--------------------------------------*/

	void sendping(short flag) {
		// Unresolved hosts (iaddr 0) are never pinged. Every ping uses add_cmd with the given
		// detail flag.
		if ( iaddr != 0 ) {
			Argus.sendDing( add_cmd, flag, saddr, port, pchar );
		}
	}

	/*--------------------------------------------------*
	 | Display the message in the message window        |
	 *--------------------------------------------------*/

	void display_msg() {

		// Show the status of the server.

		if ( status == 11 ) {
			pop_statusmsg.setText(" << Out of service >>");
		} else if ( status == 12 ) {
			// leave the status line unchanged
		} else if ( status == 13 ) {
			pop_statusmsg.setText(" << No daemon >>   Cannot get status.");
		} else {
			// msg_time is in seconds, hence the factor 1000 for Date; hh is the 12-hour clock.
			// Status 10 then overwrites this line with the not-responding notice.
			pop_statusmsg.setText("Recv " 
					+ dateFormat.format(new Date(msg_time * 1000))
					+ " (" + status + ")");
			if ( status == 10 ) {
				pop_statusmsg.setText(" << Server not responding >>   Last message was:");
			}
		}

		SimpleAttributeSet attrs = new SimpleAttributeSet();
		StyleConstants.setForeground(attrs, Color.black);

		Document doc = pop_pane.getDocument();
		try {
			// The whole text is replaced, not appended to.
			doc.remove(0, doc.getLength());
			doc.insertString(0, msg_text, attrs);
			StyleConstants.setFontFamily(attrs, Argus.cfg.Textfont.getFamily());

		} catch (BadLocationException ex) {
			ex.printStackTrace();
		}

		// try to figure out how big to make the window.

		Dimension pm = pbox.getPreferredSize();
		Dimension pn = pop_statusmsg.getPreferredSize();

		// Try to compute the total area of the message pane and set the
		// size ofthe text pane appropriately

		Graphics aGraphics = Argus.aFrame.getGraphics();
		// The font metrics come from the main frame's Graphics, so that frame must already be
		// displayable.
		FontMetrics fm = aGraphics.getFontMetrics(Argus.cfg.Textfont);

		// Compute number of lines and length of longest line.
		int j,k;
		int llen=0, lcount=0;

		// Counts the newlines found after index 0 and the longest gap between them; text after the
		// last newline is not counted. For "ab\ncd\n" this gives lcount 2 and llen 3.
		for ( j = 0; j<msg_text.length(); ) {
			k = msg_text.indexOf("\n", j+1);
			if ( k < 0 ) break;
			++lcount;
			if ( (k-j) > llen) { llen = k - j; }
			j = k;
		}

		// Six lines are added beyond the counted ones, so 2 lines at a 15 px font height give 120
		// px. The width treats every character as being as wide as M.
		int pan_h = ( lcount + 6 ) * fm.getHeight();
		int pan_w = llen * fm.stringWidth("M");
		aGraphics.dispose();

		// Each dimension takes the larger of the panel's preferred size and the estimate, plus 10
		// px.
		if ( pan_w > pm.width ) {
			pm.width = pan_w;
		}
		pm.width += 10;	// Add a little margin

		if ( pan_h > pm.height ) {
			pm.height = pan_h;
		}
		pm.height += 10;

		pop_frame.setSize(pm);
		pop_frame.setPreferredSize(pm);


	}

	/*----------------------------------------------------*
	 | Stop polling a host and remove it from the list    |
	 |                                                    |
	 *----------------------------------------------------*/

	void stop() {

		// Set first, so a serverUnpop during shutdown neither disposes the frame again nor sends
		// detailNo after the delete command.
		closing = true;
		Argus.sendDing(del_cmd, ArgusNetDaemonMessage.detailNo, saddr, port, pchar);
		if ( popd == true ) {
			pop_frame.dispose();
		}

		// Server does not override equals, so only this exact object matches. The loop returns on
		// the first match, so the iterator is not used after remove.
		synchronized ( Argus.serverList ) { // remove this Server from list.
			for ( Iterator iter = Argus.serverList.iterator(); iter.hasNext(); ) {
				Server s = (Server) iter.next();

				if (s.equals(this)) {
					Argus.debugmsg("Removing server (self)  " + displayName);
					iter.remove();
					return;
				}
			}
		}

	}

	Color bgColor() {
		// Indexes the table directly, so status must be 0 to 14. StatusColors.bg(int) instead
		// returns black outside that range.
		return StatusColors.bg[status];
	}
}
