/*
 * Builds Bolts task chains that bring a guide's configuration files up to date. download fetches a
 * file in the background only when its stored DownloadRecord is missing or older than the file.
 * The caller's importer handles the text, the flush continuation writes what the import queued,
 * and record saves the file's DownloadRecord. The four-argument build wires this chain for the
 * node's main file, then once for each language's file. The method starts those chains without
 * waiting for them.
 */
package com.velbevik.dao.entity.sync;

import com.velbevik.dao.BindContext;
import com.velbevik.dao.config.ConfigFile;
import com.velbevik.dao.config.DownloadRecord;
import com.velbevik.dao.config.GuideNode;
import com.velbevik.net.HttpDownloader;

import java.util.HashMap;
import java.util.concurrent.Callable;

import bolts.Continuation;
import bolts.Task;

/**
 * The download steps of a guide's configuration: a file is fetched (its text is the task result)
 * only when its download record is missing or older than the file; after the import its record is
 * saved.
 */
public final class CityFilterQuery {

	/** Downloads the main file of the node. */
	public static Task build(GuideNode node, String sessionToken, HashMap records, int id, String type, boolean preview, String sku, BindContext context) {
		// A null node gives a null file, so download returns a task with a null result and nothing
		// is fetched.
		return download(node != null ? node.urlMain : null, records, DownloadRecord.create(id, type, null, -1, -1, preview, sku));
	}

	public static Task build(ConfigFile file, String sessionToken, HashMap records, int id, String type, String language, int cityId, int subjectId, boolean preview, String sku, BindContext context) {
		return download(file, records, DownloadRecord.create(id, type, language, cityId, subjectId, preview, sku));
	}

	public static Task build(ConfigFile file, String sessionToken, HashMap records, DownloadRecord record, BindContext context) {
		return download(file, records, record);
	}

	/** Writes what the import queued. */
	public static Continuation<Object, Task<Object>> build(final BindContext context) {
		// Returns the incoming task unchanged, so a fault from the download or the import still
		// reaches the next continuation.
		return new Continuation<Object, Task<Object>>() {
			@Override
			public Task<Object> then(Task<Object> task) throws Exception {
				context.flush();
				return task;
			}
		};
	}

	/** Saves the record of the node's main file. */
	public static Continuation<Object, Task<Object>> build(GuideNode node, int id, String type, int cityId, int subjectId, boolean preview, String sku, BindContext context, HashMap records) {
		// A null node makes record do nothing, since its file is null.
		return record(node != null ? node.urlMain : null, DownloadRecord.create(id, type, null, cityId, subjectId, preview, sku), context);
	}

	public static Continuation<Object, Task<Object>> build(ConfigFile file, int id, String type, String language, int cityId, int subjectId, boolean preview, String sku, BindContext context, HashMap records) {
		return record(file, DownloadRecord.create(id, type, language, cityId, subjectId, preview, sku), context);
	}

	/** Downloads and imports the node's main file, then its file of each language. */
	public static void build(HashMap records, GuideNode node, String type, String sku, String[] languages, Continuation mainImporter, Continuation languageImporter, String sessionToken, BindContext context) {
		// A null node gets id -1 for its records.
		int id = node != null ? node.id : -1;
		// onSuccessTask runs the importer only after a download that didn't fail. The flush runs
		// in every case, and the record is saved only when the chain isn't faulted or cancelled. A
		// skipped download still reaches the importer, with a null result.
		build(node, sessionToken, records, id, type, false, sku, context).onSuccessTask(mainImporter)
				.continueWithTask(build(context)).continueWithTask(build(node, id, type, -1, -1, false, sku, context, records));
		// Each language chain starts right away and is not ordered after the main chain or the
		// other languages.
		for (int i = 0; languages != null && i < languages.length; i++) {
			ConfigFile file = node != null ? node.fileFor(languages[i]) : null;
			build(file, sessionToken, records, id, type, languages[i], -1, -1, false, sku, context).onSuccessTask(languageImporter)
					.continueWithTask(build(context)).continueWithTask(build(file, id, type, languages[i], -1, -1, false, sku, context, records));
		}
	}

	private static Task<String> download(final ConfigFile file, HashMap records, DownloadRecord record) {
		if (file == null || !file.isValid()) {
			return Task.forResult(null);
		}
		// records is keyed by DownloadRecord.key(); a null map means nothing is stored, so the
		// file is always fetched.
		DownloadRecord stored = records != null ? (DownloadRecord) records.get(record.key()) : null;
		// For example, a stored timestamp of 100 and a file timestamp of 100 skip the fetch, while
		// a file timestamp of 120 fetches it.
		if (stored != null && stored.timestamp >= file.timestamp) {
			return Task.forResult(null);
		}
		return Task.callInBackground(new Callable<String>() {
			@Override
			public String call() throws Exception {
				// The downloaded text becomes the task result that the importer receives.
				return HttpDownloader.fetch(file.url, false, null, null, 60000, 60000);
			}
		});
	}

	private static Continuation<Object, Task<Object>> record(final ConfigFile file, final DownloadRecord record, final BindContext context) {
		return new Continuation<Object, Task<Object>>() {
			@Override
			public Task<Object> then(Task<Object> task) throws Exception {
				// After a fault or cancel the record isn't saved, so the file is fetched again
				// next time. After a skipped download the record is saved again with the file's
				// timestamp.
				if (file != null && file.isValid() && !task.isFaulted() && !task.isCancelled()) {
					record.timestamp = file.timestamp;
					context.insert(record, -1);
					context.flush();
				}
				return task;
			}
		};
	}
}
