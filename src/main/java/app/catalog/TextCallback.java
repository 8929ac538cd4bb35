/*
 * A single-method callback that hands one string value to its receiver.
 */
package app.catalog;

public interface TextCallback 
{
	public void onValue(String value);
}
