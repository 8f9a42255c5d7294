/*
 * Robolectric tests that check how AspectRatioImageView measures itself around a 200×100 drawable,
 * so its content keeps a 2:1 ratio. The view is measured against exact or unspecified specs, with
 * 16 pixels of padding on every side and the constraint attribute set. A second test checks that
 * the artwork view in the main layout takes only its configured share of an ancestor's height. The
 * helpers build a view, give it the drawable and measure it, and every assertion reads the
 * measured size back.
 */
package com.cysator.murottal.ibu.hamil.mp3.offline;

import static org.junit.Assert.assertArrayEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    /**
     * One set-up activity per test instance supplies the context, the attribute sets and the
     * layout inflater.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * The 200×100 intrinsic size is what fixes the 2:1 ratio behind every expected number; being
     * generic, the helper also accepts the typed result of findViewById.
     */
    private static <T extends ImageView> T withDrawable(T view) {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private AspectRatioImageView constrained(String constraint) {
        AspectRatioImageView view = withDrawable(new AspectRatioImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.constraint, constraint).build()));
        // The 32 pixels of padding per axis sit outside the ratio: 400 wide leaves 368 of content,
        // which gives 184 high plus 32, so 216.
        view.setPadding(16, 16, 16, 16);
        return view;
    }

    private static int[] measure(View view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        return new int[]{view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void aspectRatioImageViewKeepsTheDrawablesRatioWithinItsConstraints() {
        // With both constraints, width wins here because 216 fits inside the 300 offered.
        assertArrayEquals(new int[]{400, 216}, measure(constrained("width|height"), 400, 300));
        assertArrayEquals(new int[]{400, 216}, measure(constrained("width"), 400, 300));
        // Constrained by height only, 300 leaves 268 of content, which gives 536 wide plus 32, so
        // 568, wider than the 400 offered.
        assertArrayEquals(new int[]{568, 300}, measure(constrained("height"), 400, 300));
        View inList = constrained("width|height");
        // An unspecified height, as a scrolling list gives, still yields the width-derived 216.
        inList.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertArrayEquals(new int[]{400, 216}, new int[]{inList.getMeasuredWidth(), inList.getMeasuredHeight()});
    }

    @Test
    public void aspectRatioImageViewTakesOnlyItsShareOfTheConfiguredAncestor() {
        // The layout is inflated against a parent but not attached, so the layout params set next
        // decide its size.
        View main = activity.getLayoutInflater().inflate(R.layout.main, new FrameLayout(activity), false);
        main.setLayoutParams(new FrameLayout.LayoutParams(1080, 1000));
        // The drawable must be in place before measuring, because the artwork's 800 width is twice
        // the 400 height.
        View artwork = withDrawable(main.findViewById(R.id.artwork));
        measure(main, 1080, 1000);
        // heightRatio 0.4 of the ancestor leaves 400 of the 1000 pixels
        assertArrayEquals(new int[]{800, 400}, new int[]{artwork.getMeasuredWidth(), artwork.getMeasuredHeight()});
    }
}
