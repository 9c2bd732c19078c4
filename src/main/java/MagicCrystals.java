/*
 * On its first start, builds the game screen, shows it on the device display kept in a static
 * field, and turns the backlight on.
 */
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MagicCrystals extends MIDlet
{
	public static Display display;
	
	private boolean started = false;

	private static CrystalGame screen;

	protected final void destroyApp(boolean unconditional) { }

	public final void exitApp()
	{
		notifyDestroyed();
	}
	
	protected final void pauseApp() { }

	protected final void startApp()
	{
		// startApp is called again on each resume from pause, so this flag keeps the game screen
		// from being rebuilt.
		if(!started)
		{
			screen = new CrystalGame(this);
			display = Display.getDisplay(this);
			display.setCurrent(screen);
			// turn the display backlight on at full brightness
			DeviceControl.setLights(0, 100);

			started = true;
		}
	}
}
