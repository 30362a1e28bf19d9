package com.lorvonix.martin;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	/** A view showing a 200x100 picture. */
	private static AspectRatioImageView view(String fit, String widthRatio, String heightRatio) {
		AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fit, fit);
		if (widthRatio != null) {
			attrs.addAttribute(R.attr.parentId, "@id/scrollview").addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.heightRatio, heightRatio);
		}
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
		ShapeDrawable picture = new ShapeDrawable();
		picture.setIntrinsicWidth(200);
		picture.setIntrinsicHeight(100);
		view.setImageDrawable(picture);
		return view;
	}

	private static String measure(AspectRatioImageView view, int widthSpec, int heightSpec) {
		view.measure(widthSpec, heightSpec);
		return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
	}

	@Test
	public void sizesItselfFromThePictureWithinItsSpaceAndItsAncestor() {
		int exactly300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
		int atMost1000 = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);
		int atMost400 = MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST);
		assertEquals("300x150", measure(view("width", null, null), exactly300, atMost1000));
		assertEquals("600x300", measure(view("height", null, null), atMost1000, exactly300));
		assertEquals("400x200", measure(view("width|height", null, null), atMost400, atMost400));
		// Padding is kept out of the picture's space and added back around it.
		AspectRatioImageView padded = view("width|height", null, null);
		padded.setPadding(10, 10, 10, 10);
		assertEquals("400x210", measure(padded, atMost400, atMost400));

		// A half by a tenth of a 600x1000 ancestor, two levels up, limits a 1000x1000 space to 300x100.
		AspectRatioImageView limited = view("width|height", "0.5", "0.1");
		FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
		ancestor.setId(R.id.scrollview);
		ancestor.setLayoutParams(new LayoutParams(600, 1000));
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		ancestor.addView(parent);
		parent.addView(limited);
		assertEquals("200x100", measure(limited, atMost1000, atMost1000));

		// In a scroll view an unspecified height of 0 sets no bound, though the ancestor may.
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		assertEquals("300x150", measure(view("width|height", null, null), exactly300, unspecified));
		assertEquals("200x100", measure(limited, exactly300, unspecified));

		// An ancestor id that is not among the view's ancestors leaves its space as it is.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AspectRatioImageView lost = view("width|height", "0.5", "0.1");
		activity.setContentView(lost);
		assertEquals("400x200", measure(lost, atMost400, atMost400));
	}
}
