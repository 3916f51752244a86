/*
 * Lays out labelled images as a scrolling grid of 42-pixel cells on a canvas and exposes the grid
 * through the Choice interface with a single selection. Every edit method keeps the labels and
 * images vectors parallel. Each edit, key press and selection change repaints the whole canvas
 * through redraw. The column count comes from the canvas width, optionally capped by maxColumns,
 * and key navigation and drawing use the same formula, so both agree on cell positions.
 */
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.Sprite;

public class ImageGrid extends NavigationCanvas implements Choice {
    /**
     * Parallel to labels, so index i in both is one cell; a null image leaves that cell empty.
     */
    private Vector images = new Vector();
    private Vector labels = new Vector();
    /**
     * scrollY is zero or negative and is added to every row's y; a maxColumns of 0 means no cap.
     */
    private int selected = 0, scrollY = 0, maxColumns = 0;
    private Graphics graphics = getGraphics();
    public ImageGrid() {
        super.setFullScreenMode(false);
        graphics = getGraphics();
    }
    /**
     * Held keys do nothing, so each press moves the selection by exactly one step.
     */
    public void keyRepeated(int keyCode) {
    }
    public void keyPressed(int keyCode) {
        final int columns
            = Math.min(getWidth() / IMAGE_SIZE,
                       maxColumns > 0? maxColumns : Integer.MAX_VALUE);
        // Column of the selection before the move, kept so UP and DOWN can wrap into the same
        // column.
        final int selectedColumn = selected % columns;
        switch (getGameAction(keyCode)) {
        case LEFT:
            if (--selected < 0) {
                selected = size() - 1;
            }
            break;
        case RIGHT:
            if (++selected >= size()) {
                selected = 0;
            }
            break;
        case UP:
            if ((selected -= columns) < 0) {
                // Wraps to the same column on the last row, or one row higher if the last row is
                // short. Example: with 10 cells, 3 columns and selection 1, 1-3 is negative and
                // 10/3*3+1 gives 10, which is past the end, so the selection becomes 7.
                selected = size() / columns * columns + selectedColumn;
                if (selected >= size()) {
                    selected -= columns;
                }
            }
            break;
        case DOWN:
            if ((selected += columns) >= size()) {
                // Example: with 10 cells, 3 columns and selection 7, 7+3 gives 10, which is past
                // the end, so the selection wraps to the top of column 1, index 1.
                selected = selectedColumn;
            }
            break;
        case FIRE:
            // FIRE reports the select command with this grid as source, the same command a List
            // uses for selection.
            commandAction(selectCommand, this);
        }
        redraw();
    }
    private void redraw() {
        // The title shows the selected label; an empty grid keeps its old title.
        if (size() != 0) {
            setTitle((String) labels.elementAt(selected));
        }
        final int columns
            = Math.min(getWidth() / IMAGE_SIZE,
                       maxColumns > 0? maxColumns : Integer.MAX_VALUE);
        int selectionColor = DisplayManager.getDisplay().getColor(
            Display.COLOR_HIGHLIGHTED_BACKGROUND
        );
        graphics.setColor(ColorTheme.getBaseColor());
        graphics.fillRect(0, 0, getWidth(), getHeight());
        int columnWidth = getWidth() / columns;
        int rowY = IMAGE_SIZE * (selected / columns);
        // keep the row of the selected cell on screen
        if ((rowY + scrollY) < 0) {
            scrollY = -rowY;
        }
        // Example: with height 100 and the selection in row 3, rowY is 126. Since 126+42+0 exceeds
        // 100, scrollY becomes 100-168 = -68 and the row's bottom meets the screen's bottom.
        if ((rowY + IMAGE_SIZE + scrollY) > getHeight()) {
            scrollY = getHeight() - (rowY + IMAGE_SIZE);
        }
        for (int i = 0; i < images.size(); ++i) {
            int row = i / columns;
            int column = i % columns;
            // The highlight is a rounded rectangle inset one pixel inside the cell, drawn before
            // the image so the image stays on top.
            if (i == selected) {
                graphics.setColor(selectionColor);
                graphics.fillRoundRect(
                    column * columnWidth + 1,
                    scrollY + row * IMAGE_SIZE + 1,
                    columnWidth - 2,
                    IMAGE_SIZE - 2,
                    5,
                    5
                );
            }
            Image image;
            if ((image = getImage(i)) != null) {
                // Images larger than a cell are cropped to their top-left 42 by 42 region and then
                // centred in the cell.
                final int width = Math.min(IMAGE_SIZE, image.getWidth()),
                    height = Math.min(IMAGE_SIZE, image.getHeight());
                final int x = (columnWidth - width) / 2,
                    y = (IMAGE_SIZE - height) / 2;
                graphics.drawRegion(image,
                                    0, 0, width, height,
                                    Sprite.TRANS_NONE,
                                    column * columnWidth + x,
                                    scrollY + row * IMAGE_SIZE + y,
                                    Graphics.LEFT | Graphics.TOP);
            }
        }
        flushGraphics();
    }
    public int size() {
        return labels.size();
    }
    public String getString(int elementNum) {
        return (String) labels.elementAt(elementNum);
    }
    public Image getImage(int elementNum) {
        return (Image) images.elementAt(elementNum);
    }
    public int append(String stringPart, Image imagePart) {
        if (stringPart == null) throw new NullPointerException();
        labels.addElement(stringPart);
        images.addElement(imagePart);
        redraw();
        return labels.size() - 1;
    }
    public void insert(int elementNum, String stringPart, Image imagePart) {
        if (stringPart == null) throw new NullPointerException();
        labels.insertElementAt(stringPart, elementNum);
        images.insertElementAt(imagePart, elementNum);
        redraw();
    }
    public void delete(int elementNum)  {
        labels.removeElementAt(elementNum);
        images.removeElementAt(elementNum);
        // The selection is clamped to the new last index; emptying the list leaves 0, as deleteAll.
        selected = Math.max(0, Math.min(selected, labels.size() - 1));
        redraw();
    }
    public void deleteAll() {
        labels.removeAllElements();
        images.removeAllElements();
        selected = 0;
        redraw();
    }
    public void set(int elementNum, String stringPart, Image imagePart) {
        if (stringPart == null) throw new NullPointerException();
        labels.setElementAt(stringPart, elementNum);
        images.setElementAt(imagePart, elementNum);
        redraw();
    }
    public boolean isSelected(int elementNum) {
        return (elementNum == selected);
    }
    public int getSelectedIndex() {
        return selected;
    }
    public int getSelectedFlags(boolean[] selectedArray_return) {
        throw new RuntimeException();
    }
    /**
     * Only a true flag moves the selection; false leaves the selection as it is and just repaints.
     */
    public void setSelectedIndex(int elementNum, boolean selected) {
        if (selected) {
            this.selected = elementNum;
        }
        redraw();
    }
    public void setSelectedFlags(boolean[] selectedArray) {
        throw new RuntimeException();
    }
    public void setFitPolicy(int fitPolicy) {
        throw new RuntimeException();
    }
    public int getFitPolicy() {
        return Choice.TEXT_WRAP_DEFAULT;
    }
    public void setFont(int elementNum, Font font) {
        throw new RuntimeException();
    }
    public Font getFont(int elementNum) {
        return null;
    }
    /**
     * Side of each square cell in pixels; it is also the row height and the minimum column width.
     */
    public static final int IMAGE_SIZE = 42;
    public static final Command selectCommand = List.SELECT_COMMAND;
}
