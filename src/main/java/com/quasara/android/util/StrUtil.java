/*
 * Rewrites article HTML through chains of regular-expression replacements so it can be shown in
 * the app's web views. getOfflineDescription strips scripts, embedded media, images, pagination
 * and home-link blocks and every anchor tag, leaving text that reads without a network.
 * getNoPubDescription keeps images, fits sized media to the screen and swaps video embeds and
 * galleries for placeholder images whose onClick calls showMovies() or showImages(). The excerpt
 * helpers append an ellipsis and drop empty paragraphs, the offline one also removing images and
 * links and adding an error placeholder. The methods keep no state, but each step works on the
 * previous step's output, so the order inside each chain matters.
 */
package com.quasara.android.util;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;

public final class StrUtil {

	/**
	 * Private so the class of static helpers cannot be instantiated.
	 */
	private StrUtil () {
	}

	/**
	 * Returns a new string and needs a non-null fullDescription, or the first replaceAll throws
	 * NullPointerException. website is concatenated into several patterns as regex text, so its
	 * characters keep their regex meaning (a dot matches any character), and a null website
	 * becomes the literal text null.
	 */
	public static String getOfflineDescription(String fullDescription, String website) {

		// Whitespace runs collapse to one space first because dot does not match line breaks by
		// default; afterwards an iframe written over several lines sits on one line that the lazy
		// .*? patterns can span, and the literal patterns written with single spaces can match.
		// Whole pagination blocks are removed before the generic href and anchor stripping below,
		// since they are recognised by their links. Anchors with href javascript: void(0); become
		// <h3>, closed before a following <ul>, and only then are all remaining <a ...> and </a>
		// tags deleted; reversing these steps would lose the headings.
		return fullDescription
				.replaceAll("\\s+"," ")
				.replaceAll(" width=\"\\d*\"","")
				.replaceAll("<script type=\"text/javascript\" src=\"http://js.sl.pt/Snippets/SAS.js\"></script>", "")
				.replaceAll("<script.*?</script>","")
				.replaceAll("<iframe .*?>.*?</iframe>","")
				.replaceAll("<IFRAME .*?>.*?</IFRAME>","")
				.replaceAll("<object .*?>.*?</object>","")
				.replaceAll("<OBJECT .*?>.*?</OBJECT>","")
				.replaceAll("<img.*?/>","")
				.replaceAll("<div class='et-image-slider'.*?>.*?</div>","")
				.replaceAll("<div class='et-image'.*?>.*?</div>","")
				.replaceAll("\\[\\d*<a.*?</a>\\]*","")
				.replaceAll("\\[\\.\\.\\.\\]","")		
				.replaceAll("<hr /> <p style=\"text-align: center;\"><span style=\"font-size: large;\"><a href=\".*?\">.*? p\u00E1gina anterior</a>.*?<strong>p\u00E1gina seguinte .*?</a></span></p>","")
				.replaceAll("<p style=\"text-align: center;\"><span style=\"font-size: large;\"><a href=\""+website+"\">« p\u00E1gina anterior</a> <strong>p\u00E1g. .*?<span style=\"font-size: small;\">/.*?</span></strong> <a href=\""+website+".*?/\">p\u00E1gina seguinte »</a></span></p>","")
				.replaceAll("<hr /> <h6 style=\"text-align: center;\"><span style=\"font-size: large;\"><a href=\".*?\">.*? p\u00E1gina anterior</a>.*?<strong>p\u00E1gina seguinte .*?</a></span></h6>","")
				.replaceAll("<h6 style=\"text-align: center;\"><a href=\""+website+".*?\">« p\u00E1gina anterior</a>.*?<a href=\""+website+".*?/\">p\u00E1gina seguinte »</a></h6>","")
				.replaceAll("<p style=\"text-align: center;\"><span style=\"font-size: large;\"><a href=\""+website+"\">« p\u00E1gina anterior</a>.*?<span style=\"color: #cccccc;\">p\u00E1gina seguinte »</span></span></p>","")
				.replaceAll("<h6 style=\"text-align: center;\"><a href=\".*?.*?/\">« p\u00E1gina anterior</a>.*? p\u00E1gina seguinte »</h6>","")
				.replaceAll("<p>&#8212;&#8212;&#8212;&#8212;&#8212;&#8212;&#8212;&#8212;&#8212;&#8212;&#8212;&#8212;&#8212;&#8211;</p>",	"")
				.replaceAll("<p>&#8212;&#8212;&#8212;&#8212;&#8212;&#8212;&#8212;&#8212;&#8212;&#8212;&#8212;&#8212;&#8212;&#8212;</p>","")
				.replaceAll("<hr /><p><center>«<a href=\""+website+"\">INÍCIO</a>»</center></p>","")
				.replaceAll("<p><center>«<a href=\""+website+"\">INÍCIO</a>»</center></p>","")
				.replaceAll("<p>«<a href=\""+website+"\">INÍCIO</a>»</p>","")
				.replaceAll("<p style=\"text-align: center;\"><span style=\"font-size: large;\"><a href=\""+website+".*?/\">« p\u00E1gina anterior</a> <strong>p\u00E1g. .*?<span style=\"font-size: small;\">/.*?</span></strong> <a href=\""+website+".*?/\">p\u00E1gina seguinte »</a></span></p>","")
				.replaceAll("<p style=\"text-align: center;\"><span style=\"font-size: large;\"><a href=\""+website+".*?\">« p\u00E1gina anterior</a> <strong>p\u00E1g. .*?<span style=\"font-size: small;\">/.*?</span></strong> <span style=\"color: #cccccc;\">p\u00E1gina seguinte »</span></span></p>","")
				.replaceAll("<p style=\"text-align: center;\"><span style=\"font-size: large;\"><a href=\""+website+"\">« p\u00E1gina anterior</a>.*?<strong>p\u00E1g. .*?</span><span style=\"font-size: small;\">/.*?</span></strong>.*?<span style=\"color: #cccccc;\"><span style=\"font-size: large;\">p\u00E1gina seguinte »</span></span></p>","")
				.replaceAll("<hr /> <p style=\"text-align: center;\"><span style=\"font-size: large;\"><span style=\"color: #cccccc;\">.*? p\u00E1gina anterior</span>.*?</a></span></p>","")
				.replaceAll("<p style=\"text-align: center;\"><span style=\"font-size: large;\"><span style=\"color: #cccccc;\">.*? p\u00E1gina anterior</span>.*?</a></span></p>","")
				.replaceAll("<p style=\"text-align: center;\"><span style=\"font-size: large;\"><a href=\"http://news.example/.*?/.*?\">« p\u00E1gina anterior</a> <strong>p\u00E1g. .*?<span style=\"font-size: small;\">/.*?</span></strong> <span style=\"color: #cccccc;\">p\u00E1gina seguinte »</span></span></p>","")
				.replaceAll("href=\""+website+".*?\"","")
				.replaceAll("<dd style=\"display: none;\">","<dd>")
				.replaceAll("<dl.*?>","")
				.replaceAll("class=\"vt-p\"","")
				.replaceAll("<ul><dd><ul>","<ul>")
				.replaceAll("</ul></dd></ul></dl>","</ul>")
				.replaceAll("</p><br />","</p>")
				.replaceAll("<br /><p>","<p>")
				.replaceAll("<br /> </p>","</p>")
				.replaceAll("<br />  </p>","</p>")
				.replaceAll("<br />   </p>","</p>")
				.replaceAll("<a[^>]*href=\"javascript: void\\(0\\);\" [^>]*>", "<h3>")
				.replaceAll("(<h3>[^<]*)</a><ul>","$1</h3><ul>")
				.replaceAll("<a.*?>","")
				.replaceAll("</a>","")
				.replaceAll("<p.*?><p.*?><p><p>","<br/>")
				.replaceAll("<p style=\"text-align: center;\"></p>","")
				.replaceAll("<span id=\"more-\\d*\"></span>","");
	}

	/**
	 * Builds the online HTML, in which media stays. Needs a live Activity to read the default
	 * display; fullDescription must be non-null, and website is read as regex text, as in
	 * getOfflineDescription.
	 */
	@SuppressWarnings("deprecation")
	public static String getNoPubDescription(Activity activity, String fullDescription, String website, boolean hasGallery) {
		
	    /* Scale embedded media to the display width */
	    Display display = activity.getWindowManager().getDefaultDisplay();
	    
	    // getMetrics fills this object with the default display's size in pixels.
	    DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
	    
		int displayWidth = displayMetrics.widthPixels;
		// Height is derived from the width with a fixed 500:667 ratio in integer arithmetic,
		// multiplying before dividing to keep precision: a 480-pixel-wide screen gives 480*667 =
		// 320160, and 320160/500 truncates to 640.
		int displayHeight = displayMetrics.widthPixels*667/500;
		
		// Whitespace is collapsed first for the same line-spanning reason as in
		// getOfflineDescription. Inline style sizes in px and the w and h parameters of escaped
		// URLs (&amp;w=) are rewritten to the display size; for example, width: 600px; becomes
		// width: 480px; on a 480-pixel screen. Width attributes are deleted outright, while height
		// attributes are left in place.
		fullDescription = fullDescription
				.replaceAll("\\s+"," ")
				.replaceAll("\\[\\d*<a.*?</a>\\]*","")
				.replaceAll("\\[\\.\\.\\.\\]","")
				.replaceAll(" width: \\d*px;", " width: "+displayWidth+"px;")
				.replaceAll(" height: \\d*px;", " height: "+displayHeight+"px;")
				.replaceAll("&amp;w=\\d*","&amp;w="+displayWidth)
				.replaceAll("&amp;h=\\d*","&amp;h="+displayHeight)
				.replaceAll(" width=\"\\d*\"","");

		// Runs before the chain below because the placeholder images inserted there also begin
		// with <img and a space and would otherwise receive a second onClick attribute.
		if (hasGallery) {
			fullDescription = fullDescription.replaceAll("<img ","<img onClick='showImages()' ");
		}

		// YouTube iframes and objects, in lower and upper case, become a showMovies() placeholder
		// before the generic iframe and object removal, which would otherwise delete them. Image
		// sliders and gallery divs become a showImages() placeholder; since .*?</div> stops at the
		// first closing div, the gallery-item divs left after it are removed separately. Unlike
		// the offline version, img tags and ordinary anchors survive: links into website only lose
		// their href attribute.
		return fullDescription
				.replaceAll("<iframe .*?www.youtube.com/.*?>.*?</iframe>","<center><img onClick='showMovies()' src='file:///android_asset/css/logo_attach_gradient_320px.png' alt='error' style=\"max-width:280px;\"/></center><hr />")
				.replaceAll("<IFRAME .*?www.youtube.com/.*?>.*?</IFRAME>","<center><img onClick='showMovies()' src='file:///android_asset/css/logo_attach_gradient_320px.png' alt='error' style=\"max-width:280px;\"/></center><hr />")
				.replaceAll("<object .*?www.youtube.com/.*?>.*?</object>","<center><img onClick='showMovies()' src='file:///android_asset/css/logo_attach_gradient_320px.png' alt='error' style=\"max-width:280px;\"/></center><hr />")
				.replaceAll("<OBJECT .*?www.youtube.com/.*?>.*?</OBJECT>","<center><img onClick='showMovies()' src='file:///android_asset/css/logo_attach_gradient_320px.png' alt='error' style=\"max-width:280px;\"/></center><hr />")
				.replaceAll("<iframe .*?>.*?</iframe>","")
				.replaceAll("<IFRAME .*?>.*?</IFRAME>","")
				.replaceAll("<object .*?>.*?</object>","")
				.replaceAll("<OBJECT .*?>.*?</OBJECT>","")
				.replaceAll("<script.*?</script>","")
				.replaceAll("<div class='et-image-slider'.*?>.*?</div>","<center><img onClick='showImages()' src='file:///android_asset/css/logo_attach_gradient_320px.png' alt='error' style=\"max-width:280px;\"/></center><hr />")
				.replaceAll("<div id='gallery-\\d*' class='gallery .*?'.*?>.*?</div>","<center><img onClick='showImages()' src='file:///android_asset/css/logo_attach_gradient_320px.png' alt='error' style=\"max-width:280px;\"/></center><hr />")
				.replaceAll("<div class='gallery-item'.*?>.*?</div>","")
				.replaceAll("<div class='et-image'.*?>.*?</div>","")
				.replaceAll("<script type=\"text/javascript\" src=\"http://js.sl.pt/Snippets/SAS.js\"></script>", "")
				.replaceAll("<p style=\"text-align: center;\"><span style=\"font-size: large;\"><a href=\"http://news.example/humor/e-porque-hoje-e-sexta-245/5\">« p\u00E1gina anterior</a> <strong>p\u00E1g. 6<span style=\"font-size: small;\">/6</span></strong> <span style=\"color: #cccccc;\">p\u00E1gina seguinte »</span></span></p>","")
				.replaceAll("<hr /> <p style=\"text-align: center;\"><span style=\"font-size: large;\"><a href=\".*?\">.*? p\u00E1gina anterior</a>.*?<strong>p\u00E1gina seguinte .*?</a></span></p>","")
				.replaceAll("<p style=\"text-align: center;\"><span style=\"font-size: large;\"><a href=\""+website+"\">« p\u00E1gina anterior</a> <strong>p\u00E1g. .*?<span style=\"font-size: small;\">/.*?</span></strong> <a href=\""+website+".*?/\">p\u00E1gina seguinte »</a></span></p>","")
				.replaceAll("<h6 style=\"text-align: center;\"><a href=\""+website+".*?\">« p\u00E1gina anterior</a>.*?<a href=\""+website+".*?/\">p\u00E1gina seguinte »</a></h6>","")
				.replaceAll("<p style=\"text-align: center;\"><span style=\"font-size: large;\"><a href=\""+website+"\">« p\u00E1gina anterior</a>.*?<span style=\"color: #cccccc;\">p\u00E1gina seguinte »</span></span></p>","")
				.replaceAll("<h6 style=\"text-align: center;\"><a href=\".*?.*?/\">« p\u00E1gina anterior</a>.*? p\u00E1gina seguinte »</h6>","")
				.replaceAll("<p>&#8212;&#8212;&#8212;&#8212;&#8212;&#8212;&#8212;&#8212;&#8212;&#8212;&#8212;&#8212;&#8212;&#8211;</p>",	"")
				.replaceAll("<p>&#8212;&#8212;&#8212;&#8212;&#8212;&#8212;&#8212;&#8212;&#8212;&#8212;&#8212;&#8212;&#8212;&#8212;</p>","")
				.replaceAll("<hr /><p><center>«<a href=\""+website+"\">INÍCIO</a>»</center></p>","")
				.replaceAll("<p><center>«<a href=\""+website+"\">INÍCIO</a>»</center></p>","")
				.replaceAll("<p>«<a href=\""+website+"\">INÍCIO</a>»</p>","")
				.replaceAll("<p style=\"text-align: center;\"><span style=\"font-size: large;\"><a href=\""+website+".*?/\">« p\u00E1gina anterior</a> <strong>p\u00E1g. .*?<span style=\"font-size: small;\">/.*?</span></strong> <a href=\""+website+".*?/\">p\u00E1gina seguinte »</a></span></p>","")
				.replaceAll("<p style=\"text-align: center;\"><span style=\"font-size: large;\"><a href=\""+website+".*?\">« p\u00E1gina anterior</a> <strong>p\u00E1g. .*?<span style=\"font-size: small;\">/.*?</span></strong> <span style=\"color: #cccccc;\">p\u00E1gina seguinte »</span></span></p>","")
				.replaceAll("<p style=\"text-align: center;\"><span style=\"font-size: large;\"><a href=\""+website+"\">« p\u00E1gina anterior</a>.*?<strong>p\u00E1g. .*?</span><span style=\"font-size: small;\">/.*?</span></strong>.*?<span style=\"color: #cccccc;\"><span style=\"font-size: large;\">p\u00E1gina seguinte »</span></span></p>","")
				.replaceAll("<hr /> <p style=\"text-align: center;\"><span style=\"font-size: large;\"><span style=\"color: #cccccc;\">.*? p\u00E1gina anterior</span>.*?</a></span></p>","")
				.replaceAll("<p style=\"text-align: center;\"><span style=\"font-size: large;\"><span style=\"color: #cccccc;\">.*? p\u00E1gina anterior</span>.*?</a></span></p>","")
				.replaceAll("<p style=\"text-align: center;\"><span style=\"font-size: large;\"><a href=\"http://news.example/.*?/.*?\">« p\u00E1gina anterior</a> <strong>p\u00E1g. .*?<span style=\"font-size: small;\">/.*?</span></strong> <span style=\"color: #cccccc;\">p\u00E1gina seguinte »</span></span></p>","")
				.replaceAll("href=\""+website+".*?\"","")
				.replaceAll("<dd style=\"display: none;\">","<dd>")
				.replaceAll("<dl.*?>","")					
				.replaceAll("<ul><dd><ul>","<ul>")
				.replaceAll("</ul></dd></ul></dl>","</ul>")
				.replaceAll("</p><br />","</p>")
				.replaceAll("<br /><p>","<p>")
				.replaceAll("<br /> </p>","</p>")
				.replaceAll("<br />  </p>","</p>")
				.replaceAll("<br />   </p>","</p>")
				.replaceAll("<a[^>]*href=\"javascript: void\\(0\\);\" [^>]*>", "<h3>")
				.replaceAll("(<h3>[^<]*)</a><ul>","$1</h3><ul>")
				.replaceAll("<p.*?><p.*?><p><p>","<br/>")
				.replaceAll("<p style=\"text-align: center;\"></p>","")
				.replaceAll("<span id=\"more-\\d*\"></span>","");
	}
	
	/**
	 * Appends the ellipsis before cleaning, so it lands after any closing tag: <p>Hi</p> becomes
	 * <p>Hi</p>... ahead of the placeholder. A null excerpt does not throw here, because string
	 * concatenation turns it into the text null.
	 */
	public static String getExcerptOffline(String excerpt) {
		String result = excerpt + "...";
		result = result.replaceAll("<img.*?/>", "");
		result = result.replaceAll("<a.*?>","");
		result = result.replaceAll("</a>","");
		// Runs after the anchor tags are stripped, so a paragraph holding nothing but an empty
		// link, such as <p><a href=x></a></p>, is emptied first and then dropped.
		result = result.replaceAll("<p></p>","");
		result = result.replaceAll("<p>&nbsp;</p>","");
		// The error placeholder is appended last, because the <img.*?/> step above would otherwise
		// remove it.
		result = result + "<p style=\"clear:both;\"><center><img src='file:///android_asset/css/logo_error_gradient_320px.png' alt='error' style=\"max-width:280px;\"/></center></p>";
		return result;
	}
	
	/**
	 * Online counterpart that keeps images and links; it only appends the ellipsis and drops
	 * <p></p> and <p>&nbsp;</p> paragraphs, and a null excerpt likewise becomes the text null
	 * followed by the ellipsis.
	 */
	public static String getExcerptOnline(String excerpt) {
		String result = excerpt + "...";
		result = result.replaceAll("<p></p>","");
		result = result.replaceAll("<p>&nbsp;</p>","");
		return result;
	}

}
