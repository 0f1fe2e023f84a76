/*
 * Turns a throwable's full stack trace into one string by printing it through a PrintWriter into
 * an in-memory StringWriter.
 */
package com.obrabex.android.utilities;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionHelper {
    
    public final static String getFullMessage(Throwable t) {
        
        StringWriter writer = new StringWriter();
        PrintWriter pw = new PrintWriter(writer);
        
        // t must not be null, or this call throws before anything is written.
        t.printStackTrace(pw);
        
        return writer.toString();
    }
	
	// ------------------------------------------------------------- //
	// Main Method
	// ------------------------------------------------------------- //
	
	public static void main(String[] args) {
		
	}
}
