// Stand-in for Android's download service, which does not run under Robolectric. It shadows
// DownloadManager for every test run (robolectric.properties): enqueue really fetches the request's
// URI into its destination file and records the outcome, with ids from 1 as a device's download
// provider numbers them; query answers the ids asked. State is kept per DownloadManager instance.
package com.lanmeza.sonar.stubs;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager.ShadowQuery;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

@Implements(DownloadManager.class)
public class DownloadServiceStandIn {

    private final Map<Long, DownloadManager.Request> requests = new HashMap<>();
    private final Map<Long, Integer> reasons = new HashMap<>();

    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        long id = requests.size() + 1;
        requests.put(id, request);
        ShadowRequest download = Shadow.extract(request);
        download.setTotalSize(-1);
        File file = new File(download.getDestination().getPath());
        // Network and file errors at the HTTP level; an HTTP error status is reported as itself.
        int reason = DownloadManager.ERROR_HTTP_DATA_ERROR;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(download.getUri().toString()).openConnection();
            if (connection.getResponseCode() >= 400) {
                reason = connection.getResponseCode();
                throw new IOException("HTTP " + reason);
            }
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream()) {
                download.setBytesSoFar(Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING));
            }
            download.setTotalSize(download.getBytesSoFar());
            download.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        } catch (IOException e) {
            file.delete();
            download.setStatus(DownloadManager.STATUS_FAILED);
            reasons.put(id, reason);
        }
        return id;
    }

    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        MatrixCursor cursor = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID,
                DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON,
                DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES});
        for (long id : ((ShadowQuery) Shadow.extract(query)).getIds()) {
            DownloadManager.Request request = requests.get(id);
            if (request != null) {
                ShadowRequest download = Shadow.extract(request);
                cursor.addRow(new Object[] {id, download.getStatus(), reasons.getOrDefault(id, 0),
                        download.getBytesSoFar(), download.getTotalSize()});
            }
        }
        return cursor;
    }
}
