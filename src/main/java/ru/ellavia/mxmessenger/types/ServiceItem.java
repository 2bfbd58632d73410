/*
 * Parses a JSON array of service entries into ServiceItem objects, each with a name, an icon URL
 * and an exec string.
 */
package ru.ellavia.mxmessenger.types;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceItem {
    public String name;
    public String icon_url;
    public String exec;

    public static ArrayList<ServiceItem> JSONArrayToArrayServiceItem(JSONArray messages) {
        ArrayList<ServiceItem> list = new ArrayList<>();
        // Walk through the Array.
        for (int i = 0; i < messages.length(); i++) {
            try {
                JSONObject json = messages.getJSONObject(i);

                ServiceItem sk = new ServiceItem();

                sk.name = json.getString("name");
                // The JSON key is "icon", and its value is stored as icon_url.
                sk.icon_url = json.getString("icon");
                sk.exec = json.getString("exec");

                list.add(sk);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }
}
