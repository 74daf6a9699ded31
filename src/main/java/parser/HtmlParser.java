/*
 * Splits a character stream into tags and text with a state machine that handles one character per
 * loop pass, calling doc.tag for each tag closed by '>' and doc.text for the text before each '<'.
 * The mode variable holds the state, and sb collects whatever is being read: text, a tag name, an
 * attribute name or a value. tagName, lvalue and attrs hold the current tag's parts until '>' ends
 * it, so <a href="x y"> gives tag("a", {href="x y"}).
 */
package parser;

import java.io.Reader;
import java.util.Hashtable;

public class HtmlParser
{
  private static final int TEXT = 1;
  private static final int OPEN_TAG = 2;
  private static final int START_TAG = 3;
  private static final int ATTRIBUTE_LVALUE = 4;
  private static final int ATTRIBUTE_EQUAL = 5;
  private static final int ATTRIBUTE_RVALUE = 6;
  private static final int QUOTE = 7;
  private static final int NOQUOTE = 8;
  private static final int IN_TAG = 9;

  public static void parse(DocHandler doc, Reader r) throws Exception
  {
    int mode = TEXT;
    int c = 0;
    int quotec = '\"';
    StringBuffer sb = new StringBuffer();
    String tagName = null;
    String lvalue = null;
    String rvalue = null;
    Hashtable<String,String> attrs = null;

    while ((c = r.read()) != -1)
    {
      if (mode == TEXT)
      {
        if (c == '<')
        {
          mode = START_TAG;
          // Only non-empty text is reported, so two adjacent tags produce no text call between
          // them.
          if (sb.length() > 0)
          {
            doc.text(sb.toString());
            sb.setLength(0);
          }
          continue;
        }
        sb.append((char)c);
        continue;
      }

      if (mode == START_TAG)
      {
        // The first character after '<' always goes into the tag name, whatever it is, so "</b>"
        // gives the name "/b".
        mode = OPEN_TAG;
        tagName = null;
        attrs = new Hashtable<String,String>();
        sb.append((char)c);
        continue;
      }

      if (mode == OPEN_TAG)
      {
        if (c == '>')
        {
          // tagName is still null here because no whitespace followed the name, so the buffer is
          // the whole name; "<br/>" therefore gives "br/" while "<br />" gives "br".
          if (tagName == null)
          {
            tagName = sb.toString();
          }
          sb.setLength(0);
          doc.tag(tagName,attrs);
          tagName = null;
          // A new table is made after each tag, so a handler may keep the table it was given.
          attrs = new Hashtable<String,String>();
          mode = TEXT;
          continue;
        }          
        if (Character.isWhitespace((char)c))
        {
          tagName = sb.toString();
          sb.setLength(0);
          mode = IN_TAG;
          continue;
        }
        sb.append((char)c);
        continue;
      }

      if (mode == QUOTE)
      {
        if (c != quotec)
        {
          // Inside quotes, a space, carriage return, newline or tab each become one space, so a
          // CRLF line break becomes two spaces.
          if (" \r\n\t".indexOf(c) >= 0)
          {
            sb.append(' ');
            continue;
          }
          else
          {
            sb.append((char)c);
            continue;
          }
        }
        // A value ends only at the same kind of quote that opened it, so 'a"b' keeps the double
        // quote; a repeated attribute name overwrites the earlier value.
        rvalue = sb.toString();
        sb.setLength(0);
        attrs.put(lvalue,rvalue);
        mode = IN_TAG;
        continue;
      }

      if (mode == NOQUOTE)
      {
        if (Character.isWhitespace((char)c))
        {
          rvalue = sb.toString();
          sb.setLength(0);
          attrs.put(lvalue,rvalue);
          mode = IN_TAG;
          continue;
        }
        else if (" \r\n\t".indexOf(c) >= 0)
        {
          sb.append(' ');
        }
        // An unquoted value runs until whitespace or '>'; at '>' it is stored and the tag is
        // reported in the same step.
        if (c == '>')
        {
          attrs.put(lvalue,sb.toString());
          sb.setLength(0);
          doc.tag(tagName,attrs);
          tagName = null;
          attrs = new Hashtable<String,String>();
          mode = TEXT;
          continue;
        }
        sb.append((char)c);
        continue;
      }

      if (mode == ATTRIBUTE_RVALUE)
      {
        if ((c == '\"') || (c == '\''))
        {
          quotec = c;
          mode = QUOTE;
          continue;
        }
        // Whitespace after '=' is skipped, so a = "b" and a="b" give the same pair.
        if (Character.isWhitespace((char)c)) continue; 
        sb.append((char)c);
        mode = NOQUOTE;
        continue;
      }

      if (mode == ATTRIBUTE_LVALUE)
      {
        if (Character.isWhitespace((char)c))
        {
          lvalue = sb.toString();
          sb.setLength(0);
          mode = ATTRIBUTE_EQUAL;
          continue;
        }
        if (c == '=')
        {
          lvalue = sb.toString();
          sb.setLength(0);
          mode = ATTRIBUTE_RVALUE;
          continue;
        }
        // A name closed by '>' without '=' gets no entry, so <input disabled> is reported with an
        // empty table.
        if (c == '>')
        {
          mode = TEXT;
          sb.setLength(0);
          doc.tag(tagName,attrs);
          tagName = null;
          attrs = new Hashtable<String,String>();
          continue;
        }
        sb.append((char)c);
        continue;
      }

      if (mode == ATTRIBUTE_EQUAL)
      {
        if (c == '=')
        {
          mode = ATTRIBUTE_RVALUE;
          continue;
        }
        if (Character.isWhitespace((char)c)) continue; 
        // A name followed by whitespace and no '=' is dropped; the character that ended it is
        // read again in IN_TAG, so a '>' still closes the tag.
        sb.setLength(0);
        mode = IN_TAG;
      }

      if (mode == IN_TAG)
      {
        if (c == '>')
        {
          mode = TEXT;
          doc.tag(tagName,attrs);
          tagName = null;
          attrs = new Hashtable<String,String>();
          continue;
        }
        // Slashes and whitespace between attributes are skipped; any other character starts a new
        // attribute name.
        if ((c == '/') || (Character.isWhitespace((char)c))) continue;
        mode = ATTRIBUTE_LVALUE;
        sb.setLength(0);
        sb.append((char)c);
      }
    }
  }
}
