/*
 * Measures an AspectRatioImageView holding a 200x100 drawable inside FrameLayouts, with the root
 * given an exact 300x300 spec, and checks the fitted size. The cases are: plain fitting, padding,
 * an ancestor found by parentId whose layout size is scaled by the width and height ratios, and a
 * parentId that no ancestor has. The measure helper builds, fills and attaches the view and
 * measures the root; each test then reads the measured sizes.
 */
package com.mivorio.dev622020.app1024791;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * AspectRatioImageView built from the app's styleable attributes, measured inside parents.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * Robolectric's application context, used to build every view in these tests.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** A view fitting both ways with a 200x100 drawable, inside parent, measured from root. */
    private AspectRatioImageView measure(AttributeSet attrs, FrameLayout root, FrameLayout parent) {
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        GradientDrawable d = new GradientDrawable();
        // A 2:1 drawable; setSize gives the GradientDrawable its intrinsic width and height.
        d.setSize(200, 100);
        view.setImageDrawable(d);
        // WRAP_CONTENT leaves the size to the view's own fitting, not to the parent.
        parent.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The root is measured rather than the view, so each parent hands its spec down to the
        // view as in a real layout pass.
        root.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        return view;
    }

    @Test
    public void fitsTheDrawableAspectRatioInTheSpaceGiven() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, "width|height").build();
        FrameLayout parent = new FrameLayout(context);
        AspectRatioImageView view = measure(attrs, parent, parent);
        // A 300-pixel-wide space and a 2:1 drawable give 300 by 150.
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());

        // padding is taken off the space and added back around the fitted drawable
        view.setPadding(10, 10, 10, 10);
        // With 10 pixels of padding on each side, 280 by 280 is left. 280 wide at 2:1 is 140 high,
        // and adding the padding back gives 300 by 160.
        parent.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(160, view.getMeasuredHeight());
    }

    @Test
    public void anAncestorWithRatiosLimitsTheSpace() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, "width|height")
                .addAttribute(R.attr.parentId, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.125")
                .build();
        // the ancestor is 400x400 by its layout, so the view gets at most 200x50 of it
        FrameLayout ancestor = new FrameLayout(context);
        // Matches the parentId "@android:id/content" so the view finds this ancestor.
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout parent = new FrameLayout(context);
        ancestor.addView(parent);
        AspectRatioImageView view = measure(attrs, ancestor, parent);
        // 400 x 0.5 = 200 and 400 x 0.125 = 50. Fitting 2:1 into 200 by 50 is bound by the height,
        // which gives 100 by 50.
        assertEquals(100, view.getMeasuredWidth());
        assertEquals(50, view.getMeasuredHeight());
    }

    @Test
    public void anAncestorIdMissingFromTheWindowLeavesTheSpace() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, "width|height")
                .addAttribute(R.attr.parentId, "@android:id/text1")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build();
        // the walk reaches the window's root, whose parent is not a view
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(context);
        activity.setContentView(parent);
        // The decor view is measured as root; no ancestor has text1, so the result equals the case
        // without an ancestor.
        AspectRatioImageView view = measure(attrs, (FrameLayout) activity.getWindow().getDecorView(), parent);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }
}
