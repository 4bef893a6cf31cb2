/*
 * Creates home screen shortcuts that open a URL. createShortcut builds an ACTION_VIEW intent, uses
 * a bundled icon when none is given, scales the icon to the platform app icon size and passes
 * everything to addShortcut. On API 26 and later, installs go through ShortcutManager pin
 * requests. All other cases, including every removal, use the legacy launcher broadcast.
 */
package com.pelsavio.tmmssuite.appcontrol;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.pelsavio.tmmssuite.R;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.util.Iterator;

public class ShortCutControl {
	private static final String TAG = LogTagUtil.getLogTag(ShortCutControl.class);
	private static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
	private static final String ACTION_UNINSTALL_SHORTCUT = "com.android.launcher.action.UNINSTALL_SHORTCUT";
	
	public static void createShortcut(final Context c, final Bitmap icon,
			final String title, final String url) {
		final Intent shortcutIntent = createViewIntent(url);
		Bitmap bm = icon;

		if (bm == null) {
			bm = BitmapFactory.decodeResource(c.getResources(),
					R.drawable.sym_app_on_sd_unavailable_icon);
		}

		Bitmap scaledBitmap = scaleToIconSize(bm, c);

		addShortcut(c, scaledBitmap, title, shortcutIntent, true);
	}

	public static void addShortcut(final Context context,
			final Bitmap scaledBitmap, final String title,
			final Intent shortcutIntent, final boolean doInstall) {
		if (doInstall && Build.VERSION.SDK_INT >= 26) {
			final ShortcutManager shortcutManager = (ShortcutManager) context.getSystemService(Context.SHORTCUT_SERVICE);
			boolean skip = false;
			// A pinned shortcut whose id equals the title and whose intent data equals the new URI
			// already exists, so no pin request is made. A matching id with a different URI still
			// leads to a request.
			Iterator<ShortcutInfo> iterator = shortcutManager.getPinnedShortcuts().iterator();
			
			while (iterator.hasNext()) {
				ShortcutInfo pininfo = iterator.next();
				boolean s1 = pininfo.getId().equals(title);
				boolean s2 = s1 && pininfo.getIntent().getData().equals(shortcutIntent.getData()); 
						
				if (s1 && s2) {
					skip = true;
					break;
				}
			}
			
			// The pin request uses the title as the shortcut id, and the duplicate check above
			// relies on that.
			if (!skip) shortcutManager.requestPinShortcut(new ShortcutInfo.Builder(context, title)
					.setIcon(Icon.createWithBitmap(scaledBitmap))
					.setShortLabel(title)
					.setIntent(shortcutIntent)
					.build(), null);
		} else {
			final Intent intent = new Intent();
			intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
			intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
			intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, scaledBitmap);
			intent.setAction(doInstall ? ACTION_INSTALL_SHORTCUT
					: ACTION_UNINSTALL_SHORTCUT);
			intent.putExtra("duplicate", false);

			Log.d(TAG, "create shortcut on desktop : " + title);

			context.sendBroadcast(intent);
		}
	}

	public static Intent createViewIntent(final String url) {
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		return intent;
	}

	private static Bitmap scaleToIconSize(final Bitmap bitmap,
			final Context context) {
		// The dimension is truncated to whole pixels, and the whole source is drawn into a square
		// of that size, so the aspect ratio is not kept. With a 48 px size, for example, a 96 by
		// 48 bitmap is stretched to 48 by 48.
		final float size = context.getResources().getDimension(
				android.R.dimen.app_icon_size);
		final int pixelSize = (int) size;

		final Bitmap scaled = Bitmap.createBitmap(pixelSize, pixelSize,
				Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(scaled);
		final Paint paint = new Paint();
		// Filtering and dithering smooth the image as it is resized.
		paint.setDither(true);
		paint.setFilterBitmap(true);
		canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(),
				bitmap.getHeight()), new Rect(0, 0, pixelSize, pixelSize),
				paint);

		return scaled;
	}
}
