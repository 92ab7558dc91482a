/*
 * Caches a video from a URL on external storage under the MD5 hex of the URL, reporting to a
 * listener mostly through runnables posted to the main looper. The constructor does all the work:
 * it checks that storage is mounted, reports a cached file if one exists, and otherwise reports
 * the miss, trims the folder toward 32MB oldest first and starts a background download. The
 * download writes a part file, renames it to the cache name and then posts onFileReady.
 */
package com.tordetec.appsponsorsdk.video;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tordetec.appsponsorsdk.BuildConstant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class VideoCacheHelper {
    private static final String TAG = VideoCacheHelper.class.getSimpleName();
    /**
     * 33554432 is 32 * 1024 * 1024 bytes; checkCacheFolder trims the folder back toward it.
     */
    private static final long CACHE_FOLDER_SIZE_LIMITATION = 33554432; //32MB
    /**
     * Appended straight to the external storage directory path, and the cached file name follows
     * it directly.
     */
    public static final String EXTERNAL_CACHE_FOLDER = "/appsponsors/";
    private IVideoCacheHelperListener mListener;
    /**
     * Bound to the main looper in the constructor, so posted listener callbacks run on the main
     * thread whatever thread posts them.
     */
    private Handler mHandle;
    /**
     * Passed to onCacheError; code 1 is also sent when a cache is required but the file is absent.
     */
    public int ERROR_CODE_NO_EXTERNAL_STORAGE = 1;//资源卡打不开或者无资源卡
    public int ERROR_CODE_CONNECTION_FAILED = 2;//连接广告资源关打不开

    public interface IVideoCacheHelperListener {
        void onCacheError(int errorCode);
        void onFileReady();
        void onFileReadyToPlay(final Uri path);
        void onNoCacheFileFound();
    }

    /**
     * Same as the four-argument form with latencyCheckOkay true, so a missing file gets
     * downloaded.
     */
    public VideoCacheHelper(final String url, final IVideoCacheHelperListener listener, final boolean requireCache) {
        this(url, listener, requireCache, true);
    }

    public VideoCacheHelper(final String url, final IVideoCacheHelperListener listener, final boolean requireCache, final boolean latencyCheckOkay) {
        mHandle = new Handler(Looper.getMainLooper());
        mListener = listener;

        // When storage is not mounted, the constructor returns before creating the folder or
        // downloading anything.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            // SD卡不能用
            if (mListener != null) {
                mHandle.post(new Runnable() {
                    public void run() {
                        mListener.onCacheError(ERROR_CODE_NO_EXTERNAL_STORAGE);
                    }
                });
            }
            return;
        }

        String videoCachePath = Environment.getExternalStorageDirectory() + EXTERNAL_CACHE_FOLDER;
        File f = new File(videoCachePath);
        if (!f.exists()) {
            // mkdir creates only the last level of the path.
            f.mkdir();
        }

        // md5 returns null for a null or empty url, in which case nothing is reported and no
        // download starts.
        String videoName = md5(url);
        if (videoName != null) {
            String videofullPath = Environment.getExternalStorageDirectory() + EXTERNAL_CACHE_FOLDER + videoName;
            final File videoFile = new File(videofullPath);
            // A file of that name counts as cached: a download takes the name only once whole.
            if (videoFile.exists()) {
                // found cache
                if (mListener != null) {
                    // Both ready callbacks run back to back in one posted runnable, onFileReady
                    // first, with the cached path as a Uri.
                    mHandle.post(new Runnable() {
                        public void run() {
                            mListener.onFileReady();
                            mListener.onFileReadyToPlay(Uri.parse(videofullPath));
                        }
                    });
                }
            } else {
                if (mListener != null) {
                    // onNoCacheFileFound is called directly on the constructor's thread, not
                    // posted. With latencyCheckOkay false the method stops here without
                    // downloading; this return is reached only when a listener is set.
                    if (latencyCheckOkay == false) {
                        mListener.onNoCacheFileFound();
                        return;
                    } else {
                        if (requireCache == false) {
                            mListener.onNoCacheFileFound();
                        } else {
                            // With a cache required, the miss is reported as onCacheError with
                            // code 1, and the download below still starts.
                            mHandle.post(new Runnable() {
                                public void run() {
                                    mListener.onCacheError(ERROR_CODE_NO_EXTERNAL_STORAGE);
                                }
                            });
                        }
                    }
                }

                // Trimming runs before the download, so the new file is not counted; any exception
                // from it, such as a NullPointerException when a folder cannot be listed, is
                // swallowed so the download still starts.
                try {
                    checkCacheFolder();
                } catch(Exception e) {
                }

                // dowanload file
                downloadFile(videoFile, url);
            }
        }
    }

    /**
     * Deletes files oldest modification time first until the bytes removed cover the excess.
     * Example: a 40MB folder is 8MB over; deleting oldest files of 5MB and 4MB takes sizeDelta
     * from 8MB to 3MB to -1MB, ending the loop with 31MB left.
     */
    private void checkCacheFolder() {
        String videoCachePath = Environment.getExternalStorageDirectory()+EXTERNAL_CACHE_FOLDER;
        File cacheFolder = new File(videoCachePath);

        long currentFolderSize = fileSize(cacheFolder);

        if (cacheFolder.isDirectory() && currentFolderSize > CACHE_FOLDER_SIZE_LIMITATION) {
            File[] filesArray = cacheFolder.listFiles();
            ArrayList<File> filesList = new ArrayList(Arrays.asList(filesArray));

            Collections.sort(filesList, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    // Compared as longs, so gaps of any length keep the oldest first.
                    return Long.valueOf(lhs.lastModified()).compareTo(rhs.lastModified());
                }
            });

            long sizeDelta = currentFolderSize - CACHE_FOLDER_SIZE_LIMITATION;

            for (int i = 0, n = filesList.size(); i < n; i++) {
                File file = filesList.get(i);

                sizeDelta -= fileSize(file);

                file.delete();

                if (sizeDelta <= 0) {
                    break;
                }
            }
        }
    }

    /**
     * Sums file lengths recursively through subfolders; a path that does not exist counts as 0.
     */
    private long fileSize(File file) {
        long size = 0;
        if (file.exists()) {
            if (file.isDirectory()) {
                size = 0;
                for (File item : file.listFiles()) {
                    size += fileSize(item);
                }
            } else {
                size = file.length();
            }
        }
        return size;
    }

    /**
     * Network and disk work run on an AsyncTask off the caller's thread, with the url as the
     * task's single parameter.
     */
    private void downloadFile(final File file, final String url) {
        if (BuildConstant.isDebugBuild) {
            Log.d(TAG, "try to download "+url+" to "+file.toString());
        }
        AsyncTask<String, Integer, Long> downloadTask = new AsyncTask<String, Integer, Long>(){
            protected Long doInBackground(String... strings) {
                // Only the first parameter is used; the returned 0 and the empty onPostExecute
                // carry nothing, so results reach the listener only through mHandle.
                if (strings.length >= 1) {
                    long yourdownloadbytes = 0;
                    final long begin = System.currentTimeMillis();
                    try {
                        URL videofileurl = new URL(strings[0]);
                        HttpURLConnection connection = (HttpURLConnection) videofileurl.openConnection();
                        // 10 * 1000 * 60 milliseconds is a ten minute timeout, for the connect and
                        // for each read, so a stalled transfer ends instead of holding the executor.
                        connection.setConnectTimeout(10 * 1000 * 60);
                        connection.setReadTimeout(10 * 1000 * 60);
                        connection.connect();
                        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK){
                            // getContentLength gives -1 when the server sends no length; the value
                            // is used only for the debug log.
                            int videoFileLength = connection.getContentLength();

                            if (BuildConstant.isDebugBuild) {
                                Log.d(TAG, "video file size " + videoFileLength / 1024 + "k");
                            }

                            // The bytes go to a ".part" file that takes the video's name only
                            // once the whole file is in, so a download that fails or is cut off
                            // partway is never taken for a cached video.
                            File part = new File(file.getPath() + ".part");
                            part.createNewFile();

                            InputStream input = connection.getInputStream();
                            FileOutputStream output = new FileOutputStream(part);
                            // 4 * 0x2000 is a 32768-byte buffer; each write copies only the count
                            // bytes that read returned.
                            byte data[] = new byte[4 * 0x2000];
                            int count;
                            try {
                                while ((count = input.read(data)) != -1){
                                    yourdownloadbytes += count;

                                    output.write(data, 0, count);
                                }
                            } finally {
                                // Closing in finally frees both streams even when a read or write
                                // throws; the exception then skips the rename and reaches the
                                // catch blocks below.
                                input.close();
                                output.close();
                            }
                            part.renameTo(file);

                            if (BuildConstant.isDebugBuild) {
                                Log.d(TAG, "total download " + yourdownloadbytes / 1024 + "k");
                                Log.d(TAG, "total download time : " + (System.currentTimeMillis() - begin) / 1000 + "s");
                            }

                            // Unlike the cache-hit path, only onFileReady is sent here, with no
                            // Uri.
                            mHandle.post(new Runnable() {
                                public void run() {
                                    if (mListener != null) {
                                        mListener.onFileReady();
                                    }
                                }
                            });
                        } else {
                            // Any status other than 200 is reported as a connection failure.
                            if (mListener != null) {
                                // Posted to the main looper, like the other listener callbacks.
                                mHandle.post(new Runnable() {
                                    public void run() {
                                        mListener.onCacheError(ERROR_CODE_CONNECTION_FAILED);
                                    }
                                });
                            }
                        }
                    } catch (MalformedURLException e) {
                        // These exceptions end the task with a stack trace only; no listener
                        // callback is posted for them.
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return 0l;
            }

            protected void onPostExecute(Long yourdownloadbytes){
            }
        };

        downloadTask.execute(url);
    }

    /**
     * Hex-encodes the MD5 of the string's bytes in the platform default charset, giving 32
     * lowercase hex characters; null or empty input, or no MD5 provider, gives null.
     */
    public static String md5(String s) {
        String md5str = null;

        if (s==null || s.length()==0) {
            return md5str;
        }

        try {
            MessageDigest mdEnc = java.security.MessageDigest.getInstance("MD5");
            mdEnc.update(s.getBytes());
            byte[] md5 = mdEnc.digest();
            StringBuffer hexString = new StringBuffer();

            for (byte b : md5) {
                // Masking with 0xff turns a negative byte into its unsigned value: byte -1 becomes
                // 255, "ff"; byte 10 gives "a", padded below to "0a".
                String hex = Integer.toHexString(b & 0xff);
                // single-digit values are padded with a leading zero
                while (hex.length() < 2) {
                    hex = "0" + hex;
                }
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return md5str;
    }
}
