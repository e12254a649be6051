package argus;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Date;

// point to point datagram dings

public class ArgusNetDG {

	DatagramSocket dgSock;
	Thread dgReader;

	ArgusNetDG() {
		try {
			dgSock = new DatagramSocket();
			new Thread(new dingReceiver(), "dgrcv").start();
		} catch (SocketException se) {
			System.out.println("dgram socket " + se.toString());
		}
	}

	public void sendDing(InetAddress addr, int port, String msg) {

		byte[] ba = msg.getBytes();
		DatagramPacket dgp = new DatagramPacket(ba, ba.length, addr, port);

		try {
			Argus.debugmsg("sending ding:" + msg);
			dgSock.send(dgp);
			Argus.debugmsg("sent");
		} catch (Exception e) {
			System.out.println("ding send " + e.toString());
		}
	}

	// receive thread

	private class dingReceiver implements Runnable {

		int port;
		int index;
		InetAddress daddr;
		DatagramPacket drp;
		byte[] drpb;
		byte[] bmsg;
		byte[] baddr = new byte[4];
		int iaddr;
		String msg;
		byte istatus;

		public void run() {
			Argus.debugmsg("ding_receiver thread running");
			drpb = new byte[8092];
			try {
				Argus.debugmsg("ding_receiver thread waiting for packet");
				while (true) {
					drp = new DatagramPacket(drpb, 8092);

					dgSock.receive(drp);
					// getData() does not return the length of the received
					// packet

					port = drp.getPort();
					daddr = drp.getAddress();
					baddr = daddr.getAddress();
					// convert address to integer, masking the sign bit
					iaddr = 0;
					for (index = 0; index < 4; index++) {
						iaddr = (iaddr << 8) | (0xff & baddr[index]);
					}
					bmsg = drp.getData();
					// a reply needs at least the proxy char and the status
					if (drp.getLength() < 2) {
						continue;
					}

					msg = new String(bmsg, 2, drp.getLength() - 2);
					istatus = (byte) (bmsg[1] - 48); // adjust for ASCII 0
					// letters as the daemon sends them: A not responding, B out of service
					if (bmsg[1] == 'A' || bmsg[1] == 'a') {
						istatus = 10;
					} else if (bmsg[1] == 'B' || bmsg[1] == 'b') {
						istatus = 11;
					}

					Date d = new Date();
					// a failure in handling one reply leaves the receiver running for the next
					try {
						Argus.msgHandler.msgCallback(false, iaddr, port, bmsg[0], istatus, d.getTime() / 1000, msg);
					} catch (Exception e) {
						System.out.println("ding receiver " + e.toString());
					}
				}
			} catch (SocketException se) {
				System.out.println("ding receiver " + se.toString());
			} catch (IOException e) {
				System.out.println("ding receiver " + e.toString());
			} catch (Exception e) {
				System.out.println("ding receiver " + e.toString());
			}
		}
	}
}
