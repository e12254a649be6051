/*
 * Builds a preferences window whose three tabs (service text fields, four font rows, alert
 * options) are filled from an ArgusConfig, and sends every button, menu item and checkbox to
 * actionPerformed, which picks a branch by action command. The checkboxes only flip the pending
 * pre* integers. "Apply changes" copies the text fields, fonts, alert level and those pending
 * values into cfg, then refreshes alert state. "Save changes" only calls cfg.save_prefs(), so
 * edits that have not been applied are not put into cfg before saving. All three panels share one
 * GridBagLayout and one GridBagConstraints through addtopanel.
 */
package argus;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Iterator;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;

/**
 * Listens for its own action events and window events; the window events only write debug
 * messages.
 */
class ArgusPref extends JFrame implements ActionListener,WindowListener
{
    private static final long serialVersionUID = 82907281889097509L;
    
    Box configBox;
    JTabbedPane tabs;
    /**
     * Config object read to fill the controls and written back only by Apply.
     */
    ArgusConfig cfg;

    /**
     * One layout instance serves all three panels; setConstraints stores a copy of gbc, so reusing
     * and changing gbc for the next component does not affect earlier ones.
     */
    GridBagLayout gridBag = new GridBagLayout();
    GridBagConstraints gbc = new GridBagConstraints();    
    
    JPanel servicePanel;    
    JPanel fontPanel;    
    JPanel alertPanel;
    JTextField serviceUrl;
    JTextField adjunctUrl;
    JTextField initialDetail;
    JTextField initialAlert;
    /**
     * Gap of 10 pixels above and left of each cell, 5 below and right.
     */
    Insets ins = new Insets(10,10,5,5);
    JComboBox alertLevel;
    
    JCheckBox alertPopup,alertShowDown,popupsOnTop,detailPopup;
    
    /**
     * Pending 0/1 checkbox states, held apart from cfg until Apply copies them over.
     */
    int preApop,preDpop,preAshowdown,prePopupsOnTop;
    
    private String[] fontnames = { "Serif","SansSerif","Dialog","Monospaced" };
    private String[] fontstyles = { "plain","italic","bold" };
    /**
     * Index plus 8 gives the size, which szidx relies on.
     */
    private String[] fontsizes = { "8","9","10","11","12","13","14","15","16" };    
    /**
     * Each entry's index equals its level, so the selected index is stored as the level directly.
     */
    private String[] alertLevels = { "0","1","2","3","4","5","6","7","8","9"};

    fontrow serviceFont;
    fontrow serverFont;
    fontrow menuFont;
    fontrow textFont;

    // Utility to simplify the layout gui
    private void addtopanel(JPanel pane, Component it, int x, int y, int width)
    {
        // Only position and width change per call; fill and insets stay as the constructor set
        // them on gbc.
        gbc.gridx = x;
        gbc.gridy = y;
        gbc.gridwidth = width;
        gridBag.setConstraints(it,gbc);
        pane.add(it);        
    }
        
    /**
     * One row of the Fonts tab for one font: label in column 0, then name, style and size boxes in
     * columns 1 to 3.
     */
    private class fontrow 
    {
        JComboBox nameBox, styleBox, sizeBox;
        
        private int nmidx(String name)
        {
            try
            {    
                // The loop has no end test; it stops by returning on a match, or when the index
                // runs past the array and the exception gives 0. Example: "monospaced" gives 3, an
                // unlisted name gives 0 (Serif).
                for (int n=0;;n++)
                {    
                    if (fontnames[n].equalsIgnoreCase(name))
                        return n;
                }    
            }
            catch (ArrayIndexOutOfBoundsException ae)
            {    
                return 0;  // just in case
            }    
        }
        
        private int stidx(Font thefont)
        {
        	// Bold is tested first, so a bold italic font shows as "bold"; the returned indexes
        	// follow the order of fontstyles.
        	if (thefont.isBold())
        		return 2;
        	
        	if (thefont.isItalic())
        		return 1;
        	
        	return 0;
        }
        
        /**
         * Holds only for sizes 8 to 16; for example size 12 gives index 4, which is "12".
         */
        private int szidx(int size) { return size-8; }
        /**
         * Turns the style box text back into a Font style constant; any text other than bold or
         * italic gives plain.
         */
        private int fontstyle(String name)
        {
            if (name.equalsIgnoreCase("bold"))
                return Font.BOLD;
            
            if (name.equalsIgnoreCase("italic"))
                return Font.ITALIC;
            
            return Font.PLAIN;
        }
        
        public fontrow(String title, Font theFont, JPanel pane, int row)
        {
            addtopanel(pane,new JLabel(title),0,row,1);
            
            nameBox = new JComboBox(fontnames);
            
            nameBox.setSelectedIndex(nmidx(theFont.getName()));
            addtopanel(pane,nameBox,1,row,1);
            
               styleBox = new JComboBox(fontstyles);
            
               styleBox.setSelectedIndex(stidx(theFont));
            addtopanel(pane,styleBox,2,row,1);
            
               sizeBox = new JComboBox(fontsizes);
            
               sizeBox.setSelectedIndex(szidx(theFont.getSize()));
            addtopanel(pane,sizeBox,3,row,1);
        }

        public Font getFont()
        {
            // Builds a new Font from the three current selections, parsing the size text as an
            // integer.
            return new Font((String)nameBox.getSelectedItem(),
                    fontstyle((String)styleBox.getSelectedItem()),
                    Integer.parseInt((String)sizeBox.getSelectedItem()));
        }
    }
    
    public ArgusPref(ArgusConfig cfg)
    {
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = ins;
        
        this.cfg = cfg;                    
        
        setTitle("Argus Preferences");
        // pack() at the end of the constructor replaces this size with the preferred size.
        setSize(500,200);

        // Closing disposes only this window and leaves the application running.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        
        // The main frame must be showing on screen, since getLocationOnScreen throws otherwise;
        // the window opens 20 pixels right of and 30 below it.
        Point mainat = Argus.aFrame.getLocationOnScreen();
        setLocation(mainat.x+20, mainat.y+30);

        addWindowListener(this);
        
        JMenuBar jmb = new JMenuBar();
        JMenu fileMenu = new JMenu("Argus preferences");
        
        fileMenu.setFont(cfg.Menufont);
            
        // No action command is set, so the item's text "Close" is the command that actionPerformed
        // matches; the checkboxes below work the same way with their labels.
        JMenuItem menuitem = new JMenuItem("Close");
        menuitem.addActionListener(this);
        menuitem.setFont(cfg.Menufont);
        
        fileMenu.add(menuitem);
        jmb.add(fileMenu);
                
        // Config pane
        configBox = new Box(BoxLayout.Y_AXIS);
        configBox.setBorder(new EtchedBorder(EtchedBorder.LOWERED));
                
        tabs = new JTabbedPane();
        tabs.setBorder(new EtchedBorder(EtchedBorder.LOWERED));

        // The first panel in the tabster...
        servicePanel = new JPanel();
        servicePanel.setLayout(gridBag);
        
        JLabel lbl = new JLabel("Service URL");
        addtopanel(servicePanel,lbl,0,0,1);
        
        // Each field starts with the cfg value plus five spaces. The text in the field when Apply
        // is pressed is stored without its leading and trailing spaces.
        serviceUrl = new JTextField(cfg.service_url+"     ",30);
        addtopanel(servicePanel,serviceUrl,1,0,2);
        
        lbl = new JLabel("Adjunct URL");
        addtopanel(servicePanel,lbl,0,1,1);
        
        adjunctUrl = new JTextField(cfg.adjunct_url+"     ",30);
        addtopanel(servicePanel,adjunctUrl,1,1,2);
        
        lbl = new JLabel("Initial detail list");
        addtopanel(servicePanel,lbl,0,2,1);
        
        initialDetail = new JTextField(cfg.initial_detail+"     ",30);
        addtopanel(servicePanel,initialDetail,1,2,2);
        
        lbl = new JLabel("Initial alert list");
        addtopanel(servicePanel,lbl,0,3,1);
   
        initialAlert = new JTextField(cfg.initial_alert+"     ",30);
        addtopanel(servicePanel,initialAlert,1,3,2);
        
        JButton button = new JButton("Use current");
        // "ucc", "ac" and "sc" are the commands that actionPerformed checks for.
        button.setActionCommand("ucc");
        button.addActionListener(this);
        addtopanel(servicePanel,button,1,4,1);
        
        tabs.addTab("Configuration",servicePanel);
        
        // The fonts panel in the tabster
        fontPanel = new JPanel();
        fontPanel.setLayout(gridBag);
        fontPanel.setFont(cfg.Menufont);
        
        serviceFont = new fontrow("Service",cfg.Servicefont,fontPanel,0);
        serverFont = new fontrow("Server",cfg.Serverfont,fontPanel,1);
        menuFont = new fontrow("Menu",cfg.Menufont,fontPanel,2);
        textFont = new fontrow("Text",cfg.Textfont,fontPanel,3);
        
        tabs.addTab("Fonts",fontPanel);        
        
        // Add the alerts tab
        alertPanel = new JPanel();
        alertPanel.setLayout(gridBag);
        alertPanel.setFont(cfg.Menufont);
        
        // Any value above zero shows as ticked; the raw value is kept as the pending state.
        preDpop = cfg.detailAlertPopsup;     
        detailPopup = new JCheckBox("Detail auto popup", preDpop>0);
        detailPopup.addActionListener(this);
        addtopanel(alertPanel,detailPopup,0,0,1);
        
        preAshowdown = cfg.alertShowDown;
        alertShowDown = new JCheckBox("Alert show out of service", preAshowdown>0);
        alertShowDown.addActionListener(this);
        addtopanel(alertPanel,alertShowDown,0,1,1);
        
        prePopupsOnTop = cfg.popupsOnTop;
        
        popupsOnTop = new JCheckBox("Popups to front", prePopupsOnTop>0);
        popupsOnTop.addActionListener(this);
        addtopanel(alertPanel,popupsOnTop,0,2,1);

        preApop = cfg.alertAlertPopsup; 
        alertPopup = new JCheckBox("Alert auto popup", preApop>0);
        alertPopup.addActionListener(this);
        addtopanel(alertPanel,alertPopup,0,3,1);        
                        
        JLabel alertLbl = new JLabel("Alert level filter");
        addtopanel(alertPanel,alertLbl,0,4,1);
        
        alertLevel = new JComboBox(alertLevels);
        // cfg.alertShowsLevel must be from 0 to 9 to select an entry.
        alertLevel.setSelectedIndex(cfg.alertShowsLevel);
        addtopanel(alertPanel,alertLevel,1,4,1);
        
        tabs.addTab("Alerts",alertPanel);
        
        configBox.add(tabs);
        
        Box buttons = new Box(BoxLayout.X_AXIS);
        
        JButton applybut = new JButton("Apply changes");
        applybut.setActionCommand("ac");
        applybut.addActionListener(this);
        buttons.add(applybut);

        JButton savebut = new JButton("Save changes");
        savebut.setActionCommand("sc");
        savebut.addActionListener(this);
        
        buttons.add(savebut);

        configBox.add(buttons);
                
        // Add the tabster to the dialog        
        getContentPane().add(configBox);     
        
        setJMenuBar(jmb);
        pack();
        setVisible(true);
    }
    
    @Override
	public void actionPerformed(ActionEvent evt)
    {
    	// Read before Apply changes anything, so the new level can be compared against it.
    	int old_level = Argus.cfg.alertShowsLevel;
    	
        String cc = evt.getActionCommand();
        Argus.debugmsg("pref button: "+cc);
        if (cc.equals("ac"))
        {
            // Apply changes
            cfg.service_url = serviceUrl.getText().trim();
            cfg.adjunct_url = adjunctUrl.getText().trim();
            cfg.initial_detail = initialDetail.getText().trim();
            cfg.initial_alert = initialAlert.getText().trim();

            // Each font row builds a new Font from its current selections.
            cfg.Servicefont = serviceFont.getFont(); 
            cfg.Serverfont = serverFont.getFont();
            cfg.Menufont = menuFont.getFont();            
            cfg.Textfont = textFont.getFont();
        
            cfg.alertShowsLevel = alertLevel.getSelectedIndex();
            Argus.debugmsg("level is "+cfg.alertShowsLevel);
            
            // Alert lists are reset only when the filter level actually changed.
            if (cfg.alertShowsLevel != old_level)
            	Argus.setAlerts();
             
            // Pending checkbox states take effect in cfg only here; toggling without Apply changes
            // nothing.
            cfg.detailAlertPopsup = preDpop;
            cfg.alertAlertPopsup = preApop;
            cfg.alertShowDown = preAshowdown;
            cfg.popupsOnTop = prePopupsOnTop;
            
            // Holds the list's lock while iterating, so code that locks the same list cannot
            // change it in the middle of the loop.
            synchronized (Argus.alertList) { 
	            Iterator<ServerContainer> alit = Argus.alertList.iterator();
	            
	            while (alit.hasNext())
            		alit.next().setAlerts();	// sync alert group list
            }
        } 
        else if (cc.equals("sc"))
        {
        	System.out.println("Saving preferences");
            cfg.save_prefs();            
        }
        else if (cc.equals("ucc"))
        {
    	System.out.println("Use current");
            // These two values are only logged; the fields below are filled by fresh calls,
            // without the five padding spaces the constructor adds.
            String detailnow = Argus.getCurrentDetail();
            String alertnow = Argus.getCurrentAlert();
            Argus.debugmsg("detailnow: "+detailnow);
            Argus.debugmsg("alertnow: "+alertnow);
            
            initialDetail.setText(Argus.getCurrentDetail());
            initialAlert.setText(Argus.getCurrentAlert());
        } 
        else if (cc.equals("Close"))
        {
            // Waits 100 ms on the calling thread, then disposes the window; pending changes not
            // applied are dropped.
            try { Thread.sleep(100); } catch (InterruptedException ie) {}
            dispose();
        }
        else if (cc.equals("Detail auto popup"))
        {
            // Any nonzero pending value becomes 0 and 0 becomes 1, so a cfg value such as 2 turns
            // into 0 on the first click; the other three toggles work the same way.
            if (preDpop==0)
                preDpop = 1;
            else
                preDpop = 0;
            Argus.debugmsg("detail now "+preDpop);
        }
        else if (cc.equals("Alert show out of service"))
        {
            if (preAshowdown==0)
                preAshowdown = 1;
            else
                preAshowdown = 0;
            Argus.debugmsg("showdown now "+preAshowdown);
        }
        else if (cc.equals("Popups to front"))
        {
            if (prePopupsOnTop==0)
            	prePopupsOnTop = 1;
            else
            	prePopupsOnTop = 0;
            Argus.debugmsg("PopupsOnTop "+prePopupsOnTop);
            // Dont apply this to existing windows
        }
        else if (cc.equals("Alert auto popup"))
        {
            if (preApop==0)
                preApop = 1;
            else
                preApop = 0;
            Argus.debugmsg("alert now "+preApop);
        }
    }
    
    /**
     * Each window listener method here only writes a debug line.
     */
    @Override
	public void windowActivated(WindowEvent arg0) 
    {
    	Argus.debugmsg("Pref activated");    	
    }
    @Override
	public void windowClosed(WindowEvent arg0) 
    {
    	Argus.debugmsg("Pref Closed");    	    	
    }
    @Override
	public void windowClosing(WindowEvent arg0) 
    {
    	Argus.debugmsg("Pref Closing");    	    	
    }
    @Override
	public void windowDeactivated(WindowEvent arg0) 
    {
    	Argus.debugmsg("Pref Deactivated");    	
    }
    @Override
	public void windowDeiconified(WindowEvent arg0) 
    {
    	Argus.debugmsg("Pref deiconified");    	
    }
    @Override
	public void windowIconified(WindowEvent arg0) 
    {
    	Argus.debugmsg("Pref Iconified");    	
    }
    @Override
	public void windowOpened(WindowEvent arg0) 
    {
    	Argus.debugmsg("Pref Opened");    	
    }
}
