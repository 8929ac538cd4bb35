/*
 * A serializable record of a document's open, page and print counts and a code. It keeps two
 * timestamps: a start date fixed at construction and a last-change date that every setter
 * refreshes. toString reports only the open count and the code.
 */
package com.fennotia.javelin3;

import java.io.Serializable;
import java.util.Date;

public class DocumentCounters implements Serializable
{
	private static final long serialVersionUID = -4241444688838298816L;
	
	private int m_nTest;
	private int m_nPrintCounter;
	private int m_nPageCounter;
	private int m_nOpenCounter;
	private String m_sCode;
	private Date m_date;
	private Date m_startDate;

	public DocumentCounters()
	{
		m_nTest = 101;
		m_nPrintCounter = 0;
		m_nPageCounter = 0;
		m_nOpenCounter = 0;
		m_sCode="";
		m_date = new Date();
		// Both fields point to one Date at first. Setters assign a new Date to m_date rather than
		// changing the shared one, so the start date keeps its original value.
		m_startDate = m_date;
	}
	
	public String getCode()
	{
		return m_sCode;
	}

	public Date getDate()
	{
		return m_date;
	}

	// When the counters were created (the authorisation); the setters leave it unchanged.
	public Date getStartDate()
	{
		return m_startDate;
	}

	public int getOpenCounter()
	{
		return m_nOpenCounter;
	}

	public int getPageCounter()
	{
		return m_nPageCounter;
	}

	public int getPrintCounter()
	{
		return m_nPrintCounter;
	}

	public void setCode(String code)
	{
		m_sCode = code;
		m_date = new Date();
	}

	public void setOpenCounter(int openCounter)
	{
		m_nOpenCounter = openCounter;
		m_date = new Date();
	}

	public void setPageCounter(int pageCounter)
	{
		m_nPageCounter = pageCounter;
		m_date = new Date();
	}

	public void setPrintCounter(int printCounter)
	{
		m_nPrintCounter = printCounter;
		m_date = new Date();
	}
	
	@Override
	public String toString()
	{
		return String.format("open:%d code:%s", this.getOpenCounter(), this.getCode());
	}
}
