/*
 * Downloads one http URL on its own thread into a cache tree laid out by host and path. run opens
 * an HttpConnection, follows at most one 3xx redirect, and maps the URL to a local file. A non-200
 * reply writes its headers to a .log file, and non-HTML content is copied byte for byte. HTML is
 * streamed line by line into a temp file that replaces the local file, while tags are scanned for
 * links. Each newly seen link starts a child FetchURL with deepness reduced by one. All threads
 * share Spider's visited_urls set, stalled counter and optional log writer.
 */
package spider;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;

class FetchURL extends Thread  {

	/**
	 * This cap does not block anything: above it, the spawning thread only yields before starting
	 * each child.
	 */
	final int max_concurrent = 10;
	final boolean anytype = true;

	String urlName;
	int deepness;
	boolean anydomain;
	OutputStream output;
	OutputStream content = null;
	HttpConnection server = null;
	String fileName = null;
	
	FetchURL(String url, int _deepness, boolean _anydomain) {
		urlName = url;
		deepness = _deepness;
		anydomain = _anydomain;
	}
	
	/**
	 * Prints to the console and, when logging is on, appends a table cell that links the local
	 * file to the URL.
	 */
	public synchronized void println(String message) {
		System.out.println(urlName + "--->" + message);
		if (Spider.out != null)
			Spider.out.println("<td>" + message + "</td>" +
					"<td><a href=\"" + fileName + "\">" + urlName + "</a></td></tr><tr><td>");
	}

	public synchronized void dump(String message) throws IOException {
		File temp = File.createTempFile("dump", null, new File(Spider.cache));
		PrintWriter dump = new PrintWriter(new FileWriter(temp));
		dump.println("Dump " + this.getName());
		dump.println("Url " + urlName);
		dump.println(message);
		dump.close();
	}
	
	/**
	 * Returns the earliest position at or after start of any of the five tags, or -1. Callers pass
	 * an upper-cased line, so matching is case-insensitive.
	 */
	int findUrl(int start, String body) {
		return minIndex(minIndex(minIndex(minIndex(
			body.indexOf("<A", start), body.indexOf("<IMG", start)),
			body.indexOf("<LINK", start)), body.indexOf("<FRAME", start)),
			body.indexOf("<SCRIPT", start));
	}
	
	/**
	 * Canonical paths resolve "..", so a path that escapes the host directory is rejected. The
	 * appended separator stops "cache/hostX" from counting as inside "cache/host".
	 */
	private static boolean isInside(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.startsWith(basePath + File.separator);
	}
	
	/**
	 * Treats -1 as "not found": (-1,5) gives 5, (3,5) gives 3, and (-1,-1) gives -1.
	 */
	int minIndex(int a, int b) {
		if (a == -1) return b;
		if (b == -1) return a;
		return a < b ? a : b;
	}
	
	public void run() {
		if (Spider.TGroup == null)
			Spider.TGroup = getThreadGroup();
		boolean redirect = false;
		try {
			URI uri;
			File base;
			int response;
			// follow at most one redirect
			do {
				uri = new URI(urlName);
				if (!uri.getScheme().equals("http"))
					return;
				fileName = uri.getPath();
				// An empty path or a trailing slash maps to index.htm, e.g. "/a/" becomes
				// "/a/index.htm".
				if (fileName.length() == 0)
					fileName = "/";
				if (fileName.endsWith("/"))
					fileName += "index.htm";
				base = new File(Spider.cache + "/" + uri.getHost());
				if (!base.exists())
					base.mkdirs();
				if (uri.getHost() == null) {
					dump("Assert: null host");
					return;
				}
				server = new HttpConnection(urlName);
				response = server.getResponseCode();
				// The Location header is resolved against the current URI and the loop runs once
				// more. A second 3xx is not followed and falls through as a non-200 reply.
				if (!redirect && (response >= 300 && response <= 399)) {
					urlName = uri.resolve(server.getHeaderField("Location")).toString();
					server.close();
					redirect = true;
				} else
					redirect = false;
			} while (redirect);
			// The query is kept as a file suffix: "/p.php?a=1" becomes
			// "cache/host/p.php^a=1.html".
			fileName = base.toString() + fileName +
				(uri.getRawQuery() != null ? "^" + uri.getRawQuery().replace('*', '.').replace(':', '.') + ".html" : "");
			File local = new File(fileName);
			if (!isInside(base, local)) {
				server.close();
				println("Bad URL");
				return;
			}
			if (local.getParentFile() != null &&
				!local.getParentFile().exists())
				local.getParentFile().mkdirs();
			if (response != 200) {
				println("HTTP response code: " + response + " " +
					server.getResponseMessage());
				// Header index 0 is the status line, and getHeaderField returns null past the last
				// header, which ends this loop.
				PrintWriter pw = new PrintWriter(new FileWriter(new File(fileName + ".log")));
				int k = 0;
				String s;
				while ((s = server.getHeaderField(k++)) != null)
					pw.println(s);
				server.close();
				pw.close();
				return;
			}
			// A reply without Content-Type is treated as HTML.
			if (server.getContentType() != null &&
				!server.getContentType().startsWith("text/html")) {
				OutputStream outputfile = new FileOutputStream(fileName);
				buffer buf = new buffer();
				int size = buf.size;
				DataInputStream inputFromServer= new DataInputStream(server.getInputStream());
				int bytes;
				try {
					// readStream returns -1 at end of stream, which ends the loop before
					// writeStream can run.
					while ((bytes = buf.readStream(inputFromServer)) > 0) {
						size += bytes;
						buf.writeStream(outputfile);
					}
				} finally {
					outputfile.close();
					server.close();
				}
				println(size + " bytes downloaded");
				if (server.getLastModified() != 0)
					local.setLastModified(server.getLastModified());
				return;
			}
			ArrayList<String> urls = new ArrayList<String>();
			// DataInputStream.readLine maps each byte to one char, so writing through ISO-8859-1
			// restores the original bytes, apart from line endings. The temp file sits in the
			// target directory so the rename stays on one filesystem.
			File temp = File.createTempFile("Spider", null, local.getParentFile());
			PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(temp), "ISO-8859-1"));
			String url = "";
			boolean append = false;
			String line;
			String status = "downloaded";
			// If an exception reaches the outer handlers after this point, the decrement below is
			// skipped. The count left at exit is what shutdown reports.
			synchronized (Spider.class) { Spider.stalled++; }
			try {
				while ((line = server.readLine()) != null) {
					pw.println(line);
					if (deepness > 0) {
						int start = 0;
						// append means the previous line ended inside an open tag. In that case
						// scanning resumes at column 0 without searching for a new tag.
						while (append || (start = findUrl(start, line.toUpperCase())) != -1) {
							int end;
							if ((end = line.indexOf(">", start)) == -1) {
								url += line.substring(start);
								append = true;
								break;
							}
							url += line.substring(start, end);
							int startref;
							// For example, the tag text `<A href="/x.html" class=y` turns its
							// quotes into spaces, is trimmed, and is cut at the first space,
							// leaving "/x.html".
							if ((startref = minIndex(url.toUpperCase().indexOf("HREF"), url.toUpperCase().indexOf(" SRC"))) != -1)
								if ((startref = url.indexOf("=", startref)) != -1) {
									String ref = url.substring(startref + 1).replace('"', ' ').trim();
									int sep;
									if ((sep = ref.indexOf(" ")) != -1)
										ref = ref.substring(0, sep);
									try {
										int indexOf;
										// Dropping the fragment makes "page#a" and "page#b" the
										// same URL.
										if ((indexOf = ref.indexOf("#")) != -1)
											ref = ref.substring(0, indexOf);
										URL next = new URL(uri.toURL(), ref);
										String host = next.getHost();
										if (host != null) {
											String _url = next.toString();
											// Unless anydomain is set, only the page's host and
											// its subdomains pass: for "site.org", "a.site.org" is
											// accepted.
											if (anydomain || host.equals(uri.getHost()) || host.endsWith("." + uri.getHost()))
												if (Spider.visited_urls.add(_url))
													urls.add(_url);
										}
									} catch (MalformedURLException e) {}
								}
							append = false;
							url = "";
							start = end;
						}
					}
				}
			} catch (IOException e) {
				// A read error becomes the logged status, and whatever was read so far is still
				// saved.
				status = e.toString();
			}
			long lastModified = server.getLastModified();
			if (lastModified == 0)
				lastModified = System.currentTimeMillis();
			server.close();
			pw.close();
			// The old file is deleted first because File.renameTo may fail when the target exists.
			local.delete();
			temp.renameTo(local);
			local.setLastModified(lastModified);
			println(status);
			for (int u=0; u < urls.size(); u++) {
				if (activeCount() > max_concurrent)
					yield();
				(new FetchURL(urls.get(u), deepness - 1, anydomain)).start();
			}
			synchronized (Spider.class) { Spider.stalled--; }
		} catch (URISyntaxException e) {
			println("Bad URL");
		} catch (MalformedURLException e) {
			println("Bad URL");
		} catch (UnknownHostException e) {
			println("Unknown host");
		} catch (ConnectException e) {
			println("Unable to connect");
		} catch (SocketException e) {
			println(e.toString());
		} catch (Exception e) {
			println(e.toString());
			e.printStackTrace(System.err);
		}
	}
}
