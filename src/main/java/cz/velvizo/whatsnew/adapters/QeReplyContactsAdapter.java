/*
 * Shows contacts in a RecyclerView for choosing reply recipients, with a tick visible on selected
 * rows. addNewContacts appends contacts and re-sorts them. setSelectedContacts stores the current
 * questions and toggles the selection of each listed contact that one of them belongs to, and
 * tapping a row toggles it as well. getSelectedUsers turns the selected contacts back into
 * questions, reusing a stored question whose contact id matches and otherwise creating a new one
 * dated now. setSelectedContacts only considers contacts already added.
 */
package cz.velvizo.whatsnew.adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;

import cz.velvizo.whatsnew.QeContactsSort;
import cz.velvizo.whatsnew.R;
import cz.velvizo.whatsnew.model.QeContact;
import cz.velvizo.whatsnew.model.QeLocalUser;
import cz.velvizo.whatsnew.model.QeQuestion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class QeReplyContactsAdapter extends RecyclerView.Adapter<QeReplyContactsAdapter.QeReplyContactsAdapterJavaViewHolder> {

    /**
     * Keeps selected contacts in the order they were selected. Membership and removal go through
     * List.contains and List.remove, which rely on QeContact's equals.
     */
    List<QeContact> selectedContactList = new ArrayList<>();

    private List<QeContact> contactList = new ArrayList<>();
    /**
     * These are the questions given to setSelectedContacts, used to map selected contacts back to
     * existing questions.
     */
    private ArrayList<QeQuestion> questionsList = new  ArrayList<>();

    public void addNewContacts(List<QeContact> contactList) {
        this.contactList.addAll(contactList);
        // The whole list is re-sorted after appending, so any earlier position may change.
        // notifyDataSetChanged therefore rebinds every row.
        sortList();
        notifyDataSetChanged();
    }

    /**
     * Alphabet orders by name, case-insensitively. LastInteraction puts the newest first and
     * contacts with no interaction last, breaking ties by name. Any other sort value leaves the
     * appended order unchanged.
     */
    private void sortList(){
        QeContactsSort sort = QeLocalUser.getInstance().getContactsSort();
        if (sort == QeContactsSort.Alphabet){
            Collections.sort(contactList, (o1, o2) -> {
                return  o1.getName().compareToIgnoreCase(o2.getName());
            });
        }else if(sort == QeContactsSort.LastInteraction){
            Collections.sort(contactList, (o1, o2) -> {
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
                // Example: a contact whose interaction compares greater gets a positive compareTo,
                // which becomes negative here, so that contact goes first.
                res *= -1;//sort in descending order!!
                if(res == 0){
                    return o1.getName().compareToIgnoreCase(o2.getName());
                }
                return res;
            });
        }
    }

    @Override
    public QeReplyContactsAdapterJavaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_reply_contact, parent, false);

        return new QeReplyContactsAdapterJavaViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(QeReplyContactsAdapterJavaViewHolder holder, int position) {
        QeContact contact = contactList.get(position);

        holder.bind(contact, isUserSelected(contact));
        // A tap toggles this contact's selection and refreshes its row through notifyItemChanged.
        holder.onItemClicked(v -> {
            changeContactStatus(contact, position);
        });
    }

    @Override
    public int getItemCount() {
        return contactList.size();
    }

    /**
     * Each listed contact that some question matches by id is toggled, not set. A contact that is
     * already selected therefore becomes unselected.
     */
    public void setSelectedContacts(ArrayList<QeQuestion> questionsList){
        this.questionsList = questionsList;
        for (int i=0; i<contactList.size(); i++) {
            QeContact contact = contactList.get(i);

            for (QeQuestion question: questionsList) {
                // Stopping at the first match means a contact with several matching questions is
                // toggled only once.
                if (question.getContact().getId().equals(contact.getId())){
                    changeContactStatus(contact, i);
                    break;
                }
            }
        }

    }

    private void changeContactStatus(QeContact contact, int position){
        // Toggles the selection: a selected contact is removed and an unselected one is added.
        // Only this row is then redrawn.
        if(isUserSelected(contact)){
            selectedContactList.remove(contact);
        }else{
            selectedContactList.add(contact);
        }

        notifyItemChanged(position);

    }

    private boolean isUserSelected(QeContact contact){
        return selectedContactList.contains(contact);
    }

    /**
     * The returned questions follow the order in which contacts were selected.
     */
    public List<QeQuestion> getSelectedUsers(){
        return convertList(selectedContactList);
    }

    private List<QeQuestion> convertList(List<QeContact> contactList){
        List<QeQuestion> questionList = new ArrayList<>(contactList.size());
        for (QeContact contact: contactList) {
            questionList.add(getQuestionForContact(contact));
        }

        return questionList;
    }

    private QeQuestion getQuestionForContact(QeContact contact){
        for (QeQuestion question: questionsList) {
            if (question.getContact().getId().equals(contact.getId())){
                return question;
            }
        }

        // A contact with no matching stored question gets a new QeQuestion stamped with the
        // current time.
        return new QeQuestion(contact, new Date());
    }

    class QeReplyContactsAdapterJavaViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout holder;
        private TextView tvContactName;
        private TextView tvContactSubtile;
        private ImageView ivContactSelected;
        private RoundedImageView ivUser;

        QeReplyContactsAdapterJavaViewHolder(View itemView) {
            super(itemView);

            holder = (LinearLayout) itemView.findViewById(R.id.row_found_contacts);
            tvContactName = (TextView) itemView.findViewById(R.id.row_found_contacts_name);
            tvContactSubtile = (TextView) itemView.findViewById(R.id.row_found_contacts_subtitle);
            ivContactSelected = (ImageView) itemView.findViewById(R.id.row_found_contacts_add);
            ivUser = (RoundedImageView) itemView.findViewById(R.id.row_found_contacts_imgv_profile_image);
        }

        void bind(QeContact contact, boolean isSelected) {
            tvContactName.setText(contact.getName());
            tvContactSubtile.setText(contact.getEmail());
            // INVISIBLE, unlike GONE, keeps the tick's space in the layout, so the row's layout
            // stays the same whether or not the contact is selected.
            int goneState = isSelected ? View.VISIBLE : View.INVISIBLE;
            ivContactSelected.setVisibility(goneState);
            // The placeholder is set explicitly so that a recycled holder does not keep another
            // contact's photo.
            if (contact.getProfileImageData() == null) {
                ivUser.setImageResource(R.drawable.list_nophoto);
            } else {
                Bitmap bitmap = BitmapFactory.
                        decodeByteArray(contact.getProfileImageData(), 0, contact.getProfileImageData().length);
                ivUser.setImageBitmap(bitmap);
            }
        }

        /**
         * The listener sits on the row's container view and replaces the one set during the
         * holder's previous bind.
         */
        void onItemClicked(View.OnClickListener onClickListener) {
            holder.setOnClickListener(onClickListener);
        }
    }
}
