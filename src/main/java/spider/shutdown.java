/*
 * Shutdown hook that prints the stalled-thread count and every visited URL, in set order. It then
 * ends and closes the HTML log if one was opened.
 */
package spider;

class shutdown extends Thread {
	public void run() {
		System.out.println("=====================");
		System.out.println("Number of stalled threads=" + Spider.stalled);
		System.out.println("=====================");
		System.out.println("List of visited urls:");
		Object[] array = Spider.visited_urls.toArray();
		for (int i=0; i < array.length; i++)
			System.out.println(array[i]);
		if (Spider.out != null) {
			Spider.out.println("</td></tr></body></html>");
			Spider.out.flush();
			Spider.out.close();
		}
	}
}
