/*
 * Shows the locally stored contacts as a list that a search field narrows, and opens a chat on tap
 * or the contact editor on long press. onResume calls updateData, which reads every contact into
 * allContacts and then runs filterList. filterList copies the matching subset into the adapter, so
 * list positions index that filtered array and not allContacts. Each edit of the search field runs
 * filterList again. The options menu adds a contact, reveals the search field or reloads from the
 * database.
 */
package ru.ellavia.mxmessenger;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.ellavia.mxmessenger.communication.MyUtils;
import ru.ellavia.mxmessenger.tools.LocalStorageHandler;
import ru.ellavia.mxmessenger.types.Contact;

public class ContactList extends ListActivity
{
    private ContactListAdapter contactAdapter;
    private LocalStorageHandler localstoragehandler;
    private EditText searchContact;
    private TextView textView;
    /**
     * Holds the full result of the last database read. filterList always filters from this array
     * and never from the adapter's, so clearing the search brings back every contact. It starts
     * empty rather than null, so filtering before the first read finds nothing instead of failing.
     */
    private Contact[] allContacts = new Contact[0];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.contacts_screen);
        MyUtils.updateActionBar(this);
        setTitle("Контакты");

        // восстановить настройки приложения
        MyUtils.restoreSettingsContext(this);

        // доступ к базе данных
        localstoragehandler = new LocalStorageHandler(this);

        contactAdapter = new ContactListAdapter(this);
        setListAdapter(contactAdapter);

        // текст вместо пустого списка
        textView = findViewById(R.id.contacts_loading);
        // The empty view's wording is set in filterList, depending on whether the database has no
        // contacts or only the search matched none.
        getListView().setEmptyView(textView);

        // поле поиска сразу видно только при открытии с "find"
        searchContact = findViewById(R.id.searchContact);
        // A hidden field still holds text, empty by default. Any string contains "", so an empty
        // search keeps every contact.
        searchContact.setVisibility(getIntent().getBooleanExtra("find", false) ? View.VISIBLE : View.GONE);
        searchContact.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // afterTextChanged fires after every edit, so the list is refiltered on each
            // keystroke.
            public void afterTextChanged(Editable s) {
                filterList();
            }
        });

        // долгое нажатие - редактирование контакта
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(ContactList.this, AddContactActivity.class);
                // position counts rows of the filtered list; getItem reads the adapter's filtered
                // array, so it resolves to the row actually pressed.
                i.putExtra("contact", contactAdapter.getItem(position).phone);
                startActivity(i);
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // перечитываем список, в том числе после AddContactActivity
        updateData();
    }

    /**
     * Обновление списка контактов из базы
     */
    public void updateData() {
        // The fetched array replaces the old one outright. filterList then applies the current
        // search text again, so an active search survives a reload or a return from
        // AddContactActivity.
        allContacts = localstoragehandler.fetchContactsFromDataBase();
        filterList();
    }

    /**
     * Оставляет контакты, в имени или логине которых есть текст поиска
     */
    private void filterList() {
        // Both sides are lower-cased, so matching ignores case: for example, the search "анн"
        // matches the name "Анна".
        String text = searchContact.getText().toString().toLowerCase();
        ArrayList<Contact> list = new ArrayList<>();
        for (Contact c : allContacts) {
            // A null name becomes "", so such a contact can only match by phone. The phone has no
            // null check, so every stored contact is expected to have one.
            String name = c.name == null ? "" : c.name.toLowerCase();
            if (name.contains(text) || c.phone.toLowerCase().contains(text)) {
                list.add(c);
            }
        }
        // The same empty view covers two cases: no contacts at all, or contacts present but none
        // matching the search.
        textView.setText(allContacts.length == 0 ? "Список контактов пуст" : "Контакты не найдены");
        // The adapter shows only what setContacts handed it; without notifyDataSetChanged the
        // ListView would keep the old row count and views.
        contactAdapter.setContacts(list.toArray(new Contact[0]));
        contactAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // переходим в чат с контактом
        Intent i = new Intent(this, Messaging.class);
        // As with the long press, the position resolves through the filtered array, so the chat
        // opens for the row that was tapped.
        i.putExtra("from", contactAdapter.getItem(position).phone);
        startActivity(i);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.contact, menu);
        return true;
    }

    /**
     * The three menu items are handled here and return true; any other item falls through to the
     * superclass.
     */
    public boolean onMenuItemSelected(int featureId, MenuItem item) {

        switch (item.getItemId()) {

            case R.id.contact_list_add_contact:
                startActivity(new Intent(this, AddContactActivity.class));
                return true;

            case R.id.contact_list_find:
                // Revealing the field does not clear it, so text typed before it was hidden keeps
                // filtering.
                searchContact.setVisibility(View.VISIBLE);
                searchContact.requestFocus();
                return true;

            case R.id.reload:
                updateData();
                return true;

        }

        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * Адаптер списка контактов
     */
    private class ContactListAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        /**
         * Starts empty so getCount returns 0 until the first filterList call.
         */
        private Contact[] contacts = new Contact[0];

        private ContactListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        public void setContacts(Contact[] contacts) {
            this.contacts = contacts;
        }

        public int getCount() {
            return contacts.length;
        }

        public Contact getItem(int position) {
            return contacts[position];
        }

        public long getItemId(int position) {
            // Row ids are positions in the filtered array, not database keys.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A null convertView means there is no recycled row, so one is inflated and its four
            // child views are looked up once. A recycled row reuses the ViewHolder stored in its
            // tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.contact_row, null);
                holder = new ViewHolder();
                holder.contactName = convertView.findViewById(R.id.contactName);
                holder.contactPhone = convertView.findViewById(R.id.contactPhone);
                holder.contactPhoto = convertView.findViewById(R.id.contactPhoto);
                holder.contactAppIcon = convertView.findViewById(R.id.contactAppIcon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Contact contact = contacts[position];
            holder.contactName.setText(contact.name);
            holder.contactPhone.setText(contact.phone);
            MyUtils.setContactRoundedImage(contact.photoUri, holder.contactPhoto, 5);
            // значок у контактов, пользующихся приложением
            holder.contactAppIcon.setVisibility(contact.use == 1 ? View.VISIBLE : View.GONE);

            return convertView;
        }

        /**
         * Caches the child views of one inflated row, so binding skips findViewById.
         */
        class ViewHolder {
            TextView contactName;
            TextView contactPhone;
            ImageView contactPhoto;
            ImageView contactAppIcon;
        }
    }
}
