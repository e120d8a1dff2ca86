/*
 * Maps one row of the Questions table through ORMLite, linking a contact to the last date stored
 * for it. The notification receiver creates one per poking contact and moves the date forward on
 * later pokes.
 */
package cz.velvizo.whatsnew.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "Questions")
public class QeQuestion {

    //region Constructor, getters and setters
    public QeQuestion() {
    }

    public QeQuestion(QeContact contact, Date lastDate) {
        this.fContact = contact;
        this.fLastDate = lastDate;
    }

    public Integer getId() {
        return fId;
    }

    public QeContact getContact() {
        return fContact;
    }

    public Date getLastDate() {
        return fLastDate;
    }

    public void setLastDate(Date lastDate) {
        this.fLastDate = lastDate;
    }
    //endregion

    //region Private Members
    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
    private Integer fId;

    /**
     * Stored as the contact's id. foreignAutoRefresh makes a loaded question come back with its
     * contact filled in, which the receiver needs when it compares getContact().getId().
     */
    @DatabaseField(columnName = "contact", foreign = true, foreignAutoRefresh = true)
    private QeContact fContact;

    @DatabaseField(columnName = "last_date")
    private Date fLastDate;

    //endregion




}
