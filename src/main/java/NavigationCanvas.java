public class NavigationCanvas extends javax.microedition.lcdui.game.GameCanvas
	implements javax.microedition.lcdui.CommandListener {
	public final javax.microedition.lcdui.Command 
		backCommand = new javax.microedition.lcdui.Command("Back", javax.microedition.lcdui.Command.BACK,0);
  
	private javax.microedition.lcdui.CommandListener commandListener = null;
	private javax.microedition.lcdui.Graphics canvasGraphics = null;
	public boolean fullScreen = false;
  
	public NavigationCanvas() {
		super(false);
		// GameCanvas hands out a new Graphics on each call. This one is kept and returned by
		// getGraphics() so that all drawing goes through a single object.
		canvasGraphics = super.getGraphics();
		setFullScreenMode(true);
		super.addCommand(backCommand);
		super.setCommandListener(this);
	}
  
	public javax.microedition.lcdui.Graphics getGraphics() {
		if(canvasGraphics == null) canvasGraphics = super.getGraphics();
		return canvasGraphics;
	}
  
	/**
	 * The base listener stays this object; the caller's listener is stored and receives forwarded
	 * commands.
	 */
	public void setCommandListener(
			javax.microedition.lcdui.CommandListener 
			commandListener) {
		this.commandListener = commandListener;
	}
  
	public void commandAction(
		javax.microedition.lcdui.Command command, 
		javax.microedition.lcdui.Displayable displayable) {
		if(commandListener != null) {
			commandListener.commandAction(command,displayable);
		}
	}
	
	public void setFullScreenMode(boolean enabled) {
		// Recorded because saveSettings() reads the mode from this field.
		fullScreen = enabled;
		// MicroEmulator gives the canvas a new buffer of the new size here, and calls sizeChanged
		// before returning when the canvas has been shown, so the Graphics is fetched again on
		// the next getGraphics(); screens that keep the Graphics fetch it again after the change.
		canvasGraphics = null;
		super.setFullScreenMode(enabled);
	}
}
