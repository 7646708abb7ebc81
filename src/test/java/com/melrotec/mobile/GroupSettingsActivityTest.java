/*
 * Exercises the group settings screen for the desktop's g-proj group: renaming, choosing the lead,
 * adding and removing members, deleting, and changing the working folder. Each test pairs Bridge.I
 * with a fresh StandInDesktop. The screen is opened either from the main list's long-press sheet
 * or directly with a groupId extra. The test waits for the members to load, then acts and reads
 * the saved group back through Bridge.I.
 */
package com.melrotec.mobile;

import static com.melrotec.mobile.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import desktop.StandInDesktop;

@RunWith(RobolectricTestRunner.class)
public class GroupSettingsActivityTest {
    private StandInDesktop desktop;

    @Before public void setUp() throws Exception { desktop = StandInDesktop.start(0, null); pair(desktop); }
    @After public void tearDown() { Bridge.I.stopEvents(); desktop.close(); }

    /** Job: 项目设置 from the long-press sheet renames the group and picks the lead; an empty name is refused. */
    @Test public void renameAndChooseLead() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("list", () -> texts(main).contains("网站项目"));
        // The true flag asks for a long press on the row, which brings up the sheet whose settings
        // row starts this screen.
        click(main.getWindow().getDecorView(), "网站项目", true);
        clickInDialog("项目设置");
        GroupSettingsActivity s = loaded(next(main, GroupSettingsActivity.class));
        EditText name = s.findViewById(R.id.name);
        // A name of one space is refused locally, so its toast can be checked without waiting.
        name.setText(" ");
        s.findViewById(R.id.save).performClick();
        assertEquals("项目名称不能为空", toast());
        name.setText("新名字");
        // The new name and the a-review lead are both stored by one save.
        click(s.findViewById(R.id.leads), "审阅助手", false);
        s.findViewById(R.id.save).performClick();
        waitFor("saved", () -> toast().equals("已保存"));
        assertEquals("新名字 a-review", group().getString("name") + " " + group().getString("lead"));
    }

    /** Job: add a usable agent that is not yet a member, then remove a member. */
    @Test public void addAndRemoveMember() throws Exception {
        GroupSettingsActivity s = loaded(open("g-proj"));
        s.findViewById(R.id.addMember).performClick();
        ListView items = ((AlertDialog) dialog()).getListView();
        // Only one agent is offered: current members and unusable agents are left out, which
        // leaves the writing agent.
        assertEquals(1, items.getAdapter().getCount());
        assertEquals("写作助手", items.getAdapter().getItem(0));
        shadowOf(items).performItemClick(0);
        View members = s.findViewById(R.id.members);
        waitFor("added", () -> texts(members).contains("写作助手"));
        // Child 1 of the member list is the a-review agent's row, and its remove button asks for
        // confirmation first.
        click(((ViewGroup) members).getChildAt(1), "移除", false);
        positive();
        waitFor("removed", () -> !texts(members).contains("审阅助手"));
        JSONArray m = group().getJSONArray("members");
        // Member order is kept after the removal: the code agent first, then the newly added
        // writing agent at the end.
        assertEquals("a-code a-write", m.getJSONObject(0).getString("id") + " " + m.getJSONObject(1).getString("id"));
    }

    /** Job: deleting the group returns to the main screen and the desktop drops it. */
    @Test public void deleteReturnsToMain() throws Exception {
        GroupSettingsActivity s = loaded(open("g-proj"));
        s.findViewById(R.id.delete).performClick();
        positive();
        waitFor("deleted", s::isFinishing);
        Intent next = shadowOf(s).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TOP brings back the existing main screen and clears the screens
        // above it, instead of stacking a new one over the deleted group's screens.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertFalse(Bridge.I.state().getJSONArray("groups").toString().contains("g-proj"));
    }

    /** Job: browse opens the picker at the current folder; the same folder is ignored, a confirmed new one is saved. */
    @Test public void browseChangesWorkingFolder() throws Exception {
        GroupSettingsActivity s = loaded(open("g-proj"));
        String cwd = group().getString("cwd");
        s.findViewById(R.id.browse).performClick();
        Intent pick = shadowOf(s).getNextStartedActivityForResult().intent;
        assertEquals(DirPickerActivity.class.getName(), pick.getComponent().getClassName());
        // The picker starts at the group's current folder.
        assertEquals(cwd, pick.getStringExtra("path"));
        // Returning the same folder must not raise the confirm dialog, because nothing changes.
        shadowOf(s).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("path", cwd));
        assertNull(ShadowDialog.getLatestDialog());
        // A different folder asks for confirmation. Only after the positive button is the field
        // updated, and only Save sends it, with a toast saying the sessions were rebuilt.
        shadowOf(s).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("path", "/srv/site"));
        positive();
        assertEquals("/srv/site", ((TextView) s.findViewById(R.id.cwd)).getText().toString());
        s.findViewById(R.id.save).performClick();
        waitFor("saved", () -> toast().equals("已切换工作目录并重建会话"));
        assertEquals("/srv/site", group().getString("cwd"));
    }

    private static GroupSettingsActivity open(String id) {
        return Robolectric.buildActivity(GroupSettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GroupSettingsActivity.class).putExtra("groupId", id)).setup().get();
    }

    /**
     * Waits until a member name appears, so later steps act on a loaded screen rather than an
     * empty one.
     */
    private static GroupSettingsActivity loaded(GroupSettingsActivity s) {
        waitFor("settings", () -> texts(s.findViewById(R.id.members)).contains("审阅助手"));
        return s;
    }

    private static JSONObject group() throws Exception {
        return Bridge.I.group("g-proj").getJSONObject("group");
    }

    private static void positive() {
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the button click before the result is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
