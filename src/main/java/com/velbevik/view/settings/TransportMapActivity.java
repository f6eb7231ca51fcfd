/*
 * Shows the transport map image full-screen with pinch zoom. A background task builds the image
 * path from the graphics directory and the map name stored in the database. The main thread then
 * decodes the file at a reduced size and hands it to an ImageViewTouch. A missing file or running
 * out of memory closes the activity, while a file that cannot be decoded leaves the screen empty.
 */
package com.velbevik.view.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.core.AppPaths;
import com.velbevik.dao.TripDao;
import com.velbevik.model.Picture;
import com.velbevik.tools.AnalyticsLogger;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.BaseMtripActivity;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.File;

public class TransportMapActivity extends BaseMtripActivity 
{
	ImageViewTouch mapImageView;
	private final int mapSize = 80;
	
	@Override
	protected final void initServices(Bundle savedInstanceState) {
		super.initServices(savedInstanceState);
		
		setContentView(R.layout.guide_more_subway_activity);
		AnalyticsLogger.logActivityView("Subway map");
		configureToolbar(true, false);
		
		TextView v = (TextView)findViewById(R.id.titleDescription);
		     v.setText(R.string.Metro_Map);
		
		// Only the path lookup runs off the main thread; decoding happens in onPostExecute.
		new AsyncTask<Object, Void, String>() { 
			
			
			@Override
			protected final String doInBackground(Object[] arg0) {
				return fetchMapPath();
			}
			
			private String fetchMapPath() {
				try {
					return
							AppPaths
								.getInstance(getApplicationContext()).getGraphicsDir() 
								+ "/" +
								Picture.getTransportMapName(TripDao.getInstance(getApplicationContext()));
				} catch (Exception ex) {
					// Any failure while building the path yields null.
					AndroidUtils.reportException(ex, false);
					return null;
				} 
				
			}
			
			@SuppressWarnings("deprecation")
			@Override
			protected final void onPostExecute(String result) {
				super.onPostExecute(result);
				
				// The flag is reused below both to request a bounds-only first pass and to turn on
				// the purge, share and dither options.
				final boolean recycle_bitmap = true;
				
				if (!isFinishing()){
					try
					{


						boolean exists = new File(result).exists();
						if( !exists ) { handleBackPressed(); return; }

						Context context = getApplicationContext();

						BitmapFactory.Options options = new BitmapFactory.Options();
						// The first pass fills only outWidth and outHeight and allocates no
						// pixels.
						options.inJustDecodeBounds = recycle_bitmap;
						BitmapFactory.decodeFile(result, options);

						int width = AppPreferences.getInstance(context).screenWidth;

						// The target is half the screen width, never under 240 px; e.g. a 1080 px
						// screen gives 540.
						width = Math.max(240, width/2);


						int sampleSize = 1;

						// power of two that brings the larger side down to the limit
						if(options.outHeight > width || options.outWidth > width)
						{
							// Equals 2 raised to ceil(log2(largest side / target)); e.g. a 2000 px
							// side with target 540 gives log2(3.70)=1.89, rounded up to 2, so
							// sampleSize 4 and about 500 px.
							sampleSize = (int)Math.pow(2, Math.ceil(Math.log(width/(double)Math.max(options.outHeight, options.outWidth))/Math.log(0.5)));
						}

						options = new BitmapFactory.Options();
						// On API level 19 the sample size is capped at 2.
						options.inSampleSize = Build.VERSION.SDK_INT == 19 ? Math.min(sampleSize, 2) : sampleSize; 
						options.inTempStorage = new byte[16*1024];
						options.inPurgeable = recycle_bitmap;
						options.inInputShareable = recycle_bitmap;
						options.inJustDecodeBounds = false;
						options.inDither = recycle_bitmap;
						// RGB_565 uses two bytes per pixel instead of four and drops alpha.
						options.inPreferredConfig = Bitmap.Config.RGB_565;  

						Bitmap bitmap = BitmapFactory.decodeFile(result, options);

						// An undecodable file leaves the image view empty without closing the
						// screen.
						if( bitmap == null ) { return; }

						mapImageView = (ImageViewTouch)findViewById(R.id.image);  
						mapImageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN); 
						mapImageView.setImageBitmap(bitmap);

					} catch(OutOfMemoryError e) {
						// An OutOfMemoryError during decoding closes the screen instead of
						// crashing.
						handleBackPressed();
						return;
					}
				}
			}
			
		}.execute();

	}
	
	@Override
	public final void handleBackPressed() {
		// Back only finishes; there is no deeper level to return to.
		finish();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		mapImageView = null;
	}
}
