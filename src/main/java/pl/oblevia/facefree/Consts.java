/*
 * Static tables for the wallpaper: an images base address, screen size to image folder, status
 * codes, frame sequences with their display times, and the names of files to fetch. The static
 * initializer fills them once, when the class is first used. The frame rows and time rows are read
 * in parallel by index.
 */
package pl.oblevia.facefree;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.Hashtable;

public class Consts
{
	/**
	 * The codes 0, 1 and 2 in downloadProgressStatus map to these values in declaration order.
	 */
	public static enum Status
	{
		DOWNLOAD_PENDING, 
		DOWNLOAD_FINISHED,
		DOWNLOAD_ERROR
	};
	
	public static String imagesUrl = "http://images.example/wp-face";
	/**
	 * Keys are width x height Points, so a lookup needs an exact size match. Several sizes share a
	 * folder: for example, 1080x1920 and 720x1184 both give "720x1280".
	 */
	public static Hashtable<Point, String> resolutionFolders = new Hashtable<Point, String>();
	public static Hashtable<Integer, Status> downloadProgressStatus;
	
	// animations
	public static int[][] frameAnimationTimes;
	public static int[][] frameAnimationFrames;
	
	// files to download
	public static ArrayList<String> filesToDownload;
	
	static
	{
		// High res: 16:9 aspect ratio (w x h)
		resolutionFolders.put(new Point(1080, 1920), "720x1280");
		
		// High res
		resolutionFolders.put(new Point(800, 1280), "800x1280");
		resolutionFolders.put(new Point(720, 1280), "720x1280");	
		resolutionFolders.put(new Point(720, 1184), "720x1280");
		
		// High res
		resolutionFolders.put(new Point(600, 1024), "600x1024");
		
		// Medium res: 16:9 aspect ratio (w x h)
		resolutionFolders.put(new Point(540, 960), "540x960");
		resolutionFolders.put(new Point(480, 854), "480x854");
		
		// Medium res
		resolutionFolders.put(new Point(480, 800), "480x800");
		resolutionFolders.put(new Point(480, 700), "480x700");
		resolutionFolders.put(new Point(480, 600), "480x600");
		resolutionFolders.put(new Point(320, 480), "320x480");
		
		// Low res
		resolutionFolders.put(new Point(240, 400), "240x400");
		resolutionFolders.put(new Point(240, 320), "240x320");
		
		downloadProgressStatus = new Hashtable<Integer, Status>();
		downloadProgressStatus.put(0, Status.DOWNLOAD_PENDING);
		downloadProgressStatus.put(1, Status.DOWNLOAD_FINISHED);
		downloadProgressStatus.put(2, Status.DOWNLOAD_ERROR);
		
		// display time of each frame, per animation
		frameAnimationTimes = new int[6][28];
		frameAnimationTimes[0] = new int[] {100, 100, 100, 200, 200, 200, 200, 200, 200, 200,  300, 200, 200, 200, 200, 200, 200, 200, 300, 200, 200, 200, 200, 200, 200, 200, 300, 200, 200, 200, 200, 200, 200, 200, 200, 200, 200, 200, 200, 200, 200, 200, 200, 200, 200, 200, 200, 200, 200, 200, 100, 200, 200, 200, 100, 200, 200, 200, 100, 200, 200, 200, 200, 200, 100, 200};
		frameAnimationTimes[1] = new int[] {200,200,200,200,200};
		frameAnimationTimes[2] = new int[] {300,200,200,200,200,200,200};
		frameAnimationTimes[3] = new int[] {200,200,200,200,200};
		frameAnimationTimes[4] = new int[] {200,200,200,200,200,200,200,200,200,200,200};
		frameAnimationTimes[5] = new int[] {200,200,200,200,200};
		
		// frame image numbers, per animation
		frameAnimationFrames = new int[6][28];
		// Values are image numbers. Row 0 uses images 1 to 10, and rows 1 to 5 use 11 to 16. Row 4
		// shows 15 once in the middle.
		frameAnimationFrames[0] = new int[] {1,1,1,1,1,1,1,1,1,2,  1,1,1,1,1,1,1,2,  1,1,1,1,1,1,1,2,  1,1,1,1,1,1,1,2,1,3,4,5,4,3,1,2,  1,1,1,1,1,10,1,1,1,  6,7,7,7,6,1,1,1,2,   1,8,9,9,9,8};
		frameAnimationFrames[1] = new int[] {11,11,11,11,11};
		frameAnimationFrames[2] = new int[] {12,12,12,12,12,12,12};
		frameAnimationFrames[3] = new int[] {13,13,13,13,13};
		frameAnimationFrames[4] = new int[] {14,14,14,14,14,15,14,14,14,14,14};
		frameAnimationFrames[5] = new int[] {16,16,16,16,16};
		
		// files to download
		filesToDownload = new ArrayList<String>();
		
		// Two modes times 16 images give 32 names. For example, mode 1 and image 3 yield
		// "anim1_klatka3.jpg".
		for (int mode = 1; mode < 3; ++mode)
		{
			for (int image = 1; image < 17; ++image)
			{
				filesToDownload.add("anim" + String.format("%d",  mode) + "_klatka" + String.format("%d", image) + ".jpg");
			}
		}
		
		for (int mode = 1; mode < 3; ++mode)
		{
			for (int image = 1; image < 17; ++image)
			{
				filesToDownload.add("land-anim" + String.format("%d",  mode) + "_klatka" + String.format("%d", image) + ".jpg");
			}
		}
		
		// Indexes 1 to 5 each add a plain and an "a" sound file, 10 in all, so the list ends with
		// 74 names.
		for (int index = 1; index < 6; ++index)
		{
			filesToDownload.add("dzwiek" + index + ".mp3");
			filesToDownload.add("dzwiek" + index + "a.mp3");
		}
	}
}
