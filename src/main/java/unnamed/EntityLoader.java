package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Loads menu items from a data stream.
 * <p>
 * Each entry holds a type byte, an unused byte and the integer attributes of that type.
 * Types 2 and 3 set menu key settings; the other known types create menu items.
 * </p>
 */
public final class EntityLoader {

    // ____________________ Item Loading ____________________ //

    /**
     * Reads the menu entries from the stream and adds the created items to the menu.
     *
     * @param menu the menu to fill
     * @param dis  data input stream
     * @throws IOException on read errors
     */
    protected static void loadEntities(Menu menu, DataInputStream dis)
        throws IOException {

        // The count is a signed byte, so at most 127 entries are read, and a negative count reads
        // none.
        byte length = dis.readByte();

        for (int i = 0; i < length; i++) {

            byte type = dis.readByte();
            // This second header byte is read and dropped to move on to the attributes.
            dis.readByte();
            MenuItem item = null;

            // Each known type reads a fixed number of ints. Unknown types read nothing beyond the
            // two header bytes.
            switch (type) {
                case 2:
                    menu.selectFlag = dis.readInt();
                    menu.selectAction = dis.readInt();
                    menu.backAction = dis.readInt();
                    break;

                // Types 2 and 3 set menu fields and create no item, so nothing is added for them.
                case 3:
                    menu.softKeyLeft = dis.readInt();
                    menu.fireKey = dis.readInt();
                    menu.backKey = dis.readInt();
                    break;

                case 101:
                    item = new TextWidget(dis.readInt(), dis.readInt(), dis.readInt());
                    break;

                case 106:
                    // The casts keep only the low bits of the ints that were read, so values
                    // outside the short or byte range wrap.
                    item = new PageElement(dis.readInt(), (short) dis.readInt(), (short) dis.readInt());
                    break;

                case 107:
                    item = new CostEntry(dis.readInt(), dis.readInt(), dis.readInt());
                    break;

                case 108:
                    item = new RangeSlider((byte) dis.readInt(), dis.readInt(), dis.readInt(), dis.readInt(), dis.readInt());
                    break;

                case 109:
                    // Types 108 and 109 both build a RangeSlider, with five and seven attributes
                    // respectively.
                    item = new RangeSlider((byte) dis.readInt(), dis.readInt(), dis.readInt(),
                                     dis.readInt(), dis.readInt(), dis.readInt(), dis.readInt());
                    break;

                case 110:
                    item = new IntMessage((byte) dis.readInt());
                    break;

                case 111:
                    item = new TextItem(dis.readInt(), (byte) dis.readInt(), (byte) dis.readInt());
                    break;

                default:
                    break;
            }

            if (item != null) {
                menu.addItem(item);
            }
        }
    }

}
