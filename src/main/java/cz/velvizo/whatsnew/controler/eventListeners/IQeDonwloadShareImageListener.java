/*
 * Callback pair for a shared-image download; success also receives the related QeConversation.
 */
package cz.velvizo.whatsnew.controler.eventListeners;

import cz.velvizo.whatsnew.model.QeConversation;

public interface IQeDonwloadShareImageListener<T, V> {

	public void onSuccess(T aResult, QeConversation aConversation);

	public void onError(V aResult);

}
