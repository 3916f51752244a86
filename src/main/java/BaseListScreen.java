import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Grid screen that listens to its own commands and to those of every screen it shows.
 */
public abstract class BaseListScreen extends ImageGrid {
    public BaseListScreen() {
        setCommandListener(this);
    }

    public abstract void onItemSelected(String str);

    public void commandAction(Command _cmd, Displayable _ddp) {
        // Select on this screen hands the selected entry's string to the subclass.
        if (_cmd == ImageGrid.selectCommand && _ddp == this) {
            onItemSelected(getString(getSelectedIndex()));
        } else if (_cmd != null && _ddp == this) {
            super.commandAction(_cmd, _ddp);
        } else if (_cmd != null && _ddp != this && (_cmd.getCommandType() == 2 || _cmd.getCommandType() == 3)) {
            DisplayManager.show(this);
            NavigatorApp.getInstance().setListener((PointListener) null);
        }
    }

    /**
     * Routes the child's commands here so Back and Cancel come back to this screen.
     */
    public final void show(Displayable _ddp) {
        _ddp.setCommandListener(this);
        DisplayManager.show(_ddp);
        if (_ddp instanceof PointListener) {
            NavigatorApp.getInstance().setListener((PointListener) _ddp);
        }
    }

    /**
     * Returns null when the resource cannot be read.
     */
    public static Image loadImage(String _resourcePath) {
        try {
            return Image.createImage(_resourcePath);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
