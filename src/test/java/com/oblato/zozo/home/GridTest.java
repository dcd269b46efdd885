package com.oblato.zozo.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.oblato.zozo.host.AppHost;
import com.oblato.zozo.host.Users;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The Home tab's title and app grid; a tile dragged to a new place stays there after a restart (the only test here: a restart needs a JVM whose first login it follows). */
@RunWith(RobolectricTestRunner.class)
public class GridTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aTileDraggedToTheFrontStaysThereAfterARestart() throws Exception {
        Users.register("13800000311", "赵六", "secret");
        AppHost host = new AppHost();
        Users.login(host, "13800000311", "secret");
        host.click("tab_home");
        assertEquals(host.describe(), "[找师傅, 智能匹配, 考勤]", tiles(host.describe()).toString());
        assertTrue(host.describe(), host.describe().contains(": 工作\n"));   // no company: the tab's own name is the title

        host.drag("考勤", "找师傅");
        host.menu("action_done");
        assertEquals("[考勤, 找师傅, 智能匹配]", tiles(host.describe()).toString());

        File storage = tmp.newFolder("storage");
        host.saveStorage(storage);
        String last = HomeData.restart(storage, tmp.newFolder(), "click tab_home\n");
        assertEquals(last, "[考勤, 找师傅, 智能匹配]", tiles(last).toString());
    }

    static List<String> tiles(String screen) {
        List<String> t = new ArrayList<String>();
        for (Matcher m = Pattern.compile("wgi_title: (.*)").matcher(screen); m.find(); ) {
            t.add(m.group(1));
        }
        return t;
    }
}
