/*
 * Declares a package-private subclass of CollectionSupport that adds no members of its own.
 */
package collect;

class CollectionBase extends CollectionSupport {
}
