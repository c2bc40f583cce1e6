/*
 * Unpacks a zip archive from a file path into an output folder and creates the directories and
 * files for its entries. unzip logs the call and hands off to extractZip with no entry-name
 * override. extractZip streams each entry to disk. resolveEntry checks every destination path
 * before anything is written. Any failure, checked or not, reaches the caller through sneakyThrow
 * without being wrapped.
 */
package com.nordaza.ads.commonlib.util;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {

	public static void unzip(String path, String targetPath){
		Logger.info("unzip " + path+"      "+targetPath);
        extractZip(path, targetPath, null);
	}
	
	/**
	 * When entryName is non-empty it replaces every entry's own name, so each file entry is
	 * written to the same path and the last one read is the one left on disk.
	 */
	public static void extractZip(String zipFileName, String outputPath, String entryName) {
		File fileOut;   
        OutputStream out = null;  
        ZipInputStream zipInputStream = null;
        try {
            zipInputStream = new ZipInputStream(new FileInputStream(zipFileName));
            ZipEntry zipEntry = null;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                String szName = zipEntry.getName();
                // Directory entry names end with a separator, for example "res/", so the last
                // character is cut to give "res" before the folders are created.
                if (zipEntry.isDirectory()) {
                    //strip the trailing separator to get the folder name
                    szName = szName.substring(0, szName.length() - 1);
                    File folder = resolveEntry(outputPath, (TextUtils.isEmpty(entryName) ? szName : entryName ));
                    folder.mkdirs();
                } else {
                    fileOut = resolveEntry(outputPath, (TextUtils.isEmpty(entryName) ? szName : entryName));
                    if (!fileOut.getParentFile().exists()) {
                        fileOut.getParentFile().mkdirs();
                    }
                    // The parent folder is created first so that createNewFile does not fail on a
                    // missing directory.
                    fileOut.createNewFile();
                    out = new FileOutputStream(fileOut);
                    byte buffer[] = new byte[1024];  
                    int count = 0;
                    // The entry is copied in 1024-byte chunks until read returns -1, which marks
                    // the end of this entry and not of the whole archive.
                    while ((count = zipInputStream.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        out.flush();
                    }
                    out.close();
                }
            }
            zipInputStream.close();
            Logger.info("解压完成" + zipFileName);
        } catch (Throwable e) {
            // Any Throwable is rethrown unchanged, so an IOException from resolveEntry reaches
            // callers of unzip even though neither method declares it.
            throw sneakyThrow(e);
        } finally {
            // The finally block closes a file stream left open when an exception interrupts a
            // copy.
            IoUtils.closeStream(out);
            if (zipInputStream != null) {
                try {
                    zipInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }   

	// builds the output file for an entry and keeps it inside the output folder
	private static File resolveEntry(String outputPath, String name) throws IOException {
		// Both paths are canonicalised so that ".." parts are resolved. With outputPath
		// "/data/out", the name "../x" resolves to "/data/x", which lacks the prefix "/data/out/"
		// and so throws.
		File file = new File(outputPath + File.separator + name);
		String base = new File(outputPath + File.separator).getCanonicalPath();
		// A separator is appended before the prefix test, so a sibling such as "/data/outside"
		// does not match the base "/data/out".
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		String target = file.getCanonicalPath();
		if (!target.equals(base) && !target.startsWith(prefix)) {
			throw new IOException("Entry is outside of the target dir: " + name);
		}
		return file;
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Erasure makes the cast unchecked, so the original throwable propagates as is. The
		// RuntimeException return type only lets the caller write throw; the method never returns.
		throw (T) thrown;
	}
	
}
