package ru.ellavia.mxmessenger.dbassistant;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes the rows of the app's tables as plain text lines that Importer reads back:
 * <pre>
 * -- mx dump 1
 * table messages	internal_id	id	...
 * row	I1	S+7...	N	...
 * end
 * </pre>
 * Fields are tab-separated; each value starts with its type: N (NULL), I (integer), R (real),
 * S (text, escaped) or B (blob, hex). The text is ASCII only: tabs, line breaks, backslashes and
 * every non-ASCII char are escaped. The "end" line tells a whole dump from a truncated one.
 */
public class Exporter {

    public static final String HEADER = "-- mx dump 1";
    public static final String END = "end";
    public static final String[] TABLES = {"messages", "contacts"};

    public static void dump(SQLiteDatabase db, Writer out) throws IOException {
        out.write(HEADER + "\n");
        for (String table : TABLES) {
            Cursor c = db.rawQuery("select * from " + table, null);
            try {
                out.write("table " + table);
                for (String column : c.getColumnNames()) out.write("\t" + column);
                out.write("\n");
                while (c.moveToNext()) {
                    out.write("row");
                    for (int i = 0; i < c.getColumnCount(); i++) out.write("\t" + value(c, i));
                    out.write("\n");
                }
            } finally {
                c.close();
            }
        }
        out.write(END + "\n");
        out.flush();
    }

    private static String value(Cursor c, int i) {
        switch (c.getType(i)) {
            case Cursor.FIELD_TYPE_NULL:
                return "N";
            case Cursor.FIELD_TYPE_INTEGER:
                return "I" + c.getLong(i);
            case Cursor.FIELD_TYPE_FLOAT:
                return "R" + c.getDouble(i);
            case Cursor.FIELD_TYPE_BLOB: {
                StringBuilder sb = new StringBuilder("B");
                for (byte b : c.getBlob(i)) sb.append(String.format("%02x", b & 0xff));
                return sb.toString();
            }
            default:
                return "S" + escape(c.getString(i));
        }
    }

    static String escape(String s) {
        StringBuilder sb = new StringBuilder();
        for (char ch : s.toCharArray()) {
            if (ch == '\\') sb.append("\\\\");
            else if (ch == '\t') sb.append("\\t");
            else if (ch == '\n') sb.append("\\n");
            else if (ch == '\r') sb.append("\\r");
            else if (ch < 32 || ch > 126) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.toString();
    }
}
