/*
 * Stream helpers: read a whole stream as text, open a file for writing after creating its parent
 * folders, close an output stream quietly, and rethrow a checked exception without declaring it.
 */
package com.nordaza.ads.commonlib.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class IoUtils {
    public static String readStream(InputStream in, String charset) {
        String content = "";
        try {
            // A null or empty charset defaults to utf-8. An unknown charset name throws
            // UnsupportedEncodingException, an IOException, so the result is an empty string.
            if (charset == null || charset.equals("")) {
                charset = "utf-8";
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, charset));
            StringBuffer strBuffer = new StringBuffer();

            while ((content = reader.readLine()) != null) {
                // readLine drops line endings and each line is given "\n", so "a\r\nb" comes back
                // as "a\nb\n", including a trailing newline.
                strBuffer.append(content).append("\n");
            }

            // The input stream is closed here, once every line has been read.
            if (in != null) in.close();
            content = strBuffer.toString();
        } catch (IOException e) {
            Logger.debug(e.toString());
            content = "";
        }
        return content;
    }

    public static OutputStream openOutputStream(String filePath) {
        File file = new File(filePath);
        String parentPath = file.getParent();

        File parent = new File(parentPath);

        if (!parent.exists()) parent.mkdirs();
        try {
            return new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            // The caller sees the original FileNotFoundException, not a wrapper. The throw keyword
            // satisfies the compiler, because sneakyThrow never returns normally.
            throw IoUtils.<RuntimeException>sneakyThrow(e);
        }
    }

    public static void closeStream(OutputStream os) {
        if (os != null) {
            try {
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so no check happens at runtime and the checked exception is
        // thrown unchanged.
        throw (T) thrown;
    }
}
