/*
 * Glide module that sets decoded images to ARGB_8888 and puts Glide's disk cache in the app's
 * cache directory, capped at DISK_CACHE_SIZE bytes. registerComponents adds nothing, so Glide's
 * default components stay in place.
 */
package com.drarenor.common;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.cache.DiskLruCacheFactory;
import com.bumptech.glide.module.GlideModule;

//Glide 이미지 로더 캐시 설정
public class GlideImageCache implements GlideModule {
	private String TAG = "[GlideImageCache]";
    private final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);  //KB
    /**
     * One eighth of the heap limit in KB: with a 256 MB heap, maxMemory is 262144 and cacheSize is
     * 32768.
     */
    private final int cacheSize = maxMemory / 8;    //KB
    /**
     * 100 × 1024 × 1024 = 104857600 bytes.
     */
    private final int DISK_CACHE_SIZE = 100 * 1024 * 1024;  //100MB
    
	@Override
    public void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
        String downloadDirectoryPath = context.getCacheDir().getPath();
        // Set a CustomDiskCacheDirectory
        builder.setDiskCache(new DiskLruCacheFactory(downloadDirectoryPath, DISK_CACHE_SIZE));   //100MB
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
