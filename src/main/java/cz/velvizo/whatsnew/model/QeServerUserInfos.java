package cz.velvizo.whatsnew.model;

import java.util.Collection;
import java.util.HashMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Same two-index scheme as the contacts map: lookup by id, iteration sorted by name; put and
 * remove keep both in step.
 */
public class QeServerUserInfos extends HashMap<String, QeUserInfo> {

    //region Constructor, getters and setters
    private TreeMap<String, QeUserInfo> userInfoByName;

    public QeServerUserInfos() {
        this.userInfoByName = new TreeMap<String, QeUserInfo>();
    }
    //endregion

    //region Public Methods

    @Override
    public QeUserInfo put(String key, QeUserInfo value){
        // Keyed by name, then id, so users sharing a name each keep an entry in the sorted view;
        // the entry of an earlier put under this id goes first, since its name may differ.
        QeUserInfo oldUserInfo = super.get(key);
        if (oldUserInfo != null) {
            this.userInfoByName.remove(oldUserInfo.getName() + '\0' + key);
        }
        this.userInfoByName.put(value.getName() + '\0' + key, value);

        return super.put(key, value);
    }

    public QeUserInfo put(QeUserInfo contact){
        return this.put(contact.getId(), contact);
    }

    @Override
    public QeUserInfo remove(Object key) {
        // Only a successful removal by id touches the name index.
        QeUserInfo removedContact = super.remove(key);
        if (removedContact != null) {
            this.userInfoByName.remove(removedContact.getName() + '\0' + key);
        }
        return removedContact;
    }

    /**
     * Returns the live name-ordered values, not a copy.
     */
    public Collection<QeUserInfo> getContactsSortedByName(){
        return this.userInfoByName.values();
    }

    /**
     * Duplicate ids overwrite; getJSONObject throws if an element is not an object.
     */
    public static QeServerUserInfos readJSON(JSONArray contacts) throws JSONException {
        QeServerUserInfos result = new QeServerUserInfos();

        for (int c = 0; c < contacts.length(); c++){
            JSONObject contactObject = contacts.getJSONObject(c);
            QeUserInfo newContact = QeUserInfo.readJSON(contactObject);
            result.put(newContact);
        }

        return result;
    }
    //endregion
}
