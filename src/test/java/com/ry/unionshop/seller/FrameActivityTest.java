/*
 * Checks the main screen: tab clicks show the matching web page or the settings view, the up arrow
 * reaches the shown page, and a recreated activity holds one screen. The static helpers start the
 * screen with a seller JSON, click tabs and read the shown WebView's last loaded URL. The settings
 * and receiver tests reuse them.
 */
package com.ry.unionshop.seller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ry.unionshop.seller.activity.FrameActivity;
import com.ry.unionshop.seller.common.CommonConstants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

public class FrameActivityTest extends AppTestBase {
    /**
     * Seller JSON in the form the login hands over; SettingsTest reuses it and checks its fields
     * in the account rows.
     */
    static final String SELLER = "{\"id\":1,\"name\":\"城东小店\",\"phone\":\"13800000001\","
            + "\"head_img\":\"http://localhost:8765/head_img?id=1\",\"rec_name\":\"王经理\",\"rec_phone\":\"13900000001\"}";

    @Test
    public void tabsSwitchTheScreensAndUpGoesBackInThePage() throws Exception {
        FrameActivity frame = startFrame(SELLER);
        assertEquals("http://localhost:8765/order/new", shownUrl(frame));

        tab(frame, CommonConstants.FRAGMENT_ICON_OLD_INDEX);
        assertEquals("http://localhost:8765/order/old", shownUrl(frame));
        tab(frame, CommonConstants.FRAGMENT_ICON_MANAGE_INDEX);
        assertEquals("http://localhost:8765/manage", shownUrl(frame));
        tab(frame, CommonConstants.FRAGMENT_ICON_SETTING_INDEX);
        assertEquals("城东小店", text(frame, R.id.tv_name));
        // The settings page is not a WebView, so the test checks that the grandparent of its name
        // view is visible.
        assertEquals(View.VISIBLE, ((View) frame.findViewById(R.id.tv_name).getParent().getParent()).getVisibility());

        // The tab click brings the new-order page back to the front before the up arrow is sent.
        tab(frame, CommonConstants.FRAGMENT_ICON_NEW_INDEX);
        frame.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // The up arrow does not close the activity; the shown page's WebView is expected to load
        // this javascript: URL.
        assertEquals("javascript:back();", shownUrl(frame));
    }

    @Test
    public void recreatedFrameShowsEachScreenOnce() {
        Intent intent = new Intent(CommonConstants.ACTION_FRAME).putExtra("seller", SELLER);
        // recreate destroys the activity and rebuilds it from its saved state; FrameActivity
        // ignores that state, so fl_content must hold only the new-order page.
        FrameActivity frame = Robolectric.buildActivity(FrameActivity.class, intent).setup().recreate().get();
        idle();
        assertEquals(1, ((ViewGroup) frame.findViewById(R.id.fl_content)).getChildCount());
    }

    /** Starts the main screen as LoginActivity does after a good login. */
    static FrameActivity startFrame(String seller) {
        Intent intent = new Intent(CommonConstants.ACTION_FRAME);
        // A null seller leaves the extra out; the settings tests use this to make the screen fetch
        // the seller.
        if (seller != null) {
            intent.putExtra("seller", seller);
        }
        FrameActivity frame = launch(intent, FrameActivity.class);
        idle();
        return frame;
    }

    static void tab(FrameActivity frame, int index) {
        ((ViewGroup) frame.findViewById(R.id.ll_tabs)).getChildAt(index).performClick();
        idle();
    }

    /** The web view of the screen shown, or null when the shown screen is not a web screen. */
    static WebView shownWebView(FrameActivity frame) {
        ViewGroup content = frame.findViewById(R.id.fl_content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View screen = content.getChildAt(i);
            // hide sets a fragment's view to GONE, so the visible WebView belongs to the shown
            // screen.
            if (screen.getVisibility() == View.VISIBLE && screen instanceof WebView) {
                return (WebView) screen;
            }
        }
        return null;
    }

    static String shownUrl(FrameActivity frame) {
        return shadowOf(shownWebView(frame)).getLastLoadedUrl();
    }
}
