/*
 * Runs on the daemon socket's reader thread, reading length-prefixed frames and decoding the
 * status character. It hands each message to Argus.msgHandler. Any exception ends the loop and
 * marks the daemon disconnected, which makes ArgusNetDaemon reconnect.
 */
package argus;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

class ArgusNetDaemonReader implements Runnable {

	Socket dmnSock;
	private volatile boolean keepRunning;

	InputStream ris;
	DataInputStream dris;

	int nb, iaddr, port;
	short rfu;
	byte[] bmsg = new byte[10240];
	String msg;
	Integer istatus;
	byte char0 = (byte) '0';

	int rnb;
	byte[] drpb;
	Integer itim;

	ArgusNetDaemonReader(Socket dmnSock) {
		Argus.debugmsg("Receiver thread created");
		this.dmnSock = dmnSock;
		keepRunning = true;
	}

	public void stop() {
		keepRunning = false;

	}

	public void run() {
		int tnb;
		int remaining;

		Argus.debugmsg("Receiver thread running");
		drpb = new byte[1024];
		try {

			ris = dmnSock.getInputStream();
			dris = new DataInputStream(ris);

			Argus.debugmsg("DmnReceiver thread waiting for bytes");

			while (keepRunning) {

				// nb counts the 12 header bytes (time, address, port, reserved) plus the body. A
				// value of zero or less reads nothing further.
				nb = dris.readInt();

				if (nb > 0) {
					itim = new Integer(dris.readInt());
					iaddr = dris.readInt();
					port = dris.readShort();
					rfu = dris.readShort();

					tnb = 0;

					// read the rest of the message body
					remaining = nb - 12;
					// The body must hold at least the proxy character and the status byte and fit
					// in bmsg. A bad length is skipped so the next readInt stays on a frame
					// boundary.
					if (remaining < 2 || remaining > bmsg.length) {
						System.out.println(" .. recv bad message length " + nb);
						discardBytes(remaining);
						continue;
					}
					// read can return fewer bytes than asked, so this loops until the whole body
					// is in bmsg.
					while (remaining > 0) {
						rnb = dris.read(bmsg, tnb, remaining);
						if (rnb < 0) {
							throw new EOFException();
						}
						tnb += rnb;
						remaining -= rnb;
						if (remaining > 0) {
							System.out.println(" .. recv needs " + remaining + " more bytes");
						}
					}

					msg = new String(bmsg, 0, nb - 12);

					// need this here, for summary view in view mode
					istatus = new Integer(bmsg[1]);
					// Letters 'A'/'a' map to 10 and 'B'/'b' to 11; digits map by subtracting ASCII
					// '0', for example '3' (51) becomes 3.
					if (istatus == 65 || istatus == 97) {
						istatus = 10;
					} else if (istatus == 66 || istatus == 98) {
						istatus = 11;
					} else {
						istatus -= 48; // adjust for ASCII 0
					}

					// Skips the proxy and status bytes; a frame with nb = 20 has an 8-byte body
					// and 6 bytes of text.
					msg = new String(bmsg, 2, nb - 14);
					Argus.msgHandler.msgCallback(true, iaddr, port, bmsg[0], istatus.byteValue(), itim.longValue(), msg);
				}
			}
		} catch (Exception ie) {
			System.out.println("Receiver thread exception" + ie.toString());
			ArgusNetDaemon.connected = false;
			Argus.statusLine.setStatus("Daemon receiver thread exited!");
		}
		System.out.println("Receiver thread exiting");
	}

	private void discardBytes(int count) throws IOException {
		while (count > 0) {
			int chunk = Math.min(count, bmsg.length);
			dris.readFully(bmsg, 0, chunk);
			count -= chunk;
		}
	}
}
