/*
 * Registers command-line options, builds a usage text from them, and splits an argument array into
 * recognised options and leftover positional arguments. Options keep the order in which addOption
 * registered them. Each parse call first resets every option's present flag and value, so
 * hasOption and getValue report only the latest parse.
 */
package parser;

import java.util.ArrayList;

public class Parser {

	ArrayList<Option> options = new ArrayList<Option>();
	
	public Parser() {
	}

	public Option addOption(String match, boolean hv, String nv, String desc) {
		Option option = new Option(match, hv, nv, desc);
		options.add(option);
		return option;
	}
	
	/**
	 * The first line lists every option in brackets, followed by the caller's usage text. Each
	 * later line pads the option to a 12-space column before its description. For example, "-log"
	 * (4 chars) gets 8 spaces, while "-deepness <levels>" (18 chars) is too wide, so its
	 * description goes on the next line indented by 12 spaces.
	 */
	public String getUsage(String usage) {
		String tab = "            ";
		String ret = "";
		for (int i=0; i < options.size(); i++) {
			Option option = options.get(i);
			ret += " [" + option.match +
					(option.hasValue ? " " + option.nameValue : "") + "]";
		}
		if (usage != null)
			ret += " " + usage;
		ret += "\r\n";
		for (int i=0; i < options.size(); i++) {
			Option option = options.get(i);
			String string = option.match +
				(option.hasValue ? " " + option.nameValue : "");
			if (string.length() < tab.length())
				ret += "\r\n" + string + tab.substring(string.length()) +
					option.description;
			else
				ret += "\r\n" + string +
					"\r\n" + tab + option.description;
		}
		return ret;
	}
	
	/**
	 * An option that takes a value consumes the following argument. For example,
	 * {"-deepness","2","u"} stores "2" and returns {"u"}. A value-taking option in last position
	 * throws. A repeated option keeps the last value seen.
	 */
	public String[] parse(String[] args) throws ParserException {
		ArrayList<String> nopts = new ArrayList<String>();
		for (int o=0; o < options.size(); o++) {
			Option option = options.get(o);
			option.present = false;
			option.value = null;
		}
		for (int a=0; a < args.length; a++) {
			boolean _continue = false;
			for (int o=0; o < options.size(); o++) {
				if (options.get(o).match.equals(args[a])) {
					Option option = options.get(o);
					option.present = true;
					if (option.hasValue) {
						if (++a < args.length)
							option.value = args[a];
						else
							throw new ParserException("Value is missing for parameter " + option.match);
					}
					_continue = true;
				}
			}
			if (!_continue)
				nopts.add(args[a]);
		}
		String[] ret = new String[nopts.size()];
		for (int a=0; a < ret.length; a++)
			ret[a] = nopts.get(a);
		return ret;
	}
	
	public boolean hasOption(Option option) {
		return option.present;
	}
	
	public String getValue(Option option) {
		return option.value;
	}

}
