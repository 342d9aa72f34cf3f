/*
 * Builds a multipart/form-data request body and sends it over an HttpURLConnection that the caller
 * supplies. Callers add text fields with addData, and optionally one file with setFile and a
 * max-size field with setMaxFileSize, then call doUpload. doUpload fixes the streaming length to
 * contentLength plus filePostSize, then writes the max-size part, the file part, the text parts
 * and the closing delimiter in that order. All setup must be done before doUpload, because the
 * length is fixed when it starts. Strings added with addRawData are sent only by doRawPost, which
 * sets no headers and no length.
 */
package com.braneno.goodfonandroid.utils;

import com.braneno.goodfonandroid.interfaces.DownloadingHandling;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MultiPartFormData {
	/**
	 * Request headers applied only by doUpload; setProperty writes into this same map, so it can
	 * replace any default put here by the constructor.
	 */
	private final Map<String, String> properties = new HashMap<String, String>();
	private final HttpURLConnection connection;
	/**
	 * Encoded text parts in the order they were added; each part's byte length is already included
	 * in contentLength.
	 */
	private final List<byte[]> data = new ArrayList<byte[]>();
	private final List<String> rawData = new ArrayList<String>();
	private final Charset charset;
	private final byte[] lineEndBytes;
	private final byte[] dataEndBytes;
	/**
	 * Byte count of everything doUpload writes except the file part: it starts at the closing
	 * delimiter's length and grows with each addData and setMaxFileSize call.
	 */
	private int contentLength;
	private byte[] fileDataStringBytes;
	/**
	 * Byte count of the file part: its header, the file's length and the trailing CRLF; it stays 0
	 * if setFile is never called.
	 */
	private int filePostSize;
	private byte[] maxFileSizeStringBytes;
	private File file;
	private final Method method;

	public enum Method {
		POST, GET
	};

	/**
	 * Every part and header string is encoded with this charset, so byte counts are taken after
	 * encoding; an unknown name throws from Charset.forName. The connection is set for input and
	 * output, with no caching and 30-second connect and read timeouts.
	 */
	public MultiPartFormData(Method method, HttpURLConnection connection, String charsetName) {
		properties.put("Connection", "keep-alive");
		properties.put("Content-Type", "multipart/form-data; boundary=----WebKitFormBoundaryc84Kzxi0Wz725zDA");
		properties.put("Cache-Control", "no-cache");
		properties.put("User-Agent",
				"Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.2.3) Gecko/20100401");

		this.connection = connection;
		this.charset = Charset.forName(charsetName);

		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setUseCaches(false);
		connection.setConnectTimeout(30000);
		connection.setReadTimeout(30000);

		lineEndBytes = "\r\n".getBytes(charset);
		// The closing delimiter is the Content-Type boundary with two extra leading dashes and two
		// trailing ones; each part opens with the boundary plus the two leading dashes only.
		dataEndBytes = "------WebKitFormBoundaryc84Kzxi0Wz725zDA--\r\n".getBytes(charset);
		contentLength = dataEndBytes.length;
		this.method = method;
	}

	public void addRawData(String rawData) {
		this.rawData.add(rawData);
	}

	/**
	 * Name and value are inserted as they stand, with no quoting or escaping, and calling it twice
	 * with the same name sends two parts.
	 */
	public void addData(String name, String value) {
		byte[] stringBytes = ("------WebKitFormBoundaryc84Kzxi0Wz725zDA\r\n"
				+ "Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n" + value + "\r\n")
				.getBytes(charset);
		data.add(stringBytes);
		contentLength += stringBytes.length;
	}

	/**
	 * Only one file is kept: a second call replaces the file and recomputes filePostSize instead
	 * of adding to it. For example, a 150-byte header and a 1000-byte file give 150 + 1000 + 2 =
	 * 1152.
	 */
	public void setFile(File file, String fileName, String postFieldName, String type) {
		this.file = file;
		String fileDataString = "------WebKitFormBoundaryc84Kzxi0Wz725zDA\r\n"
				+ "Content-Disposition: form-data; name=\"" + postFieldName
				+ "\"; filename=\"" + fileName + "\"\r\n"
				+ "Content-Type: " + type + "\r\n\r\n";
		fileDataStringBytes = fileDataString.getBytes(charset);
		filePostSize = (int) (fileDataStringBytes.length + file.length() + lineEndBytes.length);
	}

	/**
	 * Writes only the raw strings, in the order they were added. No request properties, boundary
	 * or fixed length are set. Returns true only if every write, the flush and the request succeed.
	 */
	public boolean doRawPost() {
		boolean res = false;
		DataOutputStream outputStream = null;
		try {
			connection.setRequestMethod(method.toString());
			outputStream = new DataOutputStream(connection.getOutputStream());
			Utils.log("connection opened");
			for (String rd : rawData) {
				outputStream.write(rd.getBytes(charset));
			}
			outputStream.flush();
			outputStream.close();
			// the connection buffers this body and sends it only when the response is asked for
			Utils.log("server response code: " + connection.getResponseCode());
			res = true;
		} catch (ProtocolException e) {
			Utils.log("net error in " + "doRawPost" + e.getMessage());
		} catch (IOException e) {
			Utils.log("io error in " + "doRawPost" + e.getMessage());
		} finally {
			silentCloseStreams(null, outputStream);
		}
		return res;
	}

	/**
	 * Sends the body in fixed-length mode, so the bytes written must add up to exactly
	 * contentLength + filePostSize. The messenger may be null, which turns off the start and
	 * progress reports. Returns true once everything is written and flushed; the response is not
	 * read here.
	 */
	public boolean doUpload(DownloadingHandling messenger) {
		boolean res = false;
		DataOutputStream outputStream = null;
		FileInputStream fileInputStream = null;
		try {
			int cLength = contentLength + filePostSize;
			connection.setFixedLengthStreamingMode(cLength);
			connection.setRequestMethod(method.toString());
			for (Map.Entry<String, String> property : properties.entrySet()) {
				connection.setRequestProperty(property.getKey(), property.getValue());
			}
			outputStream = new DataOutputStream(connection.getOutputStream());
			// The max-size field goes before the file part. Its bytes are already counted in
			// contentLength, with or without a file.
			if (maxFileSizeStringBytes != null) {
				outputStream.write(maxFileSizeStringBytes);
			}
			if (file != null) { //add file data
				outputStream.write(fileDataStringBytes);
				fileInputStream = new FileInputStream(file);
				final int bytesAvailable = fileInputStream.available();
				if (messenger != null) {
					messenger.sendStartDownloading(bytesAvailable);
				}
				final byte[] buffer = new byte[1024];

				// Each chunk's size comes from available(), capped at 1024 bytes, and the loop
				// stops as soon as a read returns 0 or less.
				int bufferSize = Math.min(1024, bytesAvailable);
				int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
				// main reading loop
				int bytesReadedTotal = bytesRead;
				long lastProgressSendTime = System.currentTimeMillis();
				while (bytesRead > 0) {
					outputStream.write(buffer, 0, bufferSize);
					bufferSize = Math.min(1024, fileInputStream.available());
					bytesRead = fileInputStream.read(buffer, 0, bufferSize);
					bytesReadedTotal += bytesRead;
					if (messenger != null) {
						long currentTime = System.currentTimeMillis();
						// Progress is sent at most about once a second with the running total of
						// bytes, so a small file may only ever report its start.
						if (currentTime - lastProgressSendTime > 1000) {
							lastProgressSendTime = currentTime;
							messenger.sendProgress(bytesReadedTotal);
						}
					}
				}
				// CRLF ends the file content before the next part's delimiter.
				outputStream.write(lineEndBytes);
			}
			for (byte[] dataString : data) { //add data
				outputStream.write(dataString);
			}
			outputStream.write(dataEndBytes);
			outputStream.flush();
			res = true;
		} catch (ProtocolException e) {
		} catch (FileNotFoundException e) {
			Utils.log("cant open file " + e.getMessage());
		} catch (IOException e) {
			Utils.log(e.getMessage() + e.toString());
		} finally {
			silentCloseStreams(fileInputStream, outputStream);
		}
		return res;
	}

	/**
	 * Closes each stream that is not null and drops any close error, so it can run in finally
	 * after a partial write or after a stream was already closed.
	 */
	private static void silentCloseStreams(InputStream is, OutputStream os) {
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
		if (os != null) {
			try {
				os.close();
			} catch (IOException e) {
			}
		}
	}

	public void setProperty(String name, String property) {
		properties.put(name, property);
	}

	/**
	 * A repeat call first takes the previous part's bytes out of contentLength, so only the latest
	 * max-size field is counted and sent.
	 */
	public void setMaxFileSize(String maxName, String maxValue) {
		if (maxFileSizeStringBytes != null) {
			contentLength -= maxFileSizeStringBytes.length;
		}
		String maxFString = "------WebKitFormBoundaryc84Kzxi0Wz725zDA\r\n" + "Content-Disposition: form-data; name=\""
				+ maxName + "\"\r\n\r\n"
				+ maxValue + "\r\n";
		maxFileSizeStringBytes = maxFString.getBytes(charset);
		contentLength += maxFileSizeStringBytes.length;
	}
}
