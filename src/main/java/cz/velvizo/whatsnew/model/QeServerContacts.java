package cz.velvizo.whatsnew.model;

import java.util.Collection;
import java.util.HashMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps a second index sorted by name next to the id map; every put and remove must update both,
 * or the sorted view drifts out of step.
 */
public class QeServerContacts extends HashMap<String, QeContact> {

    //region Constructor, getters and setters
    private TreeMap<String, QeContact> contactsByName;

    public QeServerContacts() {
        this.contactsByName = new TreeMap<String, QeContact>();
    }
    //endregion

    //region Public Methods

    @Override
    public QeContact put(String key, QeContact value){
        // The name index is keyed by name, then id, so contacts with the same name all stay; the
        // entry of an earlier put under this id goes first, since its name may differ.
        QeContact oldContact = super.get(key);
        if (oldContact != null) {
            this.contactsByName.remove(oldContact.getName() + '\0' + key);
        }
        this.contactsByName.put(value.getName() + '\0' + key, value);

        return super.put(key, value);
    }

    public QeContact put(QeContact contact){
        return this.put(contact.getId(), contact);
    }

    @Override
    public QeContact remove(Object key) {
        // Removal by name only happens when the id was present, so an unknown key leaves the name
        // index untouched.
        QeContact removedContact = super.remove(key);
        if (removedContact != null) {
            this.contactsByName.remove(removedContact.getName() + '\0' + key);
        }
        return removedContact;
    }

    /**
     * Live view of the name index, ordered by natural string order of names.
     */
    public Collection<QeContact> getContactsSortedByName(){
        return this.contactsByName.values();
    }

    /**
     * Later entries with an id already seen replace earlier ones; an empty array yields an empty
     * map.
     */
    public static QeServerContacts readJSON(JSONArray contacts) throws JSONException {
        QeServerContacts result = new QeServerContacts();

        for (int c = 0; c < contacts.length(); c++){
            JSONObject contactObject = contacts.getJSONObject(c);
            QeContact newContact = QeContact.readJSON(contactObject);
            result.put(newContact);
        }

        return result;
    }
    //endregion
}
