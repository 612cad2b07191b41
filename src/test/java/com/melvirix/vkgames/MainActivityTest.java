package com.melvirix.vkgames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTestBase {

    @Test
    public void startShowsFeedTabsAndOwnPosts() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout tabs = (LinearLayout) activity.findViewById(R.id.tab_bar);
        assertEquals(4, tabs.getChildCount());
        assertEquals(activity.getString(R.string.app_name), ((TextView) tabs.getChildAt(0)).getText().toString());
        assertTrue(tabs.getChildAt(0).isSelected());

        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() > 2);
        // two header rows, the first page of posts with an ad, and the progress row
        assertEquals(2 + 15 + 1 + 1, list.getAdapter().getItemCount());
    }
}
