package collect;

/**
 * The base of CollectionBase; it adds no members of its own.
 */
class CollectionSupport {
}
