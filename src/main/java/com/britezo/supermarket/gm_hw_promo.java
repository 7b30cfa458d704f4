/*
 * Shows server-driven promo popups: at Init a private looper thread looks up the user's country
 * through the geoplugin service, then fetches a JSON list of promo blocks named after the app
 * package and downloads each newer block's body and close images into a cache folder. Blocks are
 * kept in SharedPreferences as JSON keyed by their place name, next to the cached geo reply and
 * the two 6 hour request timers. try_show, called by the game with a place name, adds the country
 * code to it, checks the block's chain of run counts and minute intervals, saves the updated
 * counters and posts a dialog to the runner's view handler. get_promo and try_show lock on this
 * instance when saving blocks, and try_show returns 0 until the country lookup has succeeded.
 */
package com.britezo.supermarket;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.yandex.metrica.YandexMetrica;
import com.yoyogames.runner.RunnerJNILib;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.HttpsURLConnection;

public class gm_hw_promo extends RunnerSocial
{
    public static final String TAG = "yoyo";
    
    /**
     * Handler bound to the worker thread's looper; Init posts the startup job through it.
     */
    private Handler wHandler;

    /**
     * Looper thread that runs the network work, so the thread calling Init waits only for the
     * thread to start.
     */
    private lThread worker;

    /**
     * Set to each parsed server reply in get_promo, while the update loop itself works from its
     * local copy.
     */
    private pblocks blocks;

    /**
     * Top-level shape of the server JSON: one array under the key blocks, filled by Gson by field
     * name.
     */
    private class pblocks
    {
        promo_block[] blocks;
    }

    /**
     * One promo placement as sent by the server and as stored in preferences; a default instance,
     * with ver -1 and an empty place, stands for a block never stored.
     */
    private class promo_block
    {
        /**
         * Preference key the block is stored under, and the name try_show compares with place_name
         * plus underscore plus country code, e.g. menu_RU.
         */
        public String place = "";
        /**
         * Server image file names, fetched from the img folder under the server base for the body
         * and close button pictures.
         */
        public String img = "";
        public String img_close = "";
        public String img_get = "";
        /**
         * Link opened with ACTION_VIEW when the body image is tapped.
         */
        public String url = "";
        /**
         * get_promo downloads a block only when the server ver is greater than the stored one, so
         * -1 makes any version from 0 up count as new.
         */
        public int ver = -1;

        /**
         * Chain of show steps; try_show works only on the first entry whose count is still above
         * zero.
         */
        public cruns runs[];

        /**
         * Unix time in seconds of the last show; 0 makes the first step due at once.
         */
        public int last_show = 0;
        /**
         * Number of shows so far, sent with the show and click analytics events.
         */
        public int run_pos = 0;
        
        public int interval = 0;
        public int run_count = 0;
        
        public int post_interval = 0;
        public int post_run_count = 0;

    }

    /**
     * One step of the chain: shows left, and the minimum gap in minutes since the previous show.
     */
    private class cruns
    {
        public int count = 0;
        public int interval = 0;
    }
    /* <структуры данных> */
    /**
     * Структура данных для ответа сервера сообщающего местоположение пользователя.
     */
    private class geo_response
    {
        /**
         * Field names match the keys of the geo service's JSON reply so Gson can fill them; only
         * geoplugin_countryCode is read in this class.
         */
        String geoplugin_request = "";
        Integer geoplugin_status = 0;
        String geoplugin_delay = "";
        String geoplugin_city = "";
        Integer geoplugin_inEU = 0;
        String geoplugin_countryCode = "";
    }
    /* </структуры данных> */

    /**
     * Переменные.
     */

    private static String srv = "https://cdn.promo-host.example/popup_promo/v2";
    /**
     * Released by the worker thread once its Handler exists, so Init can read mHandler only after
     * it has been assigned.
     */
    private CountDownLatch   startup_l=new CountDownLatch(1);
    /**
     * Cache folder path ending in a separator, set in Init; image names are appended straight onto
     * it.
     */
    String cache_path;

    /**
     * Set to true only after the geo lookup yields a country code; until then try_show returns 0.
     */
    private Boolean can_show = false;
    String   cCode = Locale.getDefault().getCountry();
    String   lCode = Locale.getDefault().getLanguage();
    String loc = "en";

    /**
     * Place keys already tried; held in memory only, so a place is shown at most once per app
     * process.
     */
    HashMap<String, Boolean> shown = new HashMap<>();

    Context ctx;
    /**
     * Private preferences file holding blocks by place, the geo cache and both request timers; set
     * in Init, so every method that reads it needs Init to have run.
     */
    SharedPreferences   prefs;

    // Код страны.
    private String loc_country = "EN";
    /**
     * Попытаться загрузить местоположение пользователя.
     *
     * Использует кеширование результата на 6 часов.
     * @return
     * Возвращает структуру геоданных в любом случае. В случае ошибки, возвращается
     * пустая структура геоданных, так что полностью безопасно пользоваться ей в вызывающем
     * коде.
     */
    public geo_response get_geo()
    {
        Log.i(TAG, "get_geo()");
        // Stays true only if the raw text parses to a non-null object, and only then are the cache
        // and timer refreshed.
        Boolean ok = true;
        // Seconds since the epoch, the same unit the stored timers use.
        int now = (int)(System.currentTimeMillis() / 1000L);
        if (now < prefs.getInt("geo_timer", 0))
        {
            Log.i(TAG, "get_geo() throttled.");
        }
        String gr_raw = prefs.getString("geo_cache", "");
        // Once the timer has passed (0 when never set) the cached text is replaced by a live
        // request; syncLoad returns an empty string on failure.
        if (now >= prefs.getInt("geo_timer", 0))
        {
            gr_raw = syncLoad("http://www.geoplugin.net/json.gp");
        }
        geo_response gr;
        try {
            // Gson returns null for an empty string, which the null check below turns into an
            // empty reply with ok false, so a failed request leaves the cache and timer as they
            // were.
            gr = new Gson().fromJson(gr_raw, geo_response.class);
        }
        catch (Exception e)
        {
            gr = new geo_response();
            ok = false;
        }
        
        if (gr == null)
        {
            gr = new geo_response();
            ok = false;
        }

        if (ok)
        {
            SharedPreferences.Editor editor = prefs.edit();
            // Next live lookup is allowed 6 * 60 * 60 = 21600 seconds later; this also runs when
            // the cached text was used, so each successful call moves the timer to now plus 21600.
            editor.putInt("geo_timer", now + 6 * 60 * 60);
            editor.putString("geo_cache", gr_raw);
            editor.apply();
        }

        return gr;
    }
    /**
     * Стандартизированный способ получения блока.
     * Если блока нет, возвращает пустой блок, при ошибке разбора возвращает NULL,
     * иначе возвращает упакованный в класс json.
     */
    private promo_block get_block(String place)
    {
        // Stays null if reading or parsing throws, which callers treat as a block they cannot use.
        promo_block pb = null;
        try {
            String bs = prefs.getString(place, "{}");
            // The default "{}" means nothing is stored under that key, answered with a fresh block
            // whose ver is -1 and place is empty.
            if (bs.equals("{}"))
            {
                pb = new promo_block();
            }
            else
            {
                pb = new Gson().fromJson(bs, promo_block.class);
            }
        }
        catch (Exception ignored)
        {
        }
        return pb;
    }

    /**
     * Стандартизированный способ сохранения блока.
     * @param pb Объект с блоком.
     */
    private void set_block(promo_block pb)
    {
        // Falls back to "{}" if serializing fails, which get_block later reads as no stored block.
        String bsc = "{}";
        try {
            bsc = new Gson().toJson(pb);
        }
        catch (Exception ignored)
        {
        }
        SharedPreferences.Editor editor = prefs.edit();
        // Keyed by the block's own place, so get_block with that place finds it again.
        editor.putString(pb.place, bsc);
        editor.apply();
    }

    /**
     * Синхронная загрузка файла без возможности уведомления о прогрессе.
     *
     * (merror -1) (mok - количество байт в файле)
     * @param url URL загрузки файла.
     * @param fn Имя, под которым сохранить на диск устройства.
     * @return merror или mok
     */
    private int syncDownload(String url, String fn)
    {
        // Returns the number of bytes written or -1, e.g. a 5000 byte reply gives 5000, and an
        // empty reply with Content-Length 0 gives 0.
        int mok = 0;
        int merror = -1;
        
        File   outputFile = new File(fn);

        // An old file is removed first so that a failed download does not leave an old image under
        // this name; otherwise the parent folders are created, which covers the first download
        // into the cache folder.
        if (outputFile.exists())
        {
            outputFile.delete();
        }else{
            
            outputFile.getParentFile().mkdirs();
        }

        InputStream is = null;
        FileOutputStream fos = null;
        try {
            URL u = new URL(url);

            Integer size;

            if (u.getProtocol().equals("https"))
            {
                HttpsURLConnection c = (HttpsURLConnection) u.openConnection();
                c.setRequestMethod("GET");
                c.setDoOutput(false);
                c.connect();
                is = c.getInputStream();
                size = c.getContentLength();
            }
            else
            {
                HttpURLConnection c = (HttpURLConnection) u.openConnection();
                c.setRequestMethod("GET");
                c.setDoOutput(false);
                c.connect();

                is = c.getInputStream();
                size = c.getContentLength();
            }

            fos = new FileOutputStream(outputFile);

            // Copied in 4 KB chunks; total counts the bytes actually received.
            byte[] buffer = new byte[4096];
            int len1;
            Integer total = 0;
            while ((len1 = is.read(buffer)) > 0) {
                fos.write(buffer, 0, len1);
                total += len1;

            }
            is.close();
            fos.close();

            // Проверка размера. A size of -1 is unknown (e.g. a chunked reply) and can't be checked.

            if (total.equals(size) || size == -1)
            {
                mok = total;
            }
            else
            {
                // A body whose length differs from Content-Length, e.g. 4096 bytes against 5000,
                // counts as a failure and the partial file is removed.
                mok = merror;
                outputFile.delete();
            }

        } catch (Exception e) {
            mok = merror;
            Log.e(TAG, e.toString());
            outputFile.delete(); // Ошибка загрузки - ошибка файла! 
        } finally {
            // Closing again is harmless after the normal path and releases the streams when an
            // exception skipped the closes above.
            try { if (is != null) is.close(); } catch (Exception ignored) {}
            try { if (fos != null) fos.close(); } catch (Exception ignored) {}
        }

        return mok;
    }
    /**
     * Синхронная построчная загрузка текста по адресу
     * address в формате string.
     *
     * @param address адрес загрузки данных
     * @return пустая строка при ошибке или полученные данные.
     */
    private String syncLoad(String address)
    {
        String mres;
        InputStream is = null;
        try {


            URL u = new URL(address);


            if (u.getProtocol().equals("https"))
            {
                HttpsURLConnection c = (HttpsURLConnection) u.openConnection();
                c.setRequestMethod("GET");
                c.setDoOutput(false);
                c.connect();
                is = c.getInputStream();
            }
            else
            {
                HttpURLConnection c = (HttpURLConnection) u.openConnection();
                c.setRequestMethod("GET");
                c.setDoOutput(false);
                c.connect();

                is = c.getInputStream();
            }

            // Lines are joined without their breaks, which keeps JSON intact but merges multi-line
            // text; the reader uses the platform default charset.
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line;

            while((line = rd.readLine()) != null){
                sb.append(line);
            }

            mres = sb.toString();

        } catch (Exception e) {
            // Any failure to connect or read gives an empty string, which get_geo and get_promo
            // treat as having no data.
            mres = "";
            Log.e(TAG, e.toString());
        } finally {
            try { if (is != null) is.close(); } catch (Exception ignored) {}
        }

        return mres;
    }

    /**
     * Проверка, что файл находится внутри папки кеша.
     */
    private boolean in_cache(String fn)
    {
        // Both paths are made canonical, resolving .. segments, and the folder path gets a
        // trailing separator, so a name like ../x or a sibling folder that shares the prefix fails
        // the test.
        try {
            String base = new File(cache_path).getCanonicalPath() + File.separator;
            return new File(fn).getCanonicalPath().startsWith(base);
        } catch (Exception e) {
            // A path that cannot be resolved counts as outside the cache.
            return false;
        }
    }

    /**
     * DP пиксели в разрешение дисплея.
     */
    private int dp_to_pix(int size)
    {
        Resources r = RunnerActivity.CurrentActivity.getResources();
        // Scales by display density, e.g. at density 2.0, 560 dp gives 1120 px; the float result
        // is truncated to int, and the current activity must exist.
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                size, r.getDisplayMetrics());
    }

    /**
     * Загрузка файла в виде текста.
     * @param fn Имя файла.
     * @return Возвращает содержимое файла в виде текста. Пустая строка в случае ошибки или пустого файла.
     */
    private String fileLoad(String fn)
    {
        // Stays empty when the file is missing or reading fails; lines are joined without their
        // breaks.
        String s_file = "";
        File f = new File(fn);
        if (f.exists())
        {
            try {
                BufferedReader rd;
                rd=new BufferedReader(new FileReader(f));
                String line;
                StringBuilder sb=new StringBuilder();

                for(;(line=rd.readLine()) != null;)
                {
                    sb.append(line);
                }
                s_file=sb.toString();

            } catch (Exception e) {
                s_file = "";
                Log.e(TAG, e.toString());
            }
        }
        return s_file;
    }
    /**
     * Сохранение текста в файл.
     * @param fn Имя файла.
     * @param s_file Строка, хранящая текст.
     * @return Возвращает 1 в случае успешной записи, и 0 в случае ошибки.
     */
    private int fileSave(String fn, String s_file)
    {
        int mrc = 0;

        File f = new File(fn);
        // Parent folders are created only for a new file; an existing file is overwritten from the
        // start.
        if (!f.exists())
        {
            f.getParentFile().mkdirs();


        }
        try {
            f.createNewFile();
            FileOutputStream fos;
            fos=new FileOutputStream(f);
            OutputStreamWriter out=new OutputStreamWriter(fos);
            out.append(s_file);
            // Closing the writer pushes its buffered text into the file stream.
            out.close();
            fos.flush();
            fos.close();
            mrc = 1;
        } catch (Exception e) {
            mrc = 0;
            Log.e(TAG, e.toString());
        }

        return mrc;
    }
    /**
     * В случае успеха, все сохраненные блоки содержат
     * актуальные данные, в том числе графические.
     *
     * @return
     * 0 -- Блоки не получены (в том числе из-за ограничения частоты запросов), и/или произошла ошибка загрузки.
     * 1 -- Все блоки обновлены.
     */
    int get_promo()
    {
        try {
            Log.i(TAG, "get_promo()");
            int now = (int)(System.currentTimeMillis() / 1000L);
            // At most one server request per 6 hours, counted from the last attempt.
            if (now < prefs.getInt("get_timer", 0))
            {
                Log.i(TAG, "get_promo() throttled.");
                return 0;
            }

            SharedPreferences.Editor editor = prefs.edit();
            // The timer is stored before the request, so a failed download also waits the full
            // 21600 seconds before the next try.
            editor.putInt("get_timer", now + 6 * 60 * 60);
            editor.apply();

            // The list is named after the app package, so each app reads its own block list.
            String promo_raw = syncLoad(srv + "/" + RunnerActivity.CurrentActivity.getPackageName() + ".json");

            Log.d(TAG, promo_raw);

            // An empty reply parses to null and returns 1 with no blocks changed; a reply without
            // a blocks array makes the loop throw, which returns 0.
            pblocks bls = new Gson().fromJson(promo_raw, pblocks.class);

            blocks = bls;
            if (bls != null)
            {
                for (promo_block x : bls.blocks)
                {
                     String place = x.place;
                     // Stored copy, or a fresh block with ver -1 when none is stored; null only if
                     // the stored JSON fails to parse, and then this block is skipped.
                     promo_block pb = get_block(place);
                    if (pb != null)
                    {
                        // Example: stored ver 3 and server ver 4 download to 4_<place>_body.png
                        // and 4_<place>_close.png under cache_path, while an equal or lower server
                        // version changes nothing.
                        if (pb.ver < x.ver)
                        {
                            // The place comes from the server and becomes part of a file path, so
                            // a name that would lead outside the cache folder skips this block.
                            if (!in_cache(cache_path+Integer.toString(x.ver)+"_"+place+"_body.png")
                                    || !in_cache(cache_path+Integer.toString(x.ver)+"_"+place+"_close.png"))
                            {
                                Log.e(TAG, "Invalid place name: "+place);
                                continue;
                            }
                            Log.i(TAG, "Block updated.");
                            // Загрузка изображений новой версии.
                            Log.i(TAG, "Download img: "+cache_path+Integer.toString(x.ver)+"_"+place+"_body.png");
                            // A failed image download stops the whole update with 0, leaving this
                            // block and all later ones at their stored versions, while blocks
                            // earlier in the loop keep their saved updates.
                            if (syncDownload(srv + "/img/" + x.img,cache_path+Integer.toString(x.ver)+"_"+place+"_body.png")==-1) return 0;
                            Log.i(TAG, "Download img: "+cache_path+Integer.toString(x.ver)+"_"+place+"_close.png");
                            if (syncDownload(srv + "/img/" + x.img_close,cache_path+Integer.toString(x.ver)+"_"+place+"_close.png")==-1) return 0;

                            // Saved only after both images are on disk, so a stored ver always has
                            // its images. try_show holds the same lock while it reads and
                            // saves a block, so it can't overwrite this newer one.
                            synchronized (this) { set_block(x); }
                            Log.i(TAG, "Update complete!");
                        }
                        else {
                            Log.i(TAG, "No update!");
                        }
                    }
                    else {
                        // Reached only when the stored block's JSON could not be parsed.
                        Log.i(TAG, "No blocks for "+loc_country);
                    }
                }
            }
            return 1;
        }
        catch (Exception e)
        {
            Log.e(TAG, e.toString());
            return 0;
        }
    }
    /**
     * run prepares a looper, binds mHandler to it, opens startup_l and then runs posted Runnables
     * until the looper quits.
     */
    class lThread extends Thread {

        //Обработчик внутреннего потока
        public Handler mHandler;
        
        
        @Override
        public void run()
        {
            Looper.prepare();
            
            // handleMessage does nothing because work arrives as posted Runnables, which a Handler
            // runs without calling it.
            mHandler = new Handler()
            {
                @Override
                public void handleMessage(Message msg)
                {
                }
            };
            // Must come after mHandler is assigned, since Init reads mHandler as soon as the latch
            // opens.
            startup_l.countDown();// Внутренний поток ОК!
            Looper.loop(); // Запуск цикла ожидания входящих сообщений!
        }
    }
    
    @Override
    public void Init()
    {
        Log.i(TAG, "Initialize popup promo.");
        // Context comes from the runner's JNI layer; prefs and cache_path, set below, are needed
        // by every later call.
        ctx = RunnerJNILib.ms_context;

        cCode = ctx.getResources().getConfiguration().locale.getCountry();
        
        prefs = ctx.getSharedPreferences("popup_promo_v2", Context.MODE_PRIVATE);

        // Ends with a separator so that image names append straight onto it and in_cache's prefix
        // test lines up with it.
        cache_path = ctx.getCacheDir().getAbsolutePath()+ File.separator +"popup_promo_v2"+ File.separator;

        // Запуск работяги (воркера)
        worker=new lThread();
        worker.start();
        try{
            // Blocks the calling thread only until the worker's Handler exists, not for any
            // network work.
            startup_l.await();

            wHandler=worker.mHandler;
            // Действие с размещением в воркере блока.
            Runnable run_get = new Runnable() {
                @Override
                public void run() {
                    try {
                        // The geo lookup comes first because can_show depends on it; can_show
                        // turns true before get_promo runs, so try_show can use blocks stored on
                        // earlier runs while new images are still downloading.
                        geo_response gr = get_geo();
                        Log.i(TAG, "pop_promo workinkg...");
                        Log.i(TAG, "GR: "+gr.geoplugin_countryCode);
                         loc_country = gr.geoplugin_countryCode;

                        // An empty code, from a failed lookup with nothing cached, leaves can_show
                        // false, so no promo shows during this run.
                        if (loc_country.equals(""))
                        {
                            Log.e(TAG, "Country code error!");
                            return;
                        }
                        else
                        {
                            Log.i(TAG, "POPPROMO ENABLED!");
                            can_show = true;
                            if (get_promo()==0)
                            {
                                Log.d(TAG, "Failed to get promo");
                            }
                        }
                        
                    } catch (Exception ignored) {
                    }
                }
            };

            // Posting returns at once; Init finishes while the lookup and downloads continue on
            // the worker.
            wHandler.post(run_get);

        }catch (Exception ex) {
            Log.e(TAG, ex.toString() );
            return;
        }

    }

    /**
     * Called by the game with a place name; returns 1.0 when a dialog has been queued and 0
     * otherwise. Synchronized so that reading, updating and saving a block here does not
     * interleave with get_promo saving a newer version of the same block.
     */
    public synchronized double try_show(String place_name)
    {
        // Blocks are stored per country, e.g. place_name menu with country RU reads the key
        // menu_RU.
        String _place = place_name+"_"+loc_country;

        if (!can_show){
            return 0;
        }

        // The key is marked as soon as a block is read, so a second call for it returns 0 for the
        // rest of the run, even when the first call found nothing due.
        if (shown.get(_place)!=null)
        {
            Log.i(TAG, "already shown");
            return 0;
        }

        promo_block pb = get_block(_place);
        if (pb == null)
        {
            Log.i(TAG, "No block to show for "+loc_country);
            return 0;
        }
        else {
            shown.put(_place, true);
        }

        // A key never stored gives a fresh block with an empty place, which ends in the No place
        // found branch.
        if (pb.place.equals(_place))
        {
            int sec = (int)(System.currentTimeMillis() / 1000L);


                // Поиск цепочки... (если есть).
                for (int i = 0; i < pb.runs.length; ++i) {
                    // Only the first step with shows left is checked; whether it shows or not, the
                    // method returns inside the loop, so later steps wait until this step's count
                    // reaches 0.
                    cruns x = pb.runs[i];
                    if (x.count > 0)
                    {
                        // Example: last_show 1000 and interval 10 give show_after 1600; at sec
                        // 1700 the step shows, count drops from 2 to 1 and last_show becomes 1700,
                        // so the next show is due after 2300.
                        Log.i(TAG, "FOUND POS :" + Integer.toString(i) + " count:" + Integer.toString(x.count));
                        // В случае обнаружения такой позиции "высчитывается" время показа
                        // с точки зрения текущего интервала с учетом последнего времени показа.
                        int show_after = pb.last_show + (x.interval * 60);
                        // Проверка времени показа.
                        if (show_after < sec)
                        {
                            // Показ!
                            Log.i(TAG, "TIME SHOW!");
                            x.count--; // В любом случае уменьшаем счетчик.
                            pb.run_pos++; // Увеличивается позиция. для analytics
                            pb.last_show = sec; // Время обновляется обязательно.
                            // x belongs to pb.runs, so saving pb stores the lower count together
                            // with the new time; this happens before the dialog is built, so a
                            // display that fails still uses up the show.
                            set_block(pb); // Сохранение объекта!
                            /**
                             * Подготовка и вызов окна по url, который лежит в promo_block.
                             */
                            String y_url = pb.url;
                            final int run_pos_f = pb.run_pos;

                            Log.d(TAG, "Displaying promo!");
                            // The event payload is JSON built by string joining, e.g.
                            // {"show":{"menu_RU":"3"}}.
                            YandexMetrica.reportEvent("popup_promo_v2", "{\"show\":{\""+_place+"\":\""+Integer.toString(run_pos_f)+"\"}}");

                            // Runs later on the runner's view handler and reads the block again
                            // for its ver, so the image names follow whatever version is stored at
                            // that moment.
                            final Runnable r =new Runnable(){
                                public void run(){
                                    try {
                                        promo_block pba = get_block(_place);
                                        String img_body_fn = cache_path + pba.ver + "_"+_place+"_body.png";
                                        final Dialog dialog = new Dialog(RunnerActivity.CurrentActivity);
                                        Log.i(TAG, "Creating promo dialog");
                                        dialog.getWindow().setBackgroundDrawableResource(android.R.color.background_dark);
                                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                        dialog.setCancelable(true);
                                        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                                        lp.copyFrom(dialog.getWindow().getAttributes());

                                        // Dialog window of 560 by 315 dp, with the rest of the
                                        // screen dimmed to half.
                                        lp.width= dp_to_pix(560);
                                        lp.height= dp_to_pix(315);
                                        lp.dimAmount= 0.5f;

                                        RelativeLayout l = new RelativeLayout(RunnerActivity.CurrentActivity);
                                        l.setLayoutParams(new RelativeLayout.LayoutParams(
                                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                            RelativeLayout.LayoutParams.MATCH_PARENT));
                                        l.setBackgroundColor(0x2f606060);
                                        l.measure(
                                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                                RelativeLayout.LayoutParams.MATCH_PARENT
                                        );

                                        ImageView img = new ImageView(RunnerActivity.CurrentActivity);
                                        ImageView btnClose = new ImageView(RunnerActivity.CurrentActivity);

                                        Log.i(TAG, "Open image: "+img_body_fn);



                                        // decodeFile returns null for a missing or unreadable
                                        // file; the body then stays empty, while a missing close
                                        // image makes createScaledBitmap throw, so the dialog is
                                        // not shown.
                                        Bitmap bitmap = BitmapFactory.decodeFile(img_body_fn);
                                        img.setImageBitmap(bitmap);
                                        img.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                        RelativeLayout.LayoutParams img_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                                RelativeLayout.LayoutParams.MATCH_PARENT);
                                        img_params.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
                                        img_params.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
                                        img.setLayoutParams(img_params);
                                        img.setAdjustViewBounds(true);
                                        l.addView(img);

                                        String img_close_fn = cache_path + pba.ver + "_"+_place+"_close.png";
                                        Log.i(TAG, "Open image: " + img_close_fn);
                                        
                                        Bitmap bmp_close = BitmapFactory.decodeFile(img_close_fn);

                                        // Close image scaled to 40 by 40 dp and pinned to the top
                                        // right corner, over the body image.
                                        Bitmap bmp_close_scale = Bitmap.createScaledBitmap(bmp_close, dp_to_pix(40), dp_to_pix(40), true);
                                        btnClose.setImageBitmap(bmp_close_scale);
                                        btnClose.setScaleType(ImageView.ScaleType.CENTER);

                                        RelativeLayout.LayoutParams close_params = new RelativeLayout.LayoutParams(
                                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                                RelativeLayout.LayoutParams.WRAP_CONTENT
                                        );
                                        close_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                        close_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                                        btnClose.setLayoutParams(close_params);

                                        l.addView(btnClose);
                                        
                                        btnClose.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View v) {
                                                try {
                                                    dialog.dismiss();
                                                }
                                                catch (Exception ignore)
                                                {

                                                }
                                            }
                                        });
                                        // Tapping the body reports a click with the same place and
                                        // run_pos as the show event, opens url in whatever app
                                        // handles ACTION_VIEW, then closes the dialog.
                                        img.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View v) {
                                                try {
                                                    YandexMetrica.reportEvent("popup_promo_v2", "{\"click\":{\""+_place+"\":\""+Integer.toString(run_pos_f)+"\"}}");
                                                    Intent ad_click_intent = new Intent(Intent.ACTION_VIEW,
                                                            Uri.parse(y_url));
                                                    RunnerActivity.CurrentActivity.startActivity(ad_click_intent);
                                                    dialog.dismiss();
                                                }
                                                catch (Exception ignore)
                                                {
                                                }
                                            }
                                        });
                                        dialog.setContentView(l);
                                        dialog.show();
                                        dialog.getWindow().setAttributes(lp);
                                        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                                    } catch (Exception e) {
                                        Log.e(TAG, "Unable to display promo: "+e.toString());
                                    }
                                }
                            };

                        // The dialog is built through the runner's view handler rather than on the
                        // thread that called try_show.
                        RunnerActivity.ViewHandler.post(r);

                        // 1.0 means the dialog was queued, not that it appeared.
                        return 1.0;
                        }
                        else
                        {
                            Log.i(TAG, "Not time yet");
                        }

                        // Reached when the first step with shows left is not yet due.
                        return 0.0;
                    }
                }
                // No step has shows left, so the chain is finished.
                Log.i(TAG, "No promo to show.");
            
        }
        else{
            Log.i(TAG, "No place found.");
        }

        return 0.0;
    }
}
