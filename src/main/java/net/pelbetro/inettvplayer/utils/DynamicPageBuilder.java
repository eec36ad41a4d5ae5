package net.pelbetro.inettvplayer.utils;

import android.content.ContentResolver;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

/**
 * Base of the pages that read the channel store. RConfigHttpd registers it for every path that
 * has no page of its own, and there it answers 404 Not Found; the pages override handle.
 */
public class DynamicPageBuilder implements HttpRequestHandler {
	protected ContentResolver mContentResolver;

	public DynamicPageBuilder(ContentResolver resolver) {
		super();
		mContentResolver = resolver;
	}

	@Override
	public void handle(HttpRequest request, HttpResponse response, HttpContext context)
			throws HttpException, IOException {
		response.setStatusCode(HttpStatus.SC_NOT_FOUND);
	}
}
