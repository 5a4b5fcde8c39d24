/*
 * Tests the BACnet log manager that LogWriter installs. Events and exceptions go to bacnet.log
 * and, up to BACnet.stderrDebugLevel, to stderr; service PDUs go in as hex. Datagrams go to
 * packet.cap in pcap format, read services are skipped, the capture is gzipped to numbered
 * archives when the writer starts and again past BACnet.packet.maxFileSize. setUp prepares an old
 * capture and seven archives before the first getLogWriter.
 */
package com.selletor.BUILDAC.bacnet.LogWriter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import com.selletor.bacnet.Address;
import com.selletor.bacnet.apdu.BACnetAPDU;
import com.selletor.bacnet.util.LogManager;

public class LogWriterForBACnetTest
{
	private static File log;
	private static InetAddress host;

	@BeforeClass
	public static void setUp() throws Exception
	{
		// 300 bytes is four 75-byte WriteProperty records less than the rotation test needs, so
		// rotation comes within that test.
		File home = TestHome.create("BACnet.stderrDebugLevel=1\nBACnet.packet.maxFileSize=300\n");
		log = new File(home, "data/log");
		log.mkdirs();
		// an old capture and its archives .0.gz to .6.gz, rotated when the writer thread starts
		TestHome.write(new File(log, "packet.cap"), "old-capture");
		// Seven archives, .0.gz to .6.gz; after the rotation at start, the old capture is .0.gz,
		// archive-i moves to .(i+1).gz and archive-6 is gone.
		for (int i = 0; i <= 6; i++)
			gzip(new File(log, "packet.cap." + i + ".gz"), ("archive-" + i).getBytes("UTF-8"));
		host = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
		// The writer starts only after the files exist, so its rotation at start sees them.
		LogWriter.getLogWriter();
	}

	private static void gzip(File file, byte[] data) throws Exception
	{
		try (OutputStream os = new GZIPOutputStream(new FileOutputStream(file)))
		{
			os.write(data);
		}
	}

	private static String gunzip(File file) throws Exception
	{
		try (GZIPInputStream is = new GZIPInputStream(new FileInputStream(file)))
		{
			// ISO-8859-1 maps each byte to one char, so length() is the byte count used in the
			// size checks.
			return new String(is.readAllBytes(), "ISO-8859-1");
		}
	}

	private static LogWriterForBACnet manager()
	{
		// The cast relies on LogWriter having installed a LogWriterForBACnet as the BACnet log
		// manager.
		return (LogWriterForBACnet) LogManager.getLogManager();
	}

	@Test
	public void eventsExceptionsAndServicePDUsGoToBACnetLog() throws Exception
	{
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream saved = System.err;
		// stderr is captured to check the level filter and restored in finally so later tests
		// print to the real stream.
		System.setErr(new PrintStream(err, true, "UTF-8"));
		try
		{
			manager().processEvents(1, "dev", "event-level1");
			manager().processEvents(2, "dev", "event-level2");
			manager().processExceptions(2, new Exception("bacnet-ex"));
			manager().processExceptions(1, new Error("bacnet-error"));
		}
		finally
		{
			System.setErr(saved);
		}
		// The three APDU bytes are expected in bacnet.log as the hex line "  0c 01 ab".
		manager().processServicePDU("svc", new Address(), new BACnetAPDU(new byte[] {0x0c, 0x01, (byte) 0xab}));

		String bacnet = TestHome.writeAndRead(new File(log, "bacnet.log"));
		assertTrue(bacnet.contains("[main]  dev: event-level1"));
		assertTrue(bacnet.contains("[main]  dev: event-level2"));
		assertTrue(bacnet.contains("java.lang.Exception: bacnet-ex"));
		assertTrue(bacnet.contains("java.lang.Error: bacnet-error"));
		assertTrue(bacnet.contains("  0c 01 ab"));
		// BACnet.stderrDebugLevel=1: only level 1 reaches stderr
		String stderr = err.toString("UTF-8");
		assertTrue(stderr.contains("event-level1") && stderr.contains("bacnet-error"));
		assertFalse(stderr.contains("event-level2") || stderr.contains("bacnet-ex"));
	}

	private static DatagramPacket packet(int... bytes)
	{
		byte[] data = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			data[i] = (byte) bytes[i];
		// For packets that start with 0x81, byte 3 is set to the packet length, the low byte of
		// the BVLC length, which covers packets under 256 bytes; other packets keep byte 3, so
		// every packet needs at least four bytes.
		data[3] = (byte) (data[0] == (byte) 0x81 ? data.length : data[3]);
		return new DatagramPacket(data, data.length, host, 47808);
	}

	/**
	 * 17 bytes; byte 9, 0x0f, is what the capture check further down looks for in the stored
	 * payload.
	 */
	private static final int[] WRITE_PROPERTY = {0x81, 0x0a, 0, 0, 0x01, 0x04, 0x00, 0x05, 0x01, 0x0f, 0x0c, 0, 0, 0, 1, 0x19, 0x55};

	@Test
	public void packetCaptureSkipsReadServicesAndRotates() throws Exception
	{
		File cap = new File(log, "packet.cap");
		// rotated at start: the old capture is .0.gz, the archives moved up, the oldest dropped
		TestHome.await(() -> new File(log, "packet.cap.0.gz").exists() && gunzip(new File(log, "packet.cap.0.gz")).equals("old-capture"));
		for (int i = 1; i <= 6; i++)
			assertEquals("archive-" + (i - 1), gunzip(new File(log, "packet.cap." + i + ".gz")));

		// The 5-byte packet does not start with 0x81 and is kept as it is.
		manager().processSendDatagram(host, 47808, packet(WRITE_PROPERTY));
		manager().processRecvDatagram(host, 47808, packet(1, 2, 3, 4, 5));
		// ReadProperty request, segmented ReadPropertyMultiple request, ReadRange complex ack
		manager().processRecvDatagram(host, 47808, packet(0x81, 0x0a, 0, 0, 0x01, 0x04, 0x00, 0x05, 0x02, 0x0c, 0x0c, 0, 0, 0, 1, 0x19, 0x55));
		manager().processRecvDatagram(host, 47808, packet(0x81, 0x0a, 0, 0, 0x01, 0x04, 0x08, 0x05, 0x03, 0x00, 0x01, 0x0e, 0x0c));
		manager().processSendDatagram(host, 47808, packet(0x81, 0x0a, 0, 0, 0x01, 0x00, 0x30, 0x04, 0x1a, 0x0c));
		// routed (DNET 0xffff) unconfirmed private transfer, vendor 98, service 9
		manager().processSendDatagram(host, 47808, packet(0x81, 0x0b, 0, 0, 0x01, 0x20, 0xff, 0xff, 0x00, 0xff, 0x10, 0x04, 0x09, 0x62, 0x19, 0x09, 0x2e));
		// Flushes the buffered records to packet.cap.
		LogWriter.getLogWriter().writeLogs();

		byte[] first = Files.readAllBytes(cap.toPath());
		// 0xa1b2c3d4 written little-endian, the pcap file magic.
		assertArrayEquals(new byte[] {(byte) 0xd4, (byte) 0xc3, (byte) 0xb2, (byte) 0xa1}, Arrays.copyOf(first, 4));
		// header, then the WriteProperty and the non-BACnet datagram: 16 + 42 bytes of headers each
		assertEquals(24 + (58 + 17) + (58 + 5), first.length);
		// Offset 8 in a pcap record header is the captured length: 17 + 42 = 59.
		assertEquals(17 + 42, first[24 + 8]);
		// 24 + 16 + 42 is where the first payload starts; its byte 9 is 0x0f, so the payload is
		// stored unchanged.
		assertEquals(0x0f, first[24 + 16 + 42 + 9]);

		manager().processSendDatagram(host, 47808, packet(WRITE_PROPERTY));
		LogWriter.getLogWriter().writeLogs();
		// first.length is 24 + 75 + 63 = 162; one more record makes 237, still under 300, so no
		// rotation.
		assertEquals(first.length + 75, cap.length());

		// past BACnet.packet.maxFileSize (300) the capture is gzipped to .0.gz
		manager().processSendDatagram(host, 47808, packet(WRITE_PROPERTY));
		manager().processSendDatagram(host, 47808, packet(WRITE_PROPERTY));
		// 237 + 2 × 75 = 387 passes 300, and the whole 387 bytes are gzipped after the append, so
		// rotation here follows the write; the earlier .0.gz moves to .1.gz.
		LogWriter.getLogWriter().writeLogs();
		assertFalse(cap.exists());
		assertEquals(first.length + 3 * 75, gunzip(new File(log, "packet.cap.0.gz")).length());
		assertEquals("old-capture", gunzip(new File(log, "packet.cap.1.gz")));
	}
}
