import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * This Screen implements an abstract list. The actual action performed if a
 * certain item is selected has to be implemented in the method
 * 'onItemSelected'. This method is called in the 'commandAction' method with
 * the respective string being passed as argument.
 */
public abstract class SelectableList extends BackableList {
  /**
   * @param title the title of this list screen
   */
  public SelectableList(final String title) {
    super(title);
    // set the command listener to respond to the given items
    setCommandListener(this);
  }

  /**
   * Receives commands both from this list and from every screen opened through showScreen, so the
   * branches are told apart by the source.
   */
  @Override
  public void commandAction(final Command command, final Displayable from) {
    if ((command == List.SELECT_COMMAND) && (from == this)) {
      // if the default 'select' action on the list was performed by the user
      // get the entry at the current cursor position of the list and
      // have the handler do the respective operation
      onItemSelected(getString(getSelectedIndex()));
    } else if ((command != null) && (from == this)) {
      // Other commands on the list itself are left to BackableList.
      super.commandAction(command, from);
    } else if ((command != null) && (from != this)) {
      // a back or cancel command on another screen returns to this list
      if ((command.getCommandType() == Command.BACK) || (command.getCommandType() == Command.CANCEL)) {
        // Back or cancel on a child screen returns here and clears the app's point listener; other
        // child commands and null commands are ignored.
        DisplayManager.show(this);
        // make sure none of the operations is being called any more
        NavigatorApp.getInstance().setListener(null);
      }
    }
  }

  /**
   * Show a screen but be sure that it has this screen as command listener
   * 
   * @param scr the screen to show
   */
  public final void showScreen(final Displayable scr) {
    // set the command listener between the given screen and this one

    scr.setCommandListener(this);
    // The listener is attached before showing, and a PointListener screen also receives points
    // until it is left by back or cancel.
    DisplayManager.show(scr);
    if (scr instanceof PointListener) {
      NavigatorApp.getInstance().setListener((PointListener)scr);
    }
  }

  /**
   * called by {@link #commandAction(Command, Displayable)} when an item of the
   * list is selected
   * 
   * @param item the item that was selected
   */
  public abstract void onItemSelected(final String item);
}
