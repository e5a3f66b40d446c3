/*
 * Glide module built on the OkHttp integration module. It decodes bitmaps as ARGB_8888 from
 * Honeycomb on and as RGB_565 before, keeps a 50 MB disk cache in internal cache storage, and on
 * pre-Honeycomb devices sizes the memory cache from the memory class. GlideUrl loads go through an
 * OkHttp client with a 5 s connect timeout and 15 s read and write timeouts.
 */
package to.pho.visagelab.utils.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.integration.okhttp3.OkHttpGlideModule;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator;
import com.bumptech.glide.load.model.GlideUrl;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import to.pho.visagelab.utils.AppUtils;

public class GlideConfiguration extends OkHttpGlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // The base module's options are applied first, so the settings below override them.
        super.applyOptions(context, builder);
        builder.setDecodeFormat(AppUtils.isHoneycombOrLater() ?
                DecodeFormat.PREFER_ARGB_8888 : DecodeFormat.PREFER_RGB_565);
        builder.setDiskCache(new InternalCacheDiskCacheFactory(context, 50 * 1024 * 1024));
        if (!AppUtils.isHoneycombOrLater()) {
            final int memoryClass = AppUtils.getMemoryClass(context);
            // Memory cache is a third of the memory class when it is at least 48 MB, otherwise 4
            // MB, never under 2 MB; e.g. 64 gives 21 MB. It is further capped at half the value
            // from MemorySizeCalculator.
            final int mem = Math.max(2, memoryClass >= 48 ? memoryClass / 3 : 4);
            // E.g. if MemorySizeCalculator reports 16 MB, half is 8 MB, so a memory class of 64
            // ends at 8 MB rather than 21 MB.
            builder.setMemoryCache(new LruResourceCache(
                    Math.min((new MemorySizeCalculator(context).getMemoryCacheSize() >> 1), mem * 1024 * 1024)));
        }
    }

    @Override
    public void registerComponents(Context context, Glide registry) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(5000, TimeUnit.MILLISECONDS)
                .readTimeout(15000, TimeUnit.MILLISECONDS)
                .writeTimeout(15000, TimeUnit.MILLISECONDS)
                .build();

        // Registering for GlideUrl to InputStream replaces the default network loader, so URL
        // fetches use this client's timeouts.
        registry.register(
                GlideUrl.class,
                InputStream.class,
                new OkHttpUrlLoader.Factory(client));
    }
}
