/*
 * Inflates the sample layout into a container, sometimes gives the image view a bitmap, measures
 * the container, and checks the size AspectRatioImageView settles on.
 */
package com.miritix.sfisoncwane;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private View inflateAndMeasure(Bitmap image) {
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout container = new FrameLayout(context);
        // Inflated with the container as parent, so layout params come from it, but it is attached
        // only on the next line.
        View frame = LayoutInflater.from(context).inflate(R.layout.aspect_ratio_example, container, false);
        container.addView(frame);
        AspectRatioImageView view = frame.findViewById(R.id.aspect_image);
        if (image != null) {
            view.setImageBitmap(image);
        }
        // AT_MOST 1000 caps the container at 1000×1000 px and otherwise leaves the layout's own
        // sizes in charge.
        int spec = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST);
        container.measure(spec, spec);
        return view;
    }

    @Test
    public void fitsTheDrawableInsideTheRatiosOfTheNamedAncestor() {
        // The 400x300 ancestor bounds the view to 0.5 of its width (200) and 0.25 of its height
        // (75); a 200x100 image fits inside that as 150x75.
        View view = inflateAndMeasure(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        assertEquals(150, view.getMeasuredWidth());
        assertEquals(75, view.getMeasuredHeight());
    }

    @Test
    public void withoutADrawableItTakesTheSpaceItIsGiven() {
        // With no drawable there is no ratio to fit, so the view is expected to take the full
        // 400×300 rather than the ratio bounds.
        View view = inflateAndMeasure(null);
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(300, view.getMeasuredHeight());
    }
}
