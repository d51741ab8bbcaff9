/*
 * Defines byte codes for the three inventory entry types and the three payment statuses; each next
 * cycles through its set in order and wraps after the last code.
 */
package com.minelix.bitacora.project.inventory;

public class InventorylogType
{
    public static final byte INCOMING = 0x01;
    public static final byte MOVEMENT = 0x02;
    public static final byte OUTGOING = 0x03;

    /**
     * Cycles 1 → 2 → 3 → 1. Any value above OUTGOING also wraps to INCOMING, and 0 gives INCOMING.
     */
    public static byte next( byte current )
    {
        if( current + 1 > OUTGOING )
            return INCOMING;
        return (byte)( current + 1 );
    }

    public static abstract class PaymentStatus
    {
        public static final byte NA = 0x00;
        public static final byte PAID = 0x01;
        public static final byte NOTPAID = 0x02;

        /**
         * Cycles 0 → 1 → 2 → 0.
         */
        public static byte next( byte current )
        {
            if( current + 1 > NOTPAID )
                return NA;
            return (byte)( current + 1 );
        }
    }
}
