/*
 * Fills an HTML page template, read once from the asset company.html, by putting given content in
 * place of the ${webview_content} placeholder.
 */
package com.oblato.zozo.manager;

import android.content.Context;

import com.oblato.zozo.common.Global;

import java.io.IOException;

public class WebContentMgr 
{
	private static WebContentMgr inst = null;
	private static final String CONTENTMATCHER = "${webview_content}";
	private String com_basic_pattern_htmlStr ;
	
	public static WebContentMgr instance()
	{
		if (inst == null)
		{
			synchronized (WebContentMgr.class)
			{
				inst = new WebContentMgr();
			}
		}
		return inst;
	}

	public String comBasicPatternedWithContent(Context ctx , String content)
	{
		// Null or empty content returns "" without loading the template.
		if (content == null || content.length() == 0) return "";
		return com_basic_pattern_htmlStr(ctx).replace(CONTENTMATCHER, content);
	}
	
	private String com_basic_pattern_htmlStr(Context ctx)
	{
		if (com_basic_pattern_htmlStr == null)
		{
			try
			{
				com_basic_pattern_htmlStr = Global.readTextFile(ctx.getAssets().open("company.html"));
			}
			catch (IOException e)
			{
				e.printStackTrace();
				// The field stays null on a failed read, so later calls try the asset again.
				// Meanwhile replace on "" yields "".
				return "";
			}
		}
		return com_basic_pattern_htmlStr;
	}
	
	
}
