package matrix.util;

/**
 * Marks an object that DestructList holds.
 */
public interface Destructable {
}
