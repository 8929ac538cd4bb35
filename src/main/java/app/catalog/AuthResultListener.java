/*
 * Callback that receives an integer result code and its text from a code check.
 */
package app.catalog;

public interface AuthResultListener {
	public void onCheckResult(int result,String errText);
}
