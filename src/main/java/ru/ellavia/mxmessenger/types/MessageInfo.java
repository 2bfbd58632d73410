package ru.ellavia.mxmessenger.types;

/**
 * Key strings that go with the sender, time and text fields below, plus a key for a message list.
 */
public class MessageInfo {
    public static final String USERID = "from";
    public static final String SENDT = "sendt";
    public static final String MESSAGETEXT = "text";

    public static final String MESSAGE_LIST = "messageList";

    /**
     * Holds username value
     */
    public String userid;
    /**
     * Holds date and time
     */
    public String sendt;
    /**
     * Holds body of message
     */
    public String messagetext;
}
