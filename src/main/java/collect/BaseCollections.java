package collect;

/**
 * The base of ListUtils; it adds no members of its own.
 */
public class BaseCollections {
}
