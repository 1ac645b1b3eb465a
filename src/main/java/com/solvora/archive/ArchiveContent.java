/*
 * Keeps an ordered list of archive entry names and also serves as its own Enumeration over them.
 * `pos` is a cursor that `nextElement` advances and `reset` rewinds to the start, and `clone`
 * copies both the list and the cursor.
 */
package com.solvora.archive;

import java.util.ArrayList;
import java.util.Enumeration;

/** Very simple ArrayList associated methods
 */

final class ArchiveContent
implements Enumeration, Cloneable
    {
    private ArrayList elements = new ArrayList();
    /**
     * Tracks the list length: `add` raises it on every call, duplicates included, and `remove`
     * lowers it only when an entry was actually removed, so it stays equal to the number of stored
     * names.
     */
    private int size;
    private int pos;
    
    
    void add(String entryName)
        {
        elements.add(entryName);
        size++;
        }
    
    /**
     * Only the first matching occurrence is removed when a name was added twice.
     */
    void remove(String entryName)
        {
        if (elements.remove(entryName))
            size--;
        }
    
    void reset()
        {
        pos = 0;
        }
    
    int size()
        {
        return size;
        }
    
    boolean contains(String entryName)
        {
        return elements.contains(entryName);
        }
    
    
    public boolean hasMoreElements()
        {
        return pos<size;
        }
    
    
    public Object nextElement()
        {
        return elements.get(pos++);
        }
    
    
    public Object clone()
        {
        ArchiveContent that = new ArchiveContent();
        that.elements = (ArrayList) this.elements.clone();
        that.size = this.size;
        that.pos = this.pos;
        return that;
        }
    
    public String toString()
        {
        StringBuffer sb = new StringBuffer();
        sb.append("[ArchiveContent:");
        for (int i=0; i<size; i++)
            {
            if (i>0)
                sb.append(",");
            
            // The asterisk marks the entry that the next `nextElement` call will return.
            if (i==pos)
                sb.append("*");
            
            sb.append(elements.get(i).toString());
            }
        sb.append("]");
        
        return sb.toString();
        }
    }
