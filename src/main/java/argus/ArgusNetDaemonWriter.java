/*
 * Runs on the daemon socket's writer thread, taking messages from ArgusNetDaemon.sendQueue and
 * writing each as a fixed 16-byte record. An interrupt from ArgusNetDaemon ends the loop; a write
 * failure also ends it and clears connected, so a new connection is made.
 */
package argus;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

class ArgusNetDaemonWriter implements Runnable {

    Socket dmnSock;
    private volatile boolean keepRunning;
    int verCmd = 4, bytes_out;
    OutputStream sos;
    DataOutputStream dsos;

    ArgusNetDaemonWriter(Socket dmnSock) {
        Argus.debugmsg("Writer thread created");
        this.dmnSock = dmnSock;
        keepRunning = true;
    }

    public void stop() {
        keepRunning = false;
    }

    public void run() {
        Argus.debugmsg("Writer thread running");
        try {
            sos = dmnSock.getOutputStream();
        } catch (Exception ie) {
            System.out.println("  writer io exception" + ie.toString());
        }
        dsos = new DataOutputStream(sos);

        Argus.debugmsg(" .. starting write loop");
        while (keepRunning == true) {
            nextMessage();
        }
        System.out.println("Writer thread exiting");
    }

    private synchronized void nextMessage() {
        try {
            ArgusNetDaemonMessage m;
            // The 10-second timeout returns control to the run loop even with no traffic, so
            // keepRunning is rechecked.
            m = ArgusNetDaemon.sendQueue.poll(10000, TimeUnit.MILLISECONDS);
            if (m != null) {
                send_msg(m);
            }
        } catch (InterruptedException e) {
            // ArgusNetDaemon interrupts the writer of a lost connection
            keepRunning = false;
        } catch (Exception e) {
        }
    }

    /**
     * Layout: cmd, detail, cycle, timeout (two bytes each), four address bytes, two port bytes,
     * proxy byte, reserved byte. A message taken from the queue is lost if this write fails.
     */
    private void send_msg(ArgusNetDaemonMessage m) {
        try {
            // DataOutputStream writes big endian (network order)

            dsos.writeShort(m.cmd);
            dsos.writeShort(m.detail);
            dsos.writeShort(m.d_cyc);
            dsos.writeShort(m.d_tmo);
            dsos.write(m.d_addr, 0, 4);
            dsos.writeShort(m.port);
            dsos.writeByte(m.proxy);

            dsos.writeByte(m.d_rfu);
            // Flushed per message so each queued message goes out at once rather than waiting in
            // the buffer.
            dsos.flush();

        } catch (Exception e) {
            System.out.println(e.toString());
            keepRunning = false;
            ArgusNetDaemon.connected = false;
            Argus.statusLine.setStatus("Daemon writer thread exited!");
        }
    }
}
