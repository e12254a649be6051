/*
 * Builds and runs the main monitoring window. It loads preferences through ArgusConfig, then lays
 * out a vertical split pane with the detail panel on top, the alert table below and a status line
 * underneath. After that it reads the service list, adds the menu bar, creates the network
 * objects, and starts the saved detail and alert groups from their comma-separated name lists. The
 * containers, lists and frame are static, so the rest of the program reaches them as shared state.
 * The constructor's order matters: the configuration comes first, the status line must exist
 * before services are read, and the saved groups start only after networking is up.
 */
package argus;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.table.TableColumn;

/**
 * Application entry class. A single instance is created by main, and most of its state lives in
 * static fields that other classes read directly.
 */
class Argus
{
       static ArgusMsgHandler msgHandler;

       static ArgusNetDaemon netDaemon;
       static ArgusNetDG netDG;
	   static ArgusConfig cfg;
   	   /**
   	    * Containers shown in the detail pane. connect_services and disconnect_services lock this
   	    * Vector while they iterate over it.
   	    */
   	   static Vector<ServerContainer> detailList;
   	   /**
   	    * Containers shown in the alert pane. getCurrentAlert joins their names for saving.
   	    */
   	   static Vector<ServerContainer> alertList;
   	   static Vector<Server> serverList;
	   static JFrame aFrame;
	   static JSplitPane mainPanel = null;
       static JScrollPane alertPane = null;
       static JScrollPane detailPane = null;
       static ArgusMenuBar menuBar = null;
       AlertTable alertTable = null;
       DetailPanel detailPanel = null;
       static StatusLine statusLine = null;
       
       /**
        * DETAIL_WINDOW and ALERT_WINDOW choose whether startInitialType builds a DetailGroup or an
        * AlertGroup.
        */
       static int  DETAIL_WINDOW = 1;
       static int ALERT_WINDOW = 2;
       static int SERVICE_GROUP = 1;
       static int HOST_GROUP = 2;
       int svc_margin = 2;
       int svr_minwidth = 1;
       
       /**
        * debugmsg prints only while this is above zero. At 1, all debug text goes to standard
        * error.
        */
       static int debug = 1;
       static String version = "2.1.007";

       int max_menu = 25;
       
       static JLabel ncwindow;
       
       Cursor def_cursor = new Cursor(java.awt.Cursor.DEFAULT_CURSOR);
       Cursor hand_cursor = new Cursor(java.awt.Cursor.HAND_CURSOR);
       SimpleDateFormat ding_date_fmt = new SimpleDateFormat("hh:mm:ss");
       Dimension screen_size = Toolkit.getDefaultToolkit().getScreenSize();
       
       public static void debugmsg(String msgs)
       {
              if (debug>0){ System.err.println(msgs); }
       }
       
       public static void printmsg(String msgs)
       {
              System.out.println(msgs);
       }
       
       // MISC methods should go someplace better

       static void connect_services()
       {
              System.out.println("Connecting services");
              // Holding the Vector's own monitor blocks its synchronized add and remove calls, so
              // the iterator is not changed underneath this loop.
              synchronized (detailList)
              {
                  Iterator<ServerContainer> iter = detailList.iterator();
                  while (iter.hasNext())
                  {
                      iter.next().connect_servers();
                  }
              }
       }
       static void disconnect_services()
       {
              System.out.println("Disconnecting services");
              synchronized (detailList)
              {
                  Iterator<ServerContainer> iter = detailList.iterator();
                  while (iter.hasNext())
                  {
                      iter.next().disconnect_servers();
                  }
              }
       }
       
       /**
        * Have each alert container re-send its alerts to the table.
        */
       static synchronized void setAlerts()
       {
              // The lock here is the Argus class, shared with getCurrentDetail and
              // getCurrentAlert. It is not alertList itself.
              Iterator<ServerContainer> iter = alertList.iterator();
              while (iter.hasNext()) { iter.next().setAlerts(); }
       }
       
       // reading the initial configuration
       void readConfig()
       {
              // statusLine must already exist, which is why the constructor creates it before
              // calling readConfig.
              statusLine.setStatus("Reading configuration");
              cfg.readServicesConfig();
              statusLine.setStatus("");

       }

       // start a group for each comma-separated service name; unknown names get a plain group
       private void startInitialType(int type, String which)
       {
           // A trailing comma lets one loop take every name. For "web,mail", tmp is "web,mail,",
           // and the loop yields "web" (comma at 3), then "mail" (comma at 8), then stops when
           // indexOf returns -1.
           String tmp = which + ",";
           int comma = 0;
           int lastcomma = 0;
           // The test is "> 0", not ">= 0". A list that is empty or begins with a comma finds its
           // comma at index 0, so the loop ends at once and starts no groups.
           while ( (comma = tmp.indexOf(',', lastcomma)) > 0 )
           {
           String servicename = tmp.substring(lastcomma, comma);
           lastcomma = comma+1;
           int found = 0;
           int cfg_n = 0; 
           // Service names are matched without regard to case, and the first match wins. Its
           // configuration is passed to the new group.
           while (cfg_n < cfg.services.size() )
           {
                 ArgusConfig.ServiceCfg c=cfg.services.get(cfg_n);
                 if (servicename.equalsIgnoreCase(c.name))
                 {
                     printmsg(" Starting: "+c.name);
                     if (type == DETAIL_WINDOW)
                         new DetailGroup(this, c);
                     else
                         new AlertGroup(this, c);
                     found = 1;
                     break;
             }
             cfg_n++;
           }
           // A name with no configured service still gets a group, built from the bare name.
           if (found == 0)
           {
               if (type == DETAIL_WINDOW)
                   new DetailGroup(this, servicename);
               else
                   new AlertGroup(this, servicename);
           }
           }
       }
       
       /**
        * Start up saved set of initial servers/services
        */
       void startInitialServers()
       {
           // Detail groups start before alert groups. pack then resizes the frame to fit the new
           // contents.
           startInitialType(DETAIL_WINDOW, cfg.initial_detail);
           startInitialType(ALERT_WINDOW, cfg.initial_alert);
              
           aFrame.pack();
       }
       
       public static void sendDing(short port, short type, InetAddress host, int account, byte dingid)
       {
              // netDaemon is set only near the end of the constructor, so this works only after
              // startup has reached that point.
              netDaemon.queueDing(port, type, host, account, dingid);
       }

       static synchronized String getCurrentDetail()
       {
              // Names are joined with commas in list order, for example "web,mail"; an empty list
              // gives "". This is the same format startInitialType splits.
              String result = "";
              String div = "";
              Iterator<ServerContainer> iter = detailList.iterator();
              while (iter.hasNext())
              {
                     result += div + iter.next().getName();
                     div = ",";
              }
              return result;
       }
       
       
       static synchronized String getCurrentAlert()
       {
              String result = "";
              String div = "";
              Iterator<ServerContainer> iter = alertList.iterator();
              while (iter.hasNext())
              {
                     result += div + iter.next().getName();
                     div = ",";
              }
              return result;
       }

       public Argus()
       {
    	   // The lists grow by 10, 10 and 20 elements at a time.
    	   detailList = new Vector<ServerContainer>(10, 10);
           alertList = new Vector<ServerContainer>(10,10);
           serverList = new Vector<Server>(20, 20);
              
            debugmsg("creating frame");

            // SET UP THE WINDOW
            // order of events is important.
            // must construct first so colors, etc are correct
            cfg = new ArgusConfig("argus.xml");
            new StatusColors();

            // create a frame
            aFrame = new JFrame("Argus");
            
            // Missing or bad Layout values arrive as -1, so the window falls back to 500 by 200.
            if (cfg.winwidth <= 0) { cfg.winwidth = 500; }
            if (cfg.winheight <= 0) { cfg.winheight = 200; }
            aFrame.setSize(cfg.winwidth, cfg.winheight);
            Dimension aSize = new Dimension(cfg.winwidth, cfg.winheight);
            aFrame.setPreferredSize(aSize);

            detailPanel = new DetailPanel(this);
           detailPane = new JScrollPane(detailPanel, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
           Dimension fixedSize = new Dimension(500, 100);
           detailPane.setPreferredSize(fixedSize);               
                  
            alertTable = new AlertTable(this);

            // AlertTable.colWidth is indexed by column, so it needs at least as many entries as
            // the table has columns.
            for (int i = 0; i < alertTable.getColumnCount(); i++)
            {
            	TableColumn column = alertTable.getColumnModel().getColumn(i);
                column.setPreferredWidth(AlertTable.colWidth[i]);
            }
            alertPane = new AlertPanel(this, alertTable, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                          JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
           
            Dimension alertSize = new Dimension(500, 100);
           alertPane.setPreferredSize(alertSize);
 
            
           mainPanel = new JSplitPane(JSplitPane.VERTICAL_SPLIT, detailPane, alertPane);
           mainPanel.setOneTouchExpandable(true);
           // A negative saved location, which is how a missing Layout arrives, gives a divider at
           // 100 pixels.
           if (cfg.divider_location >= 0)
           {
        	   mainPanel.setDividerLocation(cfg.divider_location);
           }
           else
           {
           mainPanel.setDividerLocation(100);
           }
           
           mainPanel.resetToPreferredSizes();
           
           // The status line must exist before readConfig runs, because readConfig reports
           // progress through it.
           statusLine = new StatusLine( this );
           Box aBox = new Box(BoxLayout.Y_AXIS);
           aBox.add(mainPanel);            
           aBox.add(statusLine);           
           
           aFrame.setContentPane(aBox);

           // A single monitor object receives both window events and component events for the
           // frame.
           ArgusWindowMonitor monitor = new ArgusWindowMonitor(this);

           aFrame.addWindowListener( monitor );
           aFrame.addComponentListener( monitor );
            
           msgHandler = new ArgusMsgHandler();
           
           aFrame.setLocation(100, 100);
           aFrame.setVisible(true);
              
           // Services are read after the frame is shown and before the menu bar is built.
           readConfig();
              
           menuBar = new ArgusMenuBar(this);
           aFrame.setJMenuBar(menuBar);

           // connect to the daemon
           debugmsg("starting net connection");

           netDaemon = new ArgusNetDaemon();
           
           netDG = new ArgusNetDG();
           debugmsg("finished net startup");
           
          
           startInitialServers();
           
           // The divider is set again because startInitialServers packs the frame, which can lay
           // out the split pane afresh.
           if (cfg.divider_location >= 0)
           {
        	   mainPanel.setDividerLocation(cfg.divider_location);
           }
           else
           {
           mainPanel.setDividerLocation(100);
           }
       }
       public static void main(String[] args)
       {
              System.out.println("Argus started.");
              new Argus();
       }
}
