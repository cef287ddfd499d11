/*
 * Three Robolectric tests of the app's view helpers: Glide's decode format, which rows
 * SelectiveDividerItemDecoration leaves room for, and ColumnGridLayoutManager's span count across
 * a detach and reattach. Each test builds its own views and forces layout itself, either by
 * explicit measure and layout calls or by idling the main looper, so the rows and sizes it checks
 * exist before the assertions run.
 */
package com.mivorio.dev898491.app1027826;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ViewHelpersTest {

    @Test
    public void glideStartsWithTheManifestsConfiguration() {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // The field is read by name through ReflectionHelpers, so this test breaks if Glide
        // renames it.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
    }

    /**
     * Row holder that answers isVisible with a value fixed when it is created, so each row decides
     * on its own whether it shows a divider.
     */
    static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerVisible {
        final boolean visible;

        Holder(View view, boolean visible) {
            super(view);
            this.visible = visible;
        }

        @Override
        public boolean isVisible() {
            return visible;
        }
    }

    @Test
    public void dividerOffsetOnlyForRowsThatShowIt() {
        Application app = RuntimeEnvironment.getApplication();
        RecyclerView recycler = new RecyclerView(app);
        recycler.setLayoutManager(new LinearLayoutManager(app));
        recycler.setAdapter(new RecyclerView.Adapter<Holder>() {
            @Override
            public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
                // View type 1 means a visible divider, so rows 0, 1 and 3 get one.
                return new Holder(new TextView(app), viewType == 1);
            }

            @Override
            public void onBindViewHolder(Holder holder, int position) {
            }

            @Override
            public int getItemViewType(int position) {
                // Only position 2 has type 0, the one row created with its divider hidden.
                return position == 2 ? 0 : 1;
            }

            @Override
            public int getItemCount() {
                return 4;
            }
        });
        // No drawable is given and the decoration is never added to the RecyclerView;
        // getItemOffsets is called on it directly, with a null State.
        SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(app, null, LinearLayoutManager.VERTICAL);
        // Measuring and laying out at 400 by 800 creates the child views that getChildAt(1) and
        // getChildAt(2) read below.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 400, 800);
        Rect shown = new Rect();
        Rect hidden = new Rect();
        // Child 1 is a type-1 row and child 2 the type-0 row, so the first call should reserve
        // space and the second should not.
        decoration.getItemOffsets(shown, recycler.getChildAt(1), recycler, null);
        decoration.getItemOffsets(hidden, recycler.getChildAt(2), recycler, null);
        // Only the top edge is checked: greater than zero for the row with a divider, and zero for
        // the row without one.
        assertTrue(shown.top > 0);
        assertEquals(0, hidden.top);
    }

    @Test
    @Config(qualifiers = "w720dp-h1280dp-mdpi")
    public void gridKeepsItsColumnCountWhenAttachedAgain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout content = new FrameLayout(activity);
        activity.setContentView(content);
        RecyclerView recycler = new RecyclerView(activity);
        // The manager is given 2 columns, and the first assertion expects it to have scaled them
        // to 4 by the time it is attached.
        ColumnGridLayoutManager grid = new ColumnGridLayoutManager(activity, 2);
        recycler.setLayoutManager(grid);
        content.addView(recycler);
        shadowOf(Looper.getMainLooper()).idle();   // laid out 720 px wide: two columns of a 360 px screen become four
        assertEquals(4, grid.getSpanCount());

        // Removing and adding the view again detaches it from the window and reattaches it; the
        // count must stay 4 rather than being scaled a second time.
        content.removeView(recycler);
        content.addView(recycler);
        // Idling the main looper lets the reattach and the layout it triggers run before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, grid.getSpanCount());
    }
}
