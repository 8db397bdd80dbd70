package unnamed;

import javax.microedition.lcdui.Font;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class TextResources {
    private static byte localeKind;

    private static String localeCode;

    private static char[] spaceChars = {
            ' ', ' ', '\t'
    };

    private static char[] breakChars = {
            '-', '.', ',', '/'
    };

    private static String[][] textTables = (String[][]) null;

    private static int tableCursor = 0;

    private static Vector constPool = new Vector();

    private static Hashtable textCache = null;


    private static final void loadTable(int m)
    {
        // get desired table file name

        String tableFile = new StringBuffer("/").append(localeCode).append(".").append(KeyBindings.screenNames[m]).append(".lng").toString();

        // load that table

        textTables[m] = readTable(tableFile);

    }

    public static String getString(int key)
    {
        // Bits 0-15 of the key are the string index; bits 16-22 select the table group. Key
        // 0x20005 gives group 2, index 5.
        int type = key & 65535;

        // The mask 8323072 is 0x7F0000, so g is in 0..127; bit 23 is not part of it.
        int g = (key & 8323072) >> 16;

        // Group 3 is served from the constant pool, not from a loaded table.
        if (g != 3)
        {
            if (textTables == null)
                return null;
            else
            if (g >= 0 && g < 3)
            {
                // load the table on demand as long as its flag asks for it

                while (textTables[g] == null)
                    {
                        // A missing table is loaded here only when its flag is 4; any other flag
                        // makes the lookup return an empty string without loading.
                        if (KeyBindings.defaultFlags[g] != 4)
                            {
                                return "";
                            }

                        // If the load fails, readTable returns null and the lookup gives an empty
                        // string; the next lookup tries the load again.
                        loadTable(g);

                        if (textTables[g] == null)
                            {
                                return "";
                            }
                    }

                if (type >= 0 && type < textTables[g].length)
                    {
                        String s = textTables[g][type];

                        // A slot left empty in the table comes back as the literal text "null",
                        // not a Java null.
                        return s != null ? s : "null";
                    }
                else
                    {
                        // An index outside the table gives an empty string, so the caller cannot
                        // tell it from a missing table.
                        return "";
                    }
            }
            else
            {
                // Groups 4 to 127 yield an error text rather than an exception.
                return new StringBuffer("Illegal macrogroup (").append(g).append(")").toString();
            }
        }

        if (type >= 0 && type < constPool.size())
        {
            String s = (String) constPool.elementAt(type);

            // Bit 23 (0x800000) marks the key as read-once: the pool entry is cleared after this
            // read, so a second lookup returns null.
            if ((8388608 & key) != 0)
                {
                    // Key and group are decoded again here; they have the same values as above, so
                    // the check below always passes for a group-3 key.
                    type = key & 65535;

                    g = (key & 8323072) >> 16;

                    if (g == 3 && type >= 0 && type < constPool.size())
                    {
                        constPool.setElementAt(null, type);
                    }
                }

            return s;
        }
        else
        {
            return "null";
        }
    }


    /**
     * Renders {PLACEHOLDERS} inside strings from local environment.
     */

    public static String fillPlaceholders(String s,
                                          Hashtable localEnv)
    {
        // return unaltered string if we can't find placeholders anyway

        if (s.indexOf('{') == -1)
        {
            return s;
        }
        else
        {
            // get string representation

         StringBuffer buf = new StringBuffer(s);

            // i starts one past the last char and the first loop step moves it onto the last one.
            int i = buf.length(), j;

            Object replacement;

            boolean filled = false;

            // walk backwards from end to begin

            while (--i >= 0)
            {
                // The scan runs from the end, so text inserted at position i is never scanned
                // again; a replacement containing braces is not expanded.
                switch (buf.charAt(i))
                {
                    case 123: // '{'

                        // search forward for the closing brace

                        for (j = i; j < buf.length(); j++)
                        {
                            if (buf.charAt(j) == 125)
                            {
                                // see if we have replacement in env

                                replacement = localEnv.get(s.substring(i + 1, j));

                                if (replacement != null)
                                {
                                    // An unknown name leaves the braces in place; only names found
                                    // in the environment are replaced.
                                    buf = buf.delete(i, j + 1).insert(i, replacement);

                                    filled = true;
                                }

                                break;
                            }
                        }

                        break;
                }
            }

            // commit changes if any

            if (filled)
            {
                return buf.toString();
            }
            else
            {
                return s;
            }
        }
    }


    /**
     * Reads the locale settings and loads the language tables.
     */

    public static void loadLocale()
    {
        // open settings file

        DataInputStream din = null;

        try
            {
                // The whole file is read inside this try, so a missing or short file falls back to
                // "EN", a locale with a code.
                din = new DataInputStream(Util.openResource("/ldf"));

                // skip the first byte

                din.readByte();

                // read locale type

                localeKind = din.readByte();

                // dig out country code if neccessary

                switch (localeKind)
                {
                    // Kinds 1 and 2 carry a code: one length byte, then that many bytes of code.
                    case 1:
                    case 2:

                        // allocate a buffer

                        byte[] buf = new byte[din.read()];

                        // read chars into buffer

                        din.read(buf);

                        // convert to string

                        localeCode = new String(buf);

                        break;
                }
            }
        catch (Exception e)
            {
                // assume english by default

                localeCode = "EN";

                localeKind = 1;
            }
        finally
            {
                try
                    {
                        // din is null when opening fails; the NullPointerException this throws is
                        // swallowed by the empty catch.
                        din.close();
                    }
                catch (Exception e)
                    {
                    }
            }

        // and load the language by reloading resources

        if (localeKind != 0)
            {
                // Tables are set up only for a nonzero kind. Otherwise textTables stays null and
                // getString returns null for groups 0 to 2.
                textTables = new String[3][];

                refreshTables();
            }
    }


    /**
     * Wrap lines of text.
     */

    public static String[] wrapLines(String text,
                                     Font fh,
                                     int maxw)
    {
        return wrapText(text, fh, maxw, 0, 0);
    }


    /**
     * Splits s into lines no wider than width pixels. Lines with an index below indentStartLine
     * are allowed indentOffset pixels less. A backslash makes the next char literal, and '|' marks
     * a soft hyphen point.
     */
    public static String[] wrapText(String s,
                                    Font font,
                                    int width,
                                    int indentStartLine,
                                    int indentOffset)
    {
        // convert string to sequence of chars

        char[] t = s.toCharArray();

        //  buffers for current word and whole text

        StringBuffer wordBuf, textBuf;

        int i, j;

        // current width of word and line

        int wordWidth = 0, textWidth = 0;

        int tmpWidth;

        // "expect escape sequence" flag

        boolean isEscaping = false;

        // justWrapped means the last text appended to the line ended at a '|'. Only then may the
        // line be broken with an added '-'.
        boolean isSpace = false, isBreakAfter = false,

                // did we just wrap the line
        justWrapped = false;

        // dynamic text lines container

        Vector lines = new Vector();

        // set up buffers

        textBuf = new StringBuffer();

        wordBuf = new StringBuffer();

        // walk through chars

        for (i = 0; i < t.length; i++)
            {
                if (!isEscaping)
                    {
                        switch (t[i])
                        {
                            // A hard newline always ends the line, even when the line is empty, so
                            // blank lines are kept.
                            case 10: // '\n'

                                // append pending text

                                textBuf.append(wordBuf);

                                // chop final line

                                lines.addElement(textBuf.toString());

                                // start anew

                                textBuf = textBuf.delete(0, textBuf.length());

                                wordBuf = wordBuf.delete(0, wordBuf.length());

                                textWidth = wordWidth = 0;

                                isSpace = isBreakAfter = justWrapped = false;

                                continue;

                            // The backslash itself is never added to the output.
                            case 92: // '\\'

                                // take the next char as it is

                                isEscaping = true;

                                continue;

                            // The '|' itself is never output. It only adds a '-' when the line is
                            // actually broken at this point.
                            case 124: // '|'

                                // join word and line if we have a word

                                if (wordBuf.length() > 0)
                                    {
                                        // width of a hyphen

                                        tmpWidth = font.charWidth('-');

                                        // calculate maximum allowed up to this line

                                        int maxWidth = lines.size() >= indentStartLine ? width : width - indentOffset;

                                        // If the word and the hyphen do not fit but nothing has
                                        // been joined yet, the code falls through to continue and
                                        // the word stays pending.
                                        if (textWidth + wordWidth + tmpWidth > maxWidth)
                                            {
                                                // or just wrap if failed and the rest is definitely too long

                                                if (justWrapped)
                                                    {
                                                        // add and wrap finished line

                                                        textBuf.append('-');

                                                        lines.addElement(textBuf.toString());

                                                        textBuf.delete(0, textBuf.length());

                                                        textWidth = 0;

                                                        justWrapped = false;

                                                        // handle this char again on the new line

                                                        i--;

                                                        continue;
                                                    }
                                            }
                                        else
                                            {
                                                // append word

                                                textBuf.append(wordBuf);

                                                // update text width

                                                textWidth += wordWidth;

                                                wordBuf = wordBuf.delete(0, wordBuf.length());

                                                wordWidth = 0;

                                                justWrapped = true;
                                            }
                                    }

                                // continue parsing

                                continue;
                        }

                        // check if this char is a word separator

                        for (j = 0; j < spaceChars.length; j++)
                        {
                            // The spaceChars table lists ' ' twice; a repeated match does no harm
                            // because the loop breaks on the first one.
                            if (t[i] == spaceChars[j])
                                {
                                    isSpace = true;

                                    break;
                                }
                        }

                        // check if we could break the line after this char

                        for (j = 0; j < breakChars.length; j++)
                        {
                            if (t[i] == breakChars[j])
                                {
                                    isBreakAfter = true;

                                    break;
                                }
                        }
                    }
                else
                    {
                        // escaped char is taken as it is

                        isEscaping = false;
                    }

                // calculate text width

                tmpWidth = font.charWidth(t[i]);

                // calculate line limit

                int maxWidth = lines.size() >= indentStartLine ? width : width - indentOffset;

                // The character that overflows the line decides where to break: at a space, at the
                // last '|', or in a forced cut.
                if (textWidth + wordWidth + tmpWidth > maxWidth)
                    {
                        // wrap current line in several cases

                        if (isSpace)
                            {
                                // drop the space and chop the line

                                textBuf.append(wordBuf);

                                // chop finished line

                                lines.addElement(textBuf.toString());

                                textBuf.delete(0, textBuf.length());

                                // start anew

                                wordBuf.delete(0, wordBuf.length());

                                textWidth = wordWidth = 0;

                                isSpace = isBreakAfter = justWrapped = false;

                                continue;
                            }
                        else
                            if (justWrapped && (!isBreakAfter || wordBuf.length() > 0))
                                {
                                    // add and wrap finished line

                                    textBuf.append('-');

                                    lines.addElement(textBuf.toString());

                                    textBuf.delete(0, textBuf.length());

                                    textWidth = 0;

                                    justWrapped = false;

                                    // handle this char again on the new line

                                    i--;

                                    continue;
                                }
                        else
                            {
                                // either chop final line or push line rest

                                // into word buffer if neccessary pull either

                                // the word and, if possible, the char too

                                if (tmpWidth + wordWidth <= (lines.size() >= indentStartLine ? width : width - indentOffset))
                                    {
                                        // chop finished line

                                        lines.addElement(textBuf.toString());

                                        textBuf.delete(0, textBuf.length());

                                        textWidth = 0;
                                    }
                                else
                                    {
                                        // wrap current line

                                        if (textBuf.length() > 0)
                                            {
                                                lines.addElement(textBuf.toString());

                                                textBuf.delete(0, textBuf.length());

                                                textWidth = 0;
                                            }

                                        // pull word into text buf

                                        if (wordBuf.length() > 0)
                                            {
                                                textBuf.append(wordBuf);

                                                lines.addElement(textBuf.toString());
                                                // wrap text

                                                textBuf.delete(0, textBuf.length());
                                                // and reset counters

                                                wordBuf.delete(0, wordBuf.length());

                                                textWidth = wordWidth = 0;
                                            }
                                    }
                            }
                    }

                // continue line

                wordBuf.append(t[i]);

                // keep track of the word width

                wordWidth += font.charWidth(t[i]);

                // separator found, pull word into text buffer

                if (isBreakAfter || isSpace)
                    {
                        textBuf.append(wordBuf);

                        // update text width

                        textWidth += wordWidth;

                        // and reset word buffer and width

                        wordBuf.delete(0, wordBuf.length());

                        wordWidth = 0;

                        isSpace = isBreakAfter = justWrapped = false;
                    }
            }

        // add remainder on the end

        if ((textBuf.length() + wordBuf.length()) > 0)
            {
                textBuf.append(wordBuf);
                lines.addElement(textBuf.toString());
            }

        // finalize

        String[] formatted = new String[lines.size()];

        lines.copyInto(formatted);

        return formatted;
    }


    /**
     * Returns table of key sequence titles per action name.
     */

    public static Hashtable getAllStrings()
    {
        // The cache is built once and never rebuilt, so a locale reload does not update it.
        if (textCache == null)
            {
                // allocate a new cache

                if (textCache == null)
                    {
                        // The size is only a capacity hint. The loop below counts actionNames and
                        // indexes actionKeys with the same i, so actionKeys needs at least as many
                        // rows.
                        textCache = new Hashtable(KeyBindings.actionKeys.length);
                    }

                // cache all neccessary strings from tables

                for (int i = 0; i < KeyBindings.actionNames.length; i++)
                {
                    // assemble key sequence title

                    StringBuffer keyStr = new StringBuffer();

                    for (int j = 0; j < KeyBindings.actionKeys[i].length; j++)
                    {

                        // A key that is not found appends "null" or an empty string to the title.
                        keyStr = keyStr.append(getString(KeyBindings.actionKeys[i][j]));

                        // add commas except last element

                        if (j + 1 < KeyBindings.actionKeys[i].length)
                            {
                                keyStr = keyStr.append(", ");
                            }
                    }

                    // and store key and value to cache

                    textCache.put(KeyBindings.actionNames[i], keyStr.toString());
                }
            }

        // and return the cache

        return textCache;
    }


    /**
     * De-escapes all pipe characters from string.
     */

    public static String unescapePipes(String s)
    {
        // return immediately if we have no such character

        if (s.indexOf('|') != -1)
            {
                // wrap string into string buffer

                StringBuffer sbuf = new StringBuffer(s);

                // go through character array

                for (int i = sbuf.length(); --i >= 0;)
                {
                    // The scan runs backwards, so deleting a char never shifts chars that have not
                    // been looked at yet.
                    switch (sbuf.charAt(i))
                    {
                        case 124: // '|'

                            // An escaped "\|" becomes '|' and --i skips the backslash. A '|' on
                            // its own is removed.
                            if (i > 0 && sbuf.charAt(i - 1) == 92)
                                {
                                    // delete the escaping backslash

                                    sbuf = sbuf.deleteCharAt(--i);
                                }
                        else
                            {
                                // delete current char

                                sbuf = sbuf.deleteCharAt(i);
                            }

                            break;
                    }
                }

                // unwrap string representation

                return sbuf.toString();
            }
        else
            {
                return s;
            }
    }


    /**
     * Reloads tables according to new conditions.
     */

    public static void refreshTables()
    {
        // Nothing happens until loadLocale has created the table array.
        if (textTables == null)
            {
                return;
            }

        // go through all string tables

        for (int m = 0; m < 3; m++)
        {
            // check whether we need to retarget

            boolean retarget = (1 << m & (int) 0) != 0;

            // check if the table is allocated

            if (textTables[m] == null)
                {
                    // load if default choice or explicitly requested

                    if ((KeyBindings.defaultFlags[m] != 0 && retarget) ||

                            KeyBindings.defaultFlags[m] == 1)
                        {
                            // and load it

                            loadTable(m);
                        }
                }
            else
                {
                    // or just unload if neccessary

                    if (!retarget && KeyBindings.defaultFlags[m] != 1)
                        {
                            // just drop reference to the array

                            textTables[m] = null;
                        }
                }
        }
    }


    /**
     * Reads raw text resource table from file.
     */

    private static String[] readTable(String fileName)
    {
        // open input file

        DataInputStream din = null;

        // The result stays null when the open fails before the array is made. A failure partway
        // through returns a partly filled array with null entries.
        String[] table = (String[]) null;;

        try
            {
                // open resource stream

                din = new DataInputStream(Util.openResource(fileName));

                // skip header fields

                din.readShort();

                din.readByte();

                // determine number of strings in table

                short size = din.readShort();

                // skip another header field

                din.readInt();

                // allocate string array

                table = new String[size];

                for (short i = 0; i < size; i++)
                {
                    // read a string from file

                    String s = din.readUTF();

                    // unwrap CR markers

                    s = s.replace('\r', '\n');

                    // store to table

                    table[i] = s;
                }
            }
        catch (Exception e)
            {
            }
        finally
            {
                try
                    {
                        // din is null if opening failed; the NullPointerException this throws is
                        // swallowed.
                        din.close();
                    }
                catch (Exception e)
                    {
                    }
            }

        // return the read table

        return table;
    }

}
