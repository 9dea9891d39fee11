import java.io.IOException;

/**
 * A listener interface for handling parsed RSS file items.
 */
public interface RSSListener{
	
	/**
	 * Listener for parsed items and old build date if update time reached.
	 *
	 * @param itemtitle the title of the item
	 * @param itemdesc the description of the item
	 * @param itemlink the link of the item
	 * @param builddate the old build date
	 */
	public void itemParsed(String itemtitle,String itemdesc,String itemlink,String builddate);
	
	/**
	 * Listener for read and parse exceptions.
	 *
	 * @param e the IOException that occured
	 */
	public void exception(IOException e);
}
