// Stand-in for the phone's JSR-75 PIM API: one entry of a PIM list.
package javax.microedition.pim;

public interface PIMItem {
    int countValues(int field);

    String getString(int field, int index);
}
