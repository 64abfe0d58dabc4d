/*
 * Robolectric tests of the app-wide pieces: the application object, the about screen's texts and
 * hidden views, AspectRatioImageView measuring, and an empty preferences fragment. The about
 * activity serves as context for the view and fragment tests. imageView builds each view from an
 * attribute set and a 200x100 drawable, and exactly turns sizes into EXACTLY measure specs.
 */
package com.fennorex.anachidhamasiya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void applicationStartsAndKeepsItsContext() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The private static appContext field is read by reflection to show that the application
        // stored itself.
        assertTrue(app instanceof AndromoApplication);
        Field appContext = AndromoApplication.class.getDeclaredField("appContext");
        appContext.setAccessible(true);
        assertSame(app, appContext.get(null));
    }

    @Test
    public void aboutScreenShowsCreditsAndHidesTheRest() {
        Activity about = Robolectric.setupActivity(AndromoAboutActivity.class);
        Toolbar toolbar = about.findViewById(R.id.toolbar);
        assertEquals("About Audio Player", toolbar.getTitle().toString());
        assertEquals("Version 1.0", text(about, R.id.app_version));
        assertEquals("Developed by Example Studio", text(about, R.id.app_developer));
        assertEquals(View.VISIBLE, about.findViewById(R.id.app_developer).getVisibility());
        assertEquals("Build 5.0.5/403", text(about, R.id.build_version));
        assertEquals("Copyright 2017", text(about, R.id.copyright));
        assertEquals(View.VISIBLE, about.findViewById(R.id.about_separator).getVisibility());
        // None of these optional about-screen parts are shown.
        for (int id : new int[] {R.id.analytics_notice, R.id.about_andromo, R.id.andromo_logo, R.id.andromo_banner, R.id.custom_text}) {
            assertEquals(View.GONE, about.findViewById(id).getVisibility());
        }
    }

    @Test
    public void aspectRatioImageViewFollowsTheDrawable() {
        // The activity only supplies the context and resources for the views.
        Activity activity = Robolectric.setupActivity(AndromoAboutActivity.class);
        // mode: {width spec, height spec} -> {measured width, measured height}; drawable 200x100
        int[][] cases = {
                {0, 300, 400, 300, 400},
                {1, 300, 400, 300, 150},
                {2, 300, 400, 800, 400},
                {3, 300, 400, 300, 150},
        };
        for (int[] c : cases) {
            // Ratio 1 and no ratioParent, so no cap applies and the drawable's 2:1 shape alone
            // decides the adjusted side.
            AspectRatioImageView view = imageView(activity, c[0], -1, 1f);
            // Mode 1 trace: the width stays at 300 and the height becomes 300 * 100 / 200 = 150;
            // mode 2 keeps 400 high and gives 400 * 200 / 100 = 800 wide.
            view.measure(exactly(c[1]), exactly(c[2]));
            assertEquals("mode " + c[0], c[3], view.getMeasuredWidth());
            assertEquals("mode " + c[0], c[4], view.getMeasuredHeight());
        }
    }

    @Test
    public void aspectRatioImageViewCapsAtItsRatioParent() {
        Activity activity = Robolectric.setupActivity(AndromoAboutActivity.class);
        FrameLayout parent = new FrameLayout(activity);
        // Giving the parent the id named by ratioParent makes it the ancestor that the capped view
        // measures against.
        parent.setId(R.id.toolbar);
        parent.setLayoutParams(new ViewGroup.LayoutParams(200, 200));
        // Mode 1 adjusts the height from the width, with the width limited to half of the parent's
        // 200.
        AspectRatioImageView capped = imageView(activity, 1, R.id.toolbar, 0.5f);
        parent.addView(capped);
        capped.measure(exactly(300), exactly(400));
        // the width is capped at 200 * 0.5 = 100, so the height follows that: 50
        assertEquals(50, capped.getMeasuredHeight());

        // An id that no ancestor has: the walk reaches the window's root and no cap applies.
        AspectRatioImageView uncapped = imageView(activity, 1, R.id.copyright, 0.5f);
        // Attaching the view to a window gives the ancestor walk a root at which it stops.
        activity.setContentView(uncapped);
        uncapped.measure(exactly(300), exactly(400));
        // Uncapped, the width stays 300, so the height is 300 * 100 / 200 = 150.
        assertEquals(150, uncapped.getMeasuredHeight());
    }

    @Test
    public void preferencesFragmentAttachesWithNoEntries() {
        AppCompatActivity activity = Robolectric.setupActivity(AndromoAboutActivity.class);
        AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertTrue(fragment.isAdded());
        // The fragment loads no preferences, so it has no screen at all.
        assertNull(fragment.getPreferenceScreen());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    private static AspectRatioImageView imageView(Context context, int mode, int parentId, float ratio) {
        // ratioParentX is always set; ratioAdjust and ratioParent only when the case asks for
        // them.
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ratioParentX, String.valueOf(ratio));
        if (mode != 0) {
            // Mode indexes the flag names, so mode 3 gives "width|height"; mode 0 leaves the
            // attribute out.
            attrs.addAttribute(R.attr.ratioAdjust, new String[] {"", "width", "height", "width|height"}[mode]);
        }
        if (parentId != -1) {
            // The parent id is passed as an "@id/" reference built from its resource entry name.
            attrs.addAttribute(R.attr.ratioParent, "@id/" + context.getResources().getResourceEntryName(parentId));
        }
        AttributeSet set = attrs.build();
        AspectRatioImageView view = new AspectRatioImageView(context, set);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        // A 200x100 intrinsic size gives the drawable a 2:1 shape, the ratio every case above is
        // worked from.
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }
}
