/*
 * Tracks one asset download through Android's DownloadManager for a Unity host, keeping the
 * download id as text in a private reference file named after the target plus ".dl.txt", so a
 * later call or a later session can pick the same download up again. StartDownload and
 * CheckDownload read that file and decide between "still running", "finished" and "start anew".
 * When a download is finished, the file is moved from the Download/ folder of the external files
 * directory to the root of that directory, and the reference file is deleted. GetDownloadProgress
 * queries the row for an id and turns its byte counts into a percentage, moving the file itself
 * once the row reports success. The flags, downloadReference, downloadManager and dl_Progress
 * fields carry state between these calls, so StartDownload or CheckDownload must run before any
 * method that queries downloadManager.
 */
package com.lanmeza.sonar;

import android.Manifest;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayerActivity;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Although it extends UnityPlayerActivity, instances are made through the constructor below, and
 * every system service lookup and file path goes through mContext rather than the activity itself.
 */
public class SonarDownload extends UnityPlayerActivity {

    /**
     * Either the id returned by enqueue or the id parsed from the reference file. CheckDownload
     * sets it to -1 before parsing, so bad file content leaves -1 behind.
     */
    private long downloadReference;
    /**
     * Assigned only in CheckDownload and StartDownload; IsValidDownload and GetDownloadProgress
     * query it, so one of those two must have run first.
     */
    private DownloadManager downloadManager;
    /**
     * Holds the last Uri from getUriForDownloadedFile, which is null unless that download
     * completed successfully.
     */
    Uri downloadedFileUri = null;
    /**
     * The last computed percentage, returned unchanged when nothing is downloading or the manager
     * has no row for the id.
     */
    private int dl_Progress;
    /**
     * Both download flags are reset at the start of CheckDownload and StartDownload, and
     * GetDownloadProgress flips them when the manager reports success.
     */
    boolean isDownloading;
    boolean isDownloadFinished;
    /**
     * Cached results of the last IsFileExists, IsSpaceAvailable and IsWifiConnected calls.
     */
    boolean isFileExists;
    boolean isSpaceAvailable;
    boolean isWifiConnected;
    private Context mContext;

    // Initialize Plugin
    public SonarDownload(Context activity) {
        // Every path in this class is built from this context's getExternalFilesDir(null), and the
        // reference files live in its private internal storage.
        this.mContext = activity;
    }

    // CONNECTION METHODS
    // Start the Plugin. It only logs that it started.
    public boolean InitPlugin() {

        try {
            // Log.i is the only call here, so false is returned only if logging itself throws.
            Log.i("SonarDownload", "Plugin Initialized");

            return true;

        } catch (Exception e) {
            Log.e("SonarDownload", "Plugin did not start");
            return false;
        }
    }

    // Check if file exists
    public boolean IsFileExists(String fileName){

        Log.i("SonarDownload", "Check if file exists");

        // File joins the parent and the child, so the leading slash is harmless. This checks the
        // directory root, where finished downloads are moved, not the Download/ subfolder.
        File myFile = new File(mContext.getExternalFilesDir(null), "/" + fileName);
        Log.i("SonarDownload", "Path: " + mContext.getExternalFilesDir(null) + "/" + fileName);

        if(myFile.exists()){
            isFileExists = true;
            Log.i("SonarDownload", "File Exists: " + isFileExists);
        }
        else{
            isFileExists = false;
            Log.i("SonarDownload", "File Exists: " + isFileExists);
        }

        return isFileExists;
    }

    // Check if there is enough free space, with a 50 MB margin, to download file
    public boolean IsSpaceAvailable(long dl_Size){

        long freeSpace = GetFreeSpace();
        // The margin is 50,000,000 bytes. For example, a 200,000,000-byte download needs more than
        // 250,000,000 free bytes. When GetFileSize has failed and returned 0, only the margin
        // itself is required.
        long sizeWithAPK = dl_Size + 50000000;

        isSpaceAvailable = freeSpace > sizeWithAPK;

        Log.i("SonarDownload", "Enough Free Space: " + isSpaceAvailable);
        return isSpaceAvailable;

    }

    // On Android 6.0 or higher, the write permission has to be checked at runtime
    public boolean CheckPermission(){

        // Defaults to true because before API 23 the permission is granted at install time, so
        // that branch skips the check.
        boolean isPermitted = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            int writePermissionResult = mContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Log.i("SonarDownload", "External Write: " + writePermissionResult);

            isPermitted = writePermissionResult == PackageManager.PERMISSION_GRANTED;

        }
        else{
            Log.i("SonarDownload", "Android Version to old to check for Runtime Permission");
        }

        return isPermitted;

    }

    // Check network connection
    public boolean IsNetworkAvailable() {
        ConnectivityManager conMngr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNet = conMngr.getActiveNetworkInfo();

        // getActiveNetworkInfo returns null when there is no default network, which yields false
        // instead of throwing.
        return activeNet != null && activeNet.isConnected();
    }

    // Check Wi-Fi network
    public boolean IsWifiConnected(){

        WifiManager wifiMgr = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        if (wifiMgr.isWifiEnabled()) { // Wi-Fi adapter is ON

            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();

            // getNetworkId returns -1 when the adapter is on but not associated with any access
            // point.
            if( wifiInfo.getNetworkId() == -1 ){
                isWifiConnected = false;
                Log.i("SonarDownload", "Not connected to an access point");
            }
            else{
                isWifiConnected = true;
                Log.i("SonarDownload", "Connected to an access point");
            }
        }
        else{
            isWifiConnected = false;
            Log.i("SonarDownload", "Wi-Fi adapter is OFF");
        }
        
        return isWifiConnected;
    }

    // Check if external storage is mounted and writable
    public boolean IsExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts as writable; MEDIA_MOUNTED_READ_ONLY and every other state
        // return false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            Log.i("SonarDownload", "Writable: true");
            return true;
        }
        Log.i("SonarDownload", "Writable: false");
        return false;
    }

    // Get download ID of nonactive download that is still stored
    public long GetDownloadId(String dl_Filename){
        // Returns 0 when there is no reference file or its content does not parse. A parsed id
        // sets isDownloading without asking DownloadManager, so the id may belong to a download
        // that has already finished or been removed.
        long id = 0;
        String REF_FILE = dl_Filename + ".dl.txt";
        Log.i("SonarDownload", "File: " + REF_FILE);
        String contents = ReadFromFile(REF_FILE);
        // ReadFromFile returns an empty string rather than null for a missing file, so the length
        // test is the check that matters.
        if (contents != null && contents.length() > 0) {

            try {
                Log.i("SonarDownload", "Parse content");
                id = Long.parseLong(contents);
                isDownloading = true;
                return id;
            } catch (Exception ex) {
                Log.e("SonarDownload","Reference file content was unexpected: " + ex.toString());
                Log.i("SonarDownload", "Delete reference file: " + REF_FILE);
                // The unreadable reference file is removed so that the next StartDownload enqueues
                // a fresh download.
                mContext.deleteFile(REF_FILE);
            }

        }
        return id;
    }

    // Check the state of a stored download
    public long CheckDownload(String dl_Filename) {

        // Download Setup
        downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        // The file name pattern and the Download/ subfolder must match those used in
        // StartDownload, because the two methods share the reference file and the download
        // location.
        File externalFilesDirectory = mContext.getExternalFilesDir(null);

        final String REF_FILE = dl_Filename + ".dl.txt";
        Log.i("Sonar", "File: " + REF_FILE);
        final String contents = ReadFromFile(REF_FILE);
        // Resetting the flags makes the result depend only on this call, not on an earlier one.
        isDownloading = false;
        isDownloadFinished = false;

        // Download is the value of Environment.DIRECTORY_DOWNLOADS, so this is the exact path
        // where setDestinationInExternalFilesDir in StartDownload writes the file.
        final String finalFilePath = externalFilesDirectory + "/Download/" + dl_Filename;

        Log.i("Sonar", "Check if file exists at: " + finalFilePath);

        File myDownloadedFile = new File(finalFilePath);
        // Here the presence of the file alone is taken as "finished", without consulting
        // DownloadManager.
        if(myDownloadedFile.exists()) {
            Log.i("Sonar", "The file was correctly downloaded and is present");
            isDownloadFinished = true;
        }

        if (contents != null && contents.length() > 0) {

            Log.i("Sonar", "Download ID Content: " + contents);
            downloadReference = -1L;

            try {
                Log.i("Sonar", "Parse content");
                downloadReference = Long.parseLong(contents);
                isDownloading = true;
            } catch (Exception ex) {
                Log.e("Sonar","Reference file content was unexpected: " + ex.toString());
                Log.i("Sonar", "Delete reference file: " + REF_FILE);
                mContext.deleteFile(REF_FILE);
            }
        }

        // A parseable id takes precedence over the file's presence: the method reports the
        // download as in progress and leaves the move to GetDownloadProgress, which moves the file
        // once the manager row says it succeeded.
        if (isDownloading){

            Log.i("Sonar", "Download in progress");
            // Its return value is discarded; the call is made for its side effects of updating
            // dl_Progress, clearing isDownloading and moving the file on success.
            GetDownloadProgress(downloadReference, dl_Filename);
            return downloadReference;

        } else {

            // This is reached only when no valid id was read. It moves the file out of Download/
            // and drops the reference file.
            if (isDownloadFinished){
                Log.i("Sonar", "Download complete");
                String downloadPath = externalFilesDirectory + "/Download/";
                Log.i("Sonar", "Move file from: " + downloadPath);
                String filePath = externalFilesDirectory + "/";
                Log.i("Sonar", "Move file to: " + filePath);

                File fileFrom = new File(downloadPath + dl_Filename);
                File fileTo = new File(filePath + dl_Filename);

                // renameTo reports failure by returning false rather than throwing, and the result
                // here is only logged.
                boolean WasMoved = fileFrom.renameTo(fileTo);
                Log.i("Sonar", "Final File Moved: " + WasMoved);
                Log.i("Sonar", "Delete reference file: " + REF_FILE);
                mContext.deleteFile(REF_FILE);
            }

            // Returns -1 after a failed parse, or else whatever the field already held when there
            // was no reference file, which is 0 on a fresh instance.
            return downloadReference;
        }
    }

    // Start a new Asset Download
    public long StartDownload(String downloadUrl, String dl_Filename) {

        // Download Setup
        Log.i("SonarDownload", "Initialize Download Manager");
        downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri downloadUri = Uri.parse(downloadUrl);
        // Cleared so that the field reflects only the lookup made in this call.
        downloadedFileUri = null;
        File externalFilesDirectory = mContext.getExternalFilesDir(null);

        final String REF_FILE = dl_Filename + ".dl.txt";
        Log.i("SonarDownload", "File: " + REF_FILE);
        final String contents = ReadFromFile(REF_FILE);
        isDownloading = false;
        isDownloadFinished = false;

        if (contents != null && contents.length() > 0) {

            Log.i("SonarDownload", "Download ID Content: " + contents);
            long id = -1L;

            try {
                Log.i("SonarDownload", "Parse content");
                id = Long.parseLong(contents);
                isDownloading = true;
            } catch (Exception ex) {
                Log.e("SonarDownload", "Reference file content was unexpected: " + ex.toString());
                Log.i("SonarDownload", "Delete reference file: " + REF_FILE);
                mContext.deleteFile(REF_FILE);
            }

            if (isDownloading) {
                // DownloadManager returns a Uri only for a download that completed successfully,
                // so null here leaves the state as "in progress" unless the download failed or is
                // gone. A failed or gone download, or a non-null Uri with no file under Download/,
                // falls through to a fresh enqueue.
                downloadedFileUri = downloadManager.getUriForDownloadedFile(id);
                Log.i("SonarDownload", "Get downloaded file Uri: " + downloadedFileUri);

                if (downloadedFileUri != null) {

                    String downloadedFile = downloadedFileUri.getPath();
                    Log.i("SonarDownload", "Get downloaded file path: " + downloadedFile);

                    // This uses the same Download/ path that the enqueue branch below sets as the
                    // destination.
                    final String finalFilePath = externalFilesDirectory + "/Download/" + dl_Filename;

                    Log.i("SonarDownload", "Check if file exists at: " + finalFilePath);

                    File myDownloadedFile = new File(finalFilePath);
                    if (myDownloadedFile.exists()) {
                        Log.i("SonarDownload", "The file was correctly downloaded and is present");
                        // isDownloading stays true, so with this flag the code below takes the
                        // move branch.
                        isDownloadFinished = true;

                    } else {
                        Log.i("SonarDownload", "The file was correctly downloaded but is no longer present");
                        isDownloadFinished = false;
                        // Clearing both flags sends the code below to a fresh enqueue.
                        isDownloading = false;
                        Log.i("SonarDownload", "Delete reference file: " + REF_FILE);
                        mContext.deleteFile(REF_FILE);
                    }
                } else {
                    Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(id));
                    // Pending, running and paused statuses all keep isDownloading true, so a
                    // paused download is treated as still in progress.
                    isDownloading = cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) != DownloadManager.STATUS_FAILED;
                    cursor.close();
                }
            }
        }

        // There are three outcomes. In progress does nothing and returns 0 at the end; complete
        // moves the file and also returns 0; anything else enqueues and returns the new id. Unlike
        // CheckDownload, this method does not return the id of a running download.
        if (isDownloading && !isDownloadFinished) {
            Log.i("SonarDownload", "Download in progress");

        } else {

            if (isDownloading && isDownloadFinished) {
                Log.i("SonarDownload", "Download complete");
                String downloadPath = externalFilesDirectory + "/Download/";
                Log.i("SonarDownload", "Move file from: " + downloadPath);
                String filePath = externalFilesDirectory + "/";
                Log.i("SonarDownload", "Move file to: " + filePath);

                File fileFrom = new File(downloadPath + dl_Filename);
                File fileTo = new File(filePath + dl_Filename);

                boolean WasMoved = fileFrom.renameTo(fileTo);
                Log.i("SonarDownload", "Final File Moved: " + WasMoved);
                Log.i("SonarDownload", "Delete reference file: " + REF_FILE);
                mContext.deleteFile(REF_FILE);

            } else {
                DownloadManager.Request request = new DownloadManager.Request(downloadUri);
                // Wi-Fi and mobile networks are both allowed, but roaming is excluded.
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                request.setAllowedOverRoaming(false);
                request.allowScanningByMediaScanner();
                request.setTitle("SONAR - A Virtual Reality Experience");
                request.setDescription("Downloading...");
                // VISIBILITY_VISIBLE shows the system notification only while the download runs,
                // not after it completes.
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                // The destination resolves to getExternalFilesDir("Download")/dl_Filename, the
                // path that CheckDownload, StartDownload and GetDownloadProgress all look in.
                request.setDestinationInExternalFilesDir(mContext, Environment.DIRECTORY_DOWNLOADS, dl_Filename);

                downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
                downloadReference = downloadManager.enqueue(request);

                Log.i("SonarDownload", "Download started with ID: " + downloadReference);
                // A download that was just enqueued is not yet STATUS_SUCCESSFUL, so this logs
                // false; the result is only logged.
                Log.i("SonarDownload", Boolean.toString(IsValidDownload(downloadReference)));

                // Must be set before the GetDownloadProgress call below, which queries the manager
                // only while this flag is true.
                isDownloading = true;

                // The download is not complete at this point, so this returns null.
                downloadedFileUri = downloadManager.getUriForDownloadedFile(downloadReference);
                // The id is stored as decimal text so that a later StartDownload, CheckDownload or
                // GetDownloadId, even in a new session, can find and parse it.
                WriteToFile(REF_FILE, downloadReference + "");

                GetDownloadProgress(downloadReference, dl_Filename);
                Log.i("SonarDownload", "Read from file: " + ReadFromFile(REF_FILE));

                return downloadReference;

            }
        }
        // This is reached for both the in-progress case and the just-completed case.
        return 0;
    }

    // Get size of download file from headers
    public long GetFileSize(String url) {
        // Stays 0 whenever the request or the header parsing fails.
        long file_size = 0;
        try {

            URL fileUrl = new URL(url);

            URLConnection connection = fileUrl.openConnection();

            connection.connect();

            // A missing header makes getHeaderField return null, and Long.parseLong(null) then
            // throws NumberFormatException. The catch handles it, so the method returns 0.
            file_size = Long.parseLong(connection.getHeaderField("content-length"));

            Log.i("SonarDownload", "FileSize: " + file_size);


        } catch (IOException | NumberFormatException e) {
            Log.i("SonarDownload", "GetFileSize IOException");
            Log.i("SonarDownload", "FileSize: " + file_size);

        }

        return file_size;
    }

    // Get the usable space in the external files directory
    public String GetUsableSpace(){
        // getUsableSpace counts only bytes this app can actually write. The total is logged, and
        // the free figure is returned as a decimal string.
        long freeSpace = mContext.getExternalFilesDir(null).getUsableSpace();
        long totalSpace = mContext.getExternalFilesDir(null).getTotalSpace();

        Log.i("SonarDownload", "Usable Space: " + Long.toString(freeSpace));
        Log.i("SonarDownload", "Total Space: " + Long.toString(totalSpace));

        return Long.toString(freeSpace);
    }

    // Get the free space in the external files directory
    public long GetFreeSpace(){
        // getFreeSpace counts all unallocated bytes, which can be more than getUsableSpace
        // reports; IsSpaceAvailable relies on this figure.
        long freeSpace = mContext.getExternalFilesDir(null).getFreeSpace();

        Log.i("SonarDownload", "Free Space: " + Long.toString(freeSpace));

        return freeSpace;
    }

    // Return whether or not the download was validated
    private boolean IsValidDownload(long downloadId) {

        Log.i("SonarDownload", "Checking download status for id: " + downloadId);

        // Starts as true and is cleared for a missing row or any status other than success.
        boolean downloadReady = true;
        Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
        if (cursor.moveToFirst()) {
            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            // Pending, running and paused downloads all count as not valid, just like failed ones.
            if (status != DownloadManager.STATUS_SUCCESSFUL) {
                // The meaning of COLUMN_REASON depends on the status, for example a pause reason
                // versus an error code.
                int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                Log.i("SonarDownload", "Download not correct, status [" + status + "] reason [" + reason + "]");
                downloadReady = false;
            }
        }
        else {
            downloadReady = false;
        }
        cursor.close();

        return downloadReady;

    }

    // Return Download Progress; moves the file once the download is complete
    public int GetDownloadProgress(long downloadId, String dl_Filename){

        // When not downloading, the cached percentage is returned without a query, so a value like
        // 100 persists after completion.
        if(isDownloading){


            DownloadManager.Query q = new DownloadManager.Query();
            q.setFilterById(downloadId);

            // This needs downloadManager, which CheckDownload or StartDownload sets.
            Cursor cursor = downloadManager.query(q);
            // A download that was cancelled or removed has no row; the last percentage stands.
            if (!cursor.moveToFirst()) {
                cursor.close();
                return dl_Progress;
            }
            long bytes_downloaded = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            long bytes_total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

            // On success the flags flip to finished and the file is moved, so later calls skip the
            // query.
            if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                isDownloading = false;
                isDownloadFinished = true;

                File externalFilesDirectory = mContext.getExternalFilesDir(null);
                String downloadPath = externalFilesDirectory + "/Download/";
                String filePath = externalFilesDirectory + "/";

                Log.i("SonarDownload", "Move file to: " + filePath);

                File fileFrom = new File(downloadPath + dl_Filename);
                File fileTo = new File(filePath + dl_Filename);

                // The result is ignored; if the Download/ file is absent, nothing moves and no
                // error is reported.
                fileFrom.renameTo(fileTo);

                // The cursor still points at the successful row, so this always logs "Download
                // complete!".
                Log.i("SonarDownload", StatusMessage(cursor));
            }

            // The byte counts are read as long, so the product does not overflow int before
            // dividing; 30,000,000 of 120,000,000 bytes gives 3,000,000,000 / 120,000,000
            // = 25.
            dl_Progress = (int)((bytes_downloaded * 100l) / bytes_total);
            cursor.close();

            // The cursor has been closed after StatusMessage and the progress calculation, both of
            // which read from it.
            return dl_Progress;
        }
        else{

            return dl_Progress;

        }

    }

    /**
     * Reports whether a file is sitting in Download/, which is also true for a finished download
     * that has not been moved yet. It does not ask DownloadManager.
     */
    public boolean IsLoading(String dl_Filename){

        // This local variable shadows the isDownloading field, so the method never changes the
        // shared flag.
        boolean isDownloading = false;

        Log.i("SonarDownload", "Check if file is Loading");

        File myFile = new File(mContext.getExternalFilesDir(null), "/Download/" + dl_Filename);
        Log.i("SonarDownload", "Path: " + mContext.getExternalFilesDir(null) + "/Download/" + dl_Filename);

        if(myFile.exists()){
            isDownloading = true;
            Log.i("SonarDownload", "File Loading: " + isFileExists);
        }
        else{
            isDownloading = false;
            Log.i("SonarDownload", "File Loading: " + isFileExists);
        }

        return isDownloading;
    }

    // Write to File
    private void WriteToFile(String fileName, String fileData) {
        try {
            Log.i("SonarDownload", "Write reference file: " + fileName);
            // MODE_PRIVATE replaces any existing content, so the reference file only ever holds
            // the latest id. It lives in app-private internal storage, not in the external files
            // directory.
            FileOutputStream fileOutput = mContext.openFileOutput(fileName, Context.MODE_PRIVATE);
            // The id is made of ASCII digits and a minus sign, so the platform's default charset
            // encodes it unchanged.
            fileOutput.write(fileData.getBytes());
            fileOutput.close();
        }
        catch (IOException e) {
            // If the write fails, no id is persisted, so later calls will not find this download
            // again.
            Log.e("SonarDownload", "File write failed: " + e.toString());
        }
    }

    // Read From File
    private String ReadFromFile(String fileName) {
        StringBuffer data = new StringBuffer();
        try {
            FileInputStream fIn = mContext.openFileInput(fileName);
            DataInputStream myInput = new DataInputStream(fIn);

            String aDataRow;
            // readLine strips line terminators, and the lines are concatenated, so a trailing
            // newline would still parse as a number.
            while ((aDataRow = myInput.readLine()) != null) {
                data.append(aDataRow);
            }
            myInput.close();
            fIn.close();
        } catch (Exception e) {
        }
        // A missing file makes openFileInput throw, and the empty catch swallows it, so the result
        // is an empty string, never null.
        return data.toString();
    }

    public void ShowToast() {
        Log.i("SonarDownload", "This is a Toast");
        final String DISPLAY_MSG = "Toast Working";
        // Toast.makeText needs to be called on a thread with a Looper, such as the UI thread.
        Toast.makeText(mContext, DISPLAY_MSG, Toast.LENGTH_LONG).show();
    }

    // Show a Notification
    public void ShowNotification() {
        Log.i("SonarDownload", "This is a Notification");
        NotificationCompat.Builder mBuilder =
                //Build Basic Content: Icon, Title, and Message
                new NotificationCompat.Builder(mContext)
                        .setSmallIcon(R.drawable.ic_stat_name)
                        .setContentTitle("My notification")
                        .setContentText("Download Started");

        // Reusing the same id replaces the previous notification instead of stacking a new one.
        int mNotificationId = 1;
        // NOTIFICATION_SERVICE is the constant inherited from Context through the activity
        // superclass; the lookup itself still goes through mContext.
        NotificationManager mNotifyMgr = (NotificationManager) mContext.getSystemService(NOTIFICATION_SERVICE);
        mNotifyMgr.notify(mNotificationId, mBuilder.build());
    }

    /**
     * Reads COLUMN_STATUS from the cursor's current row, so the caller must already have
     * positioned it, for example with moveToFirst. Any unknown value falls to the default message.
     */
    public String StatusMessage(Cursor c){

        String msg;

        switch (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
            case DownloadManager.STATUS_FAILED:
                msg = "Download failed!";
                break;
            case DownloadManager.STATUS_PAUSED:
                msg = "Download paused!";
                break;
            case DownloadManager.STATUS_PENDING:
                msg = "Download pending!";
                break;
            case DownloadManager.STATUS_RUNNING:
                msg = "Download in progress!";
                break;
            case DownloadManager.STATUS_SUCCESSFUL:
                msg = "Download complete!";
                break;
            default:
                msg = "Download is nowhere in sight";
                break;
        }
        return(msg);
    }

    /*
    DELETING A FILE
     */

    // Delete file
    private boolean DeleteFile (String dl_Filename){
        boolean isDeleted = false;
        try{
            Log.i("SonarDownload", "Delete File");
            // Targets the root of the external files directory, where completed downloads are
            // moved.
            File FileDeleted = new File(mContext.getExternalFilesDir(null) + "/" + dl_Filename);
            // delete returns false when the file is absent or cannot be removed, so the result
            // alone reports failure.
            isDeleted = FileDeleted.delete();
        }
        catch(Exception ex){
            Log.i("SonarDownload", "File Not Deleted");
            Log.e("SonarDownload", ex.getMessage());
        }
        return isDeleted;
    }

    /**
     * Copies inputPath plus inputFile to outputPath plus inputFile in 1024-byte chunks, then
     * deletes the source. Because the paths are joined as plain strings, both directory arguments
     * must end with a separator.
     */
    private void MoveFile(String inputPath, String inputFile, String outputPath) {

        InputStream in = null;
        OutputStream out = null;

        try {

            //create output directory if it doesn't exist

            File dir = new File (outputPath);
            if (!dir.exists())
            {
                // mkdirs also creates any missing parent directories.
                dir.mkdirs();
            }


            in = new FileInputStream(inputPath + inputFile);
            out = new FileOutputStream(outputPath + inputFile);

            byte[] buffer = new byte[1024];
            int read;
            // read returns -1 at end of stream, and only the bytes actually read are written, so
            // the last partial chunk is copied exactly.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();


            // write the output file
            out.flush();
            out.close();

            // delete the original file
            new File(inputPath + inputFile).delete();
        }



        catch (FileNotFoundException fnfe1) {
            Log.e("SonarDownload", fnfe1.getMessage());
        }
        catch (Exception e) {
            // Failures are only logged, and the caller gets no indication of whether the move
            // happened.
            Log.e("SonarDownload", e.getMessage());
        }

    }
}
