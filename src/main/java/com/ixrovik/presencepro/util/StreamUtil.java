/*
 * Copies an input stream to an output stream in 1024-byte chunks until end of stream. Neither
 * stream is closed, and errors are printed rather than thrown.
 */
package com.ixrovik.presencepro.util;

import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtil {
	
	public static void copy(InputStream in, OutputStream out) {
	    
		try {
	        byte[] buffer = new byte[1024];
	        
	        int read;
	        
			while((read = in.read(buffer, 0, buffer.length)) != -1){
	              out.write(buffer, 0, read);
	        }
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
}
