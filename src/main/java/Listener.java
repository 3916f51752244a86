/**
 * Told when the map store (RecordIndex) changes.
 */
public interface Listener {
	void onChange();
}
