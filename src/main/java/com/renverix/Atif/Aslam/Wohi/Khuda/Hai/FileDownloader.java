/*
 * A worker that streams one URL into a file. work sends DOWNLOADING first and opens an
 * HttpURLConnection. It checks the status code and content type before any byte is written. It
 * then copies the body through a 64 KiB buffer into an AtomicFile, broadcasting the running total
 * after each read. The final broadcast is returned for WorkerService to send.
 */
package com.renverix.Atif.Aslam.Wohi.Khuda.Hai;

import android.content.Intent;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP or HTTPS into TO_PATH, sending ACCEPT_HEADER as Accept. It broadcasts
 * DOWNLOADING, then PROGRESS as bytes arrive, then DOWNLOADED; or ERROR with ERROR_MESSAGE for a
 * bad URL, an HTTP error status or a content type listed in UNACCEPTABLE_MIME_TYPES, leaving
 * TO_PATH as it was.
 */
public class FileDownloader extends WorkerService {
	@Override
	Intent work(Intent intent) {
		broadcast(result("DOWNLOADING", intent));
		String from = intent.getStringExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.FROM_URI");
		AtomicFile file = new AtomicFile(new File(intent.getStringExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.TO_PATH")));
		FileOutputStream out = null;
		try {
			// A malformed URI throws MalformedURLException. A non-HTTP scheme fails the cast with
			// ClassCastException. Both are caught below.
			HttpURLConnection connection = (HttpURLConnection)new URL(from).openConnection();
			String accept = intent.getStringExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.ACCEPT_HEADER");
			if(accept != null) connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			// Any status outside 200 to 299 is an error: 404 divides to 4 and 304 to 3, and both
			// fail.
			if(code / 100 != 2) throw new IOException("HTTP " + code + " for " + from);
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.UNACCEPTABLE_MIME_TYPES");
			// Only the media type before any parameters is compared, so text/html; charset=utf-8
			// is checked as text/html.
			if(type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
				throw new IOException("unacceptable content type " + type + " for " + from);
			}
			// This is -1 when the server sends no length, and it is passed on unchanged as
			// TOTAL_BYTES.
			long total = connection.getContentLengthLong();
			try(InputStream in = connection.getInputStream()) {
				// The file is opened only after the checks pass. An error before this point leaves
				// out null and the existing file untouched.
				out = file.startWrite();
				byte[] buffer = new byte[65536];
				long progress = 0;
				for(int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
					progress += n;
					// One PROGRESS broadcast is sent per read, so a 200 KiB body sends at least
					// four.
					broadcast(result("PROGRESS", intent)
							.putExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.PROGRESS_BYTES", progress)
							.putExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.TOTAL_BYTES", total));
				}
				file.finishWrite(out);
			}
			return result("DOWNLOADED", intent);
		} catch(IOException | RuntimeException e) {
			// failWrite discards the partial file and restores the previous one.
			if(out != null) file.failWrite(out);
			// e.toString() gives the exception class followed by its message, such as
			// java.io.IOException: HTTP 404 for the URI.
			return result("ERROR", intent).putExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.ERROR_MESSAGE", e.toString());
		}
	}
}
