/*
 * Minimal HTTP/1.0 client over a raw socket. The first call to getResponseCode or
 * getResponseMessage connects: it sends a GET, then reads header lines up to the blank line,
 * recording the status, Content-Type and Last-Modified. The body is then read from the same stream
 * through readLine or getInputStream, so the headers must be consumed first. close releases the
 * streams and the socket.
 */
package spider;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class HttpConnection {

	URL server;
	Socket toServer;
	DataInputStream serverIn;
	OutputStream serverOut;
	/**
	 * Stays 500 when the first line is missing or does not start with "HTTP".
	 */
	int responseCode = 500;
	String responseMessage = "";
	String contentType = null;
	long lastModified = 0;
	boolean connected = false;
	ArrayList<String> headers = new ArrayList<String>();
	
	public HttpConnection(String name) throws MalformedURLException {
		server = new URL(name);
	}
	
	public String readLine() throws IOException {
		if (serverIn == null)
			throw new IOException("No connection to server");
		return serverIn.readLine();
	}
	
	public void close() throws IOException {
		if (serverIn != null) {
			serverIn.close();
			serverIn = null;
		}
		if (serverOut != null) {
			serverOut.flush();
			serverOut.close();
			serverOut = null;
		}
		if (toServer != null) {
			toServer.close();
			toServer = null;
		}
	}
	
	public int getResponseCode() throws IOException {
		if (!connected)
			connect();
		return responseCode;
	}
	
	public String getResponseMessage() throws IOException {
		if (!connected)
			connect();
		return responseMessage;
	}
	
	public String getHeaderField(int i) {
		if (i < headers.size())
			return headers.get(i);
		return null;
	}
	
	/**
	 * Returns the text after the first space of the first header that starts with the name,
	 * ignoring case. For example, "Location" matches "location: /x" and returns "/x".
	 */
	public String getHeaderField(String name) {
		int a;
		for (a=0; a < headers.size(); a++)
			if (headers.get(a).regionMatches(true, 0, name, 0, name.length())) {
				String hd = headers.get(a);
				int b;
				if ((b = hd.indexOf(' ')) != -1)
					return hd.substring(b).trim();
			}
		return null;
	}
	
	public String getContentType() {
		return contentType;
	}
	
	public long getLastModified() {
		return lastModified;
	}

	/**
	 * Returns null before connect and after close.
	 */
	public InputStream getInputStream() throws IOException {
		return serverIn;
	}
	
	public void connect() throws IOException {
		if (connected)
			return;
		int port = server.getPort();
		if (port == -1)
			port = 80;
		toServer = new Socket(server.getHost(), port);
		serverIn = new DataInputStream(toServer.getInputStream());
		serverOut = toServer.getOutputStream();
		serverOut.write(request(server));
		serverOut.flush();
		String line;
		boolean firstLine = true;
		// Set before the headers are read, so a failure while reading them is not retried by later
		// calls.
		connected = true;
		while ((line = serverIn.readLine()) != null && line.trim().length() != 0) {
			headers.add(line);
			if (firstLine) {
				firstLine = false;
				// "HTTP/1.1 404 Not Found" gives code 404 and, from just after the second space,
				// the message "Not Found".
				String parts[] = line.split(" ");
				if (parts.length > 1 && parts[0].startsWith("HTTP")) {
					responseCode = Integer.parseInt(parts[1]);
					int msgStart = line.indexOf(' ', line.indexOf(' ') + 1);
					if (msgStart > 0 && msgStart < line.length())
						responseMessage = line.substring(msgStart + 1);
				}
			}
			// 13 and 14 are the lengths of "Content-Type:" and "Last-Modified:". An unparseable
			// date leaves lastModified at 0.
			if (line.regionMatches(true, 0, "Content-Type:", 0, 13))
				contentType = line.substring(13).trim();
			if (line.regionMatches(true, 0, "Last-Modified:", 0, 14))
				try {
					lastModified = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(
						line.substring(14).trim()).getTime();
				} catch (ParseException e) {}
		}
	}
	
	public byte[] request(URL url) {
		String q = url.getPath() +
			(url.getQuery() == null ? "" : "?" + url.getQuery());
		if (q.length() == 0)
			q = "/";
		StringBuffer h = new StringBuffer("GET " + q + " HTTP/1.0\r\n");
		h.append("Host: " + url.getHost() + "\r\n");
		h.append("User-Agent: Mozilla/5.0 (Windows) Gecko/20041110 Firefox/1.0\r\n");
		h.append("Accept: text/html, image/gif, image/jpeg, *; q=.2, */*; q=.2\r\n");
		h.append("Accept-Language: it\r\n");
		h.append("\r\n");
		return h.toString().getBytes();
	}
}
