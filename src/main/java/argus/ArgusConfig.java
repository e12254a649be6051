/*
 * Holds the program's settings and the service catalogue, both read from XML with JDOM. The
 * constructor reads the preference file, or argus.xml.dist if that fails, taking URLs, alert
 * flags, initial group lists, layout and fonts. readServicesConfig then merges service lists from
 * the service URL, or the local service file if that fails, plus an optional adjunct URL. Services
 * are merged by name, so a later list updates entries from an earlier one. save_prefs writes the
 * settings back to the preference file. The alert and popup flags are static, so every part of the
 * program sees one shared copy.
 */
package argus;

import java.awt.Color;
import java.awt.Font;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

class ArgusConfig
{
       /**
        * Read from ServiceURL. readServicesConfig tries this first.
        */
       String service_url;		// where we can get services
       String adjunct_url;		// where we can get additional services
       String helptxt_url;		// Where we can get help info
       /**
        * Used only when loading from service_url fails.
        */
       String service_file;     // if the net fails, look here  
       /**
        * Comma-separated service names started as detail groups at startup; Argus.getCurrentDetail
        * produces the same format.
        */
       String initial_detail;    // which servers get shown in detail window
       String initial_alert;    // which servers get shown in alert window
       /**
        * Divider position and window size from the Layout element. All three are -1 when any
        * Layout attribute is missing or bad.
        */
       int divider_location;
       int winwidth;
       int winheight;
       Font Servicefont;         //Font for the service rows
       Font Serverfont;          //Font for the server cells in detail
       Font Menufont;            //Font for the menus
       Font Textfont;            //Font for text panes

       /**
        * The file that save_prefs always writes, even when settings were read from the fallback
        * file.
        */
       String prefs_name;
       
       Color stbgcolor =new Color(238,232,170);       // yellow/tan
       Color stbgcolor2 = new Color(248, 242, 180);
       
       Color svbgcolor = new Color(255, 236, 139);    // tan
       Color hpbgcolor = new Color(250, 240, 230);    // linen
       
       /**
        * These static flags are shared program-wide. Their starting values apply only when no
        * preference file loads; a file that loads but lacks an element sets the default given in
        * the constructor's catch block.
        */
       static int alertShowsLevel = 5;
       static int popupsOnTop = 0;
       static int detailAlertPopsup = 1;
       static int alertAlertPopsup = 1;
       static int alertShowDown = 1;
              
       /**
        * A sorted, duplicate-free set of host names gathered from every service as hosts are first
        * added. Matching here is case-sensitive.
        */
       TreeSet<String> allHosts;

       /**
        * Filled from daemon elements in each service list that is parsed.
        */
       Vector<DaemonCfg> daemons;   // Daemons we probably need to add
       Vector<ServiceCfg> services;
       
       private String saxDriverClass = "org.apache.xerces.parsers.SAXParser";
       private SAXBuilder builder;

       //      get a daemon by index
       DaemonCfg daemon(int n) { return daemons.get(n); }
       private ServiceCfg service(int n) { return services.get(n); }
       
       //      get a service with name
       ServiceCfg service(String name)
       {
       	      Iterator<ServiceCfg> iter = services.iterator();
              while (iter.hasNext() )
              {
              	ServiceCfg c=iter.next();
                  if (name.equalsIgnoreCase(c.name))
                     { return c; }
              }
              return(null);
       }
       
       /**
        * Builds a new list of the services whose configured port is 1, keeping their order.
        */
       Vector<ServiceCfg> getPingServices()
       {
              Vector<ServiceCfg> result = new Vector<ServiceCfg>();
              Iterator<ServiceCfg> iter = services.iterator();
              while (iter.hasNext())
              {
                     ServiceCfg svc= iter.next();
                     if (svc.port == 1) { result.add(svc); }
              }
              return result;
       }
       
       /**
        * Reads a font element with name, style and size attributes. A missing element or
        * attribute, or a non-numeric size, falls back to "default", plain, 12. Only "bold" and
        * "italic" are recognised; any other style is plain.
        */
       private Font parse_font(Element el, String name)
       {
//             find the font element
              Font result;
              try 
              {
        	      Element aFont =el.getChild(name);
              String av;
              // gather details
              av=aFont.getAttribute("name").getValue();
              int style;
              String avs=aFont.getAttribute("style").getValue();
              if (avs.equalsIgnoreCase("bold")) { style = Font.BOLD; }
              else if (avs.equalsIgnoreCase("italic")) { style = Font.ITALIC; }
              else { style = Font.PLAIN; }
              int size = Integer.parseInt(aFont.getAttribute("size").getValue());
              result = new Font(av, style, size);
              }
              catch (Exception i)
              {
                     System.out.println("Font "+name+" bad parameters ");
                     result = new Font("default", Font.PLAIN, 12);
              }
              
              return result;
       }
       
       /**
        * Builds the settings from the first file in prefs_list that parses, so argus.xml.dist is
        * read only if the named file is missing or invalid. If both fail, every field keeps its
        * Java default.
        */
       public ArgusConfig(String fn)
       {
              prefs_name = fn;
              String prefs_list[] = { prefs_name, "argus.xml.dist" };
              
              daemons  = new Vector<DaemonCfg>(3,1);
              services  = new Vector<ServiceCfg>(10, 10);     // most of the stuff
              allHosts = new TreeSet<String>();

              builder = new SAXBuilder(saxDriverClass);
              // do not resolve external entities in configuration documents
              builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
              builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
              
              for (int fni = 0; fni < prefs_list.length; fni++)
              {
            	  System.out.println("Reading preferences from " + prefs_list[fni]);
              try {
                     FileInputStream in = new FileInputStream(prefs_list[fni]);
                     Document doc = builder.build(in);
                     Element cfg = doc.getRootElement();
                     
                     service_url=cfg.getChildTextTrim("ServiceURL");
                     adjunct_url=cfg.getChildTextTrim("AdjunctURL");
                     helptxt_url=cfg.getChildTextTrim("HelptxtURL");
                     service_file=cfg.getChildTextTrim("ServiceFile");
                     
                     // A missing element gives parseInt a null, which throws
                     // NumberFormatException. The catch then sets this setting's own default: 5
                     // here, 0 or 1 below.
                     try {
                     alertShowsLevel = Integer.parseInt(cfg.getChildTextTrim("AlertShowsLevel"));
                     } catch (Exception sl)
                     {
                    	 Argus.debugmsg("alertShowsLevel parse: " + sl.toString());
                    	 alertShowsLevel = 5;
                     }
                     try {
                         popupsOnTop = Integer.parseInt(cfg.getChildTextTrim("PopupsOnTop"));
                         } catch (Exception sl)
                         {
                        	 Argus.debugmsg("popupsOnTop parse: " + sl.toString());
                        	 popupsOnTop = 0;
                         }
                     try {
                         alertAlertPopsup = Integer.parseInt(cfg.getChildTextTrim("AlertAlertPopsup"));
                         } catch (Exception sl)
                         {
                        	 Argus.debugmsg("alertAlertPopsup parse: " + sl.toString());
                        	 alertAlertPopsup = 0;
                         }
                     try {
                         alertShowDown = Integer.parseInt(cfg.getChildTextTrim("AlertShowDown"));
                         } catch (Exception sl)
                         {
                        	 Argus.debugmsg("alertShowDown parse: " + sl.toString());
                        	 alertShowDown = 0;
                         }
                     try {
                         detailAlertPopsup = Integer.parseInt(cfg.getChildTextTrim("DetailAlertPopsup"));
                         } catch (Exception sl)
                         {
                        	 Argus.debugmsg("detailAlertPopsup parse: " + sl.toString());
                        	 detailAlertPopsup = 1;
                         }
                     try 
                     {
                    	 initial_detail=cfg.getChildTextTrim("InitialDetail");
                     } catch (Exception x) { initial_detail = ""; }

                     try
                     {  
                    	 initial_alert=cfg.getChildTextTrim("InitialAlert");
                     } catch (Exception x) { initial_alert = ""; }

                     
                     // Any missing or non-numeric Layout attribute resets all three values to -1,
                     // not just the bad one.
                     try {
                    	 Element aDiv = cfg.getChild("Layout");
                         divider_location = Integer.parseInt(aDiv.getAttribute("DivLoc").getValue());
                         winwidth = Integer.parseInt(aDiv.getAttribute("WinWidth").getValue());
                         winheight = Integer.parseInt(aDiv.getAttribute("WinHeight").getValue());
                     } catch (Exception dv)
                     {
                    	 divider_location = -1;
                    	 winwidth = -1;
                    	 winheight = -1;
                     }

                     Servicefont=parse_font(cfg, "ServiceFont");
                     Serverfont=parse_font(cfg, "ServerFont");
                     Menufont=parse_font(cfg, "MenuFont");
                     Textfont=parse_font(cfg, "TextFont");

                     in.close();
                     // Stops after the first file that loads, so the fallback file is not read.
                     break;
              }
              catch(Exception e) { System.out.println("failed.. "+e.toString()); }
              }
       }
       
       /**
        * get the style to write back out
        */
       private String fontstyle(Font aFont)
       {
    	   if (aFont.isBold()) 
    	   { return "bold"; }
    	   else if ( aFont.isItalic())
    	   {
    		   return "italic";
    	   }
    	   else return "plain";
       }
       
       /**
        * A text value with & and < escaped, so that the written document stays well-formed.
        */
       private String escape(String text)
       {
    	   // String.valueOf turns a null field into the text "null". Escaping & and < is enough to
    	   // keep element text well-formed.
    	   return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;");
       }
       
       /**
        * save the preferences.
        */
       public boolean save_prefs()
       {
           // Always writes prefs_name, even when values came from argus.xml.dist, so the next
           // start reads this file first. The file is closed however the writing ends.
           try (FileWriter out = new FileWriter(prefs_name)) {

               out.write("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n");
               out.write("<web-app>\n");
               out.write("<ServiceURL>\n" + escape(service_url) + "\n</ServiceURL>\n");
               out.write("<AdjunctURL>\n" + escape(adjunct_url) + "\n</AdjunctURL>\n");
               out.write("<HelptxtURL>\n" + escape(helptxt_url) + "\n</HelptxtURL>\n");
               out.write("<ServiceFile>\n" + escape(service_file) + "\n</ServiceFile>\n");
               out.write("<InitialDetail>\n" + escape(initial_detail) + "\n</InitialDetail>\n");
               out.write("<InitialAlert>\n" + escape(initial_alert) + "\n</InitialAlert>\n");

               out.write("<AlertShowsLevel>\n" + alertShowsLevel + "\n</AlertShowsLevel>\n");
               out.write("<AlertShowDown>\n" + alertShowDown + "\n</AlertShowDown>\n");

               out.write("<PopupsOnTop>\n" + popupsOnTop + "\n</PopupsOnTop>\n");
               out.write("<AlertAlertPopsup>\n" + alertAlertPopsup + "\n</AlertAlertPopsup>\n");
               out.write("<DetailAlertPopsup>\n" + detailAlertPopsup + "\n</DetailAlertPopsup>\n");
               
              out.write("<ServiceFont name=\""+Servicefont.getName()
                     +"\" style=\""+ fontstyle(Servicefont)+"\" size=\""+Servicefont.getSize()+"\"/>\n");
              out.write("<ServerFont name=\""+Serverfont.getName()
                      +"\" style=\""+ fontstyle(Serverfont)+"\" size=\""+Serverfont.getSize()+"\"/>\n");
              out.write("<MenuFont name=\""+Menufont.getName()
                      +"\" style=\""+ fontstyle(Menufont)+"\" size=\""+Menufont.getSize()+"\"/>\n");
              out.write("<TextFont name=\""+Textfont.getName()
                    +"\" style=\""+ fontstyle(Textfont)
                      +"\" size=\""+Textfont.getSize()+"\"/>\n");
              
              // The divider position is read live from the main split pane, so saving requires the
              // main window to have been built. Width and height come from this object's fields.
              int divloc = Argus.mainPanel.getDividerLocation();
              
              out.write("<Layout DivLoc=\"" + divloc + "\" WinWidth=\"" + winwidth + "\" WinHeight=\"" + winheight + "\"/>\n");
              
              out.write("</web-app>\n");

               out.close();
               return(true);
           } catch (Exception i)
           {
               System.out.println("failed.. "+i.toString());               
               return(false);
           }
       }

       // parse a service list.
       private void parse_svc(InputStream in)
                   throws IOException, JDOMException
       {
              
              Document doc = null;
              Element root=null;
              try 
              {
              doc = builder.build(in);
              Argus.debugmsg(" document = " + doc.toString());
              root=doc.getRootElement();
              Argus.debugmsg(" root = " + root.toString());
              }
              catch (Exception sdf)
              {
            	  System.out.println(" Error in configuration file");
              }
              try {
            	  @SuppressWarnings("unchecked")
                  List<Element> d=root.getChildren("daemon");
                  System.out.println("Config loading "+d.size()+" daemons:");
                  Iterator<Element> iter=d.iterator();
                  while (iter.hasNext()) {
                         Element daemon=iter.next();
                         // A daemon without a host or port attribute raises a NullPointerException
                         // caught outside the loop, so later daemons in the list are skipped too.
                         // A non-numeric port is not caught here and ends the whole parse.
                         int port = Integer.parseInt(daemon.getAttribute("port").getValue());
                         
                         DaemonCfg newd = new DaemonCfg(daemon.getAttribute("host").getValue(), port);
          
                  daemons.add(newd);
            }
            
              }catch(NullPointerException e) { System.out.println("no daemons"); }

              @SuppressWarnings("unchecked")
              List<Element> l = root.getChildren("service");
              System.out.println("Config loading "+l.size()+" services:");
              Iterator<Element> iter = l.iterator();
              while (iter.hasNext()) {
                     ServiceCfg svc = null;
                     Element svc_elem=iter.next();
                     
                     short port;
                     String svc_name;
                     try {
                         // The cast keeps the low 16 bits, so a port above 32767 wraps; for
                         // example, 40000 becomes -25536.
                         port= (short)(Integer
                               .parseInt(svc_elem.getAttribute("port").getValue()));
                         svc_name= svc_elem.getAttribute("name").getValue();
                     }
                     catch(Exception pn) {
                            System.out.println(" no port or name"+pn.toString());
                            // A service element without a usable port or name is skipped, and the
                            // rest of the list is still read.
                            continue;
                            }

                     // see if this is a new service or an update
                     boolean svc_new = false;
                     svc = service(svc_name);
                     if (svc == null) {
                     svc = new ServiceCfg(svc_elem.getAttribute("name").getValue(), port);
                            svc_new = true;                              
                     System.out.println(" New service: "+svc.name+" on "+svc.port);
                     }
                     else {
                            // changing or verifying
                            svc.port = port;
                            System.out.println(" Update service: "+svc.name+" on "+svc.port);
                            // Dings are cleared so that a repeated service gets exactly the dings
                            // of this list, not a doubled set.
                            svc.dings.clear();
                     }

                     // gather up the hosts for the service
                     @SuppressWarnings("unchecked")
                     Iterator<Element> hiter = svc_elem.getChildren("host").iterator();
                     Element host=null;
                     while (hiter.hasNext()) {
                            String hstr=""; 
                            String proxy = "";
                            try {
                            host=hiter.next();
                            hstr=host.getAttribute("name").getValue();
                            try {
                            proxy = host.getAttribute("proxy").getValue();
                            // Only the first byte of the char attribute is kept. An empty value
                            // throws when indexed and takes the fallback below.
                            byte[] achar = host.getAttribute("char").getValue().getBytes();
                            short hostport;

                            try {
                            	// Without a port attribute of its own, a host uses the service's
                            	// port.
                            	hostport = (short)(Integer.parseInt(host.getAttribute("port").getValue()));
                            }  catch (Exception pp)
                            {  hostport = port; }
                            
                            svc.add_host(hstr, proxy, hostport, achar[0]);
                            }
                            catch (Exception as)
                            {
                                // If proxy or char is missing, the host is added with the service
                                // port and char 0. For example, a proxy "p" without a char becomes
                                // add_host(name, "p"), because proxy was read before the failure.
                                if (proxy.length() == 0)
                                    svc.add_host(hstr);
                                else svc.add_host(hstr, proxy);
                            }
                            }
                            catch(Exception e) {
                            System.out.println(" No hosts ");
                            }
                     }
                     
                     // get the dings
                     @SuppressWarnings("unchecked")
                     Iterator<Element> diter = svc_elem.getChildren("ding").iterator();
                     Element ding=null;
                     while(diter.hasNext()) {
                            try {
                                   ding=diter.next();
                                   svc.add_ding( ding.getAttribute("name").getValue(), ding.getAttribute("text").getValue() );
                            }
                                  catch(NullPointerException e) {
                                    System.out.println("  Name or text missing ");
                            }
                     }
                     
                     // Reset on every parse, so a repeated service is external only if this list
                     // says so.
                     svc.external = false;
                     try {
                     if (svc_elem.getAttribute("external").getValue().equalsIgnoreCase("true")) { svc.external = true; }
                     } catch (NullPointerException npe) { }
                     
                     // Only new services are appended; updated ones are already in the list.
                     if (svc_new)
                     services.add(svc);
              }
       }

       public void readServicesConfig()
       {
           // Any failure from the service URL, including a null or bad URL, an I/O error or a
           // parse error, switches to the local file. Services merged before the failure stay, and
           // the file is merged on top.
           try
           {
              System.out.println("Reading configuration from "+service_url);
              URL url = new URL(service_url);
              InputStream in = url.openStream();
              parse_svc(in);
              in.close();
           }
           catch(Exception e)
           {
              System.out.println("failed.. "+e.toString());
              
              // if failed, try a local file
              System.out.println("Configuring from local file "+service_file);
              try
              {
                  FileInputStream in = new FileInputStream(service_file);
                  parse_svc(in);
                  in.close();
              }
              catch (Exception e1)
              {
                  System.out.println("failed.. "+e1.toString());
              }
              
           }
           
           // The adjunct list is read on top of the primary one, whichever source that came from,
           // and only when the URL is set and non-empty.
           if (adjunct_url != null && adjunct_url.length() > 0)
           {
              System.out.println("Reading additional configuration from "+adjunct_url);
              try
              {
                  URL url = new URL(adjunct_url);
                  InputStream in = url.openStream();
                  parse_svc(in);
                  in.close();
              }
              catch(Exception e)
              {
                  System.out.println("no additional configuration found");
              }
           }
           
       }

       /**
        * Loads the preferences and the service lists without starting the window.
        */
       public static void main(String[] args)
       {
              ArgusConfig cfg = new ArgusConfig("argus.xml");
              cfg.readServicesConfig();
       }
       
	   /**
	    * One configured service: its port, its hosts, the extra dings offered for it, and whether
	    * it is external.
	    */
	   public class ServiceCfg  
	   {
	      String name;
	      short port;
	      Vector<Host> hosts;
	      Vector<Ding> dings;
	      boolean external;
	      public ServiceCfg(String name, short port)
	      {
	             this.name=name;
	             this.port=port;
	             hosts=new Vector<Host>(10, 5);
	             dings=new Vector<Ding>(5);
	      }
	      
              Host host(int n) { return hosts.elementAt(n); }
              
              /**
               * Matches host names without regard to case, returning the first match or null.
               */
              Host svc_find_host(String hname)
              {
              for (int h = 0; h < hosts.size(); h++)
              {if (hname.equalsIgnoreCase(host(h).name)) return host(h); }

              return null;
              }
              
              // update an existing host or add a new one
              private void add_host_0(String hname, String proxy, short pport, byte achar)
              {
                     boolean ishost = false;
                     Host tmp = svc_find_host(hname);
                     if (tmp == null) { tmp = new Host(); ishost = true; }
                     tmp.name = hname;
                     tmp.proxy = proxy;
                     tmp.pport = pport;
                     tmp.pchar = achar;
                     tmp.svc = this;
                     if (ishost) {
                     hosts.add(tmp);
                     allHosts.add(hname);
                     }
              }
              
              // installation-specific way of configuring hosts
              void add_host(String hname, String proxy, short pport, byte achar)
              {
                     add_host_0(hname, proxy, pport, achar);
              }
              
              // generic (no proxy host)
                void add_host(String hname)
                {
                    add_host_0(hname, "", port, (byte)0);
               }
                // specific (proxy host with default port)
                void add_host(String hname, String proxy)
                {
                    add_host_0(hname, proxy, port, (byte)0);
               }
                
              void add_ding(String name, String text)
              {
                     Ding tmp=new Ding(name, text);
                     dings.add(tmp);
              }
              
              /**
               * Builds a new list on each call: Done, then Check, then the configured dings in
               * order, then Help. With two configured dings the list holds five, and Done is
               * always first.
               */
              Vector<Ding> getDings()
              {
                     Argus.debugmsg(".. getting dings for " + name);
                     Vector<Ding> result = new Vector<Ding>();
                     result.add( new Ding("Done", "") );
                     result.add( new Ding("Check", "s") );
                     result.addAll(dings);
                     result.add( new Ding("Help", "Help") );
                     return result;
              }

              /**
               * A host of one service: proxy, port, char byte, and a link back to the owning
               * service.
               */
              public class Host
              {
                 String name;
                 String proxy;
                 short pport;
                 byte pchar;
                 ServiceCfg svc;
              }
              
              public class Ding
              {
              	String name;
              	String text;

              	Ding(String name, String text)
              	{
              		this.name=name;
              		this.text=text;
              	}
              }
	    }
	   /**
	    * A host and port pair read from a daemon element.
	    */
	   public class DaemonCfg
	   {
	       String host;
	       int port;
	       public DaemonCfg(String host, int port)
	       {
	           this.host = host;
	           this.port = port;
	       }	       
	   }
}
