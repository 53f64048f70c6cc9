/*
 * Downloads a list of images over HTTP into the app's private file storage in the background,
 * reporting to the owning FaceWallpaperService. run hands both lists to downloadFile, which
 * fetches each URL in order, saves it under the name at the same index, and publishes a cumulative
 * percentage after each file. downloadFile catches its own failures and returns false, so the
 * service hears about them through downloadFinished with a false result.
 */
package pl.oblevia.facefree;

import android.content.Context;
import android.util.Log;

import com.github.ignition.core.tasks.IgnitedAsyncTask;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadTask extends IgnitedAsyncTask<FaceWallpaperService, Void, Integer, Boolean>
{
	private ArrayList<String> _downloadImagePaths;
	private ArrayList<String> _downloadImageNames;
	/**
	 * Fixed at construction as the divisor for progress; the names list must be at least as long
	 * as the paths list, or downloadFile fails on the missing index.
	 */
	private int _numberOfFiles;

	public DownloadTask(ArrayList<String> downloadImagePaths, ArrayList<String> downloadImageNames)
	{
		_downloadImagePaths = downloadImagePaths;
		_downloadImageNames = downloadImageNames;
		_numberOfFiles = downloadImagePaths.size();
	}
	
	@Override
	protected Boolean run(Void... params) throws Exception
	{
		// Stays false if downloadFile throws, so run always yields a result instead of propagating
		// the exception.
		Boolean result = false;
		
		try
		{
			result = downloadFile(getContext(), _downloadImagePaths, _downloadImageNames);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Success downloading images.
	 */
	@Override
    protected void onSuccess(FaceWallpaperService context, Boolean result)
    {
            super.onSuccess(context, result);
	        // True only when every file was saved; false after the first failure.
	        context.downloadFinished(result);
    }
	
	/**
	 * Error while downloading images
	 */
	@Override
    protected void onError(FaceWallpaperService context, Exception error)
    {
            error.printStackTrace();
            context.downloadError(error.getMessage());
    }
	
	/**
	 * Progress of downloading images.
	 */
	@Override
	protected void onProgress(FaceWallpaperService context, Integer... progress)
	{
		super.onProgress(context, progress);
		context.downloadProgress(progress[0]);
	}
	
	// Utility methods
	private Boolean downloadFile(Context context, ArrayList<String> imageUrls, ArrayList<String> imageNames)
	{
		try 
		{
			for(int i = 0; i < imageUrls.size(); ++i)
			{
				
			    	DefaultHttpClient httpClient = new DefaultHttpClient();
			 
					// Only spaces are escaped before building the request; other characters in the
					// URL pass through unchanged.
					HttpGet httpGet = new HttpGet(imageUrls.get(i).replace(" ", "%20"));
			  
					HttpResponse httpResponse = httpClient.execute(httpGet);
					// An error status fails the download instead of being saved as the file.
					if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						throw new IOException(httpResponse.getStatusLine().toString());
					}
					HttpEntity httpEntity = httpResponse.getEntity();
					
					// download the file
		            InputStream input = new BufferedInputStream(httpEntity.getContent());
		            
		            Log.e("Err: " , imageUrls.get(i).replace(" ", "%20") + "  " + imageNames.get(i));
		            
		            // MODE_PRIVATE replaces any existing file of the same name, so a repeated
		            // download overwrites the old image.
		            FileOutputStream fos = context.openFileOutput(imageNames.get(i), Context.MODE_PRIVATE);
		 
		            byte[] data = new byte[1024];
		            int count = 0;
		 
		            try {
		                while ((count = input.read(data)) != -1) {
		                    fos.write(data, 0, count);
		                }
		            } catch (IOException e) {
		                // A file cut short is removed, so that the next start downloads it again.
		                fos.close();
		                context.deleteFile(imageNames.get(i));
		                input.close();
		                throw e;
		            }
		 
		            fos.flush();
		            fos.close();
		            input.close();
		            httpClient.getConnectionManager().shutdown();
		            
		            // Multiplying before dividing keeps early steps from truncating to zero: with
		            // 3 files this publishes 33, 66, then 100.
		            publishProgress(100 * (i + 1) / _numberOfFiles);
			}
	    
		} 
		catch (Exception e) 
		{
		    e.printStackTrace();
		    // Stops at the first failure; files already saved stay on disk and later URLs are not
		    // attempted.
		    return false;
		}
		
		return true;
	}
	
}
