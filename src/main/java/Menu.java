/**
 * A menu or text screen: its title, its items or lines, the selection and the links to the menus
 * shown before and after it.
 */
public class Menu
{
	public String title;
	public String[] items;

	// selected item, or for type 2 the first visible line
	public int selected;

	// 0 and 1 lists, 2 text or table
	public int type;

	/**
	 * Set by GameCanvas.showMenu for type 1 and 2 menus, with child pointing back down the chain.
	 */
	public Menu parent;
	public Menu child;

	public Menu(String title, String[] items, int type)
	{
		this.title = title;
		this.items = items;
		this.type = type;
	}

	/**
	 * For type 2 menus, the count of text lines.
	 */
	public int size()
	{
		return items.length;
	}
}
