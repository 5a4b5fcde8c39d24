/*
 * Stand-in for the BACnet protocol stack (outside code that no registry serves).
 * Holds an APDU's bytes and prints them in hex.
 */
package com.selletor.bacnet.apdu;

import java.io.PrintStream;

public class BACnetAPDU
{
	private byte[] data;

	public BACnetAPDU(byte[] data)
	{
		this.data = data;
	}

	/**
	 * APDUの内容を16進で出力する
	 */
	public void print(PrintStream out, String indent)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length; i++)
		{
			sb.append(String.format(" %02x", data[i] & 0xff));
		}
		out.println(indent + sb.toString().trim());
	}
}
