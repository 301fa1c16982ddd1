/*
 * Static helpers for the view-inspection API and ViewPager2: one builds an
 * uninitialized-property-map exception, one registers an int property named iconPadding and
 * returns the id the mapper assigns, and one saves styleable attribute data with zero passed as
 * both default style attribute and default style resource.
 */
package androidx.transition;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.inspector.InspectionCompanion;
import android.view.inspector.PropertyMapper;

import androidx.viewpager2.widget.ViewPager2;

public abstract class a_2 {
    public static InspectionCompanion.UninitializedPropertyMapException i() {
        return new InspectionCompanion.UninitializedPropertyMapException();
    }

    public static int c(PropertyMapper propertyMapper, int iconPaddingId) {
        return propertyMapper.mapInt("iconPadding", iconPaddingId);
    }

    public static void o(ViewPager2 viewPager2, Context context, int[] attrs, AttributeSet attrsSet, TypedArray ta) {
        viewPager2.saveAttributeDataForStyleable(context, attrs, attrsSet, ta, 0, 0);
    }
}
