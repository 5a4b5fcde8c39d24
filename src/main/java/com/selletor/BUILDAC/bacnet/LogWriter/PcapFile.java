package com.selletor.BUILDAC.bacnet.LogWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.Date;
import java.util.zip.GZIPOutputStream;

/*******************************************************************************
 * Pcap形式ファイルのアクセスを担当するクラス
 * 
 */

public class PcapFile
{
	/**
	 * Preallocated at maxBufferSize, but the buffer still grows past it; addPcap only wakes
	 * LogWriter once that size is exceeded.
	 */
	private ByteArrayOutputStream baos = new ByteArrayOutputStream(LogWriterForBACnet.maxBufferSize);
	
	//Pcapファイルのヘッダデータ。全てのpcapファイルの先頭に付与される。
	private static final byte PCAP_FILE_HEADER[] = new byte[] { 
		(byte) 0xd4, (byte) 0xc3, (byte) 0xb2, (byte) 0xa1,		//マジックナンバー
		(byte) 0x02, (byte) 0x00, (byte) 0x04, (byte) 0x00,		//バージョン
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,		//GMT to local correction
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,		//accuracy of timestamps
		(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,		//Max length of captured packets, in octets
		(byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x00 };	//data link type
	
	//疑似MACアドレス(送信先6バイト+送信元6バイト, “BUILDAC*” “LOG*”)。真のMACアドレスではない。
	private static final byte macAddress[] = new byte[] {
		(byte) 0x42, (byte) 0x55, (byte) 0x49, (byte) 0x4c,
		(byte) 0x44, (byte) 0x41, (byte) 0x43, (byte) 0x2a,
		(byte) 0x4c, (byte) 0x4f, (byte) 0x47, (byte) 0x2a
	};

	//EtherTypeフィールドの値。IPであることを表す。
	private static final byte etherType[] = new byte[] { 
		(byte) 0x08, (byte) 0x00 
	};
	
	/**
	 * Four 4-byte fields per record: ts_sec, ts_usec, incl_len and orig_len.
	 */
	private static final int SIZE_OF_PCAP_PACKET_HEADER = 16;
	private static final int SIZE_OF_ETHERNET_HEADER =  14; //MACアドレス*2 + タイプ(2バイト)
	private static final int SIZE_OF_IP_HEADER       =  20; //ヘッダ長に標準長の20バイトを使用
	private static final int SIZE_OF_UDP_HEADER      =   8;

	
/***************************************************************************
 *	BACnetデータをバッファに追加する
 */	
	
	public synchronized void addPcap(InetAddress srcAddress, int srcPort, InetAddress dstAddress, int dstPort, DatagramPacket datagramPacket) 
	{
		// Recreates the buffer if it is null, so records can be added before any other setup.
		if (baos == null)
			baos = new ByteArrayOutputStream(LogWriterForBACnet.maxBufferSize);
		try
		{
			// Captured length covers the fake Ethernet, IP and UDP headers plus the payload. For
			// example, a 100-byte datagram gives 14 + 20 + 8 + 100 = 142.
			int incl_len = SIZE_OF_ETHERNET_HEADER + SIZE_OF_IP_HEADER + SIZE_OF_UDP_HEADER + datagramPacket.getLength();

			//Pcapヘッダデータの生成
		
			long curTime = new java.util.Date().getTime();
			// Splits epoch milliseconds into seconds and microseconds. For example, 1234567 ms
			// gives ts_sec 1234 and ts_usec 567000. The cast keeps only the low 32 bits of the
			// seconds.
			int ts_sec  = (int) (curTime / 1000);
			int ts_usec = (int) ((curTime % 1000) * 1000);
		
			// Record header fields use the little-endian helper, the same byte order as the global
			// header written by flushPcap. Both lengths are equal because the whole frame is
			// stored.
			baos.write( _toByteArray_4(ts_sec));			//ts_sec
			baos.write( _toByteArray_4(ts_usec));		//ts_usec
			baos.write( _toByteArray_4(incl_len));		//incl_len
			baos.write( _toByteArray_4(incl_len));		//orig_len

			//Ethernetヘッダデータの生成
			
			//疑似MACアドレスの書き込み
			baos.write(macAddress);
			//EtherTypeフィールド値の書き込み
			baos.write(etherType);
		
			//IPヘッダデータの生成
			baos.write(0x45);
			baos.write(0x00);  //type of service
			// IP total length in network byte order. For example, 20 + 8 + 100 = 128 for a
			// 100-byte payload.
			baos.write( _toByteArray_2_n(SIZE_OF_IP_HEADER + SIZE_OF_UDP_HEADER + datagramPacket.getLength()));
			// These fields are always zero, so the little-endian helper gives the same bytes as
			// the network-order one would.
			baos.write( _toByteArray_2(0)); //Identification
			baos.write( _toByteArray_2(0)); //fragment offset field
			baos.write(0); //time to live
			baos.write(17); //protocol field(17=UDP)
			baos.write( _toByteArray_2(0)); //checksum

			// Each address must give 4 bytes (IPv4) to match the fixed 20-byte IP header counted
			// in incl_len and in the total length above.
			baos.write(srcAddress.getAddress());
			baos.write(dstAddress.getAddress());
			 
			//UDPヘッダデータの生成
			baos.write( _toByteArray_2_n(srcPort));
			// Ports and UDP length are written big-endian and keep only their low 16 bits.
			baos.write( _toByteArray_2_n(dstPort));
			// UDP length is header plus payload, for example 8 + 100 = 108.
			baos.write( _toByteArray_2_n(SIZE_OF_UDP_HEADER + datagramPacket.getLength()));	//length
			baos.write( _toByteArray_2(0)); //checksum
			
			//UDPデータの書き込み
			baos.write(datagramPacket.getData(), datagramPacket.getOffset(), datagramPacket.getLength());
			baos.flush();
			// The record stays buffered; LogWriter is only woken here, and the file write happens
			// in flushPcap.
			if (baos.size() > LogWriterForBACnet.maxBufferSize)
				LogWriter.wakeup();
		}
		catch( IOException exp )
		{
			LogWriter.getLogWriter().addBACnetLog(exp);
		}
	}
	

/***************************************************************************
* int型の値を, INTEL(リトルエンディアン) CPUにおける4バイトバイト列のバイト配列に変換し返す。
*/		
	private static byte[] _toByteArray_4(int value)
	{
		byte[] wkData = new byte[4];

		// Little-endian: 0x12345678 becomes 78 56 34 12.
		for (int i = 0; i < 4; i++)
			wkData[i] = (byte) ((value >> (i*8)) & 0xff);

		return wkData;
	}
		
	
/***************************************************************************
* int型の値を, ネットワークバイトオーダ(ビックエンディアン)の4バイトバイト列のバイト配列に変換し返す。
*/		
	private static byte[] _toByteArray_4_n(int value) 
	{
		byte[] wkData = new byte[4];

		// Big-endian: 0x12345678 becomes 12 34 56 78.
		for (int i = 0; i < 4; i++)
			wkData[i] = (byte) ((value >> ((3 - i) * 8)) & 0xff);

		return wkData;
	}
	
	
/***************************************************************************
* int型の値を, INEL(リトルエンディアン) CPUにおける２バイトバイト列のバイト配列に変換し返す。
*/		
	private static byte[] _toByteArray_2(int value)
	{
		byte[] wkData = new byte[2];

		// Low 16 bits, low byte first: 0x1234 becomes 34 12.
		for (int i = 0; i < 2; i++)
			wkData[i] = (byte) ((value >> (i*8)) & 0xff);

		return wkData;
	}
	
	
/***************************************************************************
* int型の値を, ネットワークバイトオーダ(ビックエンディアン)の2バイトバイト列のバイト配列に変換し返す。
*/		
	private static byte[] _toByteArray_2_n(int value)
	{
		byte[] wkData = new byte[2];

		// Low 16 bits, high byte first: 47808 (0xBAC0) becomes BA C0. 70000 keeps only 0x1170.
		for (int i = 0; i < 2; i++)
			wkData[i] = (byte) ((value >> ((1 - i) * 8)) & 0xff);

		return wkData;
	}
	
/***************************************************************************
 * バッファの内容をファイルに書き込む
 */		
	
	public synchronized void flushPcap()
	{
		// With nothing buffered, no file is opened or created.
		if (baos.size() == 0)
			return;
		
		RandomAccessFile straem = null;
		String fileName;
		// An empty pcapDir puts the file in the working directory.
		if(LogWriterForBACnet.pcapDir.length() > 0)
			fileName = LogWriterForBACnet.pcapDir + "/" + LogWriterForBACnet.pcapFileName;
		else
			fileName = LogWriterForBACnet.pcapFileName;

		try
		{
			straem = new RandomAccessFile(fileName, "rw");
			// The global header is written only into an empty file, so it appears once at its
			// start. Otherwise records are appended at the end.
			if (straem.length() == 0)
				straem.write(PCAP_FILE_HEADER);
			else
				straem.seek(straem.length());
			// The buffer is taken and cleared before the write. Records whose write fails are not
			// kept for a retry.
			byte buf[] = baos.toByteArray();
			baos.reset();
			straem.write(buf);
			// Size is read before close and already includes this flush.
			long fileSize = straem.length();
			try
			{
				// Closed before rotateFile, which reads and deletes the file. The null stops the
				// finally block from closing it a second time.
				straem.close();
				straem = null;
			}
			catch( IOException exp )
			{
				LogWriter.getLogWriter().addBACnetLog(exp);
			}
			// Rotation happens only after the limit is passed, so a file can exceed maxFileSize by
			// up to one flush.
			if (fileSize > LogWriterForBACnet.maxFileSize)
			{
				rotateFile();
			}
		} 
		catch( IOException exp )
		{
			LogWriter.getLogWriter().addBACnetLog(exp);
			// An I/O failure skips rotation. The buffer is still cleared in finally.
			return;
		} 
		finally
		{
			if (straem != null) 
			{
				try
				{
					straem.close();
				} 
				catch( IOException exp )
				{
					LogWriter.getLogWriter().addBACnetLog(exp);
				}
								
			}
			baos.reset();
		}
	}
	/**
	 * Does nothing if the current capture file does not exist.
	 */
	public static synchronized void rotateFile()
	{
		String fileName = "";
		if(LogWriterForBACnet.pcapDir.length() > 0)
			fileName = LogWriterForBACnet.pcapDir + "/" + LogWriterForBACnet.pcapFileName;
		else
			fileName = LogWriterForBACnet.pcapFileName;
		
		File file = new File(fileName);
		if (file.exists())
			renameAndGzip(fileName);
	}
	private static void renameAndGzip(String fileName)
	{
		// Shifts the archives up: .5.gz becomes .6.gz and so on down to .0.gz becomes .1.gz. Each
		// target is deleted first, so at most .0 to .6 are kept and the old .6 is dropped. A rename
		// that fails stops the rotation, so that no archive is overwritten; the capture file stays.
		for (int i = 5; i >= 0; i--)
		{
			File file = new File(fileName+"."+i+".gz");
			File nextFile = new File(fileName+"."+(i+1)+".gz");
			if (nextFile.exists())
				nextFile.delete();
			if (file.exists() && !file.renameTo(nextFile))
				return;
		}
		File file = new File(fileName);
		// Deleted only when gzip succeeded. The next flushPcap then starts a new file with a fresh
		// header; otherwise it appends to the file kept.
		if (gzip(fileName))
			file.delete();
	}

	private static boolean gzip(String fileName)
	{
		// Writes .0.gz, which the loop above has just moved out of the way. Both streams are
		// closed even when a read or write fails. Closing the GZIP stream writes the gzip trailer.
		// The archive is incomplete without it.
		try (InputStream is = new FileInputStream(fileName);
			OutputStream os = new GZIPOutputStream(new FileOutputStream(fileName+".0.gz")))
		{
			byte[] buf = new byte[1024];
			int len;
			while((len = is.read(buf)) != -1)
			{
				os.write(buf, 0, len);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Only prints a stack trace to LogWriter.system_out when called off the LogWriter thread. It
	 * never throws.
	 */
	private static void _checkLogWriterThread()
	{
		if ("LogWriter".equals(Thread.currentThread().getName()) == false)
			new RuntimeException("Not LogWriter thread").printStackTrace(LogWriter.system_out);
	}
}
