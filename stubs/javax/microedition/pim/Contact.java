// Stand-in for the phone's JSR-75 PIM API: a phone book entry (only the fields the program reads).
package javax.microedition.pim;

public interface Contact extends PIMItem {
    int FORMATTED_NAME = 105;
    int TEL = 115;
}
