/*
 * Serves one fixed HTML string for every request it is registered for, with status 200 whatever
 * the method or path. The body is written only when the server asks the entity to stream itself.
 */
package net.pelbetro.inettvplayer.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

public class StaticPageBuilder implements HttpRequestHandler {
	private static final String TAG = "StaticPageBuilder";
	private String mContent;
	
	public StaticPageBuilder(String content){
		super();
		mContent = content;
	}
	
	@Override
	public void handle(HttpRequest request, HttpResponse response, HttpContext context)
			throws HttpException, IOException {
		response.setStatusCode(HttpStatus.SC_OK);
		
		EntityTemplate entity = new EntityTemplate(new ContentProducer(){
			@Override
			public void writeTo(OutputStream outstream) throws IOException {
				// The writer is flushed but not closed, because the output stream belongs to the
				// connection. Without the flush, buffered characters would never reach the stream.
				OutputStreamWriter writer = new OutputStreamWriter(outstream, "UTF-8");
				
				writer.write(mContent);
				writer.flush ();
			}
		});
		
		entity.setContentType("text/html; charset=UTF-8");
		response.setEntity(entity);
	}
	
}
