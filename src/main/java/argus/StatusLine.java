/*
 * A bordered Swing label that shows the daemon connection, the sizes of the detail and alert
 * lists, and a free-text message. The no-argument setStatus rebuilds the whole line from the Argus
 * object each time it runs, so callers refresh it after those values change.
 */
package argus;

import javax.swing.JLabel;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

class StatusLine extends JLabel {

   Argus argus;
   int detailCount;
   int alertCount;
   String statusText;
   String connectText;
    
    StatusLine(Argus argus) {
        super("basic status");
        this.argus = argus;
        Argus.debugmsg("Status line create");
        this.setBorder(new CompoundBorder(new BevelBorder(BevelBorder.LOWERED),
                                          new EmptyBorder(5, 5, 5, 5)));

        this.setFont(Argus.cfg.Menufont);

        // JLabel paints no background unless it is opaque.
        setOpaque(true);

        detailCount = 0;
        alertCount = 0;
        statusText = "";
    }
    
    /**
     * For example, connected to host hub with 2 details, 0 alerts and text ok gives "Connected to
     * hub | 2 detail | 0 alert | ok". Any exception is only logged, and the previous text stays.
     */
    void setStatus() {
        try{
            String s = "disconnected";
            if(argus.netDaemon.connected) {
                s = "Connected to " + argus.netDaemon.daemonHostname;
            }
            s += " | " + argus.detailList.size() + " detail | " + argus.alertList.size() + " alert | " + statusText;
            setText(s);
            repaint();
        } catch(Exception e) {
            Argus.debugmsg(e.toString());
        }
    }

    /**
     * The text is kept, so later no-argument refreshes still show it.
     */
    void setStatus(String s) {
        statusText = s;
        setStatus();
    } 

    void setConnected(boolean on) {
        if(on)
            connectText = "connected";
        else
            connectText = "disconnected";
    }
}
