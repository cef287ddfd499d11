/*
 * Inflates the app's screen layouts, its options menu and the custom SlidingPanel view under the
 * app theme. It checks that every id the screens look up exists and has the view type the screens
 * cast it to. A layout edit that renames or retypes one of these views makes a test fail.
 */
package com.mivorio.dev898491.app1027826;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
    /**
     * Layouts and menus are inflated through the app theme, so theme attributes they refer to can
     * resolve.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    @Test
    public void screenLayoutsHoldTheViewsTheScreensLookUp() {
        // Inflated with no parent, so the layout root becomes the returned view.
        View main = LayoutInflater.from(context).inflate(R.layout.audio_main, null);
        assertTrue(main.findViewById(R.id.recycler) instanceof DetachingRecyclerView);
        assertTrue(main.findViewById(R.id.contentAdLayout) instanceof LinearLayout);
        // as the screens do: the stub keeps the controls' own id
        ViewStub stub = (ViewStub) main.findViewById(R.id.music_controls);
        stub.setInflatedId(View.NO_ID);
        stub.inflate();
        // After inflate the stub is removed from the hierarchy, so looking up the same id now
        // reaches the inflated controls instead of the stub.
        assertTrue(main.findViewById(R.id.music_controls) instanceof LinearLayout);
        // Each transport and mode control must be an ImageButton.
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            assertTrue(main.findViewById(id) instanceof ImageButton);
        }
        assertTrue(main.findViewById(R.id.seekbar) instanceof SeekBar);
        assertTrue(main.findViewById(R.id.time_total) instanceof TextView);

        View info = LayoutInflater.from(context).inflate(R.layout.audio_track_info, null);
        assertTrue(info.findViewById(R.id.scrollview) instanceof ScrollView);
        assertTrue(info.findViewById(R.id.shoutcast_text) instanceof TextView);
        // The list row layout is checked on its own because rows are inflated apart from the
        // screen.
        View row = LayoutInflater.from(context).inflate(R.layout.audio_list_row_audio589503, null);
        assertTrue(row.findViewById(R.id.title_text) instanceof TextView);
    }

    @Test
    public void optionsMenuHasModeSubmenusAndRefreshProgress() {
        // PopupMenu supplies a concrete Menu to inflate into; its anchor view is never attached to
        // a window.
        Menu menu = new PopupMenu(context, new View(context)).getMenu();
        new MenuInflater(context).inflate(R.menu.audio_list_options_menu, menu);
        // Only the sub-items are checked for being checkable; the submenus hold the on/off and
        // repeat choices.
        assertTrue(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_on).isCheckable());
        assertTrue(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_single).isCheckable());
        // The refresh item must carry a ProgressBar as its action view.
        assertTrue(menu.findItem(R.id.refresh).getActionView() instanceof ProgressBar);
    }

    @Test
    public void slidingPanelReadsItsDuration() {
        // The attribute set holds only duration="500". Reading the private field by reflection
        // shows the constructor parsed it into the int 500.
        SlidingPanel panel = new SlidingPanel(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "500").build());
        assertEquals(500, (int) ReflectionHelpers.getField(panel, "duration"));
    }
}
