// Stand-in for the phone's JSR-75 PIM API: the phone book, read from a data file.
//
// The file is named by the system property "pim.contacts"; one contact per line,
//   name<TAB>number
// in UTF-8; blank lines and lines starting with '#' are skipped. The name answers
// Contact.FORMATTED_NAME, the number Contact.TEL. Without the property the phone book is empty.
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

public class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;

    private static PIM instance = new PIM();

    private PIM() {
    }

    public static PIM getInstance() {
        return instance;
    }

    /**
     * Unlike JSR-75, which rejects an unknown mode, this stub ignores the mode, so every mode
     * gives the same list.
     */
    public PIMList openPIMList(int pimListType, int mode) throws PIMException {
        if (pimListType != CONTACT_LIST) {
            throw new PIMException("only the contact list is available");
        }
        final Vector contacts = new Vector();
        String path = System.getProperty("pim.contacts");
        if (path != null) {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
                try {
                    String line;
                    while ((line = in.readLine()) != null) {
                        if (line.trim().length() == 0 || line.trim().charAt(0) == '#') {
                            continue;
                        }
                        int tab = line.indexOf('\t');
                        contacts.addElement(tab < 0 ? new Entry(line.trim(), "")
                                : new Entry(line.substring(0, tab).trim(), line.substring(tab + 1).trim()));
                    }
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                throw new PIMException("cannot read " + path + ": " + e.getMessage());
            }
        }
        return new PIMList() {
            public Enumeration items() {
                return contacts.elements();
            }
        };
    }

    static class Entry implements Contact {
        private final String name;
        private final String number;

        Entry(String name, String number) {
            this.name = name;
            this.number = number;
        }

        private String value(int field) {
            if (field == FORMATTED_NAME) {
                return name;
            }
            if (field == TEL) {
                return number;
            }
            return "";
        }

        /**
         * Any field other than the name or number counts zero values here, where JSR-75 throws
         * UnsupportedFieldException.
         */
        public int countValues(int field) {
            return value(field).length() > 0 ? 1 : 0;
        }

        public String getString(int field, int index) {
            if (index >= countValues(field)) {
                throw new IndexOutOfBoundsException("field " + field + " has no value " + index);
            }
            return value(field);
        }
    }
}
