/*
 * Background thread that keeps one TCP connection to a daemon. When not connected, it stops the
 * old reader and writer, tries each configured daemon in order, and on the first success starts a
 * reader and a writer thread on that socket and calls connect_services. If all attempts fail, it
 * calls disconnect_services and retries after one second; while connected it only wakes every five
 * seconds. The reader or writer clear connected on failure, which triggers the next reconnect
 * pass. queueDing feeds the static sendQueue that the writer drains.
 */
package argus;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.concurrent.LinkedBlockingQueue;

//Connect to Argusd and manage 
//send queue and receiver thread

class ArgusNetDaemon extends Thread {

	/**
	 * Volatile because the reader and writer threads clear it and this loop reads it.
	 */
	static volatile boolean connected = false;
	static String daemonHostname = null;

	InetAddress dmnAddr;
	Socket dmnSock;
	Thread dmnReader, dmnWriter;

	/**
	 * Static so the writer can poll it directly. It is not cleared on reconnect, so messages
	 * queued while disconnected are sent by the next writer.
	 */
	static LinkedBlockingQueue<ArgusNetDaemonMessage> sendQueue;

	ArgusNetDaemon() {

		connected = false;
		dmnReader = null;
		dmnWriter = null;

		sendQueue = new LinkedBlockingQueue<ArgusNetDaemonMessage>();

		// The thread starts inside the constructor, so connection attempts begin as soon as the
		// object exists.
		this.start();

	}

	public void run() {

		while (true) {
			if (connected) {
				try {
					sleep(5000); // Return periodically to see if we are still
									// connected OK
				} catch (Exception e) {
				}
			} else {

				// Runs before dmnSock is overwritten below, since stopping the old reader works by
				// closing the old socket.
				cleanupOldWorkers();

				// Order in the configuration is priority: the break on success means later daemons
				// are tried only if earlier ones fail.
				for (int i = 0; i < Argus.cfg.daemons.size(); i++) { // Iterate
																		// daemon
																		// sources
					ArgusConfig.DaemonCfg d = Argus.cfg.daemon(i);
					System.out.println("Connecting to Argusd at " + d.host);
					Argus.statusLine.setStatus("connecting to " + d.host + "...");
					try {
						dmnSock = new Socket(d.host, d.port);

						Argus.debugmsg(" Socket sendbuf = " + dmnSock.getSendBufferSize());
						Argus.debugmsg(" Socket nodelay = " + dmnSock.getTcpNoDelay());

						dmnReader = new Thread(new ArgusNetDaemonReader(dmnSock), "rcv");
						dmnReader.start();

						dmnWriter = new Thread(new ArgusNetDaemonWriter(dmnSock), "send");
						dmnWriter.start();

						daemonHostname = d.host;
						connected = true;
						break;
					} catch (SocketException se) {
						System.out.println("Could not connect to Argusd");
						connected = false;
					} catch (UnknownHostException uhe) {
						System.out.println("no such host:" + d.host);
						connected = false;
					} catch (IOException ie) {
						System.out.println("IO error");
						connected = false;
					} catch (Exception e) {
						System.out.println("Dmn error" + e.toString());
						connected = false;
					}
				}

				if (connected) {
					System.out.println(" successful");
					Argus.statusLine.setStatus("");
					Argus.connect_services();
				} else {
					System.out.println(" failed");
					System.out.print("Could not connect to any Argusd daemon");
					Argus.statusLine.setStatus("connection to daemon failed");
					Argus.disconnect_services();
					try {
						sleep(1000);
					} catch (Exception e) {
					}
				}
			}
		}
	}

	// queue outbound ding to daemon
	// a separate writer thread sends queue
	public synchronized void queueDing(short cmd, short detail, InetAddress addr, int port, byte proxy) {
		ArgusNetDaemonMessage adm;
		adm = new ArgusNetDaemonMessage(cmd, detail, addr, port, proxy);
		try {
			sendQueue.put(adm);
		} catch (Exception ie) {
			System.out.println("sendQueue exception");
		}
	}

	/**
	 * The reader sits blocked in a socket read, so it is stopped by closing the socket; the writer
	 * sits in a timed poll, so it is stopped by an interrupt. Each join waits at most one second,
	 * and the references are dropped even if a thread is still alive.
	 */
	private void cleanupOldWorkers() {
		try {
			if (dmnReader != null) {
				Argus.printmsg(" NetDaemon.. stopping the reader");
				// closing the lost connection's socket ends the reader's blocked read
				dmnSock.close();
				dmnReader.join(1000);
			}
		} catch (Exception e) {
			Argus.printmsg(" exception: " + e.toString());
		}
		dmnReader = null;

		try {
			if (dmnWriter != null) {
				Argus.printmsg(" NetDaemon.. stopping the writer");
				dmnWriter.interrupt();
				dmnWriter.join(1000);
			}
		} catch (Exception e) {
			Argus.printmsg(" exception: " + e.toString());
		}
		dmnWriter = null;
	}

}
