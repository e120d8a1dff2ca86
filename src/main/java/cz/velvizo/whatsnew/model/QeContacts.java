/*
 * Keeps the known contacts as a list tied to the contacts table, with lookup by ID, merging of
 * incoming contact data and cascading removal. Removing a contact also deletes its conversations
 * through the helper's conversation DAO.
 */
package cz.velvizo.whatsnew.model;

import android.util.Log;

import cz.velvizo.whatsnew.controler.QeFilesController;
import cz.velvizo.whatsnew.controler.eventListeners.IQeRemoteActionListener;

import java.sql.SQLException;

public class QeContacts extends QeObservableDatabaseList<QeContact, String> {
	public QeContacts() {
		super(QeContact.class);
	}

	/**
	 * Linear scan by ID; returns null when no contact matches.
	 */
	public QeContact getById(String id) {
		for (QeContact contact : this) {
			if (contact.getId().equals(id))
				return contact;
		}
		return null;
	}

	/* 
	 * Adds the contact, or updates the stored one with the same ID,
	 * and downloads its profile image when missing.
	 */
	public void createOrUpdate(QeContact updateContact) throws SQLException {
		QeContact contact = null;
		for (QeContact c : this) {
			if (c.getId().equals(updateContact.getId())) {
				contact = c;
				break;
			}
		}
		if (contact == null) {
			contact = updateContact;
			// If add reports failure, the method returns before any download or DAO update.
			if (!add(contact))
				return;
		} else {
			contact.setEmail(updateContact.getEmail());
			contact.setName(updateContact.getName());
			contact.setPhoneNumber(updateContact.getPhoneNumber());
			if (updateContact.getProfileImageName() != null) {
				// A changed image name clears the stored data, so the download check below fetches
				// the new image.
				if (contact.getProfileImageName() == null || !contact.getProfileImageName().equals(updateContact.getProfileImageName())) {
					contact.setProfileImageName(updateContact.getProfileImageName());
					contact.setProfileImageData(null);
				}
			} else {
				contact.setProfileImageName(null);
				contact.setProfileImageData(null);
			}
			contact.setContactAuthorized(updateContact.isContactAuthorized());
			contact.setContactBlocked(updateContact.isContactBlocked());
			contact.setUserAuthorized(updateContact.isUserAuthorized());
			contact.setUserBlocked(updateContact.isUserBlocked());
		}

		// The image arrives through the listener, and onSuccess saves the contact again with the
		// bytes. A failed download leaves the data null, so the next createOrUpdate for this
		// contact tries again.
		if (contact.getProfileImageName() != null && contact.getProfileImageData() == null) {
			final QeContact mImageContact = contact;
			QeFilesController.downloadProfileImage(contact.getProfileImageName(), new IQeRemoteActionListener<byte[], String>() {

				@Override
				public void onSuccess(byte[] data) {
					mImageContact.setProfileImageData(data);
					try {
						fDaoForList.update(mImageContact);
					} catch (SQLException e) {
						// Failed to update imageData
					}
				}

				@Override
				public void onError(String message) {
					// Failed to download image data
				}
			});
		}
		fDaoForList.update(contact);
	}
	
	@Override
	public boolean remove(Object object) {
		// Conversations are deleted only when the list actually held the object.
		boolean remove = super.remove(object);
		if (remove) {
			try {
				fDatabaseHelper.getDaoConversations().delete(((QeContact)object).getConversations());
			} catch (SQLException e) {
				Log.e("QeContacts", e.getMessage());
			}
		}			
		return remove;
	}
	
	@Override
	public QeContact remove(int index) {
		// A null from super means there is nothing to cascade. A DAO failure is only logged, and
		// the contact is still returned as removed.
		QeContact contact = super.remove(index);
		if(contact != null){	
			try {
				fDatabaseHelper.getDaoConversations().delete(contact.getConversations());
			} catch (SQLException e) {
				Log.e("QeContacts", e.getMessage());
			}
		}
		return contact;
	}
}
