/*
 * Declares a package-private subclass of CollectionBase that adds no members of its own.
 */
package collect;

class CollectionImpl extends CollectionBase {
}
