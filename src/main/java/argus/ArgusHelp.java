/*
 * Opens a separate help window that loads a page given by the configured help URL with the page
 * name appended. It shows the page in a read-only editor pane, which follows activated links
 * within the same pane. A menu with a Close item disposes the window, and set_visible brings an
 * existing window back to the front.
 */
package argus;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class ArgusHelp extends JFrame implements ActionListener
{
      ArgusConfig cfg;
	private static final long serialVersionUID = 887996787974150490L;

	public ArgusHelp(ArgusConfig cfg, String pg)
	{
		this.cfg = cfg;
		setTitle("Argus Help");
		
		// position it
		setSize(700,500);
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // getLocationOnScreen requires the main frame to be showing. The help window opens 20
        // pixels right and 30 pixels below it.
        Point here = Argus.aFrame.getLocationOnScreen();
		setLocation(here.x + 20, here.y + 30);
        

        JMenuBar aMenuBar = new JMenuBar();
        JMenu aMenu = new JMenu("Argus help");
        aMenu.setFont(cfg.Menufont);         
        JMenuItem aMI = new JMenuItem("Close");
        aMI.addActionListener(this);
        aMI.setFont(cfg.Menufont);         
        aMenu.add(aMI);
        aMenuBar.add(aMenu);
		
        try {
	        // The page name is appended directly to helptxt_url, with no separator added. If
	        // loading fails, the error is printed and the window appears with no page.
	        JEditorPane fpane = new JEditorPane(cfg.helptxt_url + pg);
	        fpane.setBackground(cfg.hpbgcolor);
	        fpane.setEditable(false);
	        fpane.setFont(cfg.Textfont);

	        fpane.addHyperlinkListener( new HyperlinkListener() {
	        	public void hyperlinkUpdate(HyperlinkEvent e)
	        	{
	        		try {
						// Only clicks load a page; hover events are ignored.
						if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
						{
							fpane.setPage(e.getURL());
						}
					} catch (IOException e1)
					{
						e1.printStackTrace(System.out);
					}
	        	}
	        });	        
          JScrollPane helpArea = new JScrollPane( fpane );
          setContentPane(helpArea);
        } catch (IOException e) { 
  		   System.out.println ( e.toString() ); 
  	   }

        this.setJMenuBar(aMenuBar);
        setVisible(true);	
	}
	
	  public void actionPerformed(ActionEvent e)
      {
          // Matches the label of the single "Close" menu item.
          if (e.getActionCommand().equals("Close")) {
        	  try { Thread.sleep(100); } catch (InterruptedException i){};
        	  dispose();
          }
      }

	  public void set_visible()
	  {
	      // Restores the window if it was iconified, then raises it above other windows.
	      setState(JFrame.NORMAL);
	      this.toFront();
	  }
}
