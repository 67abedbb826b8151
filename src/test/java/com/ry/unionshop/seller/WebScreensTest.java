/*
 * Drives the web screens of FrameActivity by calling the WebChromeClient and WebViewClient set on
 * the shown WebView directly, as a page would: JavaScript alert and confirm, titles, navigation
 * and the file chooser. Every value the app hands back to the page is collected in answers through
 * callbacks such as answers::add. In the file chooser tests, answer() plays the gallery, camera
 * and crop apps by returning results to the activities the frame started for a result.
 * MediaScanner is registered under the MediaStore authority for the camera path.
 */
package com.ry.unionshop.seller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.ry.unionshop.seller.activity.FrameActivity;
import com.ry.unionshop.seller.common.CommonConstants;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class WebScreensTest extends AppTestBase {
    private FrameActivity frame;
    private WebView web;
    private WebChromeClient chrome;
    /**
     * Shared by all callbacks of one test, so its size counts how often the page was answered, in
     * call order.
     */
    private final List<Object> answers = new ArrayList<>();

    @Before
    public void showNewOrders() {
        frame = FrameActivityTest.startFrame(FrameActivityTest.SELLER);
        web = FrameActivityTest.shownWebView(frame);
        chrome = shadowOf(web).getWebChromeClient();
    }

    @Test
    public void alertAndConfirmAnswerThePage() {
        JsResult alert = new JsResult(answers::add);
        // true means the app shows its own dialog; the JsResult is completed only when the button
        // is clicked.
        assertTrue(chrome.onJsAlert(web, "", "已接单", alert));
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE, "知道了");
        assertTrue(answers.contains(alert) && alert.getResult());

        JsResult yes = new JsResult(answers::add);
        chrome.onJsConfirm(web, "", "确定接单？", yes);
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE, "确定");
        assertTrue(answers.contains(yes) && yes.getResult());
        JsResult no = new JsResult(answers::add);
        chrome.onJsConfirm(web, "", "确定接单？", no);
        clickLatestDialog(DialogInterface.BUTTON_NEGATIVE, "取消");
        // The negative button must cancel the result; the check on the next line shows that the
        // receiver did not get it.
        assertTrue(shadowOf(no).wasCancelled());
        assertFalse(answers.contains(no));
    }

    @Test
    public void pageTitleUpArrowAndReload() {
        chrome.onReceivedTitle(web, "新订单");
        // The page's title becomes the activity title.
        assertEquals("新订单", frame.getTitle());

        ActionBar bar = frame.getSupportActionBar();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost:8765/order/new?id=7");
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://localhost:8765/order/new?id=7");
        // After navigating to an order detail page and its load finishing, the action bar must
        // show the up arrow.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        FrameActivityTest.tab(frame, CommonConstants.FRAGMENT_ICON_NEW_INDEX);
        // Selecting the new orders tab again must reload the web view exactly once.
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void galleryPictureIsCroppedAndHandedToThePage() {
        // Null FileChooserParams; answers::add receives the Uri[] handed to the page.
        chrome.onShowFileChooser(web, answers::add, null);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 selects the gallery; without an item click, as in cancelAnswersThePageWithNull,
        // the confirm button opens the camera.
        shadowOf(chooser).clickOnItem(1);
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE, "确定");
        Intent gallery = answer(Intent.ACTION_PICK, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/DCIM/shop.jpg")));

        ShadowActivity.IntentForResult crop = shadowOf(frame).peekNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(Uri.parse("file:///sdcard/DCIM/shop.jpg"), crop.intent.getData());
        assertEquals(300, crop.intent.getIntExtra("outputX", 0));
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(output.getPath().contains("/DCIM/unionshop/"));
        // The crop result carries no data; the page must still get the output Uri the app chose
        // when it started the crop.
        answer("com.android.camera.action.CROP", Activity.RESULT_OK, null);

        // Exactly one answer shows that the gallery result alone did not answer the page; only the
        // finished crop does.
        assertEquals(1, answers.size());
        assertEquals(output, ((Uri[]) answers.get(0))[0]);
        assertEquals("image/*", gallery.getType());
    }

    @Test
    public void cancelAnswersThePageWithNull() {
        // Cancelling the chooser dialog answers null at once.
        chrome.onShowFileChooser(web, answers::add, null);
        clickLatestDialog(DialogInterface.BUTTON_NEGATIVE, "取消");
        assertEquals(1, answers.size());
        assertNull(answers.get(0));

        // Registered before the camera is chosen, so the app's query for a content URI of the
        // output file reaches MediaScanner.call.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        // The older callback form, which passes the accept type as a String; a cancelled camera
        // must still answer with null.
        chrome.openFileChooser(answers::add, "image/*", "");
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE, "确定");
        Intent camera = answer(MediaStore.ACTION_IMAGE_CAPTURE, Activity.RESULT_CANCELED, null);
        assertTrue(camera.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getPath().contains("/DCIM/unionshop/"));
        assertEquals(2, answers.size());
        assertNull(answers.get(1));

        chrome.onShowFileChooser(web, answers::add, null);
        // Dismissing the dialog without a button, as the back key would, must answer null as well;
        // idle() runs the cancel handling.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        // Three chooser openings give three answers, each null, so every way out answers exactly
        // once.
        assertEquals(3, answers.size());
        assertNull(answers.get(2));
    }

    /** The host's media scanner, which Android asks for a content URI of the camera's output file. */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, new Uri.Builder().scheme("content").authority("media").path(path).build());
            return scanned;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * The remaining operations do nothing: query, getType and insert give null, and delete and
         * update report 0 rows.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static void clickLatestDialog(int button, String label) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Checking the label first makes a test fail if the buttons' labels or positions change,
        // not just click the wrong one.
        assertEquals(label, dialog.getButton(button).getText().toString());
        dialog.getButton(button).performClick();
        idle();
    }

    /** Answers the activity that the screen started for a result, as that app would. */
    private Intent answer(String action, int resultCode, Intent data) {
        // Takes the request off the queue and checks its action, so requests must be answered in
        // the order the frame started them.
        Intent request = shadowOf(frame).getNextStartedActivityForResult().intent;
        assertEquals(action, request.getAction());
        // Delivers the result to the frame's onActivityResult under the request code the frame
        // used when it started the request.
        shadowOf(frame).receiveResult(request, resultCode, data);
        idle();
        return request;
    }
}
