/*
 * Holds one chat message and derives chat ids of the form "me+other" from the logged-in user's
 * login in MyUtils.settings.
 */
package ru.ellavia.mxmessenger.types;

import ru.ellavia.mxmessenger.communication.MyUtils;

public class Message {
    public int id;
    public int internal_id;
    public String user_from;
    public String message;
    public String message_status;
    public String message_type;
    public String created_at;
    public String user_to;
    public String url;
    public int read;
    public int hidden;
    public int tag;
    public long fail_date;
    public int fail_sent;
    public String chat_id;
    public int simple;

    /**
     * Copies every field one by one; the string fields share the same immutable objects.
     */
    public static Message copy(Message msg) {
        Message _msg = new Message();
        _msg.id = msg.id;
        _msg.internal_id = msg.internal_id;
        _msg.user_from = msg.user_from;
        _msg.message = msg.message;
        _msg.message_status = msg.message_status;
        _msg.message_type = msg.message_type;
        _msg.created_at = msg.created_at;
        _msg.user_to = msg.user_to;
        _msg.url = msg.url;
        _msg.read = msg.read;
        _msg.hidden = msg.hidden;
        _msg.tag = msg.tag;
        _msg.fail_date = msg.fail_date;
        _msg.fail_sent = msg.fail_sent;
        _msg.chat_id = msg.chat_id;
        _msg.simple = msg.simple;
        return _msg;
    }

    public static String makeChatId(Message msg) {
        // Needs MyUtils.settings loaded; with no saved login, the id starts with "---error---".
        String me = MyUtils.settings.getString("login", "---error---");

        // With login u1, a message from u1 to u2 gives "u1+u2", and a message from u2 to u1 also
        // gives "u1+u2".
        return String.format("%s+%s", me, (me.equals(msg.user_from) ? msg.user_to : msg.user_from));
    }

    public static String getChatUserFromChatId(Message msg) {
        if (msg == null || msg.chat_id == null)
            return "";
        // Splits only at the first '+', so "u1+u2" yields "u2", and an id without '+' yields an
        // empty string.
        String[] users = msg.chat_id.split("\\+", 2);
        return users.length == 2 ? users[1] : "";
    }

    public String makeChatId() {
        // Also stores the id in chat_id, unlike the static form.
        this.chat_id = Message.makeChatId(this);
        return this.chat_id;
    }

    public String getChatUserFromChatId() {
        return Message.getChatUserFromChatId(this);
    }
}
