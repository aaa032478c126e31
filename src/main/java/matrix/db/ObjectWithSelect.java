package matrix.db;

/**
 * Marks an object that carries the data of selects.
 */
public interface ObjectWithSelect {
}
