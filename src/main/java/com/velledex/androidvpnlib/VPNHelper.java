/*
 * Exposes two native file-descriptor helpers from the filehelper library, loaded at class
 * initialization.
 */
package com.velledex.androidvpnlib;

public class VPNHelper {

	static {
        System.loadLibrary( "filehelper" );
	}
	public static native int isReadable( int fileDescriptor );
	public static native int makeBlocking( int fileDescriptor );

}
