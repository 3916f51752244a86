/**
 * A simple dynamic array implementation for 2D points.
 * <p>
 * The coordinates are stored in two arrays of primitive values instead of
 * point objects.
 * </p>
 */

public final class PointBuffer
{
	/** the array of x coordinates */
	private double[] xs;

	/** the array of y coordinates */
	private double[] ys;

	/** the number of x/y value pairs */
	public int size;

	public PointBuffer()
	{
		// Default capacity of 8 pairs.
		this(8);
	}

	public PointBuffer(final int initialSize)
	{
		xs = new double[initialSize];
		ys = new double[initialSize];
		this.size = 0;
	}

	/**
	 * Add new values to this buffer.
	 * @param x the x values to add
	 * @param y the y values to add
	 */
	public final synchronized void addAll(double[] x, double[] y)
	{
		// One y value is read for each x, so y must be at least as long as x. Holding the lock for
		// the whole batch keeps other adds from interleaving with it.
		for (int i = 0; i < x.length; i++)
		{
			add(x[i], y[i]);
		}
	}

	/**
	 * Add a new value to this buffer.
	 * @param x the x value
	 * @param y the y value
	 */
	public final synchronized void add(double x, double y)
	{
		// Growing first guarantees that index size is a free slot.
		grow();

		xs[size] = x;
		ys[size] = y;
		size++;
	}

	/**
	 * Copy the values in this buffer to the given arrays.
	 * <i>Warning</i>: The given arrays must hold at least {@link #size}
	 * values, otherwise an {@link ArrayIndexOutOfBoundsException} is thrown.
	 * @param x the array to copy the x values to
	 * @param y the array to copy the y values to
	 */
	public final synchronized void copyTo(final double[] x, final double[] y)
	{
		// Only the first size entries are copied; unused capacity is left out.
		System.arraycopy(xs, 0, x, 0, size);
		System.arraycopy(ys, 0, y, 0, size);
	}

	/**
	 * Double the capacity when the buffer is full
	 */
	private void grow()
	{
		if (size == xs.length)
		{
			/* increase the capacity */
			double[] newX = new double[2 * size];
			double[] newY = new double[2 * size];

			/* copy the data */
			System.arraycopy(xs, 0, newX, 0, size);
			System.arraycopy(ys, 0, newY, 0, size);

			/* assign the data */
			xs = newX;
			ys = newY;
		}
	}

	/**
	 * Get the x value stored at the given index.
	 * @param index the index of the x value to retrieve; must be in the range
	 *            0..size-1
	 */
	public final synchronized double getX(int index)
	{
		if (index < 0 || index >= size)
		{
			throw new IndexOutOfBoundsException();
		}

		return xs[index];
	}

	/**
	 * Get the y value stored at the given index.
	 * @param index the index of the y value to retrieve; must be in the range
	 *            0..size-1
	 * @see #getX
	 */
	public final synchronized double getY(int index)
	{
		if (index < 0 || index >= size)
		{
			throw new IndexOutOfBoundsException();
		}

		return ys[index];
	}

	/**
	 * Clear the buffer and reset the size.
	 * The stored values are not reset; just the &quot;filled&quot; size is
	 * set to 0.
	 */
	public final synchronized void clear()
	{
		// The arrays and their capacity are kept; old values remain until they are overwritten.
		size = 0;
	}

	/**
	 * Checks for emptyness of the buffer.
	 * @return <code>true</code> if the buffer is empty; <code>false</code>
	 *         otherwise
	 */
	public final synchronized boolean isEmpty()
	{
		if (size == 0)
		{
			return true;
		}

		return false;
	}
}
