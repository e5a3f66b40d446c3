/*
 * Holds four fixed, read-only effect lists that are built once in the static initializer, and
 * hands one out by style number through effectsForStyle. Every list starts with the shared NONE
 * instance, so index 0 of whichever list a caller receives is the no-effect entry. Each list is
 * wrapped as unmodifiable, so callers cannot add, remove or reorder entries. Positions in one list
 * have no relation to positions in another.
 */
package to.pho.visagelab.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import to.pho.visagelab.R;

public class EffectCatalog {

    /**
     * Shared no-effect entry, using the same resource for name and short name, and not pro.
     * Effect.isNone matches against its nameRes, so any Effect built with that name resource
     * counts as none.
     */
    public static final Effect NONE = new Effect(R.drawable.none, R.string.none, R.string.none, false);

    /**
     * Each list is assigned exactly once in the static block below; the final modifier makes the
     * compiler enforce that.
     */
    private static final List<Effect> classicEffects;
    private static final List<Effect> lilacEffects;
    private static final List<Effect> lightHazeEffects;
    private static final List<Effect> retroEffects;

    static {
        // One scratch list is filled per style and then wrapped. tmp is rebound to a fresh
        // ArrayList before each new style, so a wrapped list never shares its backing list with
        // the next one being filled.
        List<Effect> tmp = new ArrayList<>();
        // Puts NONE at index 0, the same position ResultState starts from with NONE as its effect.
        tmp.add(NONE);
        tmp.add(new Effect(R.drawable.old_photo, R.string.server_old_photo, R.string.short_old_photo, false));
        tmp.add(new Effect(R.drawable.vintage_card, R.string.server_vintage_card, R.string.short_vintage_card, false));
        // The last constructor argument is the pro flag; pro and non-pro entries are interleaved,
        // so an entry's position says nothing about its flag.
        tmp.add(new Effect(R.drawable.retro_film, R.string.server_retro_film, R.string.short_retro_film, true));
        tmp.add(new Effect(R.drawable.old_style_bw, R.string.server_old_style_bw, R.string.short_old_style_bw, false));
        tmp.add(new Effect(R.drawable.soft_lilac, R.string.server_soft_lilac, R.string.short_soft_lilac, true));
        tmp.add(new Effect(R.drawable.sweet_caramel, R.string.server_sweet_caramel, R.string.short_sweet_caramel, false));
        tmp.add(new Effect(R.drawable.dramatic_bronze, R.string.server_drama_bronze, R.string.short_drama_bronze, true));
        tmp.add(new Effect(R.drawable.triptych_effect, R.string.server_triptych_effect, R.string.short_triptych_effect, true));
        tmp.add(new Effect(R.drawable.glamour_effect, R.string.server_glamour, R.string.short_glamour, true));
        tmp.add(new Effect(R.drawable.dave_hill, R.string.server_dave_hill, R.string.short_dave_hill, false));
        tmp.add(new Effect(R.drawable.pen_and_ink, R.string.server_pen_and_ink, R.string.short_pen_and_ink, false));
        tmp.add(new Effect(R.drawable.squares_abstract_art, R.string.server_squares_abstract_art, R.string.short_squares_abstract_art, true));
        tmp.add(new Effect(R.drawable.snow_effect, R.string.server_snow_effect, R.string.short_snow_effect, false));
        tmp.add(new Effect(R.drawable.rainbow_sketch, R.string.server_rainbow_sketch, R.string.short_rainbow_sketch, false));
        tmp.add(new Effect(R.drawable.lilac_haze_filter, R.string.server_lilac_haze_filter, R.string.short_lilac_haze_filter, true));
        tmp.add(new Effect(R.drawable.rain_effect, R.string.server_rain_effect, R.string.short_rain_effect, false));
        tmp.add(new Effect(R.drawable.color_pencil_drawing, R.string.server_color_pencil_drawing, R.string.short_color_pencil_drawing, false));
        tmp.add(new Effect(R.drawable.rainbow_photo_effect, R.string.server_rainbow_photo_effect, R.string.short_rainbow_photo_effect, true));
        tmp.add(new Effect(R.drawable.steamed_mirror_effect, R.string.server_steamed_mirror_effect, R.string.short_steamed_mirror_effect, true));
        tmp.add(new Effect(R.drawable.blue_glow_effect, R.string.server_blue_glow_effect, R.string.short_blue_glow_effect, false));
        tmp.add(new Effect(R.drawable.grunge_photo_effect, R.string.server_grunge_photo_effect, R.string.short_grunge_photo_effect, true));
        tmp.add(new Effect(R.drawable.words_of_love_photo_effect, R.string.server_words_of_love_photo_effect, R.string.short_words_of_love_photo_effect, false));
        tmp.add(new Effect(R.drawable.sun_rays_effect, R.string.server_sun_rays_effect, R.string.short_sun_rays_effect, true));
        // Classic list: NONE plus 23 effects, 24 entries at indexes 0 to 23. The unmodifiable view
        // throws UnsupportedOperationException on any attempt to change it.
        classicEffects = Collections.unmodifiableList(tmp);
        tmp = new ArrayList<>();
        // Every list holds the same NONE instance, not a copy of it.
        tmp.add(NONE);
        // Lilac entries follow NONE in this fixed order, which becomes the index order callers
        // see.
        tmp.add(new Effect(R.drawable.b_lilac_dreams, R.string.server_lilac_dreams, R.string.short_lilac_dreams, false));
        tmp.add(new Effect(R.drawable.b_dreams_of_love, R.string.server_dreams_of_love, R.string.short_dreams_of_love, false));
        tmp.add(new Effect(R.drawable.b_sunny_field, R.string.server_sunny_field, R.string.short_sunny_field, true));
        tmp.add(new Effect(R.drawable.b_tropical_butterflies, R.string.server_tropical_butterflies, R.string.short_tropical_butterflies, true));
        tmp.add(new Effect(R.drawable.b_light_bokeh, R.string.server_light_bokeh, R.string.short_light_bokeh, false));
        tmp.add(new Effect(R.drawable.b_xmas_bokeh, R.string.server_xmas_bokeh, R.string.short_xmas_bokeh, true));
        tmp.add(new Effect(R.drawable.b_in_the_wave, R.string.server_in_the_wave, R.string.short_in_the_wave, false));
        tmp.add(new Effect(R.drawable.b_winter_scenery, R.string.server_winter_scenery, R.string.short_winter_scenery, true));
        tmp.add(new Effect(R.drawable.b_frozen_window, R.string.server_frozen_window, R.string.short_frozen_window, false));
        tmp.add(new Effect(R.drawable.b_flower_dream, R.string.server_flower_dream, R.string.short_flower_dream, true));
        tmp.add(new Effect(R.drawable.b_old_street_frame, R.string.server_old_street_frame, R.string.short_old_street_frame, false));
        tmp.add(new Effect(R.drawable.b_old_cityscape, R.string.server_old_cityscape, R.string.short_old_cityscape, true));
        tmp.add(new Effect(R.drawable.b_dreamlike_scenery, R.string.server_dreamlike_scenery, R.string.short_dreamlike_scenery, true));
        tmp.add(new Effect(R.drawable.b_industrial, R.string.server_industrial, R.string.short_industrial, false));
        tmp.add(new Effect(R.drawable.b_stylish_snakeskin, R.string.server_stylish_snakeskin, R.string.short_stylish_snakeskin, false));
        tmp.add(new Effect(R.drawable.b_maple_leaves, R.string.server_maple_leaves, R.string.short_maple_leaves, true));
        tmp.add(new Effect(R.drawable.b_moscow_attractions, R.string.server_moscow_attractions, R.string.short_moscow_attractions, true));
        tmp.add(new Effect(R.drawable.b_festive_balloons, R.string.server_festive_balloons, R.string.short_festive_balloons, false));
        tmp.add(new Effect(R.drawable.b_fire_flames_effect, R.string.server_fire_flames_effect, R.string.short_fire_flames_effect, true));
        // Lilac list: NONE plus 19 effects, 20 entries.
        lilacEffects = Collections.unmodifiableList(tmp);
        tmp = new ArrayList<>();
        tmp.add(NONE);
        tmp.add(new Effect(R.drawable.lh_rainbow_rays, R.string.server_rainbow_rays, R.string.short_rainbow_rays, false));
        tmp.add(new Effect(R.drawable.lh_mystery, R.string.server_mysterious_rays, R.string.short_mysterious_rays, false));
        tmp.add(new Effect(R.drawable.lh_floodlights, R.string.server_floodlights, R.string.short_floodlights, true));
        tmp.add(new Effect(R.drawable.lh_dawn_light, R.string.server_dawn_light, R.string.short_dawn_light, true));
        tmp.add(new Effect(R.drawable.lh_evening_light, R.string.server_evening_light, R.string.short_evening_light, false));
        tmp.add(new Effect(R.drawable.lh_idillic_view, R.string.server_romantic_landscape, R.string.short_romantic_landscape, true));
        tmp.add(new Effect(R.drawable.lh_moon_light, R.string.server_moon_night, R.string.short_moon_night, false));
        // Light haze list: NONE plus 7 effects, 8 entries, the shortest of the four.
        lightHazeEffects = Collections.unmodifiableList(tmp);
        tmp = new ArrayList<>();
        tmp.add(NONE);
        tmp.add(new Effect(R.drawable.c_dreamy_retro, R.string.server_dreamy_retro, R.string.short_dreamy_retro, false));
        tmp.add(new Effect(R.drawable.c_sunny_retro, R.string.server_sunny_retro, R.string.short_sunny_retro, false));
        tmp.add(new Effect(R.drawable.c_retro_sepia, R.string.server_retro_sepia, R.string.short_retro_sepia, true));
        // This entry uses the same soft lilac resources as an entry in the classic list, as a
        // separate Effect object with equal values; both are pro.
        tmp.add(new Effect(R.drawable.soft_lilac, R.string.server_soft_lilac, R.string.short_soft_lilac, true));
        tmp.add(new Effect(R.drawable.c_caramel_haze, R.string.server_caramel_haze, R.string.short_caramel_haze, false));
        tmp.add(new Effect(R.drawable.c_bronze_sepia, R.string.server_bronze_sepia, R.string.short_bronze_sepia, false));
        tmp.add(new Effect(R.drawable.c_fantasy_blue, R.string.server_fantasy_blue, R.string.short_fantasy_blue, true));
        tmp.add(new Effect(R.drawable.c_poster_lock, R.string.server_poster_look, R.string.short_poster_look, false));
        tmp.add(new Effect(R.drawable.c_drama_lock, R.string.server_dramatic_look, R.string.short_dramatic_look, false));
        tmp.add(new Effect(R.drawable.c_hot_sunset, R.string.server_hot_sunset, R.string.short_hot_sunset, true));
        tmp.add(new Effect(R.drawable.c_hdr, R.string.server_hdr, R.string.short_hdr, true));
        tmp.add(new Effect(R.drawable.c_drama_retro, R.string.server_dramatic_retro, R.string.short_dramatic_retro, false));
        tmp.add(new Effect(R.drawable.c_vintage_sepia_effect, R.string.server_vintage_sepia_effect, R.string.short_vintage_sepia_effect, false));
        tmp.add(new Effect(R.drawable.c_soft_pink_blue_light, R.string.server_soft_pink_blue_light, R.string.short_soft_pink_blue_light, false));
        // Retro list: NONE plus 14 effects, 15 entries.
        retroEffects = Collections.unmodifiableList(tmp);
    }

    /**
     * Returns the shared list object itself, not a copy, so every call for the same style yields
     * the same instance. Styles run from 0 to 3: for example, style 2 yields the light haze list
     * of 8 entries, while style 4 or -1 falls to the default branch.
     */
    public static List<Effect> effectsForStyle(int style) {
        final List<Effect> styleEffects;
        switch (style) {
            // Style 0 maps to the classic list of 24 entries.
            case 0:
                styleEffects = classicEffects;
                break;

            // Style 1 maps to the lilac list of 20 entries.
            case 1:
                styleEffects = lilacEffects;
                break;

            // Style 2 maps to the light haze list of 8 entries.
            case 2:
                styleEffects = lightHazeEffects;
                break;

            // Style 3 maps to the retro list of 15 entries.
            case 3:
                styleEffects = retroEffects;
                break;

            default:
                // Any style outside 0 to 3 fails here instead of returning null, so the result
                // never needs a null check.
                throw new IllegalArgumentException("style: " + style);
        }
        return styleEffects;
    }
}
