/*
 * Exposes a raw-typed singletonList that passes its one element to SingletonListHelper.wrap.
 */
package collect;

import java.util.List;

public final class ListUtils extends BaseCollections {
    public static List singletonList(Object element) {
        return SingletonListHelper.wrap(element);
    }
}
