/*
 * Static helpers that each forward their arguments to one platform setter: a layer of a
 * LayerDrawable, the duplex mode of a PrintAttributes.Builder, and line spacing, line limit,
 * alignment, text direction, ellipsizing, font padding and hyphenation on a StaticLayout.Builder.
 * Nothing is stored, and the methods do not depend on one another or on call order.
 */
package androidx.print;

import android.graphics.drawable.LayerDrawable;
import android.print.PrintAttributes;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristic;
import android.text.TextUtils;

public abstract class a_2 {
    /**
     * Only layer index 1, the second layer, is touched, so the drawable must hold at least two
     * layers.
     */
    public static void j(LayerDrawable layerDrawable) {
        layerDrawable.setLayerGravity(1, 17);
    }

    /**
     * Like j, this acts only on layer index 1.
     */
    public static void k(LayerDrawable layerDrawable, int intrinsicWidth, int intrinsicHeight) {
        layerDrawable.setLayerSize(1, intrinsicWidth, intrinsicHeight);
    }

    public static void m(PrintAttributes.Builder builder, int duplexMode) {
        builder.setDuplexMode(duplexMode);
    }

    /**
     * Each line's height becomes its natural height times mult plus add; for example, mult 1.5 and
     * add 2 turn a 20-pixel line into 32 pixels.
     */
    public static void n(StaticLayout.Builder builder, float add, float mult) {
        builder.setLineSpacing(add, mult);
    }

    public static void o(StaticLayout.Builder builder, int maxLines) {
        builder.setMaxLines(maxLines);
    }

    public static void p(StaticLayout.Builder builder, Layout.Alignment alignment) {
        builder.setAlignment(alignment);
    }

    public static void q(StaticLayout.Builder builder, TextDirectionHeuristic textDirectionHeuristic) {
        builder.setTextDirection(textDirectionHeuristic);
    }

    public static void r(StaticLayout.Builder builder, TextUtils.TruncateAt ellipsize) {
        builder.setEllipsize(ellipsize);
    }

    public static void s(StaticLayout.Builder builder, boolean includePad) {
        builder.setIncludePad(includePad);
    }

    public static void u(StaticLayout.Builder builder, int hyphenationFrequency) {
        builder.setHyphenationFrequency(hyphenationFrequency);
    }
}
