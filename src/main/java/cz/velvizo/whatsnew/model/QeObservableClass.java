/*
 * Base for objects that notify registered listeners of property changes by name. Subclasses call
 * onValueChanged after changing a value, and notifyManualChange lets outside code raise the same
 * notification. Listeners run in registration order, and a listener added twice is called twice.
 */
package cz.velvizo.whatsnew.model;

import java.util.LinkedList;

public abstract class QeObservableClass
{
	LinkedList<IQeValueChangedListener> fListeners = new LinkedList<IQeValueChangedListener>();
	
	public interface IQeValueChangedListener
	{
		public void onValueChanged(QeObservableClass aSource, String aPropertyName);
	}
	
	public void addListener(IQeValueChangedListener aListener)
	{
		fListeners.add(aListener);
	}
	
	public void removeListener(IQeValueChangedListener aListener)
	{
		fListeners.remove(aListener);
	}
	
	public LinkedList<IQeValueChangedListener> getListeners() {
		return fListeners;
	}
	
	public void notifyManualChange(String aPropertyName)
	{
		onValueChanged(aPropertyName);
	}
	
	protected void onValueChanged(String aPropertyName)
	{
		// Iterates a copy, so a listener may add or remove listeners during a callback.
		for(IQeValueChangedListener l: new LinkedList<IQeValueChangedListener>(fListeners))
		{
			l.onValueChanged(this, aPropertyName);
		}
	}
}
