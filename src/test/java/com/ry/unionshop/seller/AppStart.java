package com.ry.unionshop.seller;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/**
 * Not a test: the README's start command. It starts the backend stand-in, then the manifest's
 * launcher activity under Robolectric, and prints the texts the first screen shows.
 */
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        Activity first = launch();
        System.out.println("Started " + first.getClass().getName() + ": " + first.getTitle());
        print(first.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            System.out.println("  " + view.getClass().getSimpleName() + " \"" + text.getText() + "\""
                    + (text.getHint() == null ? "" : " (" + text.getHint() + ")"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
