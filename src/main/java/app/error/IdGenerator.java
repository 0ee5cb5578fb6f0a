/*
 * Holds the shared log tag, a synchronized id counter starting at 1000, and a hook that registers
 * ScreenStateReceiver.
 */
package app.error;

import android.content.Context;

/** Utility class to generate integer identifiers.
 */
public class IdGenerator {
	
	public static String logTag = "nextapp.xf";
	
	private static volatile int idCounter = 1000;
	
    public synchronized static int nextId() {
        // Wraps to 1000 before overflow, so the largest id returned is Integer.MAX_VALUE - 1001.
        if(idCounter >= Integer.MAX_VALUE - 1000)
            idCounter = 1000;
        return idCounter++;
    }
    
    public static void init(Context serviceContext) {
    	ScreenStateReceiver.register(serviceContext);
    }
}
