/*
 * Exercises ArgusConfig on XML files written into the working directory, with no window. Each test
 * writes a preferences body inside a web-app root, and sometimes service lists inside a services
 * root, then builds an ArgusConfig from the preferences file name and checks the fields it filled.
 * Levels such as alertShowsLevel are static on ArgusConfig, so every construction overwrites them
 * for all configurations and all later tests. Files such as p.xml and file.xml are shared by name
 * across tests, so each test rewrites what it reads first.
 */
package argus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Font;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.swing.JSplitPane;

import org.junit.jupiter.api.Test;

/**
 * Preferences and service lists as ArgusConfig reads and writes them, without a window.
 */
class ArgusConfigTest {

  /**
   * Writes the body inside a web-app root to the given name, relative to the working directory,
   * replacing any file already there, and builds a configuration from it.
   */
  static ArgusConfig prefs(String name, String body) throws Exception {
    Files.writeString(Paths.get(name), "<web-app>" + body + "</web-app>");
    return new ArgusConfig(name);
  }

  @Test
  void readsEveryPreferenceFromTheFileNamed() throws Exception {
    // Every preference is given once, so each field can be checked against exactly what was
    // written. The spaces around the ServiceURL value must come back trimmed.
    ArgusConfig cfg = prefs("named.xml",
	"<ServiceURL> file:a.xml </ServiceURL><AdjunctURL>file:b.xml</AdjunctURL>"
	+ "<HelptxtURL>http://help.example/</HelptxtURL><ServiceFile>c.xml</ServiceFile>"
	+ "<InitialDetail>web,mail</InitialDetail><InitialAlert>ping</InitialAlert>"
	+ "<AlertShowsLevel>7</AlertShowsLevel><AlertShowDown>0</AlertShowDown>"
	+ "<PopupsOnTop>1</PopupsOnTop><AlertAlertPopsup>0</AlertAlertPopsup>"
	+ "<DetailAlertPopsup>0</DetailAlertPopsup>"
	+ "<ServiceFont name=\"Serif\" style=\"bold\" size=\"14\"/>"
	+ "<ServerFont name=\"Dialog\" style=\"italic\" size=\"9\"/>"
	+ "<MenuFont name=\"Dialog\" style=\"plain\" size=\"11\"/>"
	+ "<TextFont name=\"Monospaced\" style=\"plain\" size=\"13\"/>"
	+ "<Layout DivLoc=\"150\" WinWidth=\"800\" WinHeight=\"600\"/>");
    assertEquals("file:a.xml", cfg.service_url);
    assertEquals("file:b.xml", cfg.adjunct_url);
    assertEquals("http://help.example/", cfg.helptxt_url);
    assertEquals("c.xml", cfg.service_file);
    assertEquals("web,mail", cfg.initial_detail);
    assertEquals("ping", cfg.initial_alert);
    // The levels and flags are static, so they are read from the class rather than from cfg, and
    // they stay set for whatever runs next.
    assertEquals(7, ArgusConfig.alertShowsLevel);
    assertEquals(0, ArgusConfig.alertShowDown);
    assertEquals(1, ArgusConfig.popupsOnTop);
    assertEquals(0, ArgusConfig.alertAlertPopsup);
    assertEquals(0, ArgusConfig.detailAlertPopsup);
    // Each font element gives a name, a style word and a size as attributes, and the style words
    // bold, italic and plain must map to the matching Font constants.
    assertEquals(new Font("Serif", Font.BOLD, 14), cfg.Servicefont);
    assertEquals(new Font("Dialog", Font.ITALIC, 9), cfg.Serverfont);
    assertEquals(new Font("Dialog", Font.PLAIN, 11), cfg.Menufont);
    assertEquals(new Font("Monospaced", Font.PLAIN, 13), cfg.Textfont);
    // The three Layout attributes fill the divider location and the stored window width and
    // height.
    assertEquals(150, cfg.divider_location);
    assertEquals(800, cfg.winwidth);
    assertEquals(600, cfg.winheight);
  }

  @Test
  void missingAndBadPreferencesTakeTheirFallbacks() throws Exception {
    // Gives a level and a popup flag that are not numbers, a font size that is not a number, an
    // unknown style word and a Layout element without WinHeight. Every element not given at all
    // must take its fallback too.
    ArgusConfig cfg = prefs("bad.xml",
	"<AlertShowsLevel>high</AlertShowsLevel><DetailAlertPopsup>x</DetailAlertPopsup>"
	+ "<ServiceFont name=\"Serif\" style=\"bold\" size=\"big\"/>"
	+ "<ServerFont name=\"Serif\" style=\"wavy\" size=\"10\"/>"
	+ "<Layout DivLoc=\"150\" WinWidth=\"800\"/>");
    // A level that is not a number gives 5 and a bad DetailAlertPopsup gives 1, while the flags
    // left out read 0. These hold whatever an earlier construction left in the static fields.
    assertEquals(5, ArgusConfig.alertShowsLevel);
    assertEquals(1, ArgusConfig.detailAlertPopsup);
    assertEquals(0, ArgusConfig.alertAlertPopsup);
    assertEquals(0, ArgusConfig.alertShowDown);
    assertEquals(0, ArgusConfig.popupsOnTop);
    // A ServiceURL that is not given stays null, not empty.
    assertNull(cfg.service_url);
    // A bad size throws away the whole font and gives a plain 12-point font named default. A bad
    // style word keeps the name and size and falls back to plain. TextFont, not given, gets the
    // same default as the bad size.
    assertEquals(new Font("default", Font.PLAIN, 12), cfg.Servicefont);
    assertEquals(new Font("Serif", Font.PLAIN, 10), cfg.Serverfont);
    assertEquals(new Font("default", Font.PLAIN, 12), cfg.Textfont);
    // one Layout attribute missing makes all three -1
    assertEquals(-1, cfg.divider_location);
    assertEquals(-1, cfg.winwidth);
    assertEquals(-1, cfg.winheight);
  }

  @Test
  void withoutTheNamedFileTheShippedDefaultsAreRead() throws Exception {
    // The shipped defaults file is copied into the working directory from the project directory
    // that the basedir system property names. absent.xml does not exist, so the defaults file is
    // read instead.
    Files.copy(Paths.get(System.getProperty("basedir"), "argus.xml.dist"),
	       Paths.get("argus.xml.dist"), StandardCopyOption.REPLACE_EXISTING);
    ArgusConfig cfg = new ArgusConfig("absent.xml");
    // The defaults give both the service file name and a file: URL for the same file.
    assertEquals("services.xml", cfg.service_file);
    assertEquals("file:services.xml", cfg.service_url);
  }

  @Test
  void savesToTheFileNamedAndReadsItBack() throws Exception {
    // argus.xml is removed first, so the check after the save shows that the save went to
    // mine.xml, the file the configuration was read from, and not to a default name.
    Files.deleteIfExists(Paths.get("argus.xml"));
    // The ampersand is escaped in the XML. It must read back unescaped after a save and a reread,
    // so saving has to escape it again.
    ArgusConfig cfg = prefs("mine.xml", "<ServiceURL>file:x.xml?a=1&amp;b=2</ServiceURL>"
	+ "<TextFont name=\"Monospaced\" style=\"italic\" size=\"15\"/>");
    cfg.initial_detail = "web,localhost";
    cfg.winwidth = 640;
    cfg.winheight = 480;
    // save_prefs takes the divider location from Argus.mainPanel, so that split pane must exist
    // before saving. The reread expects the 90 set here.
    Argus.mainPanel = new JSplitPane();
    Argus.mainPanel.setDividerLocation(90);
    ArgusConfig.alertShowsLevel = 8;
    assertTrue(cfg.save_prefs());
    assertFalse(Files.exists(Paths.get("argus.xml")));

    // The static level is reset before the reread, so the 8 that comes back can only come from the
    // saved file.
    ArgusConfig.alertShowsLevel = 5;
    ArgusConfig back = new ArgusConfig("mine.xml");
    assertEquals("file:x.xml?a=1&b=2", back.service_url);
    assertEquals("web,localhost", back.initial_detail);
    assertEquals(8, ArgusConfig.alertShowsLevel);
    assertEquals(new Font("Monospaced", Font.ITALIC, 15), back.Textfont);
    assertEquals(90, back.divider_location);
    assertEquals(640, back.winwidth);
    assertEquals(480, back.winheight);
  }

  /**
   * Writes the body inside a services root and returns the path written.
   */
  static Path list(String name, String body) throws Exception {
    return Files.writeString(Paths.get(name), "<services>" + body + "</services>");
  }

  @Test
  void serviceListReadsDaemonsServicesHostsAndDings() throws Exception {
    // The web service covers each host form: no proxy, a proxy with char and port, a proxy without
    // port, a proxy without char, and a host with no name. It is followed by a service with no
    // name and by dns, which has no external attribute.
    list("main.xml", "<daemon host=\"localhost\" port=\"5999\"/>"
	 + "<service name=\"web\" port=\"80\" external=\"TRUE\">"
	 + "<host name=\"plain\"/>"
	 + "<host name=\"full\" proxy=\"gw\" char=\"pq\" port=\"81\"/>"
	 + "<host name=\"noport\" proxy=\"gw\" char=\"x\"/>"
	 + "<host name=\"nochar\" proxy=\"gw\"/>"
	 + "<host proxy=\"gw\"/>"
	 + "<ding name=\"Restart\" text=\"r\"/><ding name=\"Broken\"/><ding name=\"Log\" text=\"l\"/>"
	 + "</service>"
	 + "<service port=\"25\"/><service name=\"dns\" port=\"53\"/>");
    // file.xml holds a service that must not show up. This proves that ServiceFile is not read
    // when the ServiceURL can be read.
    list("file.xml", "<service name=\"only-in-file\" port=\"1\"/>");
    ArgusConfig cfg = prefs("p.xml", "<ServiceURL>file:main.xml</ServiceURL>"
			    + "<ServiceFile>file.xml</ServiceFile>");
    cfg.readServicesConfig();

    // Of the three service elements, the one with no name is dropped, which leaves 2. Lookup by
    // name ignores case, so WEB finds web.
    assertEquals("localhost", cfg.daemon(0).host);
    assertEquals(5999, cfg.daemon(0).port);
    assertEquals(2, cfg.services.size());
    assertNull(cfg.service("only-in-file"));
    ArgusConfig.ServiceCfg web = cfg.service("WEB");
    assertTrue(web.external);
    assertFalse(cfg.service("dns").external);
    // The host with no name is dropped, leaving 4 of 5. A host without a proxy gets an empty
    // proxy, the service's port 80 and char 0. A host's own port 81 wins over the service port,
    // and only the first letter of pq is kept.
    assertEquals(4, web.hosts.size());
    assertHost(web.svc_find_host("plain"), "", 80, 0);
    assertHost(web.svc_find_host("full"), "gw", 81, 'p');
    assertHost(web.svc_find_host("noport"), "gw", 80, 'x');
    assertHost(web.svc_find_host("nochar"), "gw", 80, 0);
    // The ding without text is dropped, so Log moves from third to index 1.
    assertEquals(2, web.dings.size());
    assertEquals("l", web.dings.get(1).text);
  }

  /**
   * Checks a host's proxy name, proxy port and proxy char; 0 is expected when no char was given.
   */
  static void assertHost(ArgusConfig.ServiceCfg.Host h, String proxy, int port, int pchar) {
    assertEquals(proxy, h.proxy);
    assertEquals(port, h.pport);
    assertEquals(pchar, h.pchar);
  }

  @Test
  void serviceFileStandsInForABadUrlAndTheAdjunctMergesIn() throws Exception {
    // The first list has one daemon and a web service with host a and ding D.
    list("file.xml", "<daemon host=\"one\" port=\"1\"/>"
	 + "<service name=\"web\" port=\"80\"><host name=\"a\"/><ding name=\"D\" text=\"d\"/>"
	 + "</service>");
    // The adjunct has a second daemon, the same service spelled Web with port 8080, host b and
    // ding E, and a service found only here.
    list("adjunct.xml", "<daemon host=\"two\" port=\"2\"/>"
	 + "<service name=\"Web\" port=\"8080\"><host name=\"b\"/><ding name=\"E\" text=\"e\"/>"
	 + "</service><service name=\"mail\" port=\"25\"/>");
    // The ServiceURL names a file that does not exist, so ServiceFile is read in its place, and
    // the AdjunctURL list is merged in after it.
    ArgusConfig cfg = prefs("p.xml", "<ServiceURL>file:missing.xml</ServiceURL>"
			    + "<ServiceFile>file.xml</ServiceFile>"
			    + "<AdjunctURL>file:adjunct.xml</AdjunctURL>");
    cfg.readServicesConfig();

    // The daemons of both lists are kept side by side.
    assertEquals(2, cfg.daemons.size());
    assertEquals(2, cfg.services.size());
    // A service in both lists, matched ignoring case, is merged. The first list's spelling stays,
    // the adjunct's port replaces 80, its hosts follow the first list's, and its dings replace the
    // first list's dings.
    ArgusConfig.ServiceCfg web = cfg.service("web");
    assertEquals("web", web.name);
    assertEquals(8080, web.port);
    assertEquals("a", web.host(0).name);
    assertEquals("b", web.host(1).name);
    assertEquals(1, web.dings.size());
    assertEquals("E", web.dings.get(0).name);
    // A service found only in the adjunct is appended after the merged one.
    assertEquals("mail", cfg.services.get(1).name);
  }
}
