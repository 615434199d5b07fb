// Stand-in for the Ionicons iconics typeface (not served): the icons the app names, drawn as placeholder
// glyphs of the app's own regular font.
package com.mikepenz.ionicons_typeface_library;

import android.content.Context;
import android.graphics.Typeface;

import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.iconics.typeface.ITypeface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class Ionicons implements ITypeface {

    private static final String FONT_FILE = "fonts/ProximaNova-Regular.otf";
    private static Typeface sTypeface;
    private static HashMap<String, Character> sChars;

    @Override
    public IIcon getIcon(String key) {
        return Icon.valueOf(key);
    }

    @Override
    public HashMap<String, Character> getCharacters() {
        if (sChars == null) {
            sChars = new HashMap<>();
            for (Icon icon : Icon.values()) {
                sChars.put(icon.name(), icon.character);
            }
        }
        return sChars;
    }

    @Override
    public String getMappingPrefix() {
        return "ion";
    }

    @Override
    public String getFontName() {
        return "Ionicons";
    }

    @Override
    public String getVersion() {
        // Fixed version string and empty author, URL and license fields, unlike the real
        // typeface's metadata.
        return "0";
    }

    @Override
    public int getIconCount() {
        return Icon.values().length;
    }

    @Override
    public Collection<String> getIcons() {
        return new ArrayList<>(getCharacters().keySet());
    }

    @Override
    public String getAuthor() {
        return "";
    }

    @Override
    public String getUrl() {
        return "";
    }

    @Override
    public String getDescription() {
        return "Placeholder glyphs";
    }

    @Override
    public String getLicense() {
        return "";
    }

    @Override
    public String getLicenseUrl() {
        return "";
    }

    @Override
    public Typeface getTypeface(Context context) {
        if (sTypeface == null) {
            // Loads the app's own regular font from assets, not the Ionicons icon font the real
            // library bundles.
            sTypeface = Typeface.createFromAsset(context.getAssets(), FONT_FILE);
        }
        return sTypeface;
    }

    /**
     * Only ten icons, each mapped to an ordinary character instead of a real Ionicons code point,
     * so they draw as placeholder glyphs.
     */
    public enum Icon implements IIcon {
        ion_plus('+'),
        ion_loop('\u27f3'),
        ion_edit('\u270e'),
        ion_android_delete('\u2716'),
        ion_ios_rainy_outline('\u2602'),
        ion_checkmark('\u2714'),
        ion_ios_clock_outline('\u25f7'),
        ion_waterdrop('\u25cf'),
        ion_alert_circled('!'),
        ion_ios_settings_strong('\u2699');

        private final char character;
        private static ITypeface sFont;

        Icon(char character) {
            this.character = character;
        }

        @Override
        public String getFormattedName() {
            return "{" + name() + "}";
        }

        @Override
        public String getName() {
            return name();
        }

        @Override
        public char getCharacter() {
            return character;
        }

        @Override
        public ITypeface getTypeface() {
            if (sFont == null) {
                sFont = new Ionicons();
            }
            return sFont;
        }
    }
}
