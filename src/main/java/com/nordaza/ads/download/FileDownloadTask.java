/*
 * A background task that fetches one URL over HTTP and streams the body into a file, then hands
 * itself back to DownloadManager2. startDownload calls execute(), and doInBackground does the
 * transfer and returns whether it completed. onPostExecute stores that flag and calls
 * onTaskFinished, which reads getUrl and isSuccess. Tasks are equal when their URLs are equal,
 * whatever their paths.
 */
package com.nordaza.ads.download;

import com.nordaza.ads.commonlib.util.BackgroundTask;
import com.nordaza.ads.commonlib.util.FileUtils;
import com.nordaza.ads.commonlib.util.IoUtils;
import com.nordaza.ads.commonlib.util.Logger;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 下载文件任务处理，下载完成后，需要再通知对应的监听器
 */
public class FileDownloadTask extends BackgroundTask<Void, Void, Boolean> implements DownloadTask {
    String url = null;
    String path = null;
    boolean success = false;

    public FileDownloadTask(String url, String path) {
        this.url = url;
        this.path = path;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FileDownloadTask that = (FileDownloadTask) o;

        // Two tasks for the same URL but different target paths are equal.
        return url != null ? url.equals(that.url) : that.url == null;
    }

    @Override
    public int hashCode() {
        return url != null ? url.hashCode() : 0;
    }

    /**
     * 下载 url 对应的文件并写入到指定路径
     */
    @Override
    protected Boolean doInBackground(Void... voids) {
        Logger.debug("download: " + url);
        URL myUrl = null;
        try {
            // A malformed URL fails before any connection is opened.
            myUrl = new URL(url);
        } catch (MalformedURLException e) {
            Logger.debug(" String convert to URL exception");
            return false;
        }

        HttpURLConnection conn = null;
        OutputStream fOut = null;
        boolean bSuccess = false;

        try {
            conn = (HttpURLConnection) myUrl.openConnection();
            conn.setInstanceFollowRedirects(true);
            // Allows up to 60 s to connect and up to 30 s for each blocking read.
            conn.setConnectTimeout(60 * 1000);
            conn.setReadTimeout(30 * 1000);
            conn.setDoInput(true);
            conn.connect();
            Logger.debug("开始下载！");

            int responseCode = conn.getResponseCode();
            // Only 200 counts as success, so any other status, including other 2xx codes, fails
            // after the error body has been logged.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Logger.error("errorResponseCode = " + conn.getResponseCode());
                if (conn.getErrorStream() != null) {
                    Logger.error("errorResponseCode = " + readStream(conn.getErrorStream(), "UTF-8"));
                }
                return false;
            }

            InputStream is = conn.getInputStream();
            // read save to file
            int readBytes = 0;
            byte[] buffer = new byte[8192];

            fOut = IoUtils.openOutputStream(path);
            // Copies in 8 KB chunks until read returns -1 at end of stream; a return of 0 would
            // also end the loop.
            do {
                readBytes = is.read(buffer);
                if (readBytes > 0) {
                    fOut.write(buffer, 0, readBytes);
                }
            } while (readBytes > 0);

            // Set only after the whole body has been written, so any exception leaves it false.
            bSuccess = true;
        } catch (FileNotFoundException e) {
            Logger.debug("download exception FileNotFoundException: " + e.toString());
        } catch (IOException e) {
            e.printStackTrace();
            Logger.debug("download IOException: " + e.toString());
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("download exception: " + e.toString());
        } finally {
            IoUtils.closeStream(fOut);
            // 下载中断时删除写了一半的文件
            if (!bSuccess && fOut != null) {
                FileUtils.deleteFile(path);
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return bSuccess;
    }

    // convert InputStream to String
    private String readStream(InputStream is, String encoding) {
        String line = "";
        try {
            if (encoding == null || encoding.equals("")) {
                encoding = "utf-8";
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, encoding));
            StringBuffer sb = new StringBuffer();
            while (true) {
                line = reader.readLine();
                if (line == null) {
                    break;
                }
                sb.append(line).append("\n");
            }
            return sb.toString();
        } catch (UnsupportedEncodingException e) {
            Logger.debug(e.toString());
        } catch (IOException e) {
            Logger.debug(e.toString());
            line = "";
        }
        return line;
    }

    /**
     * 下载结束后记录结果并通知下载管理器
     */
    @Override
    protected void onPostExecute(Boolean isSuccess) {
        // Stored before onTaskFinished, which reads it through isSuccess().
        this.success = isSuccess;
        DownloadManager2.getInstance().onTaskFinished(this);
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public Boolean isSuccess() {
        return success;
    }

    @Override
    public void startDownload() {
        // Each instance starts once here, and the outcome arrives later through onPostExecute.
        execute();
    }
}
