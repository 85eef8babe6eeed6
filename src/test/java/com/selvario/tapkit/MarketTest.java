/*
 * Drives the market screens end to end against the test backend. The tests publish scripts,
 * search, filter by tag and privacy, and download a password-protected script after a wrong
 * attempt. They also check that a download cancelled mid-flight is dropped and that a published
 * script's limits can be changed. Setup helpers such as agree, loginAs, launch and waitToast come
 * from AppTest, and TestBackend.call turns a callback API into a direct result.
 */
package com.selvario.tapkit;

import static com.selvario.tapkit.TestBackend.call;
import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class MarketTest extends AppTest {
    /**
     * Finds one of the logged-in user's published scripts by id through myScripts, or returns null
     * if it isn't listed; install and uninstall counts are read from the result.
     */
    private JSONObject mine(long id) {
        JSONArray items = Net.items(call(cb -> Net.myScripts(app, cb)).data);
        for (int i = 0; i < items.length(); i++) if (items.optJSONObject(i).optLong("id") == id) return items.optJSONObject(i);
        return null;
    }

    @Test public void searchFilterAndDownloadAPrivateScriptAfterAWrongPassword() throws Exception {
        agree();
        String author = unique("作者");
        loginAs(author);
        String name = unique("私密三点");
        // Published as private with password 1234, read-only and valid for 7 days; the returned id
        // is later matched against the downloaded copy's srcId.
        long id = call(cb -> Net.publish(app, name, "三点轮点", "游戏", Model.Templates.threePoint().toJsonString(), true, "1234", false, 7, cb)).data.optLong("id");
        String open = unique("公开示例");
        call(cb -> Net.publish(app, open, "", "工具", Model.Templates.demo().toJsonString(), false, "", true, 0, cb));
        // Logs out so the download happens as an anonymous user.
        Net.logout(app);
        launch();
        Ui.click("市场");
        Ui.type("搜脚本名、说明、作者", name);
        Ui.click("搜索");
        Ui.waitFor("🔒 " + name);
        Ui.click("工具");
        // The private script is tagged 游戏, not 工具, so this filter must show the empty message.
        Ui.waitFor("没有找到脚本");
        Ui.click("私密");
        Ui.waitFor("🔒 " + name);
        Ui.click("下载");
        Ui.type("输入作者给的密码", "bad");
        Ui.click("确定");
        // A wrong password should reopen the same dialog with a new hint rather than end the
        // download; hinted lets this condition be polled.
        TestBackend.await(() -> Ui.find("私密脚本") != null && Ui.text().contains("私密脚本") && hinted("密码不对，再输一次"));
        Ui.type("密码不对，再输一次", "1234");
        Ui.click("确定");
        waitToast("已下载「" + "多点 · 三个位置轮点" + "」");
        // Index 1 because the seeded demo script takes index 0.
        Model.Script got = MainActivity.scripts.get(1);
        assertEquals(String.valueOf(id), got.srcId);
        assertEquals("小" + author, got.author);
        assertFalse(got.allowEdit);
        assertTrue(got.locked);
        // The limit runs seven days from publishing, so it must still be more than six days from
        // now.
        assertTrue(got.expireAt > System.currentTimeMillis() + 6L * 86400000);
        assertEquals(9, got.actions.size());
        assertTrue(got.limitTag().startsWith("🔒加密 🚫只读 ⏳至 "));

        Ui.click("首页");
        Ui.click("删除");
        Ui.click("删除");
        // Deleting the downloaded copy leaves only the demo, and the server counts it as one
        // uninstall, checked at the end.
        assertEquals(1, MainActivity.scripts.size());

        Ui.click("市场");
        Ui.click("全部");
        Ui.type("搜脚本名、说明、作者", open);
        Ui.click("搜索");
        Ui.waitFor("共 1 个脚本");
        // Cancelled before the main thread hears back, so the answer comes late and is dropped.
        Ui.find("下载").performClick();
        Ui.find("取消").performClick();
        // Long enough for the late reply to arrive; idle then runs whatever it posted to the main
        // thread.
        Thread.sleep(800);
        Ui.idle();
        assertEquals(1, MainActivity.scripts.size());
        assertTrue(call(cb -> Net.login(app, author, "secret", cb)).ok);
        // Logging back in as the author shows the counts: one install from the first download and
        // one uninstall from the delete, with nothing added by the cancelled download.
        TestBackend.await(() -> mine(id).optInt("uninstalls") == 1);
        assertEquals(1, mine(id).optInt("installs"));
    }

    /**
     * Ui.field fails with AssertionError when no field shows that hint, so the error is turned
     * into false for polling.
     */
    private static boolean hinted(String hint) {
        try { Ui.field(hint); return true; } catch (AssertionError e) { return false; }
    }

    @Test public void publishThenChangeTheLimits() {
        agree();
        loginAs(unique("发布者"));
        launch();
        Ui.click("市场");
        Ui.click("发布我的脚本");
        Ui.item("示例 · 点击 10 次");
        Ui.type("分类（工具 / 游戏 / 日常）", "日常");
        Ui.click("发布");
        waitToast("已发布到市场");
        Ui.click("我的");
        Ui.click("我的发布");
        // The list of the user's own scripts loads from the server, so the test waits for a dialog
        // with that title before picking from it.
        TestBackend.await(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null
                && "我的发布（点一个改限制）".equals(String.valueOf(org.robolectric.shadow.api.Shadow.<org.robolectric.shadows.ShadowAlertDialog>extract(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        Ui.item("示例 · 点击 10 次（0 下载）");
        Ui.click("允许下载的人修改");
        Ui.type("有效天数（0=永久）", "5");
        Ui.click("保存");
        waitToast("限制已更新");
        // The new limits are read back from the server, not from the screen.
        JSONObject it = Net.items(call(cb -> Net.myScripts(app, cb)).data).optJSONObject(0);
        assertEquals(0, it.optInt("allowEdit"));
        assertEquals(5, it.optInt("ttlDays"));
        assertEquals("日常", it.optString("tag"));
    }
}
