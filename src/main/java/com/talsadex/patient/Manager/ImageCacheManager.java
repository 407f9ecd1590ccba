/*
 * Wraps one ImageLoader, created on first access with the session's authorization headers, and
 * routes image loads and cache clears through it. Both paths first pass the URL through
 * Common.getRedirectQueryParamUrl, so the loader sees the same key for a given input URL. The
 * headers are captured only once per instance. resetManager discards the instance so that the next
 * getSharedInstance call builds a loader with the current session's headers.
 */
package com.talsadex.patient.Manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.talsadex.patient.Utility.Common;
import com.talsadex.patient.Utility.IHHPatientApplication;
import com.talsadex.patient.Utility.NetworkImageLoader.ImageLoader;

public class ImageCacheManager {

    private ImageLoader imageLoader;

    private static ImageCacheManager sharedImageChacheLoader;
    private Context managerContext;

    public interface ImageLoadedListener{

        public void imageLoaded(Bitmap bitmap);
    }

    public static ImageCacheManager getSharedInstance(){

        if(null == sharedImageChacheLoader){
            sharedImageChacheLoader = new ImageCacheManager();
            sharedImageChacheLoader.managerContext = IHHPatientApplication.getAppContext();

            sharedImageChacheLoader.imageLoader = new ImageLoader(sharedImageChacheLoader.managerContext, UserSessionManager.getSharedUserSessionManager().getAuthorizationHeaders());
        }
        return sharedImageChacheLoader;
    }

    /**
     * The per-call context goes to the loader alongside the application context it was built with;
     * width and height pass through unchanged.
     */
    public void loadImage(String url, int defaultImageId, ImageView imageView, int width, int height, ImageLoader.ImageLoadedListener imageLoadedListener, Context context){

        imageLoader.loadImage(Common.getRedirectQueryParamUrl(url),defaultImageId,imageView, width, height, imageLoadedListener, context);
    }

    public void clearImageCache(String url){
        // Rewritten as in loadImage, so the entries stored under its cache key are cleared.
        imageLoader.clearCachedImage(Common.getRedirectQueryParamUrl(url));
    }
    public static void resetManager(){
        sharedImageChacheLoader = null;
    }
}
