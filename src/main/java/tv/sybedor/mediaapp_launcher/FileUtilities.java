/*
 * Wraps file and stream I/O: absolute paths go straight to java.io, and other names resolve in the
 * app's private files directory through Context. The stream and file-content helpers catch
 * exceptions and report failure as false, an empty string or partial data instead of throwing.
 * inputStreamToFile can hash and report progress while it copies, and calculateMd5Hex re-reads a
 * stored file to produce a hex digest. setFileUri builds the URI and permission grants needed to
 * hand a stored package file to the installer.
 */
package tv.sybedor.mediaapp_launcher;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

public class FileUtilities
{
	public interface BytesLoadedListener
	{
		/**
		 * Receives the cumulative count, not the chunk size: two full buffers report 65536, then
		 * 131072.
		 */
		void OnBytesLoaded(int bytesLoaded);
	}

	/**
	 * Copies the stream to a file, feeds each chunk to md and reports the running byte total.
	 * overwrite false appends. Returns false on any exception. The output is closed either way,
	 * the input stream is left open.
	 */
	public static boolean inputStreamToFile(Context context, InputStream is, String fileName, boolean overwrite, MessageDigest md, BytesLoadedListener listener)
	{
		try
		{
			// Open stream.
			File file = new File(fileName);
			FileOutputStream output;
			// FileOutputStream's second argument means append, hence !overwrite.
			if(file.isAbsolute())
				output = new FileOutputStream(file, !overwrite);
			else
			{
				int mode = 0;
				// On API 23 and below the file also becomes world-readable; newer versions use
				// private mode 0.
				if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)
					mode = Context.MODE_WORLD_READABLE;
				// MODE_APPEND is added only when overwrite is false.
				output = context.openFileOutput(fileName, overwrite ? mode : (mode | Context.MODE_APPEND));
			}

			// Read data.
			int bufferSize = 65536;
			byte[] buffer = new byte[bufferSize];
			int bytesReadTotal = 0;
			int byteRead = 0;
			try
			{
				while((byteRead = is.read(buffer)) != -1)
				{
					bytesReadTotal += byteRead;

					if(md != null)
						md.update(buffer, 0, byteRead);

					// The total is reported before this chunk is written, and each chunk is
					// flushed right after its write.
					if(listener != null)
						listener.OnBytesLoaded(bytesReadTotal);

					output.write(buffer, 0, byteRead);
					output.flush();
				}
			} finally
			{
				// Finish.
				output.close();
			}
		} catch(Exception ex)
		{
			return false;
		}

		return true;
	}

	/**
	 * Grows the result by copying into a new array for each chunk of up to 1024 bytes, then
	 * decodes once with the platform default charset. Any exception discards what was read and
	 * returns "". The stream is not closed here.
	 */
	public static String inputStreamToString(InputStream is)
	{
		try
		{
			byte[] data = new byte[0];
			byte[] newData = new byte[1024];

			int bytesRead = 0;
			while((bytesRead = is.read(newData)) != -1)
			{
				byte[] temp = new byte[data.length + bytesRead];
				System.arraycopy(data, 0, temp, 0, data.length);
				System.arraycopy(newData, 0, temp, data.length, bytesRead);

				data = temp;
			}

			return new String(data);
		} catch(Exception ex) {}

		return "";
	}

	/**
	 * If reading throws, the bytes read before the failure are returned; an empty stream gives a
	 * zero-length array.
	 */
	public static byte[] inputStreamToBytes(InputStream is)
	{
		ByteArrayOutputStream output = new ByteArrayOutputStream();

		int bufferSize = 65536;
		byte[] buffer = new byte[bufferSize];

		int byteRead = 0;
		try
		{
			while((byteRead = is.read(buffer)) != -1)
				output.write(buffer, 0, byteRead);
		} catch(Exception ex) {}

		return output.toByteArray();
	}

	/**
	 * Replaces any existing content, encoded with the platform default charset; a null data string
	 * throws inside the try and gives false.
	 */
	public static boolean saveFile(Context context, String fileName, String data)
	{
		try
		{
			// Open stream.
			File file = new File(fileName);
			FileOutputStream output;
			if(file.isAbsolute())
				output = new FileOutputStream(file);
			else
				// As in inputStreamToFile: MODE_WORLD_READABLE throws from API 24 on.
				output = context.openFileOutput(fileName, Build.VERSION.SDK_INT <= Build.VERSION_CODES.M ? Context.MODE_WORLD_READABLE : 0);

			// Write data.
			try
			{
				byte[] dataBytes = data.getBytes();
				output.write(dataBytes, 0, dataBytes.length);
			} finally
			{
				output.close();
			}
		} catch(Exception ex)
		{
			return false;
		}

		return true;
	}

	/**
	 * A missing file and an empty file both give "", so a caller needing to tell them apart should
	 * check fileExists first.
	 */
	public static String loadFile(Context context, String fileName)
	{
		try
		{
			// Open stream.
			File file = new File(fileName);
			FileInputStream input;
			if(file.isAbsolute())
				input = new FileInputStream(file);
			else
				input = context.openFileInput(fileName);

			// Read data; decode only once so multi-byte characters are not split between chunks.
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int byteRead = 0;
			try
			{
				while((byteRead = input.read(buffer)) != -1)
					result.write(buffer, 0, byteRead);

				return new String(result.toByteArray());
			} finally
			{
				input.close();
			}
		} catch(Exception ex)
		{
			return "";
		}
	}

	public static boolean fileExists(Context context, String fileName)
	{
		File file = new File(fileName);
		File filepath;
		if(file.isAbsolute())
			filepath = file;
		else
			filepath = context.getFileStreamPath(fileName);
		return filepath.exists();
	}

	/**
	 * Returns -1 when the file is missing; the long length is narrowed to int.
	 */
	public static int fileSize(Context context, String fileName)
	{
		File file = new File(fileName);
		File filepath;
		if(file.isAbsolute())
			filepath = file;
		else
			filepath = context.getFileStreamPath(fileName);
		if(filepath.exists())
			return (int)filepath.length();
		return -1;
	}

	/**
	 * The result of the delete is discarded, so a missing file goes unreported.
	 */
	public static void deleteFile(Context context, String fileName)
	{
		File file = new File(fileName);
		if(file.isAbsolute())
		{
			try
			{
				file.delete();
			} catch(Exception ex) {}
		}
		else
			context.deleteFile(fileName);
	}

	public static String calculateMd5Hex(Context context, String fileName)
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			FileInputStream input;

			File file = new File(fileName);
			if(file.isAbsolute())
				input = new FileInputStream(file);
			else
				input = context.openFileInput(fileName);

			byte[] dataBytes = new byte[1024*16];

			int nread = 0;
			try
			{
				// Reads in 16 KiB chunks until end of stream; the input is closed even if a read
				// throws.
				while((nread = input.read(dataBytes, 0, 1024*16)) != -1)
					md.update(dataBytes, 0, nread);
			} finally
			{
				input.close();
			}

			byte[] md5 = md.digest();

			StringBuilder builder = new StringBuilder();
			// %02x on a Byte gives two lowercase digits with negatives taken unsigned: 10 gives
			// "0a" and -1 gives "ff", so the result is 32 characters.
			for(byte b: md5)
				builder.append(String.format("%02x", b));

			return builder.toString();
		} catch(Exception ex)
		{
			return "";
		}
	}

	public static boolean delete(File file)
	{
		// Returns false for null or a file that does not exist, without trying to delete.
		if(file == null)
			return false;

		if(!file.exists())
			return false;

		return file.delete();
	}

	/**
	 * Overwrites dst. Try-with-resources closes both streams even when a read or write fails, and
	 * only IOException is turned into false.
	 */
	public static boolean copy(File src, File dst)
	{
		if(src == null || dst == null)
			return false;

		try
		{
			try(InputStream in = new FileInputStream(src))
			{
				try(OutputStream out = new FileOutputStream(dst))
				{
					byte[] buf = new byte[8192];
					int len;
					while((len = in.read(buf)) > 0)
						out.write(buf, 0, len);
				}
			}
		} catch(IOException ex)
		{
			return false;
		}

		return true;
	}

	public static boolean move(File src, File dst)
	{
		// The source is deleted only after a complete copy; if that delete fails, false is
		// returned although dst is already written.
		if(copy(src, dst))
			return delete(src);
		return false;
	}

	/**
	 * fileName is resolved only through getFileStreamPath, so it must be a bare name in the app
	 * files directory; absolute paths are not handled here.
	 */
	public static void setFileUri(Context context, Intent intent, String fileName)
	{
		Uri fileUri;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			// From API 24 a content URI from the FileProvider replaces the file URI, and the
			// installer package is granted access to it; the authority must match the provider the
			// app declares.
			fileUri = FileProvider.getUriForFile(context, "by.mts.tv_launcher.fileprovider", context.getFileStreamPath(fileName));
			context.grantUriPermission("com.android.packageinstaller", fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		}
		else
			fileUri = Uri.fromFile(context.getFileStreamPath(fileName));
		// The MIME type marks the data as an Android package archive for the install intent.
		intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		ScreenLog.message("Updater", "apk file uri: " + fileUri.toString());
	}
}
