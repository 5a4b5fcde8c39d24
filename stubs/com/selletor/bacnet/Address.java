/*
 * Stand-in for the BACnet protocol stack (outside code that no registry serves).
 * Only its type is used by LogWriterForBACnet.
 */
package com.selletor.bacnet;

public class Address
{
}
