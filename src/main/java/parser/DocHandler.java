/*
 * Callback interface a parser uses to report each tag with its attribute table and each run of
 * text.
 */
package parser;

import java.util.Hashtable;

public interface DocHandler
{
  public void tag(String tag, Hashtable<String,String> attributes) throws Exception;
  public void text(String text) throws Exception;
}
