/*
 * Builds and shows a small About window with a version label and a Close button, placed just below
 * and right of the main Argus frame. The window handles its own button and disposes itself when
 * closed.
 */
package argus;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.WindowConstants;
import javax.swing.border.EtchedBorder;

/**
 * Display the About box.
 */
class AboutArgus extends JFrame implements ActionListener {
  private static final long serialVersionUID = 82907281394876509L;
  Box aboutBox;
  private String aboutText =
    "<html><h2 align=center>Argus" +
	 "</h2><h3 align=center>Java version " + Argus.version +
	 "</h3><p align=center>See: <tt>http://monitor.example/argus/</tt>" +
    "<p><hr><p></html>";

  public AboutArgus() {
    Argus.debugmsg("About");
    setTitle("About Argus");
    setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

    // The window is offset 20 and 30 pixels from the main frame's screen corner so it appears over
    // the application; getLocationOnScreen needs the main frame to be showing.
    Point aLoc = Argus.aFrame.getLocationOnScreen();
    setLocation(aLoc.x+20, aLoc.y+30);

    aboutBox = new Box(BoxLayout.Y_AXIS);
    aboutBox.setBorder(new EtchedBorder(EtchedBorder.LOWERED));

    JLabel jl = new JLabel(aboutText);
    aboutBox.add(jl);

    JButton button = new JButton("Close");
    button.setActionCommand("close");
    button.addActionListener(this);
    aboutBox.add(button);

    getContentPane().add(aboutBox);

    pack();
    setVisible(true);
  }

  public void actionPerformed(ActionEvent e) {
    Argus.debugmsg(" button is " + e.getActionCommand());
    // Only the "close" command set on the button above disposes the window; an interrupted pause
    // is ignored and disposal still happens.
    if (e.getActionCommand().equals("close")) {
      Argus.debugmsg("Close");
      try {
	Thread.sleep(100);
      }
      catch (InterruptedException ie) {
      }
      dispose();
    }
  }
}
