/*
 * Picks the first charset, from a list of candidate names, that decodes a file's whole content
 * without error. The public method tries each name in order and stops at the first success. The
 * private overload reads the file and runs a new decoder over it; a fresh decoder reports
 * malformed or unmappable input by throwing, which counts as a failed match.
 */
package net.pelbetro.inettvplayer.utils;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

public class CharsetDetector {
	
	public CharsetDetector() {
	
	}

	/**
	 * Returns null when the file is missing or no candidate decodes it. Charset.forName throws for
	 * an unknown or unsupported name, and nothing here catches that.
	 */
	public Charset detectCharset(File f, String[] charsets) {
		if (f.exists() == false)
			return null;
		
		Charset charset = null;

		for (String charsetName : charsets) {
			charset = detectCharset(f, Charset.forName(charsetName));
			if (charset != null) {
				break;
			} 
		} 
		
		return charset;
	}

	/**
	 * True only when the whole byte array decodes.
	 */
	private boolean identify(byte[] bytes, CharsetDecoder decoder) {
		boolean identify = true;
		try {
			decoder.decode(ByteBuffer.wrap(bytes));
		} catch (CharacterCodingException e) {
			identify = false;
		}
		return identify;
	}

	private Charset detectCharset(File f, Charset charset) {
		Charset charset2 = null;
		try {
			BufferedInputStream input = new BufferedInputStream(
					new FileInputStream(f));
			CharsetDecoder decoder = charset.newDecoder();
			decoder.reset();

			// The buffer is sized to the file's length so one read normally holds all of it; any
			// I/O or decoding exception makes the result null.
			byte[] buffer = new byte[(int)f.length()];
			boolean identified = false;
			while ((input.read(buffer) != -1) && (!identified)) {
				identified = identify(buffer, decoder);
			}
			input.close();
			
			Log.d( "test" , "detectCharset : identified = " + identified + ", charset = " + charset);
			if (identified) {
				charset2 = charset;
			} else {
				charset2 = null;
			}
		} catch (Exception e) {
			charset2 = null;
		}
		
		return charset2;
	}

}
