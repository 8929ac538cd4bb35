package collect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;

/** singletonList gives a one-element list, and keeps a null element. */
public class ListUtilsTest {

	@Test
	public void singletonListHoldsTheOneElementEvenNull() {
		List list = ListUtils.singletonList("x");
		assertEquals(1, list.size());
		assertEquals("x", list.get(0));

		// A null element still gives a list of size one, not an empty list.
		List nullList = ListUtils.singletonList(null);
		assertEquals(1, nullList.size());
		assertNull(nullList.get(0));
	}
}
