/*
 * Tests the seller app's version check and update download against the local ShopBackend server.
 * Each test opens the settings screen, clicks the version item, and reads the outcome from the
 * latest alert dialog, the latest toast, or the activity the frame starts. update() sets the
 * version the backend offers. It also sets, through Robolectric's package manager shadow, the
 * signatures of the installed app and of the downloaded archive, then accepts the update dialog.
 * The tests expect a matching signature to lead to an install intent, and a differing one to lead
 * to "download failed" with the file removed.
 */
package com.ry.unionshop.seller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.ry.unionshop.seller.activity.FrameActivity;
import com.ry.unionshop.seller.common.http.HttpHelper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import backend.ShopBackend;

public class VersionTest extends AppTestBase {
    /**
     * The path where the app is expected to save the download; the install intent's data and the
     * deletion check are compared against it.
     */
    private static final File APK = new File("/sdcard/unionshop/zijiapuzi-seller.apk");

    @After
    public void removeDownload() {
        // Deleting after every test keeps a file saved by one test from being seen by the next,
        // for example by the exists check after a rejected signature.
        APK.delete();
    }

    @Test
    public void sameVersionIsCurrent() throws Exception {
        checkVersion();
        // No backend setting is changed here, so the offered version is whatever the backend's
        // settings file holds; the app must answer with "current version is already the latest".
        waitFor(() -> "当前版本已经是最新".equals(latestMessage()));
    }

    @Test
    public void newerVersionSignedLikeTheAppGoesToTheInstaller() throws Exception {
        FrameActivity frame = update(new Signature("0102"));
        waitFor(() -> shadowOf(frame).peekNextStartedActivity() != null);
        Intent install = shadowOf(frame).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("file://" + APK, install.getDataString());
        // Equal bytes show that the whole archive served from the backend's download_file was
        // written to the APK path.
        assertArrayEquals(Files.readAllBytes(Paths.get(ShopBackend.settings.getProperty("download_file"))), Files.readAllBytes(APK.toPath()));
    }

    @Test
    public void newerVersionSignedOtherwiseIsDeleted() throws Exception {
        // Differs from the 0102 signature that update() gives the installed app.
        FrameActivity frame = update(new Signature("0304"));
        waitFor(() -> "下载失败".equals(latestMessage()));
        assertFalse(APK.exists());
        assertEquals(null, shadowOf(frame).getNextStartedActivity());
    }

    @Test
    public void unreachableDownloadFails() throws Exception {
        // Port 0 binds a free port, and closing it at the end of the try leaves a port nothing
        // listens on. The running backend still answers /version, but base() reads "port" per
        // request, so the download_url it sends points at the closed port.
        try (ServerSocket closed = new ServerSocket(0)) {
            ShopBackend.settings.setProperty("port", "" + closed.getLocalPort());
        }
        update(new Signature("0102"));
        waitFor(() -> "下载失败".equals(latestMessage()));
    }

    @Test
    public void downloadProgressEndsAtAHundred() throws Exception {
        List<Integer> percents = new ArrayList<>();
        // The port 8765 here must match the backend's port setting; the assertions right after the
        // call rely on file(...) having finished and reported progress when it returns.
        new HttpHelper(app, "http://localhost:8765/download/seller.apk").post().file(APK.getPath(), new HttpHelper.DownloadProgress() {
            public void setDownloadProgress(int percent) {
                percents.add(percent);
            }

            public void notifyProgress() {
            }

            public void notifyOver(boolean isSuccess) {
            }
        });
        // get on an empty list would throw, so the test also fails when no progress is reported at
        // all.
        assertEquals(100, (int) percents.get(percents.size() - 1));
        assertEquals(100, (int) Collections.max(percents));
    }

    @Test
    public void failedVersionRequestIsToasted() throws Exception {
        // With the server closed the version request cannot connect, and the app reports that with
        // a toast rather than a dialog.
        ShopBackend.stop();
        checkVersion();
        waitFor(() -> "获取版本信息失败！".equals(ShadowToast.getTextOfLatestToast()));
    }

    private static FrameActivity checkVersion() {
        FrameActivity frame = SettingsTest.settings(FrameActivityTest.SELLER);
        // Position 3 is the settings item these tests treat as the version check; the frame is
        // returned so callers can inspect activities it starts.
        SettingsTest.click(frame, 3);
        return frame;
    }

    /** Offers version 2, with an archive signed as given, to an app signed with 0102, and takes it. */
    private FrameActivity update(Signature archiveSignature) throws Exception {
        ShopBackend.settings.setProperty("version_code", "2");
        ShopBackend.settings.setProperty("version_name", "1.1");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("0102")};
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[]{archiveSignature};
        // getPackageArchiveInfo on the APK path then yields this PackageInfo, so the app's
        // signature check sees archiveSignature without a real archive.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(APK.getPath(), archive);

        FrameActivity frame = checkVersion();
        waitFor(() -> "当前版本1.0.\n检测到新版本1.1，是否下载更新？".equals(latestMessage()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return frame;
    }

    private static String latestMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null while no dialog exists yet, so the waitFor predicates give false instead of
        // throwing; String.valueOf turns the CharSequence message into a String for equals.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }
}
