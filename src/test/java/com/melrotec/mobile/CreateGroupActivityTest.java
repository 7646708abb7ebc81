/*
 * Exercises group creation and the folder picker against a StandInDesktop that TestSupport.pair
 * links to Bridge.I before each test. Tests type into fields and click rows by their text. Picker
 * answers are delivered with shadowOf(...).receiveResult, and the created group is then read back
 * from the desktop through Bridge.I. The picker tests browse a real temporary folder, so the
 * listing can be checked against folders the test made itself.
 */
package com.melrotec.mobile;

import static com.melrotec.mobile.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import desktop.StandInDesktop;

@RunWith(RobolectricTestRunner.class)
public class CreateGroupActivityTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private StandInDesktop desktop;

    /**
     * Every test begins with Bridge.I paired to this desktop, so requests made from the screens
     * and from the test reach the same state.
     */
    @Before public void setUp() throws Exception { desktop = StandInDesktop.start(0, null); pair(desktop); }
    @After public void tearDown() { Bridge.I.stopEvents(); desktop.close(); }

    /** Job: + creates a group with a picked folder and chosen members and lead, opens its chat, and the list shows it. */
    @Test public void createFromPlusButton() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.add).performClick();
        // agents() waits until the agent rows have loaded; the broken legacy agent must not be
        // offered for selection.
        CreateGroupActivity c = agents(next(main, CreateGroupActivity.class));
        assertFalse(texts(c).contains("旧版助手"));
        ((EditText) c.findViewById(R.id.name)).setText("新项目");
        c.findViewById(R.id.choose).performClick();
        // The folder button starts DirPickerActivity for a result; receiveResult hands back its
        // answer directly, with /srv/new in the path extra.
        Intent pick = shadowOf(c).getNextStartedActivityForResult().intent;
        assertEquals(DirPickerActivity.class.getName(), pick.getComponent().getClassName());
        shadowOf(c).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("path", "/srv/new"));
        // Two agents are picked and the lead button is pressed, so the group checked below must
        // have two members and lead a-review.
        click(c, "代码助手");
        click(c, "审阅助手");
        click(c, "设为负责人");
        c.findViewById(R.id.create).performClick();
        waitFor("created", c::isFinishing);
        Intent chat = shadowOf(c).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        JSONObject g = Bridge.I.group(chat.getStringExtra("groupId")).getJSONObject("group");
        // Name, folder, lead and member count are joined into one string, so a single assertion
        // shows every mismatch at once.
        assertEquals("新项目 /srv/new a-review 2", g.getString("name") + " " + g.getString("cwd") + " "
                + g.getString("lead") + " " + g.getJSONArray("members").length());
        // A freshly built MainActivity must list the new group, which proves it reached the
        // desktop's state and not only the finished screen.
        MainActivity fresh = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("listed", () -> texts(fresh.findViewById(R.id.messagesList)).contains("新项目"));
    }

    /** Job: workspace extras prefill name and folder; an empty name, no folder or no member is refused without a request. */
    @Test public void prefillsAndRefusesIncompleteForm() throws Exception {
        // The name and cwd extras prefill the form, and both shown values are checked in one
        // string.
        CreateGroupActivity c = agents(open(CreateGroupActivity.class, new Intent().putExtra("name", "desk-app").putExtra("cwd", "~/projects/desk-app")));
        EditText name = c.findViewById(R.id.name);
        assertEquals("desk-app ~/projects/desk-app", name.getText() + " " + ((TextView) c.findViewById(R.id.path)).getText());
        // The checks fire in a fixed order: with name and folder filled but no agent chosen, the
        // member check fires first; after one agent is picked, a blank name is refused; and a form
        // opened without a cwd extra is refused for its folder.
        c.findViewById(R.id.create).performClick();
        assertEquals("请至少选择一位 Agent", toast());
        click(c, "代码助手");
        name.setText(" ");
        c.findViewById(R.id.create).performClick();
        assertEquals("请填写群名称", toast());
        CreateGroupActivity d = agents(open(CreateGroupActivity.class, new Intent().putExtra("name", "x")));
        click(d, "代码助手");
        d.findViewById(R.id.create).performClick();
        assertEquals("请选择工作目录", toast());
        // None of the three refusals opened a dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** Job: the picker lists the given folder's sub-folders, goes into one and back up, and returns the chosen path. */
    @Test public void dirPickerBrowsesAndReturns() throws Exception {
        Path root = folder.newFolder("pick").toPath();
        Files.createDirectory(root.resolve("a"));
        Files.createDirectory(root.resolve("b"));
        DirPickerActivity p = open(DirPickerActivity.class, new Intent().putExtra("path", root.toString()));
        // The listing has the up row, then each sub-folder followed by its › marker, here a then
        // b.
        waitFor("root", () -> listing(p).equals("上一级\na\n›\nb\n›\n"));
        click(p.findViewById(R.id.list), "a", false);
        waitFor("into a", () -> path(p).equals(root.resolve("a").toString()));
        // An empty folder shows the up row and an empty-state line instead of entries.
        assertEquals("上一级\n这个目录下没有子文件夹\n", listing(p));
        click(p, "上一级");
        waitFor("back up", () -> path(p).equals(root.toString()));
        click(p.findViewById(R.id.list), "b", false);
        waitFor("into b", () -> path(p).equals(root.resolve("b").toString()));
        p.findViewById(R.id.choose).performClick();
        // Choosing finishes the picker at once with RESULT_OK and the current path in the path
        // extra, which is the extra the create and settings screens read back.
        assertTrue(p.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        assertEquals(root.resolve("b").toString(), shadowOf(p).getResultIntent().getStringExtra("path"));
    }

    /** A start folder the desktop cannot list falls back to its home folder. */
    @Test public void dirPickerFallsBackToHome() throws Exception {
        DirPickerActivity p = open(DirPickerActivity.class, new Intent().putExtra("path", "/no/such/folder"));
        // The expected home path comes from the desktop's own listDir answer, so the check holds
        // whatever home folder the machine has.
        String home = Bridge.I.listDir("").getString("path");
        waitFor("home", () -> path(p).equals(home));
        assertEquals("文件夹不存在", toast());
    }

    private static <T extends Activity> T open(Class<T> type, Intent extras) {
        // setClass points the caller's extras intent at the activity class, so one Intent carries
        // both the target and the test's extras.
        return Robolectric.buildActivity(type, extras.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
    }

    private static CreateGroupActivity agents(CreateGroupActivity c) {
        // Tests click agent rows by name, so they first wait for a known agent name to appear.
        waitFor("agents", () -> texts(c).contains("写作助手"));
        return c;
    }

    private static String listing(DirPickerActivity p) {
        // The text of the list's parent is read, so rows beside the list are included along with
        // the folder entries.
        return texts((View) p.findViewById(R.id.list).getParent());
    }

    private static String path(DirPickerActivity p) {
        return ((TextView) p.findViewById(R.id.path)).getText().toString();
    }
}
