/*
 * Parses the line format written by Exporter into rows grouped by table, then writes them. Parsing
 * checks the header line first. Each "table" line sets the column list and starts a new row list.
 * Each "row" line must carry exactly one field per column, and "end" must be the last line. Only
 * after the whole input has parsed does a transaction delete each named table's rows and insert
 * the parsed ones. Tables not named in the dump keep their rows.
 */
package ru.ellavia.mxmessenger.dbassistant;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a dump written by Exporter and replaces the rows of its tables with the dump's, in one
 * transaction. The whole dump is read first: a dump that fails to read changes nothing.
 */
public class Importer {

    public static void importDB(SQLiteDatabase db, Reader in) throws IOException {
        // LinkedHashMap keeps the order in which tables appear in the dump. A table named twice
        // keeps only the rows of its later section, because put replaces the list.
        Map<String, List<ContentValues>> tables = new LinkedHashMap<>();
        List<ContentValues> rows = null;
        String[] columns = null;
        boolean ended = false;
        try (BufferedReader reader = new BufferedReader(in)) {
            String line = reader.readLine();
            if (!Exporter.HEADER.equals(line)) throw new IOException("not a dump");
            while ((line = reader.readLine()) != null) {
                // Any line after "end", even an empty one, rejects the dump.
                if (ended) throw new IOException("data after the end of the dump");
                // A limit of -1 keeps trailing empty fields. For example, "row\tI1\tS" splits into
                // three fields, so an empty text value in the last column still counts.
                String[] f = line.split("\t", -1);
                if (line.equals(Exporter.END)) {
                    ended = true;
                } else if (f[0].startsWith("table ")) {
                    String table = f[0].substring(6);
                    if (!Arrays.asList(Exporter.TABLES).contains(table)) throw new IOException("unknown table " + table);
                    columns = Arrays.copyOfRange(f, 1, f.length);
                    for (String column : columns) {
                        // \w+ allows only letters, digits and underscores, and the name is also
                        // wrapped in backticks when used as a key.
                        if (!column.matches("\\w+")) throw new IOException("bad column " + column);
                    }
                    rows = new ArrayList<>();
                    tables.put(table, rows);
                } else if (f[0].equals("row") && columns != null && f.length == columns.length + 1) {
                    ContentValues values = new ContentValues();
                    for (int i = 0; i < columns.length; i++) put(values, "`" + columns[i] + "`", f[i + 1]);
                    rows.add(values);
                } else {
                    throw new IOException("bad line: " + line);
                }
            }
        }
        // Input that ends without "end" is treated as cut off, and the database is not touched.
        if (!ended) throw new IOException("the dump is truncated");

        db.beginTransaction();
        try {
            for (Map.Entry<String, List<ContentValues>> table : tables.entrySet()) {
                db.delete(table.getKey(), null, null);
                // insertOrThrow throws on a failing row. setTransactionSuccessful is then skipped,
                // and endTransaction rolls back the deletes as well.
                for (ContentValues values : table.getValue()) db.insertOrThrow(table.getKey(), null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static void put(ContentValues values, String key, String v) throws IOException {
        try {
            String s = v.substring(1);
            switch (v.charAt(0)) {
                // Only a bare "N" is NULL; "Nx" breaks out to the bad-value throw. An empty v
                // makes substring(1) throw, which the catch below also reports as a bad value.
                case 'N': if (s.isEmpty()) { values.putNull(key); return; } break;
                case 'I': values.put(key, Long.parseLong(s)); return;
                case 'R': values.put(key, Double.parseDouble(s)); return;
                case 'S': values.put(key, unescape(s)); return;
                case 'B': {
                    byte[] b = new byte[s.length() / 2];
                    // Two hex digits make one byte, and the cast wraps values above 127: "Bff01"
                    // gives the bytes -1 and 1.
                    for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
                    values.put(key, b);
                    return;
                }
            }
        } catch (RuntimeException e) {
            throw new IOException("bad value: " + v, e);
        }
        // Reached for an unknown type letter or a malformed N.
        throw new IOException("bad value: " + v);
    }

    private static String unescape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch != '\\') { sb.append(ch); continue; }
            // Reads the character after the backslash: t, n and r map to control characters, and u
            // takes the next four hex digits as one char. Any other character, such as a second
            // backslash, is kept as is. A backslash at the very end makes charAt throw, which put
            // reports as a bad value.
            ch = s.charAt(++i);
            if (ch == 't') sb.append('\t');
            else if (ch == 'n') sb.append('\n');
            else if (ch == 'r') sb.append('\r');
            else if (ch == 'u') { sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
            else sb.append(ch);
        }
        return sb.toString();
    }
}
