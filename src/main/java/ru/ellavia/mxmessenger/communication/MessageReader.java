/*
 * Sends HTTP POST requests with multipart bodies and turns the response text into JSON. request
 * builds and runs the POST and returns the body as a string, or null on any failure.
 * requestJSONBytes parses that string and always returns a JSONObject, which is empty when nothing
 * usable came back. The requestCMD overloads fill in nulls, build the URL from a command name and
 * query parameters through MyUtils, and then take the same path.
 */
package ru.ellavia.mxmessenger.communication;

import android.os.StrictMode;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class MessageReader {
    /**
     * Posts an empty multipart body to the URL, with no file or form fields.
     */
    public static JSONObject requestJSON(String fullURL) {
        return requestJSONBytes(fullURL, null, null);
    }
    public static String request(String url, byte[] bytes, HashMap<String,String> postParams) {
        String ret = "";
        try {
            // Lets the calling thread do network I/O without StrictMode throwing, since execute
            // below runs synchronously on whichever thread calls this.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitNetwork().build());

            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url);

            MultipartEntity entity = new MultipartEntity();
            if(bytes != null) {
                // Raw bytes go as one part named "file", with a fixed file name and a generic
                // binary type.
                entity.addPart("file", new ByteArrayBody(bytes, "application/octet-stream", "file.ext"));
            }
            if(postParams != null && postParams.size() > 0) {
                for (Map.Entry<String, String> entry : postParams.entrySet()) {
                    entity.addPart(entry.getKey(), new StringBody(entry.getValue(), Charset.forName("UTF-8")));
                }
            }
            httppost.setEntity(entity);
            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            // BasicResponseHandler returns the body as a string and throws for statuses of 300 and
            // up, which the catch turns into null.
            ret = httpClient.execute(httppost, responseHandler);
        } catch (Exception e) {
            e.printStackTrace();
            ret = null;
        }

        return ret;
    }

    public static JSONObject requestJSONBytes(String fullURL, byte[] bytes, HashMap<String,String> postParams) {
        JSONObject json = null;
        String ret = request(fullURL, bytes, postParams);

        if(ret != null && ret.length() > 0) {
            try {
                json = new JSONObject(ret);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Null, empty and non-JSON responses all end here as an empty object, so callers never get
        // null.
        if(json == null)
            json = new JSONObject();

        return json;
    }

    public static JSONObject requestCMD(String cmd) {
        return requestCMD(cmd, null, null, null);
    }
    public static JSONObject requestCMD(String cmd, HashMap<String, String> addParams) {
        return requestCMD(cmd, addParams, null, null);
    }
    public static JSONObject requestCMD(String cmd, HashMap<String, String> addParams, byte[] bytes) {
        return requestCMD(cmd, addParams, bytes, null);
    }
    /**
     * addParams shape the URL, while postParams and bytes go into the body.
     */
    public static JSONObject requestCMD(String cmd, HashMap<String, String> addParams, byte[] bytes, HashMap<String,String> postParams) {
        return requestJSONBytes(MyUtils.getURLCmdByDefault(cmd, addParams), bytes, postParams);
    }
}
