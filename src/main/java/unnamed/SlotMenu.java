/*
 * Keeps a persistent list of eight slots, each -1 when empty or holding one of the six codes in
 * slotCodes, and shows the filled ones as a menu. The static initializer loads the codes from
 * Config record 6, and changes made in onSlotChanged write them back. All instances and getItems
 * share one static array. The menu offers an add command that opens a picker of unused codes, a
 * clear command, and one item per filled slot; any other command type is treated as a code and
 * toggled.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * Меню кнопок.
 */
public final class SlotMenu extends Form2 implements CommandListener2
{
	/**
	 * The six codes that can be placed in a slot; createSlotItem builds widgets for exactly these.
	 */
	private static final int[] slotCodes = new int[]
	{
		17, 18, 19, 20, 21, 22,
	};
	
	/**
	 * Eight entries, -1 meaning empty; getItems follows this order.
	 */
	private static int[] slots = new int[]
	{
		-1, -1, -1, -1, -1, -1, -1, -1,
	};
	
	static
	{
		try
		{
			byte[] data = Config.loadData(6);
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			// A short or missing record stops the loop with an exception, and the unread slots
			// keep -1.
			for (int i = 0; i < slots.length; ++i)
			{
				slots[i] = dis.readInt();
			}
		}
		catch (Exception ex)
		{
		}
	}
	
	private static final Image2 arIcon = Image2.load("/ar.png");
	private static final Image2 meIcon = Image2.load("/me.png");

	public static Image2 getArIcon()
	{
		return arIcon;
	}
	
	public static Image2 getMeIcon()
	{
		return meIcon;
	}
	
	private Form2 parent = null;
	
	/**
	 * Конструктор.
	 */
	public SlotMenu(Form2 parent)
	{
		this.parent = parent;
		setParent(parent);
		setCommandListener(this);
		refreshItems();
	}
	
	/**
	 * Обновляет список.
	 */
	private void refreshItems()
	{
		// The finally block makes sure endUpdate runs even if building an item throws.
		beginUpdate();
		try
		{
			removeAll();
			reset();
			int itemCount = 0;
			for (int i = 0; i < slots.length; ++i)
			{
				if (slots[i] != -1)
				{
					++itemCount;
				}
			}
			// Math.min(5, 4) is 4, so the add command is offered while fewer than four slots are
			// filled.
			if (itemCount < Math.min(5, 4))
			{
				addCommandItem("y2", Lang.ELLIPSIS_DOTS, null, 1);
			}
			// The clear command and the header appear only when at least one slot is filled.
			if (itemCount > 0)
			{
				addCommandItem("s3", 0,
					null, 2);
				addHeader();
				for (int i = 0; i < slots.length; ++i)
				{
					if (slots[i] != -1)
					{
						addItem(getSlotName(slots[i]),
							createSlotItem(slots[i]), slots[i]);
					}
				}
			}
			layoutItems();
		}
		finally
		{
			endUpdate();
		}
	}
	
	/**
	 * Возвращает true, если код кнопки присутствует в меню.
	 */
	private static boolean isSlotUsed(int code)
	{
		// -1 marks empty slots, so it is never reported as used.
		if (code != -1)
		{
			for (int i = 0; i < slots.length; ++i)
			{
				if (slots[i] == code)
				{
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Обрабатывает выбор пункта меню.
	 */
	public final void onSlotChanged(Form2 dialog, int type)
	{
		switch (type)
		{
			case 1:
				// The picker lists only codes not yet in a slot, and its command listener is this
				// menu, so a choice comes back through onSlotChanged.
				Form2 addDialog = new Form2();
				for (int i = 0; i < slotCodes.length; ++i)
				{
					if (!isSlotUsed(slotCodes[i]))
					{
						addDialog.addItem(getSlotName(slotCodes[i]),
							createSlotItem(slotCodes[i]), slotCodes[i]);
					}
				}
				addDialog.setCommandListener(this);
				addDialog.setParent(dialog);
				addDialog.activate();
				break;
			case 2:
				for (int i = 0; i < slots.length; ++i)
					slots[i] = -1;
				// stored too: an empty record reads back as eight empty slots
				Config.saveData(6, new byte[0]);
				refreshItems();
				setParent(parent);
				activate();
				break;
			default:
				// A used code is removed from every slot holding it; an unused one fills the first
				// empty slot and is dropped when all eight are full.
				if (isSlotUsed(type))
				{
					if (type != -1)
					{
						for (int i = 0; i < slots.length; i++)
						{
							if (slots[i] == type)
							{
								slots[i] = -1;
							}
						}
					}
				}
				else
				{
					if (type != -1)
					{
						for (int i = 0; i < slots.length; i++)
						{
							if (slots[i] == -1)
							{
								slots[i] = type;
								break;
							}
						}
					}
					// Only the add path refreshes the picker dialog it came from.
					dialog.refresh();
				}
				refreshItems();
				try
				{
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(baos);
					// Slots are saved as eight ints in array order, the layout the static
					// initializer reads back.
					for (int i = 0; i < slots.length; ++i)
					{
						dos.writeInt(slots[i]);
					}
					Config.saveData(6, baos.toByteArray());
				}
				catch (Exception ex)
				{
				}
				setParent(parent);
				activate();
		}
	}
	
	private static String getSlotName(int slot)
	{
		switch (slot)
		{
			case 17:
				return "b";
			case 18:
				return "c";
			case 19:
				return "u3";
			case 20:
				return "d";
			case 21:
				return "r1";
			case 22:
				return "N1";
			default:
				return "a";
		}
	}

	/**
	 * Создаёт item для слота с заданым кодом.
	 */
	private static Widget createSlotItem(int slot)
	{
		Widget slotItem = null;
		switch (slot)
		{
			case 17:
				slotItem = new Widget(
					Icons.getIcon(false));
				break;
			case 18:
				slotItem = new Widget(meIcon.getFrame(0));
				break;
			case 19:
				slotItem = new Widget(meIcon.getFrame(10));
				break;
			case 20:
				slotItem = new Widget(meIcon.getFrame(3));
				break;
			case 21:
				slotItem = new Widget(meIcon.getFrame(6));
				break;
			case 22:
				slotItem = new Widget(meIcon.getFrame(7));
		}
		// Codes outside the six known ones get no widget, so callers receive null for them.
		if (slotItem != null)
		{
			slotItem.setIndex(slot);
		}
		return slotItem;
	}
	
	/**
	 * Возвращает список item'ов, содержащих слоты.
	 */
	public static Vector getItems()
	{
		Vector items = new Vector();
		for (int i = 0; i < slots.length; ++i)
		{
			Widget item;
			// A filled slot is shown; slot 19 only when there is more than one palette.
			if ((slots[i] != -1) && ((slots[i] != 19)
				|| (Palette.getCount() > 1)))
			{
				if ((item = createSlotItem(slots[i])) != null)
				{
					item.setBordered(true);
					switch (slots[i])
					{
						case 20:
							// Code 20 is drawn pressed or not according to Config flag 130.
							item.setPressed(Config
								.getBoolean(130));
							break;
					}
					items.addElement(item);
				}
			}
		}
		return items;
	}
}
