package collect;

import java.util.Collections;
import java.util.List;

class SingletonListHelper {
    public static <T> List<T> wrap(T element) {
        // Collections.singletonList gives an unmodifiable list of size one.
        return Collections.singletonList(element);
    }
}
