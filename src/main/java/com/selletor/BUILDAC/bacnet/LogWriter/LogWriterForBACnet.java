/*
 * Forwards BACnet stack log events, exceptions and printed APDUs to the application's LogWriter,
 * and echoes them to stderr when their level is at or below the stack's stderr debug level. Every
 * sent and received UDP datagram is also checked by isSaveFile, and those it accepts go to one
 * static PcapFile shared by all callers; flushPcap and rotateFile only delegate to it. isSaveFile
 * leaves out routine ReadProperty, ReadPropertyMultiple and ReadRange traffic and one
 * private-transfer pattern, so the capture keeps everything else. renameAndGzip shifts numbered
 * .gz archives up by one and compresses a file into .0.gz.
 */
package com.selletor.BUILDAC.bacnet.LogWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.util.zip.GZIPOutputStream;

public class LogWriterForBACnet extends com.selletor.bacnet.util.LogManager {
	/**
	 * When false, both datagram hooks return right after calling the base class, so nothing
	 * reaches pcapFile.
	 */
	public static boolean save_pcap = true;
	public static int maxFileSize = 1024 * 1024;
	public static int maxBufferSize = 1024 * 100;
	public static String pcapDir = "";
	public static String pcapFileName = "packet.cap" ;
	private static PcapFile pcapFile = new PcapFile();
	protected LogWriterForBACnet() {
		super();

	}

	/**
	 * The line reads "[thread]  name: message" with two spaces after the bracket. It always goes
	 * to LogWriter; stderr gets it only when level is at or below stderr_debug_level.
	 */
	protected synchronized void processEvents(int level, String name, String message) {
		String s;
		s = "[" + Thread.currentThread().getName() + "] " +" "+ name + ": "
				+ message;
		if (level <= com.selletor.bacnet.util.LogManager.stderr_debug_level) {
			System.err.println(s);
		}
		LogWriter.getLogWriter().addBACnetLog(s);
	}

	protected synchronized void processExceptions(int level, Exception e) {

		LogWriter.getLogWriter().addBACnetLog(e);
		if (level <= com.selletor.bacnet.util.LogManager.stderr_debug_level) {
			e.printStackTrace();
		}
	}
	protected synchronized void processExceptions(int level, Throwable e) {
		LogWriter.getLogWriter().addBACnetLog(e);
		if (level <= com.selletor.bacnet.util.LogManager.stderr_debug_level) {
			e.printStackTrace();
		}
	}

	/**
	 * Prints the APDU with a two-space indent into an in-memory stream and logs the whole text as
	 * one entry. Exceptions are printed and not thrown.
	 */
	protected synchronized void processServicePDU(String name,
			com.selletor.bacnet.Address addr, com.selletor.bacnet.apdu.BACnetAPDU apdu) {
		try{
			ByteArrayOutputStream ba = new ByteArrayOutputStream();
			// Autoflush is on, so the printed text is already in ba when toString runs.
			PrintStream ps = new PrintStream(ba,true);
			apdu.print(ps, "  ");
			LogWriter.getLogWriter().addBACnetLog(ba.toString());
			ba.close();
			ps.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	@Override
	public void processRecvDatagram(java.net.InetAddress dst_host, int dst_port, java.net.DatagramPacket pkt){
		// The base class runs first, so its own handling does not depend on save_pcap.
		super.processRecvDatagram(dst_host, dst_port, pkt);
		if (!save_pcap) return;
		if (isSaveFile(pkt)){
			pcapFile.addPcap(pkt.getAddress(), pkt.getPort(), dst_host, dst_port, pkt);
		}
	}
	@Override
	public void processSendDatagram(java.net.InetAddress dst_host, int dst_port, java.net.DatagramPacket pkt){
		super.processSendDatagram(dst_host, dst_port, pkt);
		if (!save_pcap) return;
		if (isSaveFile(pkt)){
			// The endpoints are passed in the reverse order from the receive hook:
			// dst_host/dst_port come first and the packet's own address second.
			pcapFile.addPcap(dst_host, dst_port, pkt.getAddress(), pkt.getPort(), pkt);
		}
	}
	/**
	 * Reads the datagram as BVLC, then NPDU, then APDU. Any check that fails, and any index past
	 * the buffer (caught below), leads to true.
	 */
	private static boolean isSaveFile(DatagramPacket pkt) {
		// pcapにパケットを保存すべきかを判定します。
		// 保存するときにはtrue、保存しないときにはfalseを返します。
		// BACnet/IPとして解釈できないパケットは保存します。
		try {
			int off      = pkt.getOffset();
			byte buf[] = pkt.getData();
			int packet_len = pkt.getLength();

			int pos = 0;

			/* BVLC */
			if (buf[off] != (byte) 0x81) return true;
			if (buf[off + 1] != 10 && buf[off + 1] != 11 ) return true;

			/* check length */
			int len = ((buf[off + 2]&0xff) << 8) | (buf[off + 3]&0xff);
			// The BVLC length field must equal the datagram length. For example, bytes 0x00 0x1A
			// give 26, so only a 26-byte packet goes on.
			if ( len != packet_len ) return true;
			pos += 4;

			// The NPDU version byte is at off+4 and the control byte at off+5; the fixed header
			// ends at pos 6.
			byte control = buf[off + 5];
			if (buf[off + 4] != 0x01) return true; //NPDU version should be 1;
			if ((control&0xc0) != 0x00) return true; //NPDU network layer message should not have.
			pos += 2;

			boolean DNET_exist = (control&0x20) != 0;
			boolean SNET_exist = (control&0x08) != 0;
			// Example: control 0x20 with DLEN 0 gives 6+3+0=9, then +1 for the hop count, so the
			// APDU starts at off+10.
			if ((control&0x28) != 0) {
				if (DNET_exist) {
					// Only a DNET of 0xFFFF is checked further; any other destination network is
					// saved.
					if (buf[off + pos] != (byte) 0xff || buf[off + pos + 1] != (byte) 0xff) return true; //DNET broad should be 0xffff
					int DLEN = (buf[off + pos + 2]&0xff);
					pos += 3; /*DNET, DLEN*/
					pos += DLEN; /*DADR*/
				}
				if (SNET_exist) {
					pos += 2; /*SNET*/
					int SLEN = (buf[off + pos]&0xff);
					pos++;
					pos += SLEN; /*SADR*/
				}
				if (DNET_exist) { pos++;  } /*Hop count*/
			}

			// The PDU type is the high nibble of the first APDU byte.
			int pdu_type = (buf[off + pos] >> 4) & 0x0f;
			if (pdu_type == 0) {
				/*Confirmed Request*/
				// セグメント化されているときはシーケンス番号とウィンドウサイズの2バイトが入る
				int segmented = (buf[off + pos] >> 3) & 0x01;
				// The service choice follows the type byte, max-segments byte and invoke ID, plus
				// sequence number and window size when segmented: pos+3 without segmentation,
				// pos+5 with it.
				int service = (buf[off + pos + 3 + segmented * 2]&0xff);
				if (service != 12 && //ReadProperty
				    service != 14 && //ReadPropertyMultiple
				    service != 26) { //ReadRange
					return true;
				}
				return false;
			} else if (pdu_type == 1) {
				/*Unconfirmed Request*/
				if ((buf[off + pos + 1]&0xff) == 4 /*UnconfirmedPrivateTransfer*/ &&
				    packet_len > off + pos + 5 &&
				    buf[off + pos + 2] == 0x09 && buf[off + pos + 3] == 0x62 &&
				    buf[off + pos + 4] == 0x19 && buf[off + pos + 5] == 0x09) {
					// vendorID=98, serviceNumber=9 のものは保存しない
					return false;
				}
				return true;
			} else if (pdu_type == 3) {
				/*Complex ACK*/
				// セグメント化されているときはシーケンス番号とウィンドウサイズの2バイトが入る
				int segmented = (buf[off + pos] >> 3) & 0x01;
				// A Complex ACK has no max-segments byte, so the service is at pos+2, or pos+4
				// when segmented.
				int service = (buf[off + pos + 2 + segmented * 2]&0xff);
				if (service != 12 && //ReadProperty
					service != 14 && //ReadPropertyMultiple
					service != 26) { //ReadRange
					return true;
				}
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			// Short or truncated packets throw on array access and land here, so they are saved.
			return true;
		}
	}

	private final static int SIZE_OF_PCAP_PACKET_HEADER = 16;
	private final static int SIZE_OF_ETHERNET_HEADER = 14;
	private final static int SIZE_OF_IP_HEADER = 20;
	private final static int SIZE_OF_UDP_HEADER = 8;
	private static final byte[] macAddress = // "BUILDAC*LOG*"
		{0x42, 0x55, 0x49, 0x4C, 0x44, 0x41, 0x43, 0x2A, 0x4C, 0x4F, 0x47, 0x2A};
	private static final byte[] etherType = { 0x08, 0x00 }; // IP
	private static final byte[] PCAP_FILE_HEADER = {
		(byte) 0xd4, (byte) 0xc3, (byte) 0xb2, (byte) 0xa1, // magic(endian)
		0x02, 0x00, 0x04, 0x00, // major/minor
		0x00, 0x00, 0x00, 0x00, // timezone
		0x00, 0x00, 0x00, 0x00, // accuracy of timestamps
		(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, //snaplen
		0x01, 0x00, 0x00, 0x00, // data link type
	};
	/**
	 * The plain variants give little-endian bytes; the _n variants give big-endian (network)
	 * order, e.g. _toByteArray_2_n(0x1234) gives {0x12,0x34}.
	 */
	private static byte[] _toByteArray_4(int x){ return new byte[] {(byte) (x >> 0 &0xff),(byte) (x >> 8 &0xff),(byte) (x >>16 &0xff),(byte) (x >>24 &0xff) }; }
	private static byte[] _toByteArray_4_n(int x){ return new byte[] {(byte) (x >>24 &0xff),(byte) (x >>16 &0xff),(byte) (x >> 8 &0xff),(byte) (x >> 0 &0xff) }; }
	private static byte[] _toByteArray_2(int x){ return new byte[] {(byte) (x >> 0 &0xff),(byte) (x >> 8 &0xff) }; }
	private static byte[] _toByteArray_2_n(int x){ return new byte[] {(byte) (x >> 8 &0xff),(byte) (x >> 0 &0xff) }; }

	private static void renameAndGzip(String file) {
		// The loop counts down so each archive moves up one step before its lower neighbour takes
		// its name. It deletes .(i+1), then renames .i into its place, so at most .0 to .6 exist.
		for (int i=5;i>=0;i--) {
			File zipFile  = new File(file + "." + i + ".gz");
			File zipFile2 = new File(file + "." + (i+1) + ".gz");
			if (zipFile2.exists()) { zipFile2.delete(); }
			// A failed rename stops here, so that no archive is overwritten; the file stays.
			if (zipFile.exists() && !zipFile.renameTo(zipFile2)) { return; }
		}
		File inFile = new File(file);
		// The new archive always becomes .0.gz. The file is deleted only when gzip succeeded.
		if (gzip(file)) { inFile.delete(); }
	}
	/**
	 * try-with-resources closes the GZIP stream and writes its trailer. Any exception prints and
	 * returns false, and the source file is then kept.
	 */
	private static boolean gzip(String file) {
		try (InputStream is = new FileInputStream(file);
				OutputStream os = new GZIPOutputStream(new FileOutputStream(file + ".0.gz"))) {
			byte[] buf = new byte[1024];
			int len;
			while ((len = is.read(buf)) != -1) {
				os.write(buf, 0, len);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}
	/**
	 * Installs a new instance as the stack-wide LogManager; the constructor is protected, so this
	 * is the way in from outside.
	 */
	protected static void setLogManager() {
		com.selletor.bacnet.util.LogManager.setLogManager(new LogWriterForBACnet());
	}

	protected static void flushPcap(){
		pcapFile.flushPcap();
	}
	protected static void rotateFile(){
		pcapFile.rotateFile();
	}

}
