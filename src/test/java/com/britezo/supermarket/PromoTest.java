/*
 * Tests gm_hw_promo's popup promos against the local server. The server answers the geo look-up
 * json.gp, reached through the proxy that GameRunner.serve sets, along with this package's block
 * list and the pictures. Each run() makes a new extension, calls Init and waits for the worker's
 * log line that ends its pass. Blocks are keyed by place and country, as menu_RU, and kept in the
 * popup_promo_v2 preferences. The tests read those preferences and reset get_timer there so that a
 * run fetches again.
 */
package com.britezo.supermarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;

public class PromoTest extends RunnerCase
{
    /**
     * Two stages, each with count 1, the second with interval 60; after a first showing, the next
     * run is expected to log "Not time yet".
     */
    static final String RUNS = "{\"count\":1,\"interval\":0},{\"count\":1,\"interval\":60}";

    @Before
    public void servers() throws IOException
    {
        // The geo answer makes the country RU, so try_show("menu") looks for the menu_RU block.
        put("json.gp", "{\"geoplugin_status\":200,\"geoplugin_countryCode\":\"RU\"}");
        put("popup_promo/v2/img/body.png", "inter.png");
        put("popup_promo/v2/img/close.png", "inter_close.png");
    }

    void blocks(String... blocks) throws IOException
    {
        put("popup_promo/v2/com.britezo.supermarket.json", "{\"blocks\":[" + String.join(",", blocks) + "]}");
    }

    static String block(String place, int ver, String img)
    {
        return "{\"place\":\"" + place + "\",\"img\":\"" + img + "\",\"img_close\":\"close.png\",\"url\":\"https://example.com/"
                + place + "\",\"ver\":" + ver + ",\"runs\":[" + RUNS + "]}";
    }

    /** A new run of the game: a new extension, Init, and the worker's work up to the log line done. */
    gm_hw_promo run(String done) throws InterruptedException
    {
        // Clears the log so the awaited line and later checks belong to this run.
        ShadowLog.clear();
        gm_hw_promo promo = load(new gm_hw_promo());
        until(() -> logged("yoyo", done));
        return promo;
    }

    static SharedPreferences prefs()
    {
        return RuntimeEnvironment.getApplication().getSharedPreferences("popup_promo_v2", Context.MODE_PRIVATE);
    }

    static void tap(int child)
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup l = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        // Child 0 is the body and child 1 the close picture; either tap must close the dialog.
        l.getChildAt(child).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void initThenTryShowShowsThePromoAndOpensItsUrl() throws Exception
    {
        blocks(block("menu_RU", 1, "body.png"));
        gm_hw_promo promo = run("Update complete!");
        assertTrue(logged("yoyo", "GR: RU"));
        // try_show returns 1 when a promo will show and 0 otherwise.
        assertEquals(1, promo.try_show("menu"), 0);
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        tap(0);
        assertTrue(logged("YandexMetrica", "event popup_promo_v2 {\"click\":{\"menu_RU\":\"1\"}}"));
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/menu_RU", view.getDataString());
    }

    @Test
    public void stagesIntervalsAndOncePerPlace() throws Exception
    {
        blocks(block("menu_RU", 1, "body.png"));
        gm_hw_promo first = run("Update complete!");
        assertEquals(1, first.try_show("menu"), 0);
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        tap(1);
        // Within one run a place is expected to show once only, and a place with no block gives
        // "No place found.".
        assertEquals(0, first.try_show("menu"), 0);
        assertTrue(logged("yoyo", "already shown"));
        assertEquals(0, first.try_show("shop"), 0);
        assertTrue(logged("yoyo", "No place found."));

        // The second run is expected to skip fetching and to refuse the showing because the
        // interval has not passed.
        gm_hw_promo second = run("get_promo() throttled.");
        assertEquals(0, second.try_show("menu"), 0);
        assertTrue(logged("yoyo", "FOUND POS :1 count:1"));
        assertTrue(logged("yoyo", "Not time yet"));
    }

    @Test
    public void onlyNewerVersionsReplaceABlock() throws Exception
    {
        blocks(block("menu_RU", 2, "body.png"));
        run("Update complete!");
        // Zeroing get_timer makes the next run fetch instead of being throttled.
        prefs().edit().putInt("get_timer", 0).commit();
        // The same version with a changed url is expected not to replace the stored block.
        blocks(block("menu_RU", 2, "body.png").replace("example.com", "example.org"));
        run("No update!");
        assertTrue(prefs().getString("menu_RU", "").contains("example.com"));

        prefs().edit().putInt("get_timer", 0).commit();
        blocks(block("menu_RU", 3, "body.png"));
        run("Update complete!");
        assertTrue(prefs().getString("menu_RU", "").contains("\"ver\":3"));
    }

    @Test
    public void badPlacesAndMissingPicturesAreNotStored() throws Exception
    {
        // A place containing path segments is expected to be rejected, and a block whose picture
        // is missing is expected not to be stored.
        blocks(block("/../../x", 1, "body.png"), block("menu_RU", 1, "missing.png"));
        run("Failed to get promo");
        assertTrue(logged("yoyo", "Invalid place name: /../../x"));
        assertFalse(prefs().contains("menu_RU"));
    }

    @Test
    public void noCountryNoPromo() throws Exception
    {
        // A geo status other than 200 is expected to leave the country unknown, so no promo turns
        // on.
        put("json.gp", "{\"geoplugin_status\":404}");
        blocks(block("menu_RU", 1, "body.png"));
        gm_hw_promo promo = run("pop_promo workinkg...");
        // Gives the worker half a second to go further before checking it never enabled the promo.
        Thread.sleep(500);
        assertFalse(logged("yoyo", "POPPROMO ENABLED!"));
        assertEquals(0, promo.try_show("menu"), 0);
    }
}
