/*
 * Keeps the messenger's local SQLite store: a messages table keyed by a local internal_id that
 * also carries the server id, and a contacts table kept unique by phone. Incoming server JSON goes
 * through saveMessagesToDataBase and addMessageToDataBase, which store message text after
 * cryptMessageText and apply "delivered"/"read" system commands to earlier rows. Outgoing messages
 * and generated read receipts are inserted with status "not sent" and later picked up by
 * fetchMessagesFromDataBaseForSent. Queries share MyUtils.settings (the "login",
 * "only_my_contact_list" and "last_id" keys) and build Message or Contact arrays through one
 * cursor-mapping routine each. Encryption keys come from the contact row of the other chat party,
 * and the whole database can be dumped to or restored from a shared "dump.sql" file.
 */
package ru.ellavia.mxmessenger.tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.ellavia.mxmessenger.communication.MyUtils;
import ru.ellavia.mxmessenger.dbassistant.Exporter;
import ru.ellavia.mxmessenger.dbassistant.Importer;
import ru.ellavia.mxmessenger.types.Contact;
import ru.ellavia.mxmessenger.types.Message;

/**
 * Every method opens the database itself through getWritableDatabase or getReadableDatabase, and
 * only runUpgradeIfNeeded, exportToFile and importFromFile close it afterwards. Almost all
 * failures are caught inside, so callers see -1, false, null or an empty array instead of an
 * exception.
 */
public class LocalStorageHandler extends SQLiteOpenHelper {

    private final static String TAG = LocalStorageHandler.class.getSimpleName();

    private static final String DATABASE_NAME = "messages.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version, so every
     * schema change needs a matching step there.
     */
    private static final int    DATABASE_VERSION = 12;
    private static final String TABLE_MESSAGE_DROP = "DROP TABLE IF EXISTS messages";
    /**
     * internal_id is the local row id used for updates and deletes, while id holds the server id
     * and stays 0 for locally created rows that have not received one. The simple column is not
     * part of this statement and is added only by onUpgrade.
     */
    private static final String TABLE_MESSAGE_CREATE = "CREATE TABLE IF NOT EXISTS messages " +
            " (" +
            " internal_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            " id INTEGER NOT NULL DEFAULT 0," +
            " user_from VARCHAR(50)," +
            " created_at VARCHAR(30)," +
            " user_to VARCHAR(50)," +
            " message_type VARCHAR(15)," +
            " message_status VARCHAR(15)," +
            " message TEXT," +
            " url VARCHAR(250)," +
            " read INTEGER DEFAULT 0," +
            " fail_date INTEGER DEFAULT 0," +
            " fail_sent INTEGER DEFAULT 0," +
            " hidden INTEGER DEFAULT 0" +
            " ) ";

    private static final String TABLE_CONTACTS_DROP = "DROP TABLE IF EXISTS contacts";
    /**
     * The table has no key constraint, so a single row per phone depends on addContactToDatabase
     * checking contactExistsInDataBase before inserting.
     */
    private static final String TABLE_CONTACTS_CREATE = "CREATE TABLE IF NOT EXISTS contacts " +
            " (name VARCHAR(100), " +
            " phone VARCHAR(50), " +
            " key VARCHAR(64), " +
            " use INTEGER DEFAULT 0, " +
            " `order` INTEGER DEFAULT 0, " +
            " os VARCHAR(50), " +
            " photo VARCHAR(250) " +
            " ) ";

    public LocalStorageHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db){

        // A fresh database runs the same path as an upgrade from version 0, so table creation and
        // later column additions live in one place.
        onUpgrade(db, 0, DATABASE_VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int old_db, int new_db){

        // Version 0 means the tables do not exist yet: both are created in their version 11 form
        // and the run continues into the later steps.
        if(old_db == 0) {

            // создаем таблицу с сообщениями
            db.execSQL(TABLE_MESSAGE_CREATE);
            // создаем таблицу контактов
            db.execSQL(TABLE_CONTACTS_CREATE);

            // Pretends the new tables are at version 11 so the step below still adds the column
            // that the CREATE statement lacks.
            old_db = 11;

            // Resets the stored last server message id, so syncing with the server starts from 0
            // against an empty table.
            MyUtils.settingsEditor.putLong("last_id", 0);
            MyUtils.settingsEditor.commit();
        }

        // Any database at version 11 or older gets the simple column, which
        // addSentMessageToDataBase writes and _fetchMessagesFromData reads.
        if(old_db <= 11) {
            _upgrade(db, "alter table messages add column simple INTEGER DEFAULT 0");
        }

    }

    /**
     * Runs one migration statement and only logs failures, so a repeated ALTER on a column that
     * already exists does not stop the upgrade or abort the caller.
     */
    private void _upgrade(SQLiteDatabase db, String sql) {

        try {
            db.execSQL(sql);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Drops and rebuilds both tables inside one transaction, erasing all messages and contacts,
     * then replays the post version 11 migrations so the schema matches DATABASE_VERSION.
     */
    public void recreateTables() {

        try {
            SQLiteDatabase db = this.getWritableDatabase();

            db.beginTransaction();

            try {

                db.execSQL(TABLE_MESSAGE_DROP);
                db.execSQL(TABLE_CONTACTS_DROP);

                // создаем таблицу с сообщениями
                db.execSQL(TABLE_MESSAGE_CREATE);
                // создаем таблицу контактов
                db.execSQL(TABLE_CONTACTS_CREATE);
                // столбцы, добавленные после версии 11
                onUpgrade(db, 11, DATABASE_VERSION);

                // Reached only when every statement above succeeded; otherwise endTransaction
                // rolls the drops and creates back and the old tables remain.
                db.setTransactionSuccessful();

            } catch (Exception e) {
                e.printStackTrace();

            } finally {
                db.endTransaction();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Opening a writable database makes SQLiteOpenHelper run onCreate or onUpgrade when needed;
     * the handle is closed at once because only that side effect is wanted.
     */
    public void runUpgradeIfNeeded(){

        try {

            SQLiteDatabase db = this.getWritableDatabase();
            db.close();

        } catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Stores each JSON message in order and returns how many were newly inserted. The server id of
     * the last inserted or already known message is saved as "last_id", e.g. ids 10 (new), 11
     * (already stored), 12 (fails with -1) give count 1 and last_id 11.
     */
    public long saveMessagesToDataBase(JSONArray a){

        // последнний ид
        long last_id = -1;
        // вставленно в базу
        long count = 0;

        for(int i=0; i < a.length(); i++){

            try{

                long tempID = addMessageToDataBase( a.getJSONObject(i) );

                // A positive value is the server id of a new row; 0 means the message was already
                // stored, which still moves last_id forward.
                if(tempID > 0){
                    last_id = tempID;
                    count++;
                } else if(tempID == 0){
                    last_id = a.getJSONObject(i).getLong("id");
                }


            } catch (Exception e){
            }
        }

        // last_id stays -1 when every item failed, and then the stored setting is left untouched.
        if(last_id != -1){

            MyUtils.settingsEditor.putLong("last_id", last_id);
            MyUtils.settingsEditor.commit();
        }

        return count;
    }

    /**
     * Duplicates are detected by server id before inserting. For a new row the SQLite row id
     * returned by insert is replaced by the server id, so callers can track sync progress with it.
     */
    public long addMessageToDataBase(JSONObject msg){

        // возвращает значение
        // -1 - вообще неизвестная ошибка
        // 0  - вообще удачно, но нет смысла продолжать поиск данного сообщения (нет нового id)
        // >0 - вставленно в базу

        long returnValue = -1;

        try
        {

            String id = msg.getString("id");

            // Returning 0 lets saveMessagesToDataBase advance last_id past messages it already
            // holds without counting them as inserted.
            if(messageExistsInDataBase(id)){

                return 0;

            }

            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();

            try {

                // This Message is filled only so cryptMessageText can pick the key from user_from
                // and user_to; the row itself is built from the JSON values.
                Message m = new Message();

                m.id = msg.getInt("id");
                m.user_from = msg.getString("user_from");
                m.message_type = msg.getString("message_type");
                m.message_status = msg.getString("message_status");
                m.created_at = msg.getString("created_at");
                m.user_to = msg.getString("user_to");
                m.url = msg.getString("url");
                m.message = msg.getString("message");

                values.put("id", msg.getInt("id"));
                values.put("user_from", msg.getString("user_from"));
                values.put("message_type", msg.getString("message_type"));
                values.put("message_status", msg.getString("message_status"));
                values.put("created_at", msg.getString("created_at"));
                values.put("user_to", msg.getString("user_to"));
                values.put("url", msg.getString("url"));
                // The text is stored after cryptMessageText with decode true, i.e. decoded with
                // the chat key; system messages and empty texts are stored unchanged.
                values.put("message", cryptMessageText(m, true));

                returnValue = db.insert("messages",null, values);

                // insert returns -1 on failure, and that value is passed back unchanged.
                if(returnValue > 0){
                    returnValue = msg.getLong("id");
                }

                // Only non-system messages return here; a system message is stored first and then
                // its command is applied to the rows it names.
                if(! "system".equals(msg.getString("message_type"))) return returnValue;

                // если сообщение системное, то будем его теперь парсить

                try {

                    String system_command = msg.getString("message");

                    // если системная команда пустая, то пофиг
                    if(system_command == null || system_command.length() == 0){
                        return returnValue;
                    }

                    // Splits at the first colon only, so "read:12,15" gives the command "read" and
                    // the list "12,15", and any colon in the list stays in the second part.
                    String[] system_command_split = system_command.split(":", 2);

                    // если системная команда не из 2 частей состоит или не известная, то пофиг
                    if(system_command_split.length != 2){
                        return returnValue;
                    }

                    // For "delivered" or "read" the listed server ids get that word as their new
                    // message_status; other commands leave existing rows untouched.
                    if("delivered".equals(system_command_split[0]) || "read".equals(system_command_split[0]) ){

                        // помечаем перечисленные сообщения новым статусом

                        String[] idList = system_command_split[1].split(",");
                        // One "?" placeholder per id, e.g. " 12, 15" becomes ids "12","15" and the
                        // clause "id in (?,?)".
                        String[] marks = new String[idList.length];
                        for(int i = 0; i < idList.length; i++){
                            idList[i] = idList[i].trim();
                        }
                        Arrays.fill(marks, "?");

                        values = new ContentValues();
                        values.put("message_status", system_command_split[0]);
                        db.update("messages", values, String.format("id in (%s)", TextUtils.join(",", marks)), idList);

                        return returnValue;
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }

            } catch (Exception e){
                e.printStackTrace();
            }

        } catch (Exception e){
            e.printStackTrace();
        }

        return returnValue;
    }

    /**
     * Inserts a locally created message without a server id (the id column keeps its default 0)
     * and returns the new internal_id, or -1 on failure. The text is stored exactly as given, with
     * no encryption step.
     */
    public long addSentMessageToDataBase(Message m){

        // пытаемся вставить отосланное сообшение

        long internal_id = -1;

        try {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();

            values.put("user_from", m.user_from);
            values.put("message", m.message);
            values.put("message_type", m.message_type);
            values.put("message_status", m.message_status);
            values.put("user_to", m.user_to);
            values.put("url", m.url);
            values.put("simple", m.simple);

            internal_id = db.insert("messages",null, values);

        } catch (Exception e){
            e.printStackTrace();
        }

        return internal_id;
    }

    /**
     * Looks a message up by server id, not internal_id; any query failure is reported as "not
     * found".
     */
    public Boolean messageExistsInDataBase(String id){

        // проверяет есть ли сообщение уже в базе
        Boolean result = false;

        Cursor c = null;

        try
        {
            SQLiteDatabase db = this.getWritableDatabase();

            String SELECT_QUERY = "SELECT 1 FROM messages WHERE id = ?";

            c = db.rawQuery(SELECT_QUERY, new String[]{id});

            result = (c.getCount() > 0);

        } catch (Exception e) {

        } finally {

            if (c != null) {
                c.close();
            }
        }

        return result;
    }

    /**
     * These three helpers read a column by name and fall back to "" or 0 when the cursor lacks
     * that column, so partial selects still produce a complete object.
     */
    private String _getColumnValueAsString(Cursor cursor, String columnName) {

        int index = cursor.getColumnIndex(columnName);

        return index >= 0 ? cursor.getString(index) : "";
    }

    private int _getColumnValueAsInt(Cursor cursor, String columnName) {

        int index = cursor.getColumnIndex(columnName);

        return index >= 0 ? cursor.getInt(index) : 0;
    }

    private long _getColumnValueAsLong(Cursor cursor, String columnName) {

        int index = cursor.getColumnIndex(columnName);

        return index >= 0 ? cursor.getLong(index) : 0;
    }

    /**
     * Returns an extra SQL condition, starting with the given operator, when the
     * "only_my_contact_list" setting is on, and an empty string otherwise.
     */
    private String _getWhereOnlyMyContactList(String operator) {

        // условие поиска по контактам, если стоит настройка что только из контакт листа
        String sql_where_appendix = "";

        // добавляем условие выборки сообщений только из списка контактов если указанна соответствующая настройка
        if(MyUtils.settings.getBoolean("only_my_contact_list", false)){

            // Phones come back already wrapped in single quotes, so they can be placed directly
            // inside the SQL IN lists below.
            String[] all_contacts = fetchPhonesFromDataBase("'");
            Set<String> s = new LinkedHashSet<String>(Arrays.asList(all_contacts));
            // The own login and the word system are added so messages sent by this user, or to and
            // from system, still pass the filter; the LinkedHashSet drops duplicates and keeps
            // order.
            s.add("'"+ MyUtils.settings.getString("login", "---error---")+"'");
            s.add("'system'");
            all_contacts = s.toArray(new String[]{});

            String id_list = MyUtils.join(all_contacts);
            // The same list is used for both sides, so a message passes only when both sender and
            // recipient are in it, e.g. " and (user_from in ('p1','me') and user_to in
            // ('p1','me')) ".
            sql_where_appendix = String.format(" %s (user_from in (%s) and user_to in (%s)) ", operator, id_list, id_list);
        }

        return sql_where_appendix;
    }

    /**
     * Builds the chat list: one row per conversation, holding that chat's newest non-system
     * message, with the newest chats first.
     */
    public Message[] fetchMessagesFromDataBaseGroup(){

        // выбрать список собеседних и выбрать последнее сообщение

        String user_to_from = "'" + MyUtils.settings.getString("login", "---error---") + "'";

        // условие поиска по контактам, если стоит настройка что только из контакт листа
        String sql_where_appendix = _getWhereOnlyMyContactList("and");

        // SQLite fills the bare columns of an aggregate query with max() from the row holding the
        // maximum, so select * gives the latest message of each group. chat_id puts the own login
        // first when it is the sender and user_to first otherwise, so with login alice both bob to
        // alice and alice to bob group as "alice+bob".
        String _sql = "select *, max(internal_id)," +
                " (case when user_from = " + user_to_from +
                " then user_from || '+' || user_to " +
                " else user_to || '+' || user_from end) as chat_id " +
                " from messages" +
                " where message_type not in ('system') " + sql_where_appendix +
                " group by chat_id " +
                " order by internal_id desc";

        return _fetchMessagesFromData(_sql, null);
    }

    public Message[] fetchMessagesFromDataBase(String user_from, int limit_messages){

        // 0 means the default of 10 messages, and any negative value means practically all of them
        // (1000000).
        if(limit_messages == 0){
            limit_messages = 10;
        } else if(limit_messages < 0) {
            limit_messages = 1000000;
        }

        // условие поиска по контактам, если стоит настройка что только из контакт листа
        String sql_where_appendix = _getWhereOnlyMyContactList("and");

        // The inner query takes the newest N rows of the conversation and the outer one puts them
        // back into ascending internal_id order for display.
        String sql = "select * from (" +
                "select * from messages" +
                " where" +
                " (user_from = ? or user_to = ?) and message_type not in ('system') " + sql_where_appendix +
                " order by internal_id desc" +
                " limit " + String.valueOf(limit_messages) +
                ")" + " order by internal_id";

        return _fetchMessagesFromData(sql, new String[]{user_from, user_from});
    }

    /**
     * Checks whether at least one non-system message was sent to or from this user; query failures
     * count as none.
     */
    public boolean existsMessagesByFrom(String user_from){

        // есть ли такие сообщения нет

        String sql = "select * from messages" +
                " where" +
                " (user_from = ? or user_to = ?) and message_type not in ('system') limit 1";

        Cursor cursor = null;

        int count = 0;

        try {
            SQLiteDatabase db = this.getWritableDatabase();

            cursor = db.rawQuery(sql, new String[]{user_from, user_from});
            count = cursor.getCount();

        } catch (Exception e) {
        }

        if (cursor != null) {
            cursor.close();
        }

        return count > 0;
    }

    /**
     * Selects the outgoing queue: unsent rows that failed fewer than 3 times, plus system messages
     * in the "failed" state regardless of their counter, in creation order.
     */
    public Message[] fetchMessagesFromDataBaseForSent(){

        // посылаем не отосланные сообщения
        // которые еще не упали с ошибкой хотя бы 3 раза

        String sql = "select * from messages" +
                " where (message_status in ('not sent') and " +
                " fail_sent < 3) or (message_type in ('system') and message_status in ('failed'))" +
                " order by internal_id";

        return _fetchMessagesFromData(sql, null);
    }

    /**
     * Runs a message query and maps each row to a Message. If the query throws, count stays 0 and
     * an empty array is returned, so callers never get null.
     */
    private Message[] _fetchMessagesFromData(String sql, String[] args) {

        int count = 0;

        Cursor cursor = null;

        try {
            SQLiteDatabase db = this.getWritableDatabase();

            cursor = db.rawQuery(sql, args);

            count = cursor.getCount();

        } catch (Exception e) {
        }

        Message[] result = new Message[count];

        if (count > 0) {

            int i = 0;

            // The array was sized from getCount, so it is filled exactly and the index cannot
            // overrun.
            while (cursor.moveToNext()) {

                Message message = new Message();

                message.created_at = _getColumnValueAsString(cursor, "created_at");
                message.user_from = _getColumnValueAsString(cursor, "user_from");
                message.hidden = _getColumnValueAsInt(cursor, "hidden");
                message.read = _getColumnValueAsInt(cursor, "read");
                message.id = _getColumnValueAsInt(cursor, "id");
                message.internal_id = _getColumnValueAsInt(cursor, "internal_id");
                message.fail_sent = _getColumnValueAsInt(cursor, "fail_sent");
                message.fail_date = _getColumnValueAsLong(cursor, "fail_date");
                message.simple = _getColumnValueAsInt(cursor, "simple");
                message.url = _getColumnValueAsString(cursor, "url");
                message.message_type = _getColumnValueAsString(cursor, "message_type");
                message.message_status = _getColumnValueAsString(cursor, "message_status");
                message.message = _getColumnValueAsString(cursor, "message");
                message.user_to = _getColumnValueAsString(cursor, "user_to");

                // Called after all fields are set, since makeChatId works on the values just read.
                message.makeChatId();

                result[i++] = message;
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        return result;
    }

    /**
     * Finds the first message whose url column equals the given name, or null when none matches.
     */
    public Message getMessageByFileName(String fileName) {

        String sql = "select * from messages where url = ?";
        Message[] r = _fetchMessagesFromData(sql, new String[]{fileName});

        return r != null && r.length > 0 ? r[0] : null;
    }

    public Contact[] fetchContactsFromDataBase(){

        // без условий, то есть вообще все

        return _fetchContactsFromDataBase(null);
    }

    /**
     * Always returns a Contact: the stored row when the phone is known, otherwise one built from
     * the phone with empty key, photo and os.
     */
    public Contact fetchOneContactFromDataBase(String phone){

        // загружаем один контакт

        Contact[] list =  _fetchContactsFromDataBase(phone);

        Contact result = new Contact();

        if(list.length > 0){
            result = list[0];
        } else {
            result.name = phone;
            result.phone = phone;
            result.photoUri = "";
            result.os = "";
            result.use = 0;
            result.order = 0;
            result.key = "";
        }

        // A stored contact with an empty or null name is shown by its phone number instead.
        if(result.name == null || result.name.length() == 0){
            result.name = result.phone;
        }

        return result;
    }

    public String getContactName(String phone){

        // получаем только имя контакта

        Contact found_contact = fetchOneContactFromDataBase(phone);

        return found_contact.name;
    }

    /**
     * Returns contacts for one phone, or every contact when phone is null, sorted by the order
     * column, then by use descending (app users first), then by name. On a query error the array
     * is empty.
     */
    public Contact[] _fetchContactsFromDataBase(String phone){

        // получает список контактов (phone = null - всех)

        Cursor cursor = null;

        int count = 0;
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            String where = "";
            String[] args = null;

            if(phone != null){
                where = " where phone = ?";
                args = new String[]{phone};
            }

            String sql = "select * from contacts " + where + " order by `order`, use desc, name";

            cursor = db.rawQuery(sql, args);

            count = cursor.getCount();

        } catch (Exception e) {
        }

        Contact[] list = new Contact[count];

        if(count > 0){

            int i = 0;

            while(cursor.moveToNext()){
                Contact item = new Contact();

                item.phone = _getColumnValueAsString(cursor, "phone");
                item.os = _getColumnValueAsString(cursor, "os");
                item.use = _getColumnValueAsInt(cursor, "use");
                item.order = _getColumnValueAsInt(cursor, "order");
                item.name = _getColumnValueAsString(cursor, "name");
                item.photoUri = _getColumnValueAsString(cursor, "photo");
                item.key = _getColumnValueAsString(cursor, "key");

                list[i++] = item;
            }

        }

        if (cursor != null) {
            cursor.close();
        }

        return list;

    }

    /**
     * Returns all contact phones, each wrapped on both sides in bracket when it is not null, e.g.
     * bracket "'" turns 123 into '123'.
     */
    public String[] fetchPhonesFromDataBase(String bracket){

        // получаем список номеров телефона

        int count = 0;

        Cursor cursor = null;

        try {
            SQLiteDatabase db = this.getWritableDatabase();

            String sql = "select phone from contacts order by use, name";

            cursor = db.rawQuery(sql, null);

            count = cursor.getCount();

        } catch (Exception e) {
        }

        String[] list = new String[count];

        if(count > 0){

            int i = 0;

            while(cursor.moveToNext()){

                if (bracket == null) {
                    list[i++] = _getColumnValueAsString(cursor, "phone");
                } else {
                    list[i++] = bracket + _getColumnValueAsString(cursor, "phone") + bracket;
                }

            }

        }

        if (cursor != null) {
            cursor.close();
        }

        return list;
    }

    /**
     * Marks the conversation with from as read; an empty from marks every message in the table.
     * Before that, it queues a system "read" receipt listing the server ids of unread incoming
     * messages from that user.
     */
    public void markMessagesAsRead(String from) {

        String safeFrom = from;
        String[] whereArgs = new String[0];

        // The from variable is reused as the WHERE clause from here on, while safeFrom keeps the
        // user name for the bound arguments.
        if(from.length() > 0){
            from = " where user_from = ? or user_to = ? ";
            whereArgs = new String[]{safeFrom, safeFrom};
        }

        Cursor cursor = null;

        try {

            SQLiteDatabase db = this.getWritableDatabase();

            // создаем специальное системное сообщение о том что все прочитанно, отсылаем его на сервер
            if(from.length() > 0) {
                String sql1 = "select id from messages" +
                              " where message_type not in ('system')" +
                              " and read = 0" +
                              " and message_status not in ('failed', 'not sent')" +
                              " and id > 0 " +
                              " and user_from = ?";

                // Only received, still unread messages with a real server id and not in a failed
                // or unsent state go into the receipt.
                cursor = db.rawQuery(sql1, new String[]{safeFrom});

                int count = cursor.getCount();

                if (count > 0) {

                    String[] s = new String[count];

                    // Fills the array from the end, so ids come out in the reverse of cursor
                    // order, e.g. rows 5 then 7 give [7, 5].
                    while (cursor.moveToNext()) {
                        s[--count] = cursor.getString(0);
                    }

                    cursor.close();

                    Message _msg = new Message();

                    _msg.user_from = MyUtils.settings.getString("login", "---login---");
                    _msg.user_to = safeFrom;
                    _msg.message_type = "system";
                    _msg.message_status = "not sent";
                    // Arrays.toString gives "[7, 5]"; removing the spaces after commas and the
                    // brackets yields "read:7,5", the same format addMessageToDataBase reads when
                    // it gets such a command.
                    _msg.message = "read:" + Arrays.toString(s).replaceAll(", ", ",").replaceAll("[\\[\\]]", "");

                    addSentMessageToDataBase(_msg);
                }
            }

            // The update runs after the receipt is queued, so the unread query above still sees
            // read = 0.
            String QUERY = "update messages set read = 1 " + from;
            db.execSQL(QUERY, whereArgs);

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (cursor != null) {
            cursor.close();
        }

    }

    /**
     * Sets a new status by internal_id; the status "fail" also stamps the current time and raises
     * fail_sent on both the Message object and the row, which fetchMessagesFromDataBaseForSent
     * compares against 3.
     */
    public boolean changeMessageStatus(Message message, String status) {

        ContentValues values;

        values = new ContentValues();
        values.put("message_status", status);

        if ("fail".equals(status)) {
            message.fail_date = System.currentTimeMillis();
            message.fail_sent += 1;

            values.put("fail_date", message.fail_date);
            values.put("fail_sent", message.fail_sent);
        }

        return changeMessage(message.internal_id, values);
    }

    /**
     * Reports true whenever update did not throw, even if no row had this internal_id.
     */
    public boolean changeMessage(long internal_id, ContentValues values) {

        boolean result = false;

        try {
            SQLiteDatabase db = this.getWritableDatabase();

            db.update("messages", values, "internal_id = " + String.valueOf(internal_id), null);

            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Same as changeMessage but matches the server id column; rows without a server id share id 0,
     * so passing 0 updates all of them.
     */
    public boolean changeMessageById(long id, ContentValues values) {

        boolean result = false;

        try {
            SQLiteDatabase db = this.getWritableDatabase();

            db.update("messages", values, "id = " + String.valueOf(id), null);

            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Sets hidden to 1 or 0 for the rows whose server id matches; hide must not be null, because
     * it is unboxed.
     */
    public void hideOrShowMessage(final String messageId, final Boolean hide){

        // спрятать или показать конкретное сообщение по id
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            String QUERY = "update messages set hidden = "+ (hide ? "1": "0") +" where id = ?";

            db.execSQL(QUERY, new Object[]{messageId});

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The string is used as an internal_id, not a server id; null or empty input does nothing.
     */
    public void deleteMessageById(String messageId) {

        if (messageId == null || messageId.length() == 0) return;

        String[] s = new String[1];
        s[0] = messageId;
        _deleteMessages(s);
    }

    /**
     * A null message is ignored; otherwise the row and any cached file behind its url are removed.
     */
    public void deleteMessage(Message message) {
        if (message != null) {
            deleteMessageById(String.valueOf(message.internal_id));
        }
    }

    public void deleteMessagesByIdList(String[] list) {

        _deleteMessages(list);
    }

    /**
     * The rows are loaded first so their url values are known and the cached files can be deleted
     * together with the rows.
     */
    private void _deleteMessages(String[] idList) {

        if (idList == null || idList.length == 0) return;

        String sql = String.format("select * from messages where internal_id in (%s)", MyUtils.join(idList));

        Message[] list = _fetchMessagesFromData(sql, null);

        _deleteMessages(list);
    }

    /**
     * Deletes the cached file of every message with a url, then removes all given rows in one
     * DELETE by internal_id. A failed file deletion is ignored and does not stop the row deletion.
     */
    private void _deleteMessages(Message[] messageList) {

        if(messageList == null || messageList.length == 0) return;

        // удаляем файл если его вообще удалить можно
        String[] l = new String[messageList.length];

        for(int i=0; i<messageList.length; i++){

            l[i] = String.valueOf(messageList[i].internal_id);

            try
            {
                if(messageList[i].url != null && messageList[i].url.length() > 0)
                {
                    new File(MyUtils.getCacheFileName(messageList[i].url)).delete();
                }
            } catch (Exception e){}
        }

        try {

            SQLiteDatabase db = this.getWritableDatabase();

            String QUERY = "delete from messages where internal_id in (" + MyUtils.join(l) + ")";

            db.execSQL(QUERY);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void deleteChat(String username) {

        if(username == null) return;

        // получить список всех сообщений переписки и удалить файлы из кэша
        Message[] messageList = fetchMessagesFromDataBase(username, -1);

        // Only the rows returned by fetchMessagesFromDataBase are deleted, so system messages and
        // rows excluded by the contact list filter stay in the table.
        _deleteMessages(messageList);
    }

    /**
     * Hides or shows every message where the user is sender or recipient, system messages
     * included; hide must not be null.
     */
    public void hideOrShowChat(final String username, final Boolean hide){

        // спрятать или показать чат с конкретным пользователем
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            String QUERY = "update messages set hidden = "+ (hide ? "1": "0") +" where user_from = ? or user_to = ?";

            db.execSQL(QUERY, new Object[]{username, username});

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Upserts by phone: updates the existing row when the phone is known, inserts otherwise; all
     * columns are overwritten from the given Contact.
     */
    public void addContactToDatabase(Contact contact){

        // добавляет контакт, если он уже есть в базе - обновляет его данные

        try {

            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();

            values.put("name", contact.name);
            values.put("phone", contact.phone);
            values.put("os", contact.os);
            values.put("`order`", contact.order);
            values.put("use", contact.use);
            values.put("photo", contact.photoUri);
            values.put("key", contact.key);

            if(contactExistsInDataBase(contact.phone)){
                db.update("contacts", values, " phone = ?", new String[]{contact.phone});
            } else {
                db.insert("contacts",null, values);
            }

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Any query failure is reported as false, which makes addContactToDatabase insert.
     */
    public Boolean contactExistsInDataBase(String phone){

        // проверяет, есть ли уже такой контакт в базе
        Boolean result = false;

        try
        {
            SQLiteDatabase db = this.getWritableDatabase();

            String SELECT_QUERY = "SELECT 1 FROM contacts WHERE phone = ?";

            Cursor c = db.rawQuery(SELECT_QUERY, new String[]{phone});

            result = (c.getCount() > 0);

            c.close();

        } catch (Exception e) {

        }


        return result;
    }

    /**
     * True when any message, system messages included, was sent to or from this phone; errors
     * count as false.
     */
    public Boolean alreadyReceiveMessage(String phone){

        // проверяет, передавали ли мы раньше уже сообщение
        Boolean result = false;

        try
        {
            SQLiteDatabase db = this.getWritableDatabase();
            String SELECT_QUERY = "SELECT 1 FROM messages WHERE user_to = ? or user_from = ?";
            Cursor c = db.rawQuery(SELECT_QUERY, new String[]{phone, phone});
            result = (c.getCount() > 0);
            c.close();
        } catch (Exception e) {}
        return result;
    }

    /**
     * The argument is appended after "where 1", so it must start with an operator, e.g. "and use =
     * 0"; null deletes every contact.
     */
    public void deleteContactsFromDataBase(String where){

        // удаляет контакты по условию (where = null - все)

        try {

            SQLiteDatabase db = this.getWritableDatabase();

            String QUERY = "delete from contacts where 1 " + (where == null ? "" : where);
            db.execSQL(QUERY);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteAllContactFromDataBase() {

        deleteContactsFromDataBase(null);
    }

    public void deleteContactFromDataBase(String phone) {

        try {

            SQLiteDatabase db = this.getWritableDatabase();

            db.delete("contacts", "phone = ?", new String[]{phone});

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The JSON keys are phones known to the server and each value names that phone's platform;
     * contacts missing from the table are unaffected, because their updates match no row.
     */
    public void updateUseAppInformation(JSONObject allContacts){

        // обновляет информацию об установке приложения на телефонах

        if(allContacts == null) return;

        ArrayList<String> onlyApple = new ArrayList<>();
        ArrayList<String> inAllPhones = new ArrayList<>();
        Iterator<?> keysItr = allContacts.keys();

        while(keysItr.hasNext())
        {
            try {

                String phone = (String) keysItr.next();
                String value = allContacts.getString(phone);

                inAllPhones.add(phone);

                // Only the exact value "ios" is singled out; every other value is later stored as
                // "android".
                if(value.equals("ios")) {

                    onlyApple.add(phone);
                }

            } catch (Exception e) {
            }

        }

        try {

            SQLiteDatabase db = this.getWritableDatabase();

            // Every listed phone is first marked as an app user with os android, and then the ios
            // pass overwrites os, so a phone with value "ios" ends with use 1 and os ios. Swapping
            // the two passes would lose the ios marks.
            if (inAllPhones.size() > 0) {

                ContentValues values = new ContentValues();

                values.put("use", 1);
                values.put("os", "android");

                for (String phone : inAllPhones) {
                    db.update("contacts", values, " phone = ?", new String[]{phone});
                }
            }

            if (onlyApple.size() > 0) {

                ContentValues values = new ContentValues();

                values.put("os", "ios");

                for (String phone : onlyApple) {
                    db.update("contacts", values, " phone = ?", new String[]{phone});
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * An unknown contact yields an empty key from fetchOneContactFromDataBase, which is passed on
     * to MyUtils.getChatKey together with the opposite flag.
     */
    public String getChatKey(String user_from, boolean opposite) {

        Contact contact = fetchOneContactFromDataBase(user_from);

        return MyUtils.getChatKey(contact.key, opposite);
    }

    /**
     * Returns the text unchanged for system messages, for null or empty text, and when cryptBytes
     * produced nothing. String and byte conversion use the platform default charset in both
     * directions.
     */
    public String cryptMessageText(Message message, boolean decode) {

        String result = message.message;

        if("system".equals(message.message_type)) {
            return result;
        }

        if(message.message == null || message.message.length() <= 0) {
            return result;
        }

        byte[] cryptResult = cryptBytes(message, message.message.getBytes(), decode);

        if(cryptResult != null && cryptResult.length > 0) {
            result = new String(cryptResult);
        } else {
            result = message.message;
        }

        return result;
    }

    /**
     * For a message addressed to the own login the key comes from the sender's contact with
     * opposite true; otherwise from the recipient's contact with opposite false. Missing parties
     * or source return the source bytes as they are.
     */
    public byte[] cryptBytes(Message message, byte[] source, boolean decode) {

        byte[] result = null;

        if(source == null || message == null || message.user_to == null || message.user_from == null) return source;

        String key;

        if (message.user_to.equals(MyUtils.settings.getString("login", ""))) {
            key = getChatKey(message.user_from, true);
        } else {
            key = getChatKey(message.user_to, false);
        }

        // если ключа нет, то сообщение вообще не зашифруется (вернет null или пустой массив)
        // и тогда по идеи передатим исходное сообщение
        // обычно это происходит когда нам пришло сообщения, а у отвеченого нет ключа

        if(key != null) {
            if (decode) {
                result = MyUtils.cryptDecodeBytes(source, key);
            } else {
                result = MyUtils.cryptEncodeBytes(source, key);
            }
        }

        // A null or empty result from the crypt call falls back to the source bytes, so callers
        // always get data back.
        if(result == null || result.length == 0) result = source;

        return result;
    }

    /**
     * Reads the whole file, runs it through cryptBytes with the chat key of message, and when save
     * is true writes the result over the same path.
     */
    public void cryptFile(Message message, String file_name_path, boolean decode, boolean save) {

        byte[] source = MyUtils.getFileAsBytes(file_name_path);

        byte[] result = cryptBytes(message, source, decode);

        if(save) {
            MyUtils.saveBytesToFile(file_name_path, result);
        }
    }

    /**
     * Writes a dump of the database to the shared file "dump.sql" through Exporter.dump and then
     * closes the handle. Returns true only when the dump finished without an exception.
     */
    public boolean exportToFile() {

        // true, пока выгрузка не завершилась успешно
        boolean result = true;

        SQLiteDatabase db = this.getReadableDatabase();

        final File newDb = MyUtils.getShareFile("dump.sql");

        Writer dest = null;
        try {
            Log.d(TAG, "start exporting ...");
            dest = new BufferedWriter(new FileWriter(newDb));
            Exporter.dump(db, dest);
            Log.d(TAG, "exporting done.");
            // The flag is cleared only after the dump completes, so any exception leaves it true
            // and the method returns false.
            result = false;
        } catch (Exception e) {
            Log.e(TAG, "Failed to dump db: " + e);
        } finally {
            if (dest != null) {
                try {
                    dest.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }

        db.close();

        return !result;
    }

    /**
     * Replays "dump.sql" from the shared location into the open database through Importer.importDB
     * and closes the handle afterwards; a missing file or a failed import returns false.
     */
    public boolean importFromFile() {

        // true, пока загрузка не завершилась успешно
        boolean result = true;

        SQLiteDatabase db = this.getWritableDatabase();

        final File newDb = MyUtils.getShareFile("dump.sql");

        if (newDb.exists()) {
            try {
                Log.d(TAG, "start importing ...");
                Importer.importDB(db, new FileReader(newDb));
                Log.d(TAG, "importing done.");
                result = false;
            } catch (Exception e) {
                Log.e(TAG, "Failed to import db: " + e);
            }
        }

        db.close();

        return !result;
    }

    /**
     * Counts chats whose newest non-system message has read 0, using the same grouping and contact
     * filter as the chat list; -1 signals a failure.
     */
    public int getUnreadGroups() {

        // количество чатов, последнее сообщение в которых не прочитано

        int count = 0;

        try {
            Message[] list = fetchMessagesFromDataBaseGroup();
            for(Message message: list) {
                if(message.read == 0) {
                    count++;
                }
            }
        } catch(Exception e){
            e.printStackTrace();
            count = -1;
        }

        return count;
    }

}
