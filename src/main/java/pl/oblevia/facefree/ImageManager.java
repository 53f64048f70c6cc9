/*
 * Finds which files in Consts.filesToDownload are missing from the app's private files directory
 * and records a download URL and a name for each. It then hands both lists to a DownloadTask tied
 * to the service. allImagesOnDevice must run first, because only it fills the lists; they are
 * never cleared, so each check on the same instance appends again.
 */
package pl.oblevia.facefree;

import android.content.Context;

import java.io.File;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class ImageManager {

    Context context = null;
    ArrayList<String> downloadImagePaths = new ArrayList<String>();
    ArrayList<String> downloadImageNames = new ArrayList<String>();

    public ImageManager(Context context) {
        this.context = context;
    }

    public DownloadTask downloadImagesByTask(FaceWallpaperService service) {
        final DownloadTask downloadTask = new DownloadTask(downloadImagePaths, downloadImageNames);
        downloadTask.connect(service);
        downloadTask.execute();
        return downloadTask;
    }

    public Boolean allImagesOnDevice(String resFolder) throws UnknownHostException {
        Boolean result = true;
        for (String fileName : Consts.filesToDownload) {
            if (!pathExists(context, fileName)) {
                downloadImagePaths.add(Consts.imagesUrl + File.separator + resFolder + File.separator + fileName);
                downloadImageNames.add(fileName);
                result = false;
            }
        }
        return result;
    }

    /**
     * Walks the path one separator-delimited segment at a time under getFilesDir, so a/b.jpg
     * checks a, then a/b.jpg, and returns false at the first segment that is missing.
     */
    public static Boolean pathExists(Context ctx, String path) {
        Boolean result = false;
        final String[] pathSeqments = path.split(File.separator);
        String pathStr = "";
        for (int i = 0; i < pathSeqments.length; i++) {
            pathStr += pathSeqments[i];
            final String filePath = ctx.getFilesDir() + File.separator + pathStr;
            File f = new File(filePath);
            if (!f.exists()) {
                result = false;
                break;
            }
            pathStr += File.separator;
            result = true;
        }
        return result;
    }

}
