/*
 * Handles every status message from the network receivers. While holding the server list lock it
 * recounts servers by status and prints a spoken down notice for one group. For every server
 * matching the sender's address, port and proxy character, it raises the server's popup if
 * configured, passes the message to the server's container, and acknowledges it through
 * Argus.sendDing.
 */
package argus;

import java.util.Iterator;

class ArgusMsgHandler {

    private Server server;
    short ack_cmd = 3; 
    private int index, idx;
    /**
     * Indexed by server status; a status of 16 or more is not counted.
     */
    private int[] problemCount;

    public ArgusMsgHandler() {
        server = null;
        problemCount = new int[16];
    }

    public void msgCallback(boolean dmn, int addr, int port, byte pc, byte status, long tstamp, String msg) {

        // Count problems per status
        synchronized (Argus.serverList) {
            // The counts are rebuilt from zero on each message, so they describe the current list,
            // not an accumulation. idx is an instance field but is used only inside this lock.
            for ( idx = 0; idx < problemCount.length; idx++) {
                problemCount[idx]=0;
            }

            for (Iterator<Server> i = Argus.serverList.iterator(); i.hasNext();) {
                Server server = i.next();
                if (server.status < problemCount.length) {
                    problemCount[server.status]++;
                }

                //Rabbit callout
                if (server.myServiceCfg.name.equals("xhm_dscp_hosts") && server.status == 10 && server.port==1) {
                    // Status 10 is what the receivers map the letters 'A' and 'a' to.
                    System.out.println("SAY: "+rabbitSpeak(server.shortHostName)+" is down");
                }
                // match internet address, port, and pchar
                if ((server.iaddr == addr) && (server.port == port) && ((server.pchar == 0) || (server.pchar == pc))) {

                    // pop window
                    if (server.popd) {
                        // Making the frame unfocusable around setVisible brings the popup forward
                        // without taking keyboard focus from the current window.
                        if (ArgusConfig.popupsOnTop == 1) {
                            server.pop_frame.setFocusableWindowState(false);
                            server.pop_frame.setVisible(true);
                            server.pop_frame.setFocusableWindowState(true);
                        }
                    }

                    // A server whose pchar is 0 matches any proxy character. Every matching server
                    // gets its own handler call and its own acknowledgement.
                    server.container.msgHandler(server, status, tstamp, msg);

                    // send ding back to alert sender
                    Argus.sendDing(ack_cmd, status, server.saddr, port, pc);

                }
            }

            // Prints counts for statuses 0 through 14 as two-digit fields.
            System.out.printf("ProblemCount= %02d %02d %02d %02d %02d %02d %02d %02d %02d %02d %02d %02d %02d %02d\n",
            problemCount[0],
            problemCount[1],
            problemCount[2],
            problemCount[3],
            problemCount[4],
            problemCount[5],
            problemCount[6],
            problemCount[7],
            problemCount[8],
            problemCount[9],
            problemCount[10],
            problemCount[11],
            problemCount[12],
            problemCount[13],
            problemCount[14]);
        }
    }

    /**
     * Keeps the part before the first dot and separates trailing characters from a leading letter
     * run. For example, "host12.net" becomes "host12", the prefix "host" differs, and the result
     * is "host 12".
     */
    private static String rabbitSpeak(String hostName){
        // Remove domain name
        String shortName=hostName.split("\\.")[0];
        
        // Separate if rabbit name ends in digits
        String result=shortName.split("[0-9]",2)[0];
        String appendSpeech="";
        if ( ! result.equals(shortName) ) {
            for (int i=result.length();i<shortName.length();i++) {
                appendSpeech=appendSpeech+shortName.charAt(i);
            }
            result=result + " " +appendSpeech;
        }
        return (result);
    }
}
