/*
 * Extends ImageGrid into a list screen that turns its select command into an onItemSelected call
 * with the selected label. Screens opened through show get this screen as their command listener.
 * A BACK or CANCEL from any of them returns here and clears the point listener that show may have
 * set.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public abstract class BaseListScreen extends ImageGrid {
    public BaseListScreen() {
        setCommandListener(this);
    }

    public abstract void onItemSelected(String label);

    public void commandAction(Command command, Displayable displayable) {
        if (command == ImageGrid.selectCommand && displayable == this) {
            onItemSelected(getString(getSelectedIndex()));
        } else if (command != null && displayable == this) {
            super.commandAction(command, displayable);
        } else if (command != null && displayable != this && (command.getCommandType() == Command.BACK || command.getCommandType() == Command.CANCEL)) {
            DisplayManager.show(this);
            NavigatorApp.getInstance().setListener(null);
        }
    }

    public final void show(Displayable displayable) {
        displayable.setCommandListener(this);
        DisplayManager.show(displayable);
        if (displayable instanceof PointListener) {
            NavigatorApp.getInstance().setListener((PointListener) displayable);
        }
    }

    /**
     * Returns null instead of throwing when the resource cannot be read, so callers must check for
     * null.
     */
    public static Image loadImage(String resourcePath) {
        try {
            return Image.createImage(resourcePath);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
