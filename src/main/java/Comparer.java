/**
 * Defines an ordering of two objects by compare, plus equals.
 */
public interface Comparer {
	
	public int compare(Object a, Object b);
	
	public boolean equals(Object o);
	
}
