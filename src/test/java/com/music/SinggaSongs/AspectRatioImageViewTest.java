/*
 * Checks how AspectRatioImageView measures itself for attribute sets built at runtime, using a
 * drawable whose intrinsic size is 200x100, so its ratio is 2:1. The adjust attribute chooses
 * which side follows that ratio from the other. With both sides adjusted, an ancestorId and a
 * widthRatio together cap the size, while either one alone leaves it unchanged. measure places the
 * view in a fresh 400x400 ancestor set as the activity's content, then answers the measured size
 * as "WxH".
 */
package com.music.SinggaSongs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /** Measures a view made from its attributes, with a 200x100 drawable, in a 400x400 ancestor on the activity's window. */
    private String measure(AttributeSetBuilder attrs, int widthSpec, int heightSpec) {
        FrameLayout ancestor = new FrameLayout(activity);
        // The id and the 400x400 size let an ancestorId of "@android:id/content" find this layout
        // and measure against it.
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        ancestor.addView(view);
        activity.setContentView(ancestor, ancestor.getLayoutParams());
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void heightFollowsTheDrawablesRatio() {
        AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "height");
        // The width is exactly 300 and the height is unspecified, so the height follows the ratio:
        // 300 * 100 / 200 = 150.
        assertEquals("300x150", measure(attrs, exactly(300), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)));
    }

    @Test
    public void widthFollowsTheDrawablesRatio() {
        AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width");
        // Only the width is adjusted here, so the exact height of 120 gives 120 * 200 / 100 = 240,
        // even though 400 was offered for the width.
        assertEquals("240x120", measure(attrs, exactly(400), exactly(120)));
    }

    @Test
    public void ancestorLimitsTheSizeOnlyWithARatio() {
        AttributeSetBuilder limited = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "height|width")
                .addAttribute(R.attr.ancestorId, "@android:id/content").addAttribute(R.attr.widthRatio, "0.5");
        // Half of the 400-wide ancestor is 200, and the 2:1 ratio then gives 100, which matches
        // the expected 200x100 rather than the 300 offered.
        assertEquals("200x100", measure(limited, exactly(300), exactly(300)));
        AttributeSetBuilder noRatio = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "height|width")
                .addAttribute(R.attr.ancestorId, "@android:id/content");
        assertEquals("300x150", measure(noRatio, exactly(300), exactly(300)));
        AttributeSetBuilder noSuchAncestor = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "height|width")
                .addAttribute(R.attr.ancestorId, "@android:id/list").addAttribute(R.attr.widthRatio, "0.5");
        // No view has the list id, so no cap applies and the size stays as without an ancestor.
        assertEquals("300x150", measure(noSuchAncestor, exactly(300), exactly(300)));
    }
}
