package collect;

import java.util.Collections;
import java.util.List;

class SingletonListHelper {
    public static <T> List<T> wrap(T element) {
        // Collections.singletonList gives an unmodifiable list of size one. The raw type is passed
        // back unchecked as List<T>.
        List list = Collections.singletonList(element);
        return list;
    }
}
