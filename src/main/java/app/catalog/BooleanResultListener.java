/*
 * Callback that receives a single boolean result, such as the online state.
 */
package app.catalog;

public interface BooleanResultListener {
	public void onResult(boolean result);
}
