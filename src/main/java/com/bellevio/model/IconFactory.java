package com.bellevio.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bellevio.http.HttpHelper;
import com.bellevio.http.HttpPostObj;
import com.bellevio.http.HttpResponseObj;
import com.bellevio.utils.FileUtils;
import com.bellevio.utils.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

/**
 * This class will load image icons from the server. It will first check whether
 * or not the icon image is stored locally first. If it is not local it will be
 * downloaded and saved locally.
 */
public class IconFactory {

	/**
	 * Downloads waiting for the runner, served in the order queued. A token counts as already
	 * queued when any pending token contains it, so "ab" is skipped while "abc" is pending. The
	 * caller's thread and the runner's share it, so both use it, and the thread, under the
	 * factory's lock.
	 */
	private final ArrayList<QueueItem> downloadQueue = new ArrayList<IconFactory.QueueItem>();
	private QueueRunner runner = new QueueRunner();
	private Thread thread;

	Context context = null;
	EasyHandler handler;

	public interface ImageLoadedListener {
		void imageLoaded(Bitmap imageBitmap);
	}

	public IconFactory(Context mContext, EasyHandler mHandler) {
		this.context = mContext;
		this.handler = mHandler;
		// The thread is only created here; it is first started when an item is queued.
		thread = new Thread(runner);
	}

	/** Always reports the file as present locally. */
	public boolean fileExistsLocally(String mFileToken) {
		return true;
	}

	/** Load an image icon asynchronously. */
	public Bitmap loadImageAsBitMap(String mToken, ImageLoadedListener listener) {
		return loadImageAsBitMap(mToken, listener, 0, 0);
	}

	/** Load an image icon asynchronously and scale to a height and width. */
	public synchronized Bitmap loadImageAsBitMap(String mToken,
			ImageLoadedListener listener, int dstWidth, int dstHeight) {
		// Returns the bitmap at once when a local copy decodes. Otherwise it returns null and the
		// listener gets the bitmap later on the handler's thread. If the token is already queued,
		// this listener is not stored and is never called.
		Bitmap bitmap = null;

		String fullFileName = FileUtils.getIconFullPath(context, mToken);
		Bitmap bmp = getBitMapForIcon(fullFileName);

		if (bmp != null) {
			bitmap = scaleBitmap(bmp, dstWidth, dstHeight);

		} else {

			if (!existsInQueue(mToken)) {
				QueueItem item = new QueueItem();
				Logger.files("Icon Factory :: file " + mToken	+ " added to pending queue");
				item.token = mToken;
				item.listener = listener;
				item.dstHeight = dstHeight;
				item.dstWidth = dstWidth;

				downloadQueue.add(item);

				// A Thread can be started only once, so when the runner finds the queue empty it
				// builds a new Thread around the same runner, which the next item queued starts.
				if (thread.getState() == Thread.State.NEW) {
					thread.start();
				} else if (thread.getState() == Thread.State.TERMINATED) {
					thread = new Thread(runner);
					thread.start();
				}
			}
		}

		return bitmap;
	}

	private static Bitmap scaleBitmap(Bitmap bmp, int dstWidth, int dstHeight) {
		Bitmap bitmap = bmp;
		// Scales only when both sizes are positive; 0, 0 from the two-argument overload keeps the
		// decoded size.
		if ((dstHeight > 0) && (dstWidth > 0)) {
			bitmap = Bitmap.createScaledBitmap(bmp, dstWidth, dstHeight,
					false);
		}

		return bitmap;
	}

	private final class QueueItem {
		public String token;
		public int dstWidth;
		public int dstHeight;
		public ImageLoadedListener listener;
	}

	private boolean existsInQueue(String mToken) {
		boolean found = false;
		for (int i = 0; i < downloadQueue.size(); i++) {
			QueueItem item = downloadQueue.get(i);
			if (item.token.contains(mToken)) {
				found = true;
				break;
			}

		}

		return found;
	}

	private class QueueRunner implements Runnable {

		@Override
		public void run() {
			// Locks the shared runner, so two threads built around it never work the queue at the
			// same time.
			synchronized (this) {
				while (true) {
					// The item is removed before the download, so a failed download is dropped and
					// not retried.
					final QueueItem item;
					synchronized (IconFactory.this) {
						if (downloadQueue.isEmpty()) {
							thread = new Thread(runner);
							break;
						}
						item = downloadQueue.remove(0);
					}

					String fullFileName = FileUtils.getIconFullPath(context,
							item.token);
					Bitmap bmp = getBitMapForIcon(fullFileName);

					if (bmp != null) {

						final Bitmap fbmp = bmp;
						// Posting through the handler runs imageLoaded on the handler's thread,
						// not on the download thread.
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (item.listener != null) {
									Bitmap bmp = scaleBitmap(fbmp,
											item.dstWidth, item.dstHeight);
									item.listener.imageLoaded(bmp);
								}

							}
						});

					} else {
						// When the download fails, or the saved file does not decode, nothing is
						// posted, and the listener for this token is not called.
						if (cacheIconToDisk(item.token)) {

							final Bitmap newbmp = BitmapFactory.decodeFile(
									fullFileName, null);
							if (newbmp == null) continue;
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (item.listener != null) {
										Bitmap bmp = scaleBitmap(newbmp,
												item.dstWidth, item.dstHeight);
										item.listener.imageLoaded(bmp);
									}

								}
							});
						}
					}
				}
			}
		}

	}

	/**
	 * Cache an icon file to disk.
	 * 
	 * @param iconToken token of the icon to download
	 * @return false if the download failed
	 */
	public boolean cacheIconToDisk(String iconToken) {
		// Returns true without a request when the file already exists. It returns false only when
		// the server answers with a status other than 200.
		boolean cached = true;
		String newIconFileName = FileUtils.getIconFullPath(context, iconToken);
		Logger.files("cache icon to disk : " + newIconFileName);
		File mFile = new File(newIconFileName);

		if (!mFile.exists()) {
			HttpPostObj mHttpPostObj = new HttpPostObj(context,
					"/hapi/get_icon.xml");
			mHttpPostObj.setDownloadFile(iconToken, newIconFileName);
			HttpHelper httpHelper = new HttpHelper(context, handler);
			HttpResponseObj httpResponse = httpHelper
					.downloadFile(mHttpPostObj);

			if (httpResponse.getResponseCode() != 200) {
				Logger.e(httpResponse);
				cached = false;
			}
		}
		return cached;
	}

	/**
	 * Returns null when the file is missing or can't be read or decoded.
	 */
	private Bitmap getBitMapForIcon(String iconPath) {
		Bitmap bMap = null;

		try {
			FileInputStream in;
			BufferedInputStream buf;
			in = new FileInputStream(iconPath);
			buf = new BufferedInputStream(in);
			bMap = BitmapFactory.decodeStream(buf);
			if (in != null) {
				in.close();
			}
			if (buf != null) {
				buf.close();
			}
		} catch (Exception e) {
			// no readable local copy; null makes the caller queue a download
		}
		return bMap;
	}

	/**
	 * Returns 0 when the package has no drawable with that name.
	 */
	public static int getDrawableIDFromName(Context context, String iconName) {
		return context.getResources().getIdentifier(iconName, "drawable",
				context.getPackageName());
	}

}
