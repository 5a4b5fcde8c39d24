/*
 * Stand-in for the BACnet protocol stack's log manager (outside code that no registry serves).
 * The stack logs through the manager registered with setLogManager; the stack's side (a test,
 * the example) gets it with getLogManager and hands it events and datagrams.
 */
package com.selletor.bacnet.util;

import java.net.DatagramPacket;
import java.net.InetAddress;

import com.selletor.bacnet.Address;
import com.selletor.bacnet.apdu.BACnetAPDU;

public class LogManager
{
	public static int debug_level = 3;
	public static int stderr_debug_level = 0;
	public static boolean decodelog = false;
	public static boolean dumplog = false;

	private static LogManager logManager = null;

	protected LogManager()
	{
	}

	public static void setLogManager(LogManager manager)
	{
		logManager = manager;
	}

	public static LogManager getLogManager()
	{
		return logManager;
	}

	protected void processEvents(int level, String name, String message)
	{
	}

	protected void processExceptions(int level, Exception e)
	{
	}

	protected void processExceptions(int level, Throwable e)
	{
	}

	protected void processServicePDU(String name, Address addr, BACnetAPDU apdu)
	{
	}

	public void processRecvDatagram(InetAddress dst_host, int dst_port, DatagramPacket pkt)
	{
		dump("recv", dst_host, dst_port, pkt);
	}

	public void processSendDatagram(InetAddress dst_host, int dst_port, DatagramPacket pkt)
	{
		dump("send", dst_host, dst_port, pkt);
	}

	/**
	 * dumplog(BACnet.logPacketDump)のときデータグラムの16進ダンプをイベントとして渡す
	 */
	private void dump(String name, InetAddress host, int port, DatagramPacket pkt)
	{
		if (!dumplog)
			return;
		StringBuilder sb = new StringBuilder();
		sb.append(pkt.getAddress()).append(':').append(pkt.getPort());
		sb.append(" <-> ").append(host).append(':').append(port).append(' ');
		byte[] buf = pkt.getData();
		for (int i = pkt.getOffset(); i < pkt.getOffset() + pkt.getLength(); i++)
		{
			sb.append(String.format("%02x", buf[i] & 0xff));
		}
		processEvents(debug_level, name, sb.toString());
	}
}
