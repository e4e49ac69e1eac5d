/*
 * A binder interface with a single call that takes a command name and JSON text.
 */
package cc.screensaver;

import android.os.IInterface;

public interface ScreenSaverInterface extends IInterface {
	
    String handleCommand(String commandName, String jsonText);
    
}
