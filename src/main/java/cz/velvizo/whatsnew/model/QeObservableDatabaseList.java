/*
 * Keeps an in-memory ArrayList of one ORMLite entity type in step with its database table and
 * tells listeners which items were added or removed. The constructor opens the helper and loads
 * every row. After that, each overridden mutation changes memory, issues the matching create or
 * delete through the Dao, and fires onItemsAdded or onItemsRemoved. Most Dao failures are
 * swallowed without undoing the in-memory change; only the two single-item add overloads take the
 * item out again when its insert fails.
 */
package cz.velvizo.whatsnew.model;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.ForeignCollectionField;

import cz.velvizo.whatsnew.QeApplication;
import cz.velvizo.whatsnew.database.QeOpenDatabaseHelper;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

public class QeObservableDatabaseList<T, E> extends ArrayList<T>
{
	/**
	 * Listeners are kept apart from the list contents; the fire methods iterate a clone, so a
	 * listener may unsubscribe while being notified.
	 */
	private LinkedList<IQeObservableDatabaseListener<T>> fListeners = new LinkedList<IQeObservableDatabaseListener<T>>();	
	protected QeOpenDatabaseHelper fDatabaseHelper;
	protected Dao<T, E> fDaoForList;
	
	public static interface IQeObservableDatabaseListener<T>
	{
		public abstract void onItemsRemoved(Object aSource, Collection<? extends T> aItems);
		
		public abstract void onItemsAdded(Object aSource, Collection<? extends T> aItems);
	}

	public QeObservableDatabaseList(Class<T> clazz){	    
	    // Obtains the ORMLite helper for the application context.
	    fDatabaseHelper = OpenHelperManager.getHelper(QeApplication.getAppContext(), QeOpenDatabaseHelper.class);
	    
	    // Try to open or create the database if not opened or created already	    
	    fDatabaseHelper.getWritableDatabase();
	    
	    // Try to connect entities
		try
		{
		    fDaoForList = fDatabaseHelper.getDao(clazz);
			// Uses super.addAll so loaded rows fill memory without the overridden addAll inserting
			// them again or notifying listeners. If getDao or the query throws, the list starts
			// empty.
			super.addAll(fDaoForList.queryForAll());
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void fireRemoved(T... aItems)
	{
		fireRemoved(Arrays.asList(aItems));
	}
	
	private void fireRemoved(Collection<? extends T> aItems)
	{	
		@SuppressWarnings("unchecked")
		LinkedList<IQeObservableDatabaseListener<T>> clone = (LinkedList<IQeObservableDatabaseListener<T>>) fListeners.clone();
		for(IQeObservableDatabaseListener<T> oldl: clone)
		{
			oldl.onItemsRemoved(this, aItems);
		}
	}
	
	private void fireAdded(Collection<? extends T> aItems)
	{	
		@SuppressWarnings("unchecked")
		LinkedList<IQeObservableDatabaseListener<T>> clone = (LinkedList<IQeObservableDatabaseListener<T>>) fListeners.clone();
		for(IQeObservableDatabaseListener<T> oldl: clone)
		{
			oldl.onItemsAdded(this, aItems);
		}
	}
	
	protected void fireAdded(T... aItems)
	{
		fireAdded(Arrays.asList(aItems));
	}
	
	protected void createForeignFieldsIfNeeded(T aItem)
	{
		for (Field field : aItem.getClass().getDeclaredFields()) {
			try {
				if(field.get(aItem) == null && field.isAnnotationPresent(ForeignCollectionField.class)){
					fDaoForList.assignEmptyForeignCollection(aItem, field.getName());	
				}
			} catch (Exception e) {
				
			}
		}
	}
	
	public void addListener(IQeObservableDatabaseListener<T> aL)
	{
		fListeners.add(aL);
	}
	
	public void removeListener(IQeObservableDatabaseListener aL)
	{
		fListeners.remove(aL);
	}
	
	@Override
	public Iterator<T> iterator()
	{
		// Using final because inner class refer to object
		final Iterator<T> mIterator = super.iterator();
		// Wraps the list iterator so that removing through it also notifies listeners, with
		// fCurrent holding the last element returned by next. This path only notifies: it issues
		// no Dao delete, so the row stays in the table.
		return new Iterator<T>()
		{
			T fCurrent = null;
			@Override
			public boolean hasNext()
			{
				return mIterator.hasNext();
			}
			@Override
			public T next()
			{
				return fCurrent = mIterator.next();
			}
			@Override
			public void remove()
			{
				mIterator.remove();
				fireRemoved(fCurrent);
			}
		};
	}
	
	@Override
	public boolean add(T aItem)
	{
		// Added to memory first; if the insert fails the item leaves the list again, listeners are
		// not told and add returns false.
		if(super.add(aItem))
		{
			try {
				fDaoForList.create(aItem);
				createForeignFieldsIfNeeded(aItem);
				
			} catch (SQLException e) {
				// super.add appended aItem, so it sits at the last index.
				super.remove(size() - 1);
				return false;
			}
			fireAdded(aItem);
			return true;
		}
		else
			return false;
	}
	
	@Override
	public boolean remove(Object aItem)
	{
		// The row delete runs after the memory removal, its failure is ignored, and listeners hear
		// of the removal either way. ArrayList.remove drops the first equal element from memory,
		// while the Dao deletes by the passed object.
		if(super.remove(aItem))
		{
			try {
				fDaoForList.delete((T) aItem);
			} catch (SQLException e) {

			}
			fireRemoved((T)aItem);
			return true;
		}
		else
			return false;
	}
	
	@Override
	public boolean addAll(Collection<? extends T> aItems)
	{
		if(super.addAll(aItems))
		{
			// Each insert has its own catch, so a failed one does not keep later items out of the
			// table.
			for (T aItem : aItems) {
				try {
					fDaoForList.create(aItem);
					createForeignFieldsIfNeeded(aItem);
				} catch (SQLException e) {

				}
			}
			
			// Listeners get the whole collection in one call, including items whose insert failed.
			fireAdded(aItems);
			return true;
		}
		else
			return false;
	}
	
	@Override
	public boolean addAll(int aIndex, Collection<? extends T> aItems)
	{
		// Same as addAll but inserts at aIndex; Dao.create takes no position, so the index affects
		// only memory.
		if(super.addAll(aIndex, aItems))
		{
			for (T aItem : aItems) {
				try {
					fDaoForList.create(aItem);
					createForeignFieldsIfNeeded(aItem);
				} catch (SQLException e) {

				}
			}
			
			fireAdded(aItems);
			return true;
		}
		return false;
	}
	
	@Override
    public boolean removeAll(Collection<?> aItems)
    {
        // ArrayList.removeAll returns true if at least one element went. The Dao delete and the
        // listener call then use the whole passed collection, including elements that were not in
        // the list.
        if(super.removeAll(aItems))
        {
        	@SuppressWarnings("unchecked") // T is what I actually can pass
        	Collection<T> tColl = (Collection<T>) aItems;
        	try {
				fDaoForList.delete(tColl);
			} catch (SQLException e) {

			}

            fireRemoved((Collection<? extends T>)aItems);
            return true;
        }
        else
            return false;
    }
    
    public boolean removeAll()
    {
        // Pass a copy, the list itself is empty after removing
        return removeAll(new ArrayList<T>(this));
    }

	@Override
	public void clear()
	{
		// Snapshot taken before clearing, because the items are needed for both the Dao delete and
		// the listener call; memory is cleared even if the delete fails.
		Object[] oldItems = toArray();
		
		try {
			fDaoForList.delete((Collection<T>) (Collection<?>) Arrays.asList(oldItems));
		} catch (SQLException e) {
			e.printStackTrace();
		}


		super.clear();
		
		@SuppressWarnings("unchecked")	// After clearing this collection previous items should be deleted 
		T[] tItems = (T[]) oldItems;
		fireRemoved(tItems);
	}
	
	@Override
    public T set(int aIndex, T aItem)
	{
        // An out-of-range index throws here before any Dao call. After that, the old item is
        // reported removed before its row is deleted, and the new item is reported added before
        // its insert. Failures of either Dao call are ignored, and the new item stays in memory.
        T oldItem = super.set(aIndex, aItem);
        
        fireRemoved(oldItem);
        try {
			fDaoForList.delete(oldItem);
		} catch (SQLException e) {

		}
        
        fireAdded(aItem);
        
        try {
			fDaoForList.create(aItem);
			createForeignFieldsIfNeeded(aItem);
		} catch (SQLException e) {

		}
        
        
        return oldItem;
    }
	
	@Override
    public void add(int aIndex, T aItem)
	{
        // On a failed insert the item is taken back out at the same index and no listener hears
        // about it.
        super.add(aIndex, aItem);
        
        try {
			fDaoForList.create(aItem);
			createForeignFieldsIfNeeded(aItem);
			
		} catch (SQLException e) {
			super.remove(aIndex);
			return;
		}
        
        fireAdded(aItem);
    }
	
	@Override
    public T remove(int aIndex)
	{
        // A delete failure is ignored; listeners are told of the removal either way.
        T oldItem = super.remove(aIndex);
        
        try {
			fDaoForList.delete(oldItem);
		} catch (SQLException e) {
		}
        
        fireRemoved(oldItem);
        return oldItem;
    }
	
	/**
	 * Writes the item's current fields to its row and returns the Dao's updated-row count;
	 * SQLException propagates and no listener is notified.
	 */
	public int update(T aItem) throws SQLException {
		return fDaoForList.update(aItem);
	}	

}
