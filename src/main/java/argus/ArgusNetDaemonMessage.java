/*
 * One outbound request; the writer sends its fields in declaration order as a 16-byte big-endian
 * record.
 */
package argus;

import java.net.InetAddress;

class ArgusNetDaemonMessage { // types of commands/responses
                    
	short cmd, detail, d_cyc, d_tmo;
	byte[] d_addr;
	short port;
	byte proxy, d_rfu;

	static short detailYes = 1, detailNo = 0;

	ArgusNetDaemonMessage(short cmd, short detail, InetAddress saddr, int port, byte proxy) {

		this.cmd = cmd;
		this.detail = detail;
		this.d_cyc = 30;
		this.d_tmo = 30;
		this.d_addr = saddr.getAddress();
		// shortValue keeps the low 16 bits, so port 65535 is stored as -1 but written as the same
		// two bytes.
		this.port = new Integer(port).shortValue();
		this.proxy = proxy;

		this.d_rfu = new Integer(255).byteValue();
	}

}
