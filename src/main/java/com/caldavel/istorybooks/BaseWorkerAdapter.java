/*
 * Collects the URLs a subclass's list still lacks, then fetches them one at a time through
 * Cache.getFile on a worker thread while a dialog shows progress. startDownload stores the
 * caller's Handler and message codes, shows the dialog and starts run. run reports progress, the
 * early complete message and failure back through that Handler, and closeDialog posts the
 * dismissal to it. The volatile stopped flag is the only signal between the threads: cancelling
 * the dialog, stopDownload or a failed file sets it, and run checks it before each file.
 */
package com.caldavel.istorybooks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter whose files are downloaded into the Cache by a worker thread behind a progress dialog.
 * Subclasses queue their URLs with addUrl, which may run on any thread; startDownload and
 * stopDownload run on the main thread.
 */
public abstract class BaseWorkerAdapter extends BaseAdapter implements Runnable {

	private static final String TAG = "BaseWorkerAdapter";

	private Context context;
	private String loadingMessage;
	private Cache cache;
	/**
	 * Filled by addUrl before startDownload; run walks it in order, so the first minCount entries
	 * decide when complete is sent.
	 */
	private List<String> urls = new ArrayList<String>();
	private ProgressDialog dialog = null;
	private Handler handler;
	private int complete;
	private int failed;
	/**
	 * Capped at the queue length by startDownload; e.g. asked for 3 with 2 queued, complete goes
	 * after the second file.
	 */
	private int minCount;
	/**
	 * Volatile because the cancel listener and stopDownload set it on the main thread while run
	 * reads it on the worker.
	 */
	private volatile boolean stopped = false;

	public BaseWorkerAdapter(Context ctx, String loadingMessage) {
		this.context = ctx;
		this.loadingMessage = loadingMessage;
		this.cache = new Cache(ctx);
	}

	public Context getContext() {
		return context;
	}

	public Cache getCache() {
		return cache;
	}

	/**
	 * Queues a URL for download unless it is null or already cached.
	 */
	public void addUrl(String url) {
		if (url != null && cache.needDownload(url)) {
			urls.add(url);
		}
	}

	public int getDownloadCount() {
		return urls.size();
	}

	/**
	 * Downloads the queued URLs behind a cancelable progress dialog. Once minCount files (or all,
	 * when fewer are queued) are in, the dialog closes and complete is sent while the rest go on
	 * downloading. A file that can't be fetched sends failed; cancelling the dialog sends cancel.
	 */
	public void startDownload(Handler handler, int complete, final int cancel,
			int failed, int minCount) {
		this.handler = handler;
		this.complete = complete;
		this.failed = failed;
		this.minCount = Math.min(minCount, urls.size());
		// Reset so that a startDownload after a cancel or failure runs again.
		stopped = false;

		dialog = new ProgressDialog(context);
		dialog.setMessage(loadingMessage);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// One step per queued file, matching the count that run posts.
		dialog.setMax(urls.size());
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface d) {
				Log.i(TAG, "download canceled");
				stopped = true;
				BaseWorkerAdapter.this.handler.sendEmptyMessage(cancel);
			}
		});
		dialog.show();

		new Thread(this).start();
	}

	/**
	 * Stops the worker after its current file and closes the dialog.
	 */
	public void stopDownload() {
		stopped = true;
		// handler stays null until startDownload has run, and closeDialog needs it to post.
		if (handler != null) {
			closeDialog();
		}
	}

	@Override
	public void run() {
		for (int i = 0; i < urls.size() && !stopped; i++) {
			// A null from Cache.getFile counts as failure; the first such file ends the whole run,
			// so later files are not tried.
			if (cache.getFile(urls.get(i)) == null) {
				Log.e(TAG, "FAILED TO DOWNLOAD " + urls.get(i));
				stopped = true;
				closeDialog();
				handler.sendEmptyMessage(failed);
				return;
			}

			// Final copy for the posted Runnable, which runs later on the Handler's thread, after
			// i has moved on.
			final int count = i + 1;
			handler.post(new Runnable() {

				@Override
				public void run() {
					// dialog is already null once closeDialog's Runnable has run, e.g. after
					// minCount files, while later files still post progress.
					if (dialog != null) {
						dialog.setProgress(count);
					}
				}
			});
			// The !stopped check keeps complete from following a cancel that came during this
			// file's download.
			if (count == minCount && !stopped) {
				closeDialog();
				handler.sendEmptyMessage(complete);
			}
		}
	}

	/**
	 * Dismisses the dialog on the main thread.
	 */
	private void closeDialog() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				// Cleared after dismissal so that late progress posts see null and leave the
				// dialog alone.
				dialog = null;
			}
		});
	}

}
