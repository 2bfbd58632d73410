package ru.ellavia.mxmessenger.imageutils;

import java.io.InputStream;
import java.io.OutputStream;

public class Utils {
    /**
     * Copies is into os until the end of is. Neither stream is closed here.
     */
    public static void CopyStream(InputStream is, OutputStream os) throws java.io.IOException {
        final int buffer_size = 1024;
        byte[] bytes = new byte[buffer_size];
        for (;;) {
            int count = is.read(bytes, 0, buffer_size);
            if (count == -1)
                break;
            os.write(bytes, 0, count);
        }
    }
}
