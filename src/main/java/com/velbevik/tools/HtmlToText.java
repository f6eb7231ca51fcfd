/*
 * Turns a jsoup node tree into wrapped plain text. During traversal, head runs on entering a node
 * and tail on leaving it, and both feed appendText, which writes into one shared buffer and tracks
 * the current column. Read toString after the traversal ends.
 */
package com.velbevik.tools;

import org.jsoup.helper.StringUtil;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.NodeVisitor;

/**
 * Html to plain text conversion.
 */
public final class HtmlToText {
	
	/**
	 * A NodeVisitor that builds a string representation of the input, with 
	 * line wrapping and simple html-to-text conversions.
	 */
	static final class TextVisitor implements NodeVisitor {
	    /**
	     * Limit on the column, counted in characters of appended text.
	     */
	    private static final int MAX_WIDTH_PX = 800;
		private final StringBuilder buffer = new StringBuilder();
	    private int column = 0;
	    
	    private TextVisitor() {}
	    
	    TextVisitor(byte unused) {
	    	this();
	    }
	    
	    @Override
	    public final void head(final Node node, int depth) {
	    	String name= node.nodeName();
	
	        if (node instanceof TextNode)
	            appendText(((TextNode) node).text());
	        else if (name.equals("li"))
	            appendText("\n * ");
	    }
	    
	    @Override
	    public final void tail(final Node node, int depth) {
	        String name= node.nodeName();
	        
	        if (name.equals("br"))
	        	appendText("\n");
	        else if (StringUtil.in(name, "p", "h1", "h2", "h3", "h4", "h5"))
	            appendText("\n\n");
	        else if (name.equals("a"))
	            appendText(String.format(" <%s>", node.absUrl("href")));
	    }

		private void appendText(final String text) {
	    	if (text.startsWith("\n"))
	    		column= 0;
	    	
	    	// A lone space is dropped at the very start or right after a space or newline, so
	    	// whitespace-only nodes never stack up blanks.
	    	if (text.equals(" ")) {
	            if (buffer.length() == 0)
	                return;
	            else if (StringUtil.in(buffer.substring(buffer.length() - 1), " ", "\n"))
	                return;
	        }
	            
	    	// Example: at column 790, the text "hello world foo" (15 characters) would pass 800,
	    	// so it goes word by word. "hello " reaches 796, "world " would reach 802 and so
	    	// starts a new line at column 6, and "foo" ends at 9.
	    	if ((text.length() + column) > HtmlToText.TextVisitor.MAX_WIDTH_PX) {
	    		String[] words= text.split("\\s+");
	    		for (int i = 0; i < words.length; i++) {
	    			final String word= words[i] + (
						(i == (words.length - 1))? "": " "
					);
	    			
					if ((word.length() + column) > MAX_WIDTH_PX) {
	    				buffer.append("\n").append(word);
	    				column= word.length();
	    			}
	    			else {
	    				buffer.append(word);
	    				column+= word.length();
	    			}
	    		}
	    	}
	    	else {
	            buffer.append(text);
	            column+= text.length();
	        }
	    }
		
		@Override
	    public final String toString() {
	        return buffer.toString();
	    }
	}
		
}
