/*
 * Computes the SHA-1 digest of a string's UTF-8 bytes and renders it as 40 lowercase hex
 * characters. Any failure is printed and yields null.
 */
package com.minelix.bitacora.user;

import java.security.MessageDigest;

public class SHA1Utils {

    protected static final char[] hexArray = "0123456789abcdef".toCharArray();

	public static String sha1Hash( String toHash )
	{
	    String hash = null;
	    try{
	        MessageDigest digest = MessageDigest.getInstance( "SHA-1" );
	        byte[] bytes = toHash.getBytes( "UTF-8" );
	        digest.update( bytes, 0, bytes.length );
	        bytes = digest.digest();
	
	        hash = bytesToHex( bytes );
	    }
	    catch( Exception e ){
	        e.printStackTrace();
	    }
	    return hash;
	}

	public static String bytesToHex( byte[] bytes ) 
	{
	    char[] hexChars = new char[bytes.length * 2];
	    for( int j = 0; j < bytes.length; j++ ) 
	    {
	        // Masking turns the signed byte into 0–255; byte -1 becomes 255, written as "ff".
	        int v = bytes[j] & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    return new String( hexChars );
	}
}
