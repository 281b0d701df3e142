/*
 * Command-line entry point: parses the options, checks deepness, ensures the cache directory
 * exists, and registers the shutdown hook. It optionally opens the Spider.html log and then starts
 * the first FetchURL. main returns at once; the JVM runs until the crawler threads end, and then
 * the hook prints the summary. The static fields are shared by every FetchURL thread.
 */
package spider;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import parser.Option;
import parser.Parser;
import parser.ParserException;

public class Spider {
	static final String cache = "cache";
	static ThreadGroup TGroup = null;
	static Set<String> visited_urls = Collections.synchronizedSet(new HashSet<String>());
	static PrintWriter out = null;
	static int stalled = 0;
	static int _deepness = 1;
	
	static void error(String err) {
		System.err.println(err);
		// Exits with status 0 even on errors.
		System.exit(0);
	}
	
	public static void main(String[] args) throws IOException, ParserException {
		
		Parser parser = new Parser();
		Option deepness = parser.addOption("-deepness", true, "<levels>",
			"specify the number of levels");
		Option anydomain = parser.addOption("-anydomain", false, null,
			"enable search in any domain");
		Option log = parser.addOption("-log", false, null,
			"create the log file Spider.html");
		parser.addOption("-help", false, null, "print this help message");
		
		String []options = parser.parse(args);
		// -help is only listed in the usage text. Since parse consumes it, "-help" alone leaves no
		// URL and so prints the usage.
		if (options.length != 1)
			error("Usage: java Spider" + parser.getUsage("<url>"));
			
		try {
			// Defaults to 1. With 0, only the start page is fetched, because link scanning
			// requires deepness above 0.
			if (parser.hasOption(deepness))
				_deepness = Integer.parseInt(parser.getValue(deepness));
		} catch (NumberFormatException e) {
			error("error: deepness must be a positive integer value");
		}
		
		if (_deepness < 0)
			error("error: deepness must be a positive integer value");
				
		File cacheDir = new File(cache);
		if (!cacheDir.exists())
			cacheDir.mkdir();
			
		Runtime.getRuntime().addShutdownHook(new shutdown());
		
		// The open table cell is filled by each FetchURL.println and closed by the shutdown hook.
		if (parser.hasOption(log)) {
			out = new PrintWriter(new FileWriter("Spider.html"));
			out.println("<html><header>" +
				"<title>Spider(" + options[0] + ")</title>" +
				"</header><body>" +
				"<table><tr><td>"); 
		}
		
		(new FetchURL(options[0], _deepness, parser.hasOption(anydomain))).start();
	}
}
