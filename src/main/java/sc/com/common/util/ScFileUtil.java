package sc.com.common.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers for picked media.
 */
public class ScFileUtil {

    /**
     * Turns a picked Uri into a readable File. A file Uri gives its own file; a content Uri is
     * copied into the cache dir under its display name (with an extension from its MIME type when
     * the name has none). Never returns null: a Uri that can't be read gives an empty file.
     */
    public static File getFileByUri(Uri uri, Context ctx) {
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return new File(uri.getPath());
        }
        ContentResolver resolver = ctx.getContentResolver();
        String name = null;
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (StrUtil.isNullOrEmpty(name)) {
            name = uri.getLastPathSegment();
        }
        if (StrUtil.isNullOrEmpty(name)) {
            name = "file" + System.currentTimeMillis();
        }
        name = new File(name).getName();
        if (name.indexOf(".") == -1) {
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(uri));
            if (!StrUtil.isNullOrEmpty(ext)) {
                name = name + "." + ext;
            }
        }
        File dir = new File(ctx.getCacheDir(), "upload");
        dir.mkdirs();
        File file = new File(dir, name);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = resolver.openInputStream(uri);
            out = new FileOutputStream(file);
            if (in != null) {
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }
}
