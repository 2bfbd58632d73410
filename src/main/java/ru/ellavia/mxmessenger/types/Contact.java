/*
 * Plain data holder for one contact's fields, with no behavior.
 */
package ru.ellavia.mxmessenger.types;

public class Contact {
    public String key;
    public String name;
    public String phone;
    public int use;
    public String os;
    public String photoUri;
    public int order;
}
