/*
 * Holds a combo box's user list as two parallel lists, nicks and icon numbers, where the same
 * index in each describes one entry. Inserts and removals change both lists, each under its own
 * lock, and then tell every registered ListDataListener through fireListDataEvent. The selection
 * is kept as an item plus an index, and setSelectedIndex turns the index into the item.
 */
package velrerix.client;

import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.MutableComboBoxModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * A model for the JComboBox I use to display userlists.
 * 
 */
class NickIconComboBoxModel implements MutableComboBoxModel
{
	/**
	 * Positions inside a two-element Object[] pair passed to insertElementAt: the nick comes
	 * first, then its icon number, and INDEX_MAX is the pair length that is accepted.
	 */
	static final int INDEX_NICK = 0;
	static final int INDEX_ICON = 1;
	static final int INDEX_MAX = 2;
	/**
	 * Only setSelectedIndex updates this, so after a direct setSelectedItem call it can differ
	 * from the position of selectedItem.
	 */
	int selectedIndex = 0;
	Object selectedItem;
	
	ArrayList nickList;
	ArrayList iconList;
	ArrayList listeners;
	
	public NickIconComboBoxModel()
	{
		nickList = new ArrayList();
		iconList = new ArrayList();
		listeners = new ArrayList();
	}
	
	/**
	 * The given lists are stored as they are, not copied, so the caller's later changes show up in
	 * the model; both should hold the same number of entries.
	 */
	public NickIconComboBoxModel(ArrayList nickList, ArrayList iconList)
	{
		this.nickList = nickList;
		this.iconList = iconList;
		listeners = new ArrayList();
	}
	
	public void addElement(Object item)
	{
		// we have to do this because the jcombobox adds elements onto the
		// models without using the right sold methods... otherwise this method
		// would just add elements in a synchronized manner onto the arraylist.
		synchronized(nickList)
		{
			insertElementAt(item,nickList.size());
		}
	}
	/**
	 * The index may equal the size, which appends; null items and indices outside 0..size are
	 * ignored. A plain item gets NickIconPanel.DEFAULT_ICON_NUMBER as its icon, while a pair such
	 * as {"bob", Integer(3)} stores "bob" and 3 at the same index in both lists.
	 */
	public void insertElementAt(Object item,int index)
	{
		if (item==null) return;
		int tempSize=0;
		synchronized(nickList) { tempSize=nickList.size(); }
		if ((index<0) || (index>tempSize)) return;
		if (item instanceof Object[])
		{
			Object[] pair=(Object[])item;
			if (pair.length==INDEX_MAX)
			{
				synchronized(nickList) { nickList.add(index,pair[INDEX_NICK]); }
				synchronized(iconList) { iconList.add(index,pair[INDEX_ICON]); }
			}
		}
		else
		{
			synchronized(nickList) { nickList.add(index,item); }
			synchronized(iconList) { iconList.add(index,new Integer(NickIconPanel.DEFAULT_ICON_NUMBER)); }
		}
		fireListDataEvent(this,ListDataEvent.INTERVAL_ADDED,index,index);
	}
	public void removeElement(Object item)
	{
		synchronized(nickList)
		{
			if (nickList.contains(item)) removeElementAt(nickList.indexOf(item));
		}
	}
	/**
	 * An out-of-range index throws from ArrayList.remove. Removing the selected entry selects the
	 * one before it (the new first one, or "" when none is left).
	 */
	public void removeElementAt(int index)
	{
		Object removed=getElementAt(index);
		synchronized(nickList) { nickList.remove(index); }
		synchronized(iconList) { iconList.remove(index); }
		fireListDataEvent(this,ListDataEvent.INTERVAL_REMOVED,index,index);
		if (removed.equals(selectedItem)) setSelectedIndex(index==0 ? 0 : index-1);
	}
	public Object getSelectedItem()
	{
		return selectedItem;
	}
	public int getIconNumber(int index)
	{
		synchronized(iconList)
		{
			// Returns -1 for an index outside the list; each entry must be an Integer or the cast
			// throws.
			if ((index<0) || (index>=iconList.size())) return -1;
			return ((Integer)(iconList.get(index))).intValue();
		}
	}
	public int getIconNumber(Object nick)
	{
		synchronized(nickList)
		{
			// Matches the first equal nick; an absent nick gives -1.
			if (nickList.contains(nick))
				return getIconNumber(nickList.indexOf(nick));
			else
				return -1;
		}
	}
	/**
	 * An index outside the list is ignored rather than thrown, and no listener hears of the
	 * change.
	 */
	void setIconNumberAt(int index,int iconnum)
	{
		synchronized(iconList)
		{
			try
			{
				iconList.set(index,new Integer(iconnum));
			}
			catch (IndexOutOfBoundsException e) {} // do nothing
		}
	}
	public void setSelectedItem(Object item)
	{
		selectedItem=item;
		// The event carries the stored selectedIndex, not a position looked up from item.
		fireListDataEvent(this,ListDataEvent.CONTENTS_CHANGED,selectedIndex,selectedIndex);
	}
	void setSelectedIndex(int index)
	{
		selectedIndex=index;
		// getElementAt yields "" for an out-of-range index, so selecting in an empty list makes ""
		// the selected item.
		setSelectedItem(getElementAt(selectedIndex));
	}
	
	int getSelectedIndex()
	{
		return selectedIndex;
	}
	boolean contains(Object o)
	{
		synchronized(nickList) { return nickList.contains(o); }
	}
	
	/**
	 * Builds one event and hands it to each listener through the callback that matches type; any
	 * other type value notifies no one.
	 */
	void fireListDataEvent(Object source,int type,int index0,int index1)
	{
		// uniform method to notify the listeners of any kind of change
		if (listeners.size()==0) return;
		ListDataEvent lde=new ListDataEvent(source,type,index0,index1);
		Iterator i=listeners.iterator();
		switch(type)
		{
			case ListDataEvent.CONTENTS_CHANGED:
				while (i.hasNext())
					((ListDataListener)i.next()).contentsChanged(lde);
				break;
			case ListDataEvent.INTERVAL_ADDED:
				while (i.hasNext())
					((ListDataListener)i.next()).intervalAdded(lde);
				break;
			case ListDataEvent.INTERVAL_REMOVED:
				while (i.hasNext())
					((ListDataListener)i.next()).intervalRemoved(lde);
				break;
		}
	}
	public void addListDataListener(ListDataListener l)
	{
		listeners.add(l);
	}
	public int getIndexOf(Object anObject)
	{
		synchronized(nickList) { return nickList.indexOf(anObject); }
	}
	public Object getElementAt(int index)
	{
		synchronized(nickList)
		{
			// Out-of-range reads return "" instead of throwing.
			if ((index<0) || (index>=nickList.size())) return "";
			return nickList.get(index);
		}
	}
	public int getSize()
	{
		synchronized(nickList) { return nickList.size(); }
	}
	
	public void removeListDataListener(ListDataListener l)
	{
		listeners.remove(l);
	}
	/**
	 * Replaces the list reference without notifying listeners, and null is ignored; it must stay
	 * the same length as the icon list so indices still line up.
	 */
	public void setNickList(ArrayList a)
	{
		if(a!=null)	nickList=a;
	}
	public void setIconList(ArrayList a)
	{
		if(a!=null)	iconList=a;
	}
	public ArrayList getNickList()
	{
		return nickList;
	}
	public ArrayList getIconList()
	{
		return iconList;
	}
}
