/*
 * Holds a bookmark's name and page number as a serializable value with read-only accessors.
 */
package com.fennotia.javelin3;

import java.io.Serializable;

public class Bookmark implements Serializable
{
	private static final long serialVersionUID = 4755374270867723775L;
	
	private String m_sName;
	private int m_nPage;
	
	public String getName()
	{
	    return m_sName;
	}
	
	public int getPage()
	{
	    return m_nPage;
	}
}
