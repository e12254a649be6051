package argus;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Listens to the main window: closing it ends the program, and resizing it sizes the detail panel.
 */
class ArgusWindowMonitor extends WindowAdapter implements ComponentListener
{
   public void windowClosing( WindowEvent e ) 
   {  
      Window win = e.getWindow();
      win.setVisible( false );
      win.dispose();
      // Closing the watched window ends the whole program, not just that window.
      System.exit( 0 );
   }
               
    Argus argus;
    
    // Constructor
    ArgusWindowMonitor(Argus argus)
    {
        this.argus = argus;
    }
    
    // This is the bit that resizes the panels in the 
    // main window when the window is resized.
    public void componentResized(ComponentEvent evt) 
    {
        // Stores the new frame size in cfg.winwidth and cfg.winheight.
        Dimension d = Argus.aFrame.getSize();
        Argus.cfg.winwidth = d.width;
        Argus.cfg.winheight = d.height;
        
        Dimension actual = Argus.detailPane.getSize();
        
        // Size of the alertList box
        Dimension ad = Argus.alertPane.getSize();
        
        Argus.debugmsg("New dimensions: detail="+actual.width
                    +"/"+actual.height+", alert=" +
                    ad.width+"/"+ad.height);
        
        Dimension mainsize = new Dimension(actual);
        // Resize the panel itself to match all those little list items
        try {
	        // Assumes every item is as tall as the first. Example: 20-pixel items times 10 entries
	        // gives 200; the width leaves room for the scrollbar and 12 more.
	        int itemsize = argus.detailPanel.getComponent(0).getHeight();        
	        mainsize.height = itemsize * Argus.detailList.size();
	        mainsize.width -= Argus.detailPane.getVerticalScrollBar().getWidth();
	        mainsize.width -= 12;            
	        Argus.debugmsg(" set detail panel:"+mainsize.width+"/"+mainsize.height);
        	}
        	catch (Exception ed)
        	{
        		// An empty panel has no component 0, so the size falls back here.
        		mainsize.height = 500;	// set this to some non-zero value
        		Argus.debugmsg(" detail height error: "+ed.toString());
        	}
        
        
        argus.detailPanel.setSize( mainsize );
        // Both sizes are set, so the enclosing scroll pane uses the new height.
        argus.detailPanel.setPreferredSize( mainsize );
        
        // Pinning the panes to their current sizes keeps them from changing at the next layout.
        Argus.detailPane.setPreferredSize(actual);
        Argus.alertPane.setPreferredSize(ad);
    }
    
   public void componentHidden(ComponentEvent evt) {}
   public void componentMoved(ComponentEvent evt) {}
   public void componentShown(ComponentEvent evt) {}

}
