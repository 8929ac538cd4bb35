package app.catalog;

/**
 * Callback carrying a single string value.
 */
public interface StringListener {
	public void onValue2(String value);
}
