/*
 * Holds contacts ordered by the local user's sort preference and shows each one as a QeContactRow.
 * The adapter registers itself as a value-changed listener on every contact it receives through
 * the constructor, add or both addAll overloads, and unregisters in remove. A change to a
 * contact's lastInteraction therefore re-sorts the whole list. Under both sort modes, unauthorized
 * contacts come before authorized ones. Within each group, contacts are ordered by name or by most
 * recent interaction.
 */
package cz.velvizo.whatsnew.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import cz.velvizo.whatsnew.QeContactsSort;
import cz.velvizo.whatsnew.R;
import cz.velvizo.whatsnew.model.QeContact;
import cz.velvizo.whatsnew.model.QeLocalUser;
import cz.velvizo.whatsnew.model.QeObservableClass;
import cz.velvizo.whatsnew.rows.QeContactRow;

import java.util.ArrayList;
import java.util.Collection;

public class QeContactsAdapter extends ArrayAdapter<QeContact> implements QeObservableClass.IQeValueChangedListener {
    private final Context fContext;
    /**
     * This is the same list object the superclass sorts and modifies, so getView reads the current
     * order directly by position.
     */
    private final ArrayList<QeContact> fContacts;

    public QeContactsAdapter (Context context, ArrayList<QeContact> contacts) {
        super(context, R.layout.row_contacts, contacts);
        fContext = context;
        fContacts = contacts;

        // Contacts supplied at construction are registered too, so they also trigger re-sorts when
        // their last interaction changes.
        for(QeContact contact : contacts){
            contact.addListener(this);
        }

        sortByPreferences();
    }

    @Override
    public void onValueChanged(QeObservableClass valueInstance, String valueName) {
        // Only the lastInteraction property leads to re-sorting; any other property change leaves
        // the order as it is.
        if(valueName == "lastInteraction"){
            sortByPreferences();
        }
    }

    @Override
    public void add(QeContact object) {
        // The item is stored first, then registered, then the list is re-sorted so the new contact
        // lands in its ordered place.
        super.add(object);
        object.addListener(this);

        sortByPreferences();
    }

    @Override
    public void addAll(Collection<? extends QeContact> collection) {
        super.addAll(collection);

        for(QeContact contact : collection){
            contact.addListener(this);
        }

        sortByPreferences();
    }

    @Override
    public void addAll(QeContact ... items) {
        super.addAll(items);

        for(QeContact contact : items){
            contact.addListener(this);
        }

        sortByPreferences();
    }
    @Override
    public void remove(QeContact object) {
        // The listener is removed first so the dropped contact can no longer re-sort this adapter.
        // No re-sort is needed because removing an item keeps the others in order.
        object.removeListener(this);
        super.remove(object);
    }

    @Override
    public int getViewTypeCount(){
        // With a single view type, any recycled view ListView hands back was created by this
        // adapter as a QeContactRow.
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup container) {
        QeContact contact = fContacts.get(position);

        QeContactRow row = null;
        // A recycled row is reused and re-initialised with the contact at this position, and a new
        // one is inflated only when none is given.
        if(convertView == null){
            row = QeContactRow.inflate(container);
        }
        else{
            row = (QeContactRow) convertView;
        }
        row.initContact(contact);

        return row;
    }

    /**
     * Sorts in place through ArrayAdapter.sort, which notifies observers when change notification
     * is on. A sort value other than Alphabet or LastInteraction leaves the order unchanged.
     */
    public void sortByPreferences(){
        QeContactsSort sort = QeLocalUser.getInstance().getContactsSort();
        if(sort == QeContactsSort.Alphabet){
            super.sort((QeContact o1, QeContact o2) -> {
                // Unauthorized contacts sort first. For example, an unauthorized "Zoe" comes
                // before an authorized "Adam", and within the same authorization state names
                // compare case-insensitively.
                if (!o1.isContactAuthorized() && o2.isContactAuthorized()) {
                    return -1;
                } else if (!o2.isContactAuthorized() && o1.isContactAuthorized()) {
                    return 1;
                } else if (!o2.isContactAuthorized() && o1.isContactAuthorized()) {
                    return 0;
                }

                return o1.getName().compareToIgnoreCase(o2.getName());
            });
        }
        else if(sort == QeContactsSort.LastInteraction){
            super.sort((QeContact o1, QeContact o2) -> {
                if (!o1.isContactAuthorized() && o2.isContactAuthorized()) {
                    return -1;
                } else if (!o2.isContactAuthorized() && o1.isContactAuthorized()) {
                    return 1;
                } else if (!o2.isContactAuthorized() && o1.isContactAuthorized()) {
                    return 0;
                }

                // Contacts with no recorded interaction go last. Two such contacts compare as
                // equal, so the name tiebreak below does not apply to them.
                if(o1.getLastInteraction() == null && o2.getLastInteraction() == null){
                    return 0;
                }
                else if(o1.getLastInteraction() == null){
                    return 1;
                }
                else if(o2.getLastInteraction() == null){
                    return -1;
                }


                int res = o1.getLastInteraction().compareTo(o2.getLastInteraction());
                // Negating gives newest first. If o1's interaction compares greater than o2's,
                // compareTo is positive, the negation makes it negative, and o1 is placed earlier.
                res *= -1;//sort in descending order!!
                if(res == 0){
                    return o1.getName().compareToIgnoreCase(o2.getName());
                }
                return res;
            });
        }
    }
}
