import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMList;

/**
 * Holds the sorted names of contacts that have both a formatted name and at least one phone
 * number, each followed by its first number after a newline.
 */
public final class ContactList {
	private String[] names;
	private Comparer comparator = new Comparer() {
		public final int compare(Object a, Object b) {
			return ((String) a).compareTo((String) b);
		}
	};
	
	public final void loadContacts() {
		try {
			PIM pim = PIM.getInstance();
			PIMList addressBook =
				pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
			Enumeration contacts = addressBook.items();
			Vector vector = new Vector();
			while (contacts.hasMoreElements()) {
				Contact contact = (Contact) contacts.nextElement();
				if (contact.countValues(Contact.FORMATTED_NAME) == 0
						|| contact.countValues(Contact.TEL) == 0) {
					continue;
				}
				String name = contact.getString(Contact.FORMATTED_NAME, 0);
				// The first number follows the name after a newline, for getDetail.
				vector.addElement(name + '\n' + contact.getString(Contact.TEL, 0));
			}
			this.names = new String[vector.size()];
			vector.copyInto(this.names);
			HeapSort.sortWith(this.names, this.comparator);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public final int count() {
		if (this.names != null) {
			return this.names.length;
		}
		return 0;
	}
	
	public final String getName(int i) {
		if (this.names != null) {
			return this.names[i];
		}
		return null;
	}
	
	public final String getDetail(int i) {
		if (this.names != null) {
			// Returns the text after the first newline. With no newline, indexOf gives -1 and the
			// whole name is returned.
			return this.names[i].substring(this.names[i].indexOf('\n') + 1);
		}
		return null;
	}
}
