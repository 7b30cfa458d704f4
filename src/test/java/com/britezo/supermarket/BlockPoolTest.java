/*
 * Tests block_pool's backfill ads against the local server set up by RunnerCase. Each test writes
 * a get_back.php answer holding a version, a disable flag and ad blocks, then calls block_pool.get
 * and waits for the listener. The result is flattened into one string, so assertions compare text
 * and split on "|". Interstitials are shown in i_activity, and the act extra of its result shows
 * what the tap did. The config tests run r_init and check the values from get_config.php, the
 * events sent to the runner and the defaults for listed devices, nulling block_pool.pool between
 * phases.
 */
package com.britezo.supermarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import com.yoyogames.runner.RunnerJNILib;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BlockPoolTest extends RunnerCase
{
    /**
     * Listener results for the current get(); cleared at each call, and only the first one is
     * returned.
     */
    final List<String> results = new ArrayList<>();

    @Before
    public void adServer() throws IOException
    {
        // Static, so it would otherwise keep the previous test's pool.
        block_pool.pool = null;
        // Each call copies a picture from the example cdn, because put treats a text ending in
        // .png as a picture name.
        for (String png : new String[] {"banner.png", "inter.png", "inter_close.png"})
            put("mediation/img/" + png, png);
    }

    static String ad(String type, String img, String pack)
    {
        return "{\"type\":\"" + type + "\",\"img\":\"img/" + img + "\",\"img_close\":\"img/inter_close.png\",\"url\":\"https://example.com/"
                + pack + "\",\"pack\":\"" + pack + "\"}";
    }

    void ads(int ver, int disable, String... ads) throws IOException
    {
        // The answer always has a single ads array; ver and disable come straight from the
        // arguments.
        put("mediation/get_back.php", "{\"ver\":" + ver + ",\"disable\":" + disable + ",\"ads\":[" + String.join(",", ads) + "]}");
    }

    /** block_pool.get as the game's ads code calls it: "fail(n)" or "picture|close picture|url|pack". */
    String get(String type) throws InterruptedException
    {
        results.clear();
        block_pool.get(type, new block_pool.getListener()
        {
            @Override
            public void fail(int f)
            {
                results.add("fail(" + f + ")");
            }

            @Override
            public void success(String img_path, String img_close_path, String url, String pack)
            {
                results.add(img_path + "|" + img_close_path + "|" + url + "|" + pack);
            }
        });
        // Idles the main looper until the listener has answered, or fails after about 10 s.
        until(() -> !results.isEmpty());
        return results.get(0);
    }

    static void init() throws InterruptedException
    {
        block_pool.pool = null;
        // Clears the log so the completion line waited for comes from this r_init.
        ShadowLog.clear();
        block_pool.r_init();
        until(() -> logged("yoyo", "Block pool initialization complete"));
    }

    static i_activity show(String body, String close, String url)
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), i_activity.class);
        intent.putExtra("uri", url);
        intent.putExtra("so", 0);
        intent.putExtra("body", body);
        intent.putExtra("close", close);
        // setup() runs create, start and resume, so the views exist before the tests look them up.
        return Robolectric.buildActivity(i_activity.class, intent).setup().get();
    }

    static String act(i_activity a)
    {
        // Checks that the activity finished before reading its result, which it sets only when it
        // finishes.
        assertTrue(a.isFinishing());
        return shadowOf(a).getResultIntent().getStringExtra("act");
    }

    @Test
    public void backfillBannerGivesItsCachedPicture() throws Exception
    {
        ads(1, 0, ad("banner", "banner.png", "com.example.a"));
        String[] r = get("banner").split("\\|");
        // The picture is cached as a file under a_ext/bp_img with an img_ prefix, and a banner has
        // an empty close path.
        assertTrue(r[0].endsWith("/a_ext/bp_img/img_banner.png"));
        assertTrue(new File(r[0]).isFile());
        assertEquals("", r[1]);
        assertEquals("https://example.com/com.example.a", r[2]);
        assertEquals("com.example.a", r[3]);
    }

    @Test
    public void backfillInterShowsInIActivityUntilClosed() throws Exception
    {
        ads(1, 0, ad("inter", "inter.png", "com.example.i"));
        String[] r = get("inter").split("\\|");
        i_activity a = show(r[0], r[1], r[2]);
        // Id 1 is the body picture and id 2 the close picture; tapping close is expected to finish
        // with act "close".
        assertNotNull(((ImageView) a.findViewById(1)).getDrawable());
        a.findViewById(2).performClick();
        assertEquals("close", act(a));
    }

    @Test
    public void assetPictureShowsAndItsTapOpensTheUrl()
    {
        // Paths starting with assets/ are expected to load from the app's assets rather than from
        // files.
        i_activity a = show("assets/img/body.png", "assets/img/close.png", "https://example.com/x");
        assertNotNull(((ImageView) a.findViewById(1)).getDrawable());
        assertNotNull(((ImageView) a.findViewById(2)).getDrawable());
        a.findViewById(1).performClick();
        // Tapping the body is expected to open the url with ACTION_VIEW and finish with act
        // "view".
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/x", view.getDataString());
        assertEquals("view", act(a));
    }

    @Test
    public void bannersRotateAndInstalledPacksAreSkipped() throws Exception
    {
        // Banners are expected to come back in list order, a, b, a, skipping the inter block. Once
        // com.example.a is installed, only b is returned.
        ads(1, 0, ad("banner", "banner.png", "com.example.a"), ad("inter", "inter.png", "com.example.i"),
                ad("banner", "banner.png", "com.example.b"));
        assertTrue(get("banner").endsWith("|com.example.a"));
        assertTrue(get("banner").endsWith("|com.example.b"));
        assertTrue(get("banner").endsWith("|com.example.a"));
        GameRunner.install("com.example.a");
        assertTrue(get("banner").endsWith("|com.example.b"));
        assertTrue(get("banner").endsWith("|com.example.b"));
    }

    @Test
    public void failCodes() throws Exception
    {
        // The banner's picture and the inter's close picture are absent from the server; both are
        // expected to give fail(2), and rewarded, which has no block, fail(3).
        ads(1, 0, ad("banner", "missing.png", "com.example.a"), ad("inter", "inter.png", "com.example.i").replace("inter_close", "gone"));
        assertEquals("fail(2)", get("banner"));
        assertEquals("fail(2)", get("inter"));
        assertEquals("fail(3)", get("rewarded"));

        block_pool.pool = null;
        // A newer version with disable 1 is expected to give fail(3) for any type and to switch
        // ads off.
        ads(2, 1, ad("banner", "banner.png", "com.example.a"));
        assertEquals("fail(3)", get("banner"));
        assertTrue(block_pool.is_ads_disabled());
    }

    @Test
    public void onlyAHigherVersionReplacesBlocksAndWipesPictures() throws Exception
    {
        ads(2, 0, ad("banner", "banner.png", "com.example.a"));
        File picture = new File(get("banner").split("\\|")[0]);
        block_pool.pool = null;
        // The same version 2 is expected to keep the stored block and its picture file.
        ads(2, 0, ad("banner", "inter.png", "com.example.b"));
        assertTrue(get("banner").endsWith("|com.example.a"));
        assertTrue(picture.isFile());

        // Version 3 is expected, after r_init, to delete the old picture and replace the block.
        ads(3, 0, ad("banner", "inter.png", "com.example.b"));
        init();
        assertFalse(picture.exists());
        assertTrue(get("banner").endsWith("|com.example.b"));
    }

    @Test
    public void configFromTheServerReplacesTheDefaults() throws Exception
    {
        // Config values come from the server's JSON. When a later answer is empty, the expected
        // defaults type is 0, the inter type stays at the stored 3, and an ads_config_error event
        // is sent with the empty response.
        put("mediation/get_config.php", "{\"init_enable\":true,\"banner_type\":1,\"inter_type\":3,\"rewarded_type\":2,\"board\":\"robolectric\",\"sdk\":\"35\"}");
        init();
        assertEquals(1, block_pool.config_banner_type());
        assertEquals(3, block_pool.config_inter_type());
        block_pool.pool = null;
        put("mediation/get_config.php", "");
        init();
        assertEquals(0, block_pool.config_defaults_type());
        assertEquals(3, block_pool.config_inter_type());
        assertTrue(event("{type=ads_config_error, board=robolectric, sdk=35, response=}"));
    }

    @Test
    public void configForAnotherDeviceOrBrokenIsReported() throws Exception
    {
        // A board or sdk that differs from the device's is expected to send ads_config_mismatch
        // and keep the banner type at 2; a non-JSON answer is expected to send ads_config_error.
        put("mediation/get_config.php", "{\"init_enable\":true,\"banner_type\":1,\"board\":\"other\",\"sdk\":\"35\"}");
        init();
        assertTrue(event("{type=ads_config_mismatch, board=robolectric, board_srv=other, sdk=35, sdk_srv=35}"));
        assertEquals(2, block_pool.config_banner_type());
        put("mediation/get_config.php", "{\"init_enable\":true,\"banner_type\":1,\"board\":\"robolectric\",\"sdk\":\"1\"}");
        init();
        assertTrue(event("{type=ads_config_mismatch, board=robolectric, board_srv=robolectric, sdk=35, sdk_srv=1}"));
        put("mediation/get_config.php", "<html>busy</html>");
        init();
        assertTrue(event("{type=ads_config_error, board=robolectric, sdk=35, response=<html>busy</html>}"));
        assertEquals(2, block_pool.config_banner_type());
    }

    @Test
    public void listedDevicesGetSafeDefaults()
    {
        // For the listed board, the first r_init is expected to give defaults type 2, disabled,
        // with banner type 1, and a second r_init defaults type 0.
        assertTrue(block_pool.is_bad_board("HWBG2"));
        ShadowBuild.setDevice("HWBG2");
        block_pool.r_init();
        assertEquals(2, block_pool.config_defaults_type());
        assertFalse(block_pool.config_is_enable());
        assertEquals(1, block_pool.config_banner_type());
        block_pool.pool = null;
        block_pool.r_init();
        assertEquals(0, block_pool.config_defaults_type());
        assertFalse(block_pool.config_is_enable());

        block_pool.pool = null;
        // Deleting the cached config and restoring the device is expected to give defaults type 3
        // with ads enabled.
        new File(RuntimeEnvironment.getApplication().getCacheDir(), "a_ext/ads_config.json").delete();
        ShadowBuild.setDevice("robolectric");
        block_pool.r_init();
        assertEquals(3, block_pool.config_defaults_type());
        assertTrue(block_pool.config_is_enable());
    }
}
