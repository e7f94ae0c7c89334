package kankan.wheel.widget.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wheel view adapter interface
 */
public interface WheelViewAdapter {
	/**
	 * Gets items count
	 * @return the count of wheel items
	 */
	public int getItemsCount();
	
	/**
	 * Gets a wheel item view
	 * @param convertView a reused view iterated by wheel
	 * @param parent the parent view group
	 * @return a wheel item view
	 */
	public View getItemView(int index, View convertView, ViewGroup parent);
	
	/**
	 * Gets a empty wheel item view
	 * @param convertView a reused view
	 * @param parent the parent view group
	 * @return a empty wheel item view
	 */
	public View getEmptyItemView(View convertView, ViewGroup parent);
	
	/**
	 * Registers an observer that is called when changes happen to the data used by this adapter.
	 * @param observer the object that gets notified when the data set changes
	 */
	public void registerDataSetObserver(DataSetObserver observer);
	
	/**
	 * Unregisters an observer that is called when changes happen to the data used by this adapter.
	 * @param observer the object to unregister
	 */
	public void unregisterDataSetObserver(DataSetObserver observer);
}
