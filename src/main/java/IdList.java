import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * An {@link IdList} is a named list of database identifiers that can be
 * converted to and from a byte array.
 *
 */

public final class IdList
{
	/**
	 * the vector of IDs
	 */
	private Vector ids = new Vector();

	/** the title of the list */
	public String title;

	/** the data type of the list */
	public int recordId = -2;

	/** a query key (optional) */
	public String key = null;

	/** Creates a new empty instance of IdList */
	public IdList(final String title)
	{
		// setTitle rejects null, so lists built here always have a title.
		setTitle(title);
	}

	/** Creates a new instance of IdList from the given byte array */
	public IdList(final byte[] buffer, final int recordId, final String key)
	{
		try
		{
			/* initialize meta-info */
			this.recordId = recordId;
			this.key = key;

			/* load the data */
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buffer));

			/* the name */
			boolean notNull = dis.readBoolean();
			if (notNull == true)
			{
				// When the flag is false, title stays null; this constructor does not go through
				// setTitle.
				this.title = dis.readUTF();
			}

			/* the IDs */
			int count = dis.readInt();
			this.ids.ensureCapacity(count);
			for (int k = 0; k < count; k++)
			{
				final int id = dis.readInt();

				ids.addElement(new Integer(id));
			}

			dis.close();
		}
		catch (IOException ex)
		{
			// On a read error the fields read so far stay set, and no exception reaches the
			// caller.
			ex.printStackTrace();
		}
	}

	public final byte[] toBytes()
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream(256);
			DataOutputStream dos = new DataOutputStream(out);

			/* the name */
			writeNullableString(dos, this.title);

			/* the IDs */
			dos.writeInt(ids.size());
			for (int k = 0; k < ids.size(); k++)
			{
				dos.writeInt(((Integer) ids.elementAt(k)).intValue());
			}

			/* close dos */
			byte[] bytes = out.toByteArray();
			dos.close();

			return bytes;
		}
		catch (IOException ex)
		{
			ex.printStackTrace();

			// Callers get null when writing fails.
			return null;
		}
	}

	/**
	 * Write the given String to this stream.
	 * @param dos the stream to write to
	 * @param value the string to write
	 * @throws IOException
	 */
	private static void writeNullableString(DataOutputStream dos, String value) throws IOException
	{
		if (value == null)
		{
			dos.writeBoolean(false);
		}
		else
		{
			dos.writeBoolean(true);
			dos.writeUTF(value);
		}
	}

	/**
	 * Set the name of this list.
	 *
	 * @param title the new name
	 */
	public final void setTitle(String title)
	{
		if (title == null)
		{
			throw new NullPointerException();
		}

		this.title = title;
	}

	/**
	 * Append the given id to this list.
	 *
	 * @param value the database identifier
	 */
	public final void addId(int value) throws NavigationException
	{
		ids.addElement(new Integer(value));
	}

	/**
	 * Insert a new ID value at the given index.
	 *
	 * @param value the database identifier
	 * @param index the position to insert at
	 * @see java.util.Vector#insertElementAt
	 */
	public final void insertId(int value, int index) throws NavigationException
	{
		// The index must be in 0..size(); otherwise Vector throws ArrayIndexOutOfBoundsException.
		ids.insertElementAt(new Integer(value), index);
	}

	/**
	 * Check whether the list has this ID.
	 *
	 * @param value the ID to check for
	 */
	public final boolean containsId(int value)
	{
		if (ids.indexOf(new Integer(value)) != -1)
		{
			return true;
		}

		return false;
	}

	/** Remove the ID at the given index from this list. */
	public final void removeId(int index)
	{
		ids.removeElementAt(index);
	}

	/**
	 * Get the number of IDs in this list.
	 *
	 * @return number of IDs
	 */
	public final int size()
	{
		return ids.size();
	}

	/**
	 * Gets all the IDs in this list.
	 *
	 * @return array of IDs
	 */
	public final int[] getIds()
	{
		int[] myIds = new int[ids.size()];

		for (int k = 0; k < myIds.length; k++)
		{
			myIds[k] = ((Integer) ids.elementAt(k)).intValue();
		}

		return myIds;
	}

	/**
	 * Hashcode is half the sum of the hashcodes of the key and recordId. The key
	 * may be null.
	 * 
	 * @return hash code
	 */
	public final int hashCode()
	{
		final int k = key != null ? key.hashCode() : 0;
		final int t = (new Integer(recordId)).hashCode();

		// Uses only recordId and key, the same fields as equals, so equal lists hash alike. The sum
		// may overflow; the result stays consistent.
		return (t + k) / 2;
	}

	/**
	 * Lists are equal when their type and key are equal.
	 * 
	 * @see java.lang.Object#equals
	 */
	public final boolean equals(Object test)
	{
		if (!(test instanceof IdList))
		{
			return false;
		}

		if (this == test)
		{
			return true;
		}

		IdList other = (IdList) test;

		boolean equalType = false;
		boolean equalKey = false;

		/* type */
		if (this.recordId == other.recordId)
		{
			equalType = true;
		}

		/* key */
		if (this.key == other.key)
		{
			equalKey = true;
		}
		else
		{
			if (this.key != null && this.key.equals(other.key))
			{
				equalKey = true;
			}
		}

		return (equalType && equalKey);
	}
}
