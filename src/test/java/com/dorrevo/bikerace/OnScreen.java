package com.dorrevo.bikerace;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** What the screen shows: dialogs and views, looked up for tests. */
public final class OnScreen {
    private OnScreen() {
    }

    /** The last dialog of this type shown and still showing, or null. */
    public static <T extends Dialog> T dialog(Class<T> type) {
        T found = null;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(shown) && shown.isShowing()) {
                found = type.cast(shown);
            }
        }
        return found;
    }

    /** The view and every view below it with this id, in tree order. */
    public static List<View> withId(View view, int id) {
        List<View> found = new ArrayList<View>();
        if (view.getId() == id) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(withId(((ViewGroup) view).getChildAt(i), id));
            }
        }
        return found;
    }
}
