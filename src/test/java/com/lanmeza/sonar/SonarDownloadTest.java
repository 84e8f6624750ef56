/*
 * Drives the plug-in inside a Robolectric-built activity against a loopback HTTP server and checks
 * each call Unity makes. It covers the permission, network, Wi-Fi, storage and space queries, the
 * size lookup over HTTP, the reference file that holds a download id, and the whole download
 * cycle. setUp gives each test a fresh activity, plug-in and server, and tearDown stops the
 * server. The DownloadManager shadow fetches the URI inside enqueue and numbers ids from 1, so a
 * download has finished when StartDownload returns, and ids and file contents can be checked right
 * away.
 */
package com.lanmeza.sonar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SonarDownloadTest {

    /**
     * Body that both endpoints send, 17 bytes long. Downloaded files and pre-placed files are
     * compared against it byte for byte.
     */
    private static final byte[] ASSET = "sonar asset bytes".getBytes();

    private UnityPlayerActivity activity;
    private SonarDownload plugin;
    private HttpServer server;
    /**
     * App-specific external files directory. The tests expect finished files directly under it and
     * in-progress ones under its Download/ subfolder.
     */
    private File root;

    @Before
    public void setUp() throws IOException {
        // As Unity does: the plug-in is created with the game's current activity.
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        plugin = new SonarDownload(activity);
        root = activity.getExternalFilesDir(null);
        // Port 0 lets the system pick a free port, which url() reads back. A backlog of 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Replies with an exact content-length of ASSET's size, 17.
        server.createContext("/asset.bin", exchange -> sendAsset(exchange, ASSET.length));
        // Length 0 makes a chunked reply, with no content-length header.
        server.createContext("/chunked.bin", exchange -> sendAsset(exchange, 0));
        // Exchanges are handled on the server's own thread, so the plug-in's blocking HTTP calls
        // made from the test thread get answered.
        server.start();
    }

    /**
     * Headers must be sent before the body is written. Closing the body stream in
     * try-with-resources ends the exchange.
     */
    private static void sendAsset(HttpExchange exchange, long length) throws IOException {
        exchange.sendResponseHeaders(200, length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(ASSET);
        }
    }

    @After
    public void tearDown() {
        // A delay of 0 closes the listener without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * The port is read from the bound address because it was only chosen at bind time.
     */
    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Writes "<name>.dl.txt" in the app's private files directory, the file the tests check as the
     * stored download id. MODE_PRIVATE replaces any earlier contents instead of appending.
     */
    private void writeReference(String name, String contents) throws IOException {
        try (FileOutputStream out = activity.openFileOutput(name + ".dl.txt", Context.MODE_PRIVATE)) {
            out.write(contents.getBytes());
        }
    }

    /**
     * Places ASSET at root/Download/<name>, creating the folder, to mimic a download still in
     * progress.
     */
    private File underDownload(String name) throws IOException {
        File file = new File(root, "Download/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ASSET);
        return file;
    }

    @Test
    public void initPluginStarts() {
        assertTrue(plugin.InitPlugin());
    }

    @Test
    public void checkPermissionFollowsTheWritePermission() {
        // Robolectric grants no permissions by default, so the check reads false until the shadow
        // application grants WRITE_EXTERNAL_STORAGE.
        assertFalse(plugin.CheckPermission());
        shadowOf((Application) RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(plugin.CheckPermission());
    }

    @Test
    public void isNetworkAvailableNeedsAnActiveNetwork() {
        // Robolectric's ConnectivityManager starts with an active network. Clearing the active
        // network info must turn the answer false.
        assertTrue(plugin.IsNetworkAvailable());
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        assertFalse(plugin.IsNetworkAvailable());
    }

    @Test
    public void isWifiConnectedNeedsTheAdapterOnAndAssociated() {
        WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        // With the default connection info the answer is false. Setting network id 3 makes the
        // adapter associated, and disabling Wi-Fi must give false again even though that info is
        // still set.
        assertFalse(plugin.IsWifiConnected());
        WifiInfo associated = ShadowWifiInfo.newInstance();
        shadowOf(associated).setNetworkId(3);
        shadowOf(wifi).setConnectionInfo(associated);
        assertTrue(plugin.IsWifiConnected());
        wifi.setWifiEnabled(false);
        assertFalse(plugin.IsWifiConnected());
    }

    @Test
    public void isExternalStorageWritableOnlyWhenMounted() {
        // Under Robolectric's default storage state the answer is false, a read-only mount is
        // still false, and only MEDIA_MOUNTED counts as writable.
        assertFalse(plugin.IsExternalStorageWritable());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertFalse(plugin.IsExternalStorageWritable());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(plugin.IsExternalStorageWritable());
    }

    @Test
    public void spaceKeepsAFiftyMegabyteMargin() {
        // GetUsableSpace returns its figure as a string, which is why it is parsed below.
        long free = plugin.GetFreeSpace();
        assertTrue(free > 0);
        assertTrue(Long.parseLong(plugin.GetUsableSpace()) > 0);
        // 10 MB of slack either way, since other processes change the free space between calls.
        assertTrue(plugin.IsSpaceAvailable(free - 60_000_000L));
        // With F bytes free, asking for F-60,000,000 leaves 60 MB, above the 50 MB margin, so the
        // call is true. Asking for F-40,000,000 leaves 40 MB, below it, so the call is false.
        assertFalse(plugin.IsSpaceAvailable(free - 40_000_000L));
    }

    @Test
    public void getFileSizeReadsContentLengthAndIsZeroWithoutOneOrWhenUnreachable() {
        // Expects the content-length value, 17. The chunked reply carries no length, and once the
        // server is stopped the connection fails; both cases give 0.
        assertEquals(ASSET.length, plugin.GetFileSize(url("/asset.bin")));
        assertEquals(0, plugin.GetFileSize(url("/chunked.bin")));
        server.stop(0);
        assertEquals(0, plugin.GetFileSize(url("/asset.bin")));
    }

    @Test
    public void getDownloadIdReadsTheStoredIdAndDropsUnparsableContent() throws IOException {
        // With no reference file the id is 0, and a file holding 42 gives 42. Non-numeric content
        // gives 0, and afterwards the reference file is gone.
        assertEquals(0, plugin.GetDownloadId("asset.bin"));
        writeReference("asset.bin", "42");
        assertEquals(42, plugin.GetDownloadId("asset.bin"));
        writeReference("asset.bin", "not an id");
        assertEquals(0, plugin.GetDownloadId("asset.bin"));
        assertFalse(new File(activity.getFilesDir(), "asset.bin.dl.txt").exists());
    }

    @Test
    public void isLoadingUnderDownloadAndIsFileExistsAtTheRoot() throws IOException {
        // A file under Download/ counts as loading but not as existing. Once it is renamed to the
        // root, the two answers swap.
        File loading = underDownload("asset.bin");
        assertTrue(plugin.IsLoading("asset.bin"));
        assertFalse(plugin.IsFileExists("asset.bin"));
        assertTrue(loading.renameTo(new File(root, "asset.bin")));
        assertFalse(plugin.IsLoading("asset.bin"));
        assertTrue(plugin.IsFileExists("asset.bin"));
    }

    @Test
    public void startDownloadFetchesMovesTheFileAndStoresTheId() throws IOException {
        // The download completes before enqueue returns. By the next line the file is already at
        // the root, its id is stored, and progress reads 100.
        long id = plugin.StartDownload(url("/asset.bin"), "asset.bin");
        assertTrue(id > 0);
        assertArrayEquals(ASSET, Files.readAllBytes(new File(root, "asset.bin").toPath()));
        assertEquals(id, plugin.GetDownloadId("asset.bin"));
        assertEquals(100, plugin.GetDownloadProgress(id, "asset.bin"));
    }

    @Test
    public void startDownloadAgainRestartsOrFinishesByTheFileUnderDownload() {
        long first = plugin.StartDownload(url("/asset.bin"), "asset.bin");
        // The finished file was moved to the root, so none lies under Download/: enqueued anew.
        assertEquals(first + 1, plugin.StartDownload(url("/asset.bin"), "asset.bin"));
        // A file under Download/ looks like a finished download that has not been moved yet. The
        // third call returns 0 instead of enqueuing, leaves the file at the root, and clears the
        // stored id.
        assertTrue(new File(root, "asset.bin").renameTo(new File(root, "Download/asset.bin")));
        assertEquals(0, plugin.StartDownload(url("/asset.bin"), "asset.bin"));
        assertTrue(plugin.IsFileExists("asset.bin"));
        assertEquals(0, plugin.GetDownloadId("asset.bin"));
    }

    @Test
    public void failedDownloadLeavesNoFileAndIsEnqueuedAgain() {
        // With the server down, the shadow marks the download failed and deletes its file.
        // Progress reads 0, neither the root nor Download/ holds the file, and the next call
        // enqueues again with id + 1.
        server.stop(0);
        long id = plugin.StartDownload(url("/asset.bin"), "asset.bin");
        assertEquals(0, plugin.GetDownloadProgress(id, "asset.bin"));
        assertFalse(plugin.IsFileExists("asset.bin"));
        assertFalse(plugin.IsLoading("asset.bin"));
        assertEquals(id + 1, plugin.StartDownload(url("/asset.bin"), "asset.bin"));
    }

    @Test
    public void checkDownloadReturnsTheStoredIdEvenOfARemovedDownload() throws IOException {
        long id = plugin.StartDownload(url("/asset.bin"), "asset.bin");
        // A known id comes back exactly as stored.
        assertEquals(id, plugin.CheckDownload("asset.bin"));
        // An id the download service no longer knows, as after the user cancelled it.
        writeReference("asset.bin", "99");
        // The service has no request 99, yet 99 is returned, so CheckDownload hands back the
        // stored value whether or not the service still knows it.
        assertEquals(99, plugin.CheckDownload("asset.bin"));
    }

    @Test
    public void checkDownloadDropsUnparsableReferencesAndMovesAFinishedFile() throws IOException {
        // Like GetDownloadId, CheckDownload deletes an unparsable reference. With a file under
        // Download/ and no reference, it moves that file to the root.
        writeReference("asset.bin", "not an id");
        plugin.CheckDownload("asset.bin");
        assertFalse(new File(activity.getFilesDir(), "asset.bin.dl.txt").exists());
        underDownload("asset.bin");
        plugin.CheckDownload("asset.bin");
        assertTrue(plugin.IsFileExists("asset.bin"));
        assertFalse(plugin.IsLoading("asset.bin"));
    }

    @Test
    public void showToastShowsItsText() {
        // The toast text and the notification contents are fixed strings in the plug-in; these
        // tests pin them.
        plugin.ShowToast();
        assertEquals("Toast Working", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showNotificationPostsIdOneWithItsTextAndIcon() {
        // The notification is looked up directly by id 1, and its small icon is checked by
        // resource id.
        plugin.ShowNotification();
        Notification posted = shadowOf((NotificationManager)
                activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("My notification", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Download Started", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_stat_name, posted.getSmallIcon().getResId());
    }
}
