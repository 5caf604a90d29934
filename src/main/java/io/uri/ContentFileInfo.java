/*
 * Holds the display name, size and a way to open the data behind an Android content Uri. fromUri
 * accepts only the "content" scheme, reads the name and size from the first row of a
 * ContentResolver query, and keeps the resolver and Uri so openStream can open the data later.
 * openStream uses the Uri first, then the URL, and returns null when neither is set.
 */
package io.uri;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ContentFileInfo {
	
	private URL url;
	private Uri uri;
	private ContentResolver resolver;
	private String name;
	private long size;
	
	public static ContentFileInfo fromUri(Uri uri, ContentResolver resolver){
		if(!uri.getScheme().equalsIgnoreCase("content")){
			throw new RuntimeException("Unsupported content schema");
		}
		ContentFileInfo cfi = new ContentFileInfo();
		cfi.uri = uri;
		cfi.resolver = resolver;
		Cursor c = resolver.query(uri, null, null, null, null);
		// With no cursor, name stays null and size stays 0.
		if(null != c){
			try{
				// Columns are looked up by name, so their order in the cursor does not matter;
				// only the first row is read.
				int nameIndex = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
				int sizeIndex = c.getColumnIndex(OpenableColumns.SIZE);
				c.moveToFirst();
				cfi.name = c.getString(nameIndex);
				cfi.size = c.getLong(sizeIndex);
			}finally{
				c.close();
			}
		}
		return cfi;
	}

	public InputStream openStream() throws IOException{
		InputStream is = null;
		// The Uri wins when both sources are set; it is opened through the resolver kept by
		// fromUri.
		if(null != this.uri){
			is = this.resolver.openInputStream(this.uri);
		}else if(null != this.url){
			is = this.url.openStream();
		}
		return is;
	}
	
	public void setSize(long size){
		this.size = size;
	}
	
	public void setUri(Uri uri){
		// The same scheme check as in fromUri, compared case-insensitively, so "CONTENT" also
		// passes.
		if(!uri.getScheme().equalsIgnoreCase("content")){
			throw new RuntimeException("Unsupported content schema");
		}
		this.uri = uri;
	}
	
	public void setName(String name){
		this.name = name;
	}
	
	public String getName(){
		return this.name;
	}
	
	public long getSize(){
		return this.size;
	}
	
	public Uri getUri(){
		return this.uri;
	}
	
	public boolean hasUri(){
		return this.uri!=null;
	}
}
