package matrix.db;

/**
 * One change to the content of an object; ContentDeltaList holds them.
 */
public class ContentDelta {
}
