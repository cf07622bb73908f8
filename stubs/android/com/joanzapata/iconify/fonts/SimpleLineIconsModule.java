/*
 * Stand-in for Iconify's SimpleLineIcons module, which no registry serves. Its font is a copy of a font this
 * machine has (the meteocons one), under the module's file name; it names no icons.
 */
package com.joanzapata.iconify.fonts;

import com.joanzapata.iconify.Icon;
import com.joanzapata.iconify.IconFontDescriptor;

public class SimpleLineIconsModule implements IconFontDescriptor {

    @Override
    public String ttfFileName() {
        return "iconify/android-iconify-simplelineicons.ttf";
    }

    @Override
    public Icon[] characters() {
        return new Icon[0];
    }
}
