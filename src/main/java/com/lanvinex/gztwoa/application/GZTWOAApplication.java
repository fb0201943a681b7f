/*
 * Starts the application's shared services once per process. onCreate creates the location client,
 * sets up the global image loader, then prepares the bundled database.
 * AssetsDatabaseManager.initManager must run before getManager. updateDatabase is then called with
 * the database name defined in AssetsDatabaseController.
 */
package com.lanvinex.gztwoa.application;

import android.app.Application;
import android.content.Context;

import com.baidu.location.LocationClient;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.lanvinex.gztwoa.data_stroage.database.AssetsDatabaseController;
import com.lanvinex.gztwoa.data_stroage.database.AssetsDatabaseManager;

import java.io.File;

public class GZTWOAApplication extends Application {

	/**
	 * "百度地图Service"
	 */
	public LocationClient mLocationClient ;

	@Override
	public void onCreate() {
		super.onCreate();

		/**
		 * "百度地图Service"
		 */
        mLocationClient = new LocationClient(getApplicationContext()) ;

		/**
		 * universalimageloader
		 */
        GZTWOAApplication.initImageLoader(getApplicationContext()) ;

		/**
		 * AssetsDatabaseManager   初始化数据库
		 */
        AssetsDatabaseManager.initManager(this) ;
        AssetsDatabaseManager mg = AssetsDatabaseManager.getManager();
        mg.updateDatabase(AssetsDatabaseController.DB_NAME);
	}

	/**
	 * Disk cache files live in the app's own "imageloader/Cache" directory under MD5-hashed names.
	 * Queued tasks run newest first (LIFO), and each image is kept in memory at one size only.
	 */
	public static void initImageLoader(Context context){
		File cacheDir = StorageUtils.getOwnCacheDirectory(context.getApplicationContext(),
				"imageloader/Cache");
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
		.threadPriority(Thread.NORM_PRIORITY - 2)
		.denyCacheImageMultipleSizesInMemory()
		.diskCacheFileNameGenerator(new Md5FileNameGenerator())
		.diskCache(new UnlimitedDiscCache(cacheDir))
		.diskCacheSize(50*1024*1024)
		.tasksProcessingOrder(QueueProcessingType.LIFO)
		.build();
		// ImageLoader is a process-wide singleton, so this configuration applies to every later
		// getInstance call.
		ImageLoader.getInstance().init(config)  ;
	}
}
