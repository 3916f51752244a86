/*
 * A form that asks for a category name and adds it to the store when Save is chosen. A blank name
 * or a store failure shows a warning and stops the command there. Only a successful add, or any
 * other command, is forwarded to SaveCancelForm, so the listener sees Save only after the category
 * exists.
 */
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

public final class NewCategoryForm extends SaveCancelForm {
    private TextField nameField = new TextField("Name", null, 32, TextField.ANY);

    public NewCategoryForm() {
        super("New Category");
        this.nameField.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        this.append(this.nameField);
    }

    /**
     * Cancel and every other non-save command pass straight through unchanged.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.saveCommand) {
            String name = this.nameField.getString();
            if (name == null || name.length() == 0) {
                showError("Save", "Name can\'t be empty!");
                return;
            }

            try {
                FileStore.getInstance().addCategory(name);
            } catch (Exception ex) {
                showError("Save", "Category can\'t be added!");
                ex.printStackTrace();
                return;
            }
        }

        super.commandAction(command, displayable);
    }

    /**
     * The alert gets no command listener here, so its dismissal is left to the alert's default
     * handling.
     */
    private static void showError(String title, String message) {
        ConfirmAlert alert = new ConfirmAlert(title, message, 0);
        alert.setType(AlertType.WARNING);
        DisplayManager.show(alert);
    }

    public final String getName() {
        return this.nameField.getString();
    }
}
