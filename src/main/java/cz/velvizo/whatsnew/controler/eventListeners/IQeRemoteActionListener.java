/*
 * Generic two-outcome callback: onSuccess receives a T result and onError a V.
 */
package cz.velvizo.whatsnew.controler.eventListeners;

public interface IQeRemoteActionListener<T, V> {

	public void onSuccess(T aResult);

	public void onError(V aResult);

}
