/*
 * Derives a download's title and extension from the Content-Disposition header, the
 * Content-Location header or the item's URI, tried in that order. MIME types are mapped to file
 * extensions through the platform MimeTypeMap.
 */
package it.ixnenex.kyms.app;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import it.ixnenex.kyms.data.TransferItem;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FileNameUtils
{
	/**
	 * Matches only a lowercase attachment disposition with a double-quoted file name; group 1
	 * holds the name.
	 */
	private static final Pattern CONTENT_DISPOSITION_PATTERN =
			Pattern.compile("attachment;\\s*filename\\s*=\\s*\"([^\"]*)\"");

	/**
	 * Returns null when the header holds no such match.
	 */
	private static String parseContentDispositionFilename(String contentDisposition)
	{
		try
		{
			Matcher m = CONTENT_DISPOSITION_PATTERN.matcher(contentDisposition);
			if(m.find())
				return m.group(1);
		}
		catch(IllegalStateException e)
		{
			// This function is defined as returning null when it can't parse the header
		}

		return null;
	}

	public static void resolveFileName(TransferItem item,
	                                   String contentDisposition,
	                                   String contentLocation)
	{
		String filenameBase = null;

		boolean useContentDisposition = filenameBase == null && contentDisposition != null;
		if(useContentDisposition)
		{
			filenameBase = parseContentDispositionFilename(contentDisposition);
			if(filenameBase != null)
			{
				int pos = filenameBase.lastIndexOf('/');
				// pos + 1 > 0 means a slash was found; only the part after the last slash is kept,
				// so "a/b/report.pdf" becomes "report.pdf".
				if(pos + 1 > 0)
					filenameBase = filenameBase.substring(pos + 1);
			}
		}

		String guessedFilename = null;

		boolean useContentLocation = filenameBase == null && contentLocation != null;
		if(useContentLocation)
		{
			String path = Uri.decode(contentLocation);

			// A path that ends in a slash or contains a question mark yields no name.
			boolean isInvalidPath = path == null ||
			                        path.endsWith("/") ||
			                        path.indexOf('?') >= 0;

			if(!isInvalidPath)
			{
				int pos = path.lastIndexOf('/');
				if(pos + 1 > 0)
					path = path.substring(pos + 1);

				guessedFilename = path;
			}
		}
		else
			guessedFilename = filenameBase;

		// As a last resort, the name is the last segment of the item's URI, under the same rules.
		boolean useURI = guessedFilename == null;
		if(useURI)
		{
			String path = (item.uri != null) ? item.uri.toString() : null;

			boolean isInvalidPath = path == null ||
			                        path.endsWith("/") ||
			                        path.indexOf('?') >= 0;

			if(!isInvalidPath)
			{
				int pos = path.lastIndexOf('/');
				if(pos + 1 > 0)
					guessedFilename = path.substring(pos + 1);
			}
		}

		int dotIndex = -1;
		String filenameFromURL = null;

		// hasExtension first means a non-empty name, and then a dot that is not the last
		// character.
		boolean hasExtension = !TextUtils.isEmpty(guessedFilename);
		if(hasExtension)
		{
			dotIndex = guessedFilename.lastIndexOf('.');
			boolean isExtensionPresent = dotIndex > -1;

			hasExtension = isExtensionPresent &&
			               guessedFilename.charAt(guessedFilename.length() - 1) != '.';
		}

		if(hasExtension)
		{
			String ext = MimeTypeMap.getSingleton()
			                        .getMimeTypeFromExtension(guessedFilename.substring(dotIndex + 1));

			boolean extensionMatch = ext != null &&
			                         (ext.equalsIgnoreCase(item.mimeType) ||
			                          (item.mimeType != null && item.mimeType.endsWith("/*")));

			if(extensionMatch)
			{
				filenameFromURL = guessedFilename.substring(dotIndex + 1);
				hasExtension = true;
			}
			else
			{
				filenameFromURL = null;
				hasExtension = false;
			}
		}

		String extension = filenameFromURL;
		// Otherwise the extension comes from the item's MIME type, with the text fallback allowed.
		if(extension == null)
			extension = getDotExtensionFromMimeType(item.mimeType, true);

		if(!TextUtils.isEmpty(extension) && extension.charAt(0) == '.')
			extension = extension.substring(1);

		item.extension = extension;
		// Example: "report.pdf" with a null item MIME type fails the match and the MIME lookup
		// gives null, so the extension is null and the title stays "report.pdf".
		item.title = hasExtension ? guessedFilename.substring(0, dotIndex) : guessedFilename;
	}

	public static String getExtensionFromMimeType(String mimeType,
	                                               boolean allowTxt)
	{
		// Same result as getDotExtensionFromMimeType, without the leading dot.
		String ext = getDotExtensionFromMimeType(mimeType, allowTxt);
		if(!TextUtils.isEmpty(ext) && ext.charAt(0) == '.')
			ext = ext.substring(1);

		return ext;
	}

	public static String getDotExtensionFromMimeType(String mimeType,
	                                                 boolean allowTxt)
	{
		String ext = null;
		if(mimeType != null)
		{
			ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
			if(ext != null)
				ext = "." + ext;
		}

		// For text types that MimeTypeMap does not know, text/html gives .html; any other gives
		// .txt only when allowTxt is set, and otherwise null.
		if(ext == null && mimeType != null && mimeType.toLowerCase()
		                                              .startsWith("text/"))
		{
			if(mimeType.equalsIgnoreCase("text/html"))
				ext = ".html";
			else if(allowTxt)
				ext = ".txt";
		}

		return ext;
	}
}
