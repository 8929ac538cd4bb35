/*
 * Bookmark extended with a description and an integer type; toString prints page, type, name and
 * description, e.g. "[3] T:1 Intro -> text".
 */
package com.fennotia.javelin3;

public class Note extends Bookmark
{
    private static final long serialVersionUID = -3602525201009985569L;

    private String m_sDescription;
    private int    m_nType;

    public Note()
    {
        super();
    }

    public String getDescription()
    {
        return m_sDescription;
    }

    public int getType() { return m_nType; }

    @Override
    public String toString()
    {
        return String.format("[%d] T:%d %s -> %s", getPage(), getType(), getName(), getDescription());
    }
}
