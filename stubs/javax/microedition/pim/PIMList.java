// Stand-in for the phone's JSR-75 PIM API: an open PIM list.
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {
    Enumeration items() throws PIMException;
}
