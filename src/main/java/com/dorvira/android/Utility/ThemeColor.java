/*
 * Describes named gradient themes, each with a start color, an end color and a bubble style tag,
 * and provides a fixed catalogue of ten. The constructor splits the start color into red, green
 * and blue channels so that similarTo can measure how close another packed color is. Only the
 * start color is parsed; the end color and bubble tag are stored as given.
 */
package com.dorvira.android.Utility;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Iterator;

public class ThemeColor {
    private String bubble;
    private String endcolor;
    private String firstcolor;
    /**
     * Channels of firstcolor, each 0–255, fixed at construction and read by similarTo.
     */
    private int g;
    private int r;
    private int b;
    private String name;

    public ThemeColor(String name, String firstcolor, String endcolor, String bubble) {
        this.firstcolor = firstcolor;
        this.endcolor = endcolor;
        this.name = name;
        this.bubble = bubble;
        // Color.parseColor throws IllegalArgumentException for an unparseable string, so a bad
        // start color makes construction fail.
        int parseColor = Color.parseColor(firstcolor);
        // Shifting and masking extracts one byte per channel, so "#102030" gives r=16, g=32, b=48.
        this.r = (parseColor >> 16) & 255;
        this.g = (parseColor >> 8) & 255;
        this.b = (parseColor >> 0) & 255;
    }

    public String getFirstcolor() {
        return this.firstcolor;
    }

    public String getEndcolor() {
        return this.endcolor;
    }

    public String getName() {
        return this.name;
    }

    public String getBubble() {
        return this.bubble;
    }

    /**
     * Builds new instances in a fixed order on each call, so every caller gets its own array.
     */
    public static ThemeColor[] themeColors() {
        ArrayList<ThemeColor> arrayList = new ArrayList<>();
        arrayList.add(new ThemeColor("Midnight City", "#232526", "#414345", "type1"));
        arrayList.add(new ThemeColor("Noon to Dusk", "#ff6e7f", "#bfe9ff", "type2"));
        arrayList.add(new ThemeColor("YouTube", "#e52d27", "#b31217", "type3"));
        arrayList.add(new ThemeColor("CoolBrown", "#603813", "#b29f94", "type4"));
        arrayList.add(new ThemeColor("Harmonic Energy", "#16A085", "#F4D03F", "type5"));
        arrayList.add(new ThemeColor("Playing with Reds", "#D31027", "#EA384D", "type6"));
        arrayList.add(new ThemeColor("Sunny Days", "#EDE574", "#E1F5C4", "type7"));
        arrayList.add(new ThemeColor("Green Beach", "#02AAB0", "#00CDAC", "type8"));
        arrayList.add(new ThemeColor("Intuitive Purple", "#DA22FF", "#9733EE", "type9"));
        arrayList.add(new ThemeColor("Emerald Water", "#348F50", "#56B4D3", "type10"));
        return arrayList.toArray(new ThemeColor[arrayList.size()]);
    }

    // Always returns 0; the checked list is empty
    public int ColorList(int i) {
        ArrayList arrayList = new ArrayList();
        Iterator it = arrayList.iterator();
        loop0:
        while (true) {
            while (true) {
                if (!it.hasNext()) {
                    break loop0;
                } else if (similarTo(((Integer) it.next()).intValue())) {
                }
            }
        }
        return 0;
    }

    // True when the color's squared RGB distance to the first color is below 5000
    public boolean similarTo(int color) {
        // Masking drops the alpha byte, so only RGB counts.
        int red = (color >> 16) & 255;
        int green = (color >> 8) & 255;
        int blue = (color >> 0) & 255;
        // With first color #102030 and a color of 0x1A2A3A, each channel differs by 10, giving
        // 100+100+100 = 300, which is under the limit, so the result is true.
        return ((red - this.r) * (red - this.r)) + ((green - this.g) * (green - this.g)) + ((blue - this.b) * (blue - this.b)) < 5.0E+3d;
    }
}
