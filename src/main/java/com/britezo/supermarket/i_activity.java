/*
 * Shows a full-screen image with a close button over its top-right corner. The image paths, a URL
 * and a screen orientation come from the launching intent's extras. A path that starts with
 * "assets/" is read from the app's assets; any other path is decoded as a file. Tapping the image
 * opens the URL and finishes with extra "act" set to "view". Tapping close or pressing back
 * finishes with "act" set to "close". After layout, a posted task compares the bitmap's aspect
 * ratio with the view's and, if they differ, switches the image to full width.
 */
package com.britezo.supermarket;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.InputStream;

public class i_activity extends Activity
{
	
	private static final char DIRECTORY_SEPARATOR = '/';
	private static final char EXTENSION_SEPARATOR = '.';
	
	ImageView body = null;
	ImageView close = null;
	
	/**
	 * View id counter starting at 1, so body gets id 1 and close gets id 2. The close button's
	 * layout rules refer to body's id, so body must take its id first.
	 */
	int rc_id = 1;
	
	/**
	 * Pixel size of the decoded body bitmap, read by the posted task. Both stay 0 if decoding
	 * fails; then 0f/0f is NaN, the comparison in that task is false, and the layout is left
	 * unchanged.
	 */
	int body_width = 0;
    int body_height = 0;
 
    /**
     * Converts density-independent pixels to pixels with the current display metrics, truncating
     * the result. For example, 50 dp at density 2.0 gives 100 px.
     */
    private int dp_to_pix(int value)
    {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The extras must carry "uri", "so", "body" and "close"; the URL is captured here for the
		// image's click handler.
		String url = bundle.getString("uri");
		
        // "so" is passed straight through as a screen orientation constant.
        setRequestedOrientation(bundle.getInt("so"));
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    // Android only accepts requestWindowFeature before setContentView, which runs later in
	    // this method.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    RelativeLayout rl = new RelativeLayout(this);
	    rl.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
	    rl.setBackgroundColor(0xff606060);
	    
	    AssetManager am = getAssets();
	    
        body = new ImageView(this);
        
        body.setId(rc_id++);
        
        // Backslashes are normalised so the root test works for both separators. For example,
        // "assets\img\a.png" becomes "assets/img/a.png", giving root "assets" and asset path
        // "img/a.png".
        String body_pic = bundle.getString("body").replace("\\", "/");
        
        int bodypathPos = body_pic.indexOf("/");
        String bodypathRoot = body_pic.substring(0, bodypathPos);

        rl.measure(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        
        if (bodypathRoot.equals("assets"))
        {
        	body_pic = body_pic.substring(bodypathPos+1);
	        // try-with-resources closes the asset stream. Any failure is logged, and the image
	        // view is then not added to the layout.
	        try (InputStream instr = am.open(body_pic))
	        {
	            
	            if (instr != null)
	            {
	                
	                body.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	                    
	                Bitmap bitmap = BitmapFactory.decodeStream(instr);
	                body_width = bitmap.getWidth();
                    body_height = bitmap.getHeight();
                    
                    body.setImageBitmap(bitmap);
	                body.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	                // WRAP_CONTENT width, full height and adjustViewBounds let the view's width
	                // follow the bitmap's aspect ratio at full screen height, centred.
	                RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	                
	                lparams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			    	lparams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			    	body.setLayoutParams(lparams);
			    	body.setAdjustViewBounds(true);
	                rl.addView(body);
	            }
	        }
	        catch (Exception ex)
	        {
	        	Log.i("yoyo",ex.toString());
	        }
        }
        
        else 
        {
        	try
            {
                // Non-asset paths are decoded exactly as given, root segment included. decodeFile
                // returns null on failure, so getWidth then throws and the catch below logs it.
                Bitmap bitmap = BitmapFactory.decodeFile(body_pic);
                body_width = bitmap.getWidth();
                body_height = bitmap.getHeight();
                body.setImageBitmap(bitmap);
                body.setScaleType(ImageView.ScaleType.FIT_CENTER);
                RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		    	lparams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		    	lparams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		    	body.setLayoutParams(lparams);
                body.setAdjustViewBounds(true);
                
                rl.addView(body);

            }
            catch (Exception ex)
            {
            	Log.i("yoyo",ex.toString());
            }
        }
        
        close = new ImageView(this);
        
        close.setId(rc_id++);
        
        String close_pic = bundle.getString("close").replace("\\", "/");
        
        int closepathPos = close_pic.indexOf("/");
        String closepathRoot = close_pic.substring(0, closepathPos);
        
        if (closepathRoot.equals("assets"))
        {
        	close_pic = close_pic.substring(closepathPos+1);
	        try (InputStream instr = am.open(close_pic))
	        {
                if (instr != null)
                {
                	Bitmap bitmap = BitmapFactory.decodeStream(instr);
                	// The close icon is forced to a 50 by 50 dp square whatever the source
                	// proportions.
                	Bitmap bitmap2 = Bitmap.createScaledBitmap(bitmap, dp_to_pix(50), dp_to_pix(50), true);
                	
	                close.setImageBitmap(bitmap2);
	                RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	                // Aligning to body's right and top edges puts the button on the image's
	                // top-right corner rather than the screen's.
	                lparams.addRule(RelativeLayout.ALIGN_RIGHT, body.getId());
	                lparams.addRule(RelativeLayout.ALIGN_TOP, body.getId());
	                close.setLayoutParams(lparams);
	                rl.addView(close);
	            }
	        }
	        catch (Exception ex)
	        {
	        	Log.i("yoyo",ex.toString());
	        }
        }
        
        else
        {
        	try
            {
                Bitmap bitmap = BitmapFactory.decodeFile(close_pic);
                Bitmap bitmap2 = Bitmap.createScaledBitmap(bitmap, dp_to_pix(50), dp_to_pix(50), true);
                close.setImageBitmap(bitmap2);
                RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lparams.addRule(RelativeLayout.ALIGN_RIGHT, body.getId());
                lparams.addRule(RelativeLayout.ALIGN_TOP, body.getId());
                close.setLayoutParams(lparams);
                rl.addView(close);

            }
            catch (Exception ex)
            {
            	Log.i("yoyo",ex.toString());
            }
        }
        
        // Posting defers this check until after the layout pass that setContentView triggers, so
        // body.getWidth() and getHeight() hold measured sizes. For example, an 800x600 bitmap has
        // aspect 1.333; a view measured at 1080x600 has aspect 1.8, so the params are replaced.
        close.post(new Runnable()
        {
            @Override
            public void run()
            {
                float aspect = (float) body_width / (float) body_height;
                float view_aspect = (float) body.getWidth() / (float) body.getHeight();
                
                // if the view doesn't keep the picture's aspect ratio, stretch it to full width instead
                if (Math.abs(aspect - view_aspect) > 0.0001f)
                {
                    RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lparams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                lparams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                body.setLayoutParams(lparams);
                }
            }
        });

	    setContentView(rl); 
	    
	    body.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	try
		    	{
            		// If no activity can handle the URL, startActivity throws before close_view,
            		// so the error is logged and this screen stays open.
            		Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
            		startActivity(intent);
		    		close_view();
		    		
		    	}
		    	catch (Exception ex)
		    	{
		    		Log.e("yoyo",ex.toString());
		    	}
            }
        });
	    
	    
	    close.setOnClickListener(new View.OnClickListener()
	    {
	        @Override
	        public void onClick(View v)
	        {
	            try
	            {
	                // Routing through onBackPressed gives the close button and the back key the
	                // same result.
	                i_activity.this.onBackPressed();
	            }
	            catch (Exception ex)
	            {
	            }
	        }
	    });
	}
	
	/**
	 * Both exits return RESULT_OK; the caller tells them apart only by the "act" extra.
	 */
	private void close_back()
    {
        Intent i = new Intent();
        i.putExtra("act", "close");
        setResult(RESULT_OK, i);
        finish();
    }
    
    private void close_view()
    {
        Intent i = new Intent();
        i.putExtra("act", "view");
        setResult(RESULT_OK, i);
        finish();
    }
	
	/**
	 * super is not called, so close_back's finish() is what ends the activity, with its result
	 * set.
	 */
	@Override
    public void onBackPressed()
    {
        close_back();
    }
	
	
}
