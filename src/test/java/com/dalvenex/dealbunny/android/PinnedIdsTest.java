/*
 * Checks that the resource numbers fixed by hand in com.special.ResideMenu.R agree with the app's
 * generated R, and that resources looked up under them resolve. The first test walks every nested
 * class of the hand-written R by reflection and finds the generated nested class with the same
 * simple name. It compares each field's int value and counts the fields. The second test inflates
 * the two menu layouts, checks the type of each view found by a pinned id, and then resolves
 * strings, a color, a dimension and drawables through pinned numbers.
 */
package com.dalvenex.dealbunny.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalvenex.dealbunny.android.utils.ImageViewRounded;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * The hand-written com.special.ResideMenu.R holds fixed numbers; public.xml must make the
 * generated R and the resource table give its names exactly those numbers.
 */
@RunWith(RobolectricTestRunner.class)
public class PinnedIdsTest {

    @Test
    public void generatedRGivesEveryPinnedNameItsNumber() throws Exception {
        int count = 0;
        for (Class<?> pinnedType : com.special.ResideMenu.R.class.getDeclaredClasses()) {
            // If the generated R has no nested class with this simple name, Class.forName throws
            // ClassNotFoundException and the test fails.
            Class<?> generatedType = Class.forName(R.class.getName() + "$" + pinnedType.getSimpleName());
            for (Field pinned : pinnedType.getDeclaredFields()) {
                String name = pinnedType.getSimpleName() + "." + pinned.getName();
                // The fields are static, so null is passed as the instance. getField throws
                // NoSuchFieldException when the generated class lacks the name. The assertion
                // message is the qualified name, for example "id.menu_login".
                assertEquals(name, pinned.getInt(null), generatedType.getField(pinned.getName()).getInt(null));
                count++;
            }
        }
        // The total over all nested classes must be exactly 113, so adding or removing a pinned
        // field without updating this number fails the test.
        assertEquals(113, count);
    }

    @Test
    public void residemenuInflatesAndResolvesThroughTheHandWrittenR() {
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout menu = new FrameLayout(context);
        // Passing a parent with the two-argument inflate attaches the inflated views under menu,
        // so findViewById on menu reaches all of them.
        LayoutInflater.from(context).inflate(com.special.ResideMenu.R.layout.residemenu, menu);

        ScrollView leftMenu = (ScrollView) menu.findViewById(com.special.ResideMenu.R.id.sv_left_menu);
        View items = leftMenu.findViewById(com.special.ResideMenu.R.id.layout_left_menu);
        assertTrue(items instanceof LinearLayout);
        assertTrue(menu.findViewById(com.special.ResideMenu.R.id.iv_shadow) instanceof ImageView);
        assertTrue(menu.findViewById(com.special.ResideMenu.R.id.iv_background) instanceof ImageView);
        // The header views NavigationMenu casts, found under the pinned numbers.
        assertTrue(menu.findViewById(com.special.ResideMenu.R.id.menu_login) instanceof Button);
        // These casts match what NavigationMenu does with these views; a different view type under
        // a pinned id would fail here rather than at runtime.
        assertTrue(menu.findViewById(com.special.ResideMenu.R.id.menu_logedin) instanceof RelativeLayout);
        assertTrue(menu.findViewById(com.special.ResideMenu.R.id.menu_avatar) instanceof ImageViewRounded);
        assertTrue(menu.findViewById(com.special.ResideMenu.R.id.menu_user_name) instanceof TextView);
        assertTrue(menu.findViewById(com.special.ResideMenu.R.id.menu_logo) != null);
        // Unlike the others, this lookup uses the app's generated R, so this id needs no pinned
        // number to be found.
        assertTrue(menu.findViewById(R.id.menu_user_credits) instanceof TextView);

        // With a null root the item layout is returned on its own, not attached to any parent.
        View item = LayoutInflater.from(context).inflate(com.special.ResideMenu.R.layout.residemenu_item, null);
        assertTrue(item.findViewById(com.special.ResideMenu.R.id.iv_icon) instanceof ImageView);
        assertTrue(item.findViewById(com.special.ResideMenu.R.id.tv_title) instanceof TextView);

        // Values and drawables resolve under the pinned numbers next to the library resources.
        assertEquals("Dealbunny", context.getString(com.special.ResideMenu.R.string.app_name));
        // The format string receives "12" as its argument and must produce the value followed by a
        // space and the euro sign.
        assertEquals("12 €", context.getString(com.special.ResideMenu.R.string.value_with_currency, "12"));
        // getColor returns an ARGB int, and 0xFFFFFFFF is fully opaque white.
        assertEquals(0xFFFFFFFF, context.getResources().getColor(com.special.ResideMenu.R.color.white));
        // Only a positive size is required, not a specific value.
        assertTrue(context.getResources().getDimension(com.special.ResideMenu.R.dimen.textMid) > 0);
        assertTrue(context.getResources().getDrawable(com.special.ResideMenu.R.drawable.shadow) != null);
        assertTrue(context.getResources().getDrawable(com.special.ResideMenu.R.drawable.bg_new) != null);
    }
}
