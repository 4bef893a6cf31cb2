/*
 * Keeps one cache object per list type, created at most once under a class-wide lock. Creating one
 * copies that type's stored entries from the repository into the shared BwListStore, and later
 * add, edit and delete calls change only that store under the same type. initAll creates the
 * instances for six types up front. A failed load is printed and the instance is still registered,
 * so the load is not retried.
 */
package com.pelsavio.tmmssuite.wtp.client;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.pelsavio.android.base.util.AppLogger;
import com.pelsavio.tmmssuite.wtp.store.BwListStore;
import com.pelsavio.tmmssuite.wtp.database.BwListEntity;
import com.pelsavio.tmmssuite.wtp.database.WtpRepository;

import java.util.List;

public class WtpBWListCache {
	private static final String LOG_TAG = "WtpBWListCache";
	/**
	 * Indexed by type; it is read and written only inside the synchronized getInstance.
	 */
	private static SparseArray<WtpBWListCache> instances = new SparseArray<>();
	private BwListStore bwListStore = BwListStore.getInstance();
	private int type = 0;
	private Context context = null;

	private WtpBWListCache(Context ctx, int blacklistType){
		context = ctx.getApplicationContext();
		type = blacklistType;
	}
	public static synchronized WtpBWListCache getInstance(Context ctx, int type) {
		WtpBWListCache cache = instances.get(type);
		if(cache == null){
			cache = new WtpBWListCache(ctx, type);

			try {
				cache.loadCache();
			}catch (Exception e){
				e.printStackTrace();
			}

			instances.put(type, cache);
		}
		return cache;
	}

	private void loadCache(){
		// A null or empty result leaves the store as it was for this type.
		List<BwListEntity> bwlists = getRepository().getWhitelistByType(type);
		if(bwlists != null && bwlists.size() > 0) {
			bwListStore.putAll(type, bwlists);
		}
	}

	protected WtpRepository getRepository(){
		return WtpLogClient.getRepository(context);
	}

	public static void initAll(Context ctx){
		getInstance(ctx, 2);
		getInstance(ctx, 0);
		getInstance(ctx, 3);
		getInstance(ctx, 1);
		getInstance(ctx, 12);
		getInstance(ctx, 10);
	}

	/**
	 * Returns false for an empty URL, a missing context, or when the store throws.
	 */
	public boolean addItem(BwListEntity item){
		if(TextUtils.isEmpty(item.getUrl()) || context == null){
			return false;
		}

		try {
			bwListStore.add(type, item.getUrl(), item.getId());
			AppLogger.debug(LOG_TAG, "BWItem added, id: "+item.getId()+", type: "+type+", url: "+item.getUrl());
			return true;
		}catch (Exception e){
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * The name argument is not used; only the URL stored under the id changes, and the result is
	 * true regardless.
	 */
	public boolean editItem(String id, String url, String name){
		bwListStore.update(type, id, url);

		AppLogger.debug(LOG_TAG, "BWItem edited, id: "+id+", type: "+type+", url: "+url);
		return true;
	}

	/**
	 * Removes the entry from the store only and always reports true.
	 */
	public boolean deleteItem(String id){
		bwListStore.remove(type, id);

		AppLogger.debug(LOG_TAG, "BWItem deleted, id: "+id+", type: "+type);
		return true;
	}

	public boolean deleteAll(){
		bwListStore.removeAll(type);

		AppLogger.debug(LOG_TAG, "BWItem All deleted, type: "+type);
		return true;
	}
}
