/*
 * Checks how DialogHelper's dialogs report clicks to a Callback: the positive button reports 1,
 * the negative 0, and an edit dialog also passes its typed text. Each test records the callback's
 * arguments in fields and asserts on them after the click. A plain confirm closes when clicked,
 * while one built with setDismissOnClick(false) stays open.
 */
package com.netease.gamebox.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;

import com.netease.gamebox.R;
import com.netease.gamebox.ui.BaseActivity3;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogHelperTest {

    private BaseActivity3 activity;
    /**
     * Starts at -1, so a callback that never ran can be told apart from a reported 0.
     */
    private int which = -1;
    private String input;
    private AlertDialog resultDialog;

    /**
     * The string given to the Callback constructor, "nick", shows up as the edit box's starting
     * text in editDialogPassesTheInputAndStaysOpen.
     */
    private final DialogHelper.Callback callback = new DialogHelper.Callback("nick") {
        @Override
        public void onResult(AlertDialog dialog, int w, String text) {
            resultDialog = dialog;
            which = w;
            input = text;
        }
    };

    @Before
    public void setUp() {
        // Each test gets a new, fully started activity to show its dialog on.
        activity = Robolectric.buildActivity(BaseActivity3.class).setup().get();
    }

    @Test
    public void positiveButtonReportsOne() {
        AlertDialog dialog = DialogHelper.showConfirm(activity, "msg", "确定", "取消", callback);
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.gamebox_dialog_positive).performClick();
        assertEquals(1, which);
        assertEquals(dialog, resultDialog);
        // A confirm has no edit box, so the text it reports is null.
        assertNull(input);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void negativeButtonReportsZero() {
        AlertDialog dialog = DialogHelper.showConfirm(activity, "msg", "确定", "取消", callback);
        dialog.findViewById(R.id.gamebox_dialog_negative).performClick();
        assertEquals(0, which);
    }

    @Test
    public void editDialogPassesTheInputAndStaysOpen() {
        AlertDialog dialog = DialogHelper.showFromBuilder(new DialogHelper.DialogBuilder(activity)
                .setTitle("title").setMessage("msg").setPositiveText("确定").setNegativeText("取消")
                .setShowEdit(true).setDismissOnClick(false).setCallback(callback));
        EditText edit = (EditText) dialog.findViewById(R.id.gamebox_dialog_edit);
        assertEquals("nick", edit.getText().toString());
        // Replaces the preset "nick", so the reported text proves the callback reads the box at
        // click time.
        edit.setText("new name");
        dialog.findViewById(R.id.gamebox_dialog_positive).performClick();
        assertEquals(1, which);
        assertEquals("new name", input);
        // Unlike the confirm above, setDismissOnClick(false) keeps the dialog showing after the
        // click.
        assertTrue(dialog.isShowing());
    }
}
