/*
 * Holds the shared, all-static catalog of note categories and sheet templates, and loads template
 * bitmaps for them. reInit runs from the static initializer and works in this order: it parses a
 * built-in category list chosen by app package, sets maxLines and wantHD from the screen,
 * registers the drawable templates from DrawingHelpers, and picks a storage folder. It then
 * overlays the cat.txt, pics.txt and ad HTML cached in that folder. downloadTemplate fetches a
 * template image and an optional mask over HTTP into templatePath as T<id>.png and T<id>_mask.png.
 * getSheetBitmap and getMaskBitmap then load those files, preferring the shrunken _opt copies that
 * downscaleThisIfNeeded writes.
 */
package com.misatix.android.billionairapp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Build;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Suppression covers the whole class; the calls that need newer APIs, such as Display.getSize and
 * getAvailableBlocksLong, sit behind SDK_INT checks.
 */
@SuppressLint("NewApi")
public class TemplateManager {
	/**
	 * Default ad markup; reInit swaps in the text of flowerb.html from templatePath when that
	 * file's content ends with '>'.
	 */
	public static String html1800flowers = "<center><a href=\"http://click.linksynergy.com/fs-bin/click?id=YOUR_AFFILIATE_ID&offerid=216823.10003852&type=4&subid=0\"><IMG alt=\"Save up to 30% on Valentine's Day Flowers & Gifts at 1800flowers.com\" border=\"0\" src=\"http://www.opmpros.com/host/1800flowers/images/banners/promo_5_160x600.jpg\"></a><IMG border=\"0\" width=\"1\" height=\"1\" src=\"http://ad.linksynergy.com/fs-bin/show?id=YOUR_AFFILIATE_ID&bids=216823.10003852&type=4&subid=0\"></center>";
	/**
	 * Height cap in pixels for loaded template bitmaps; downscaleThisIfNeeded scales anything
	 * taller down to it. reInit sets it from the screen's shorter side, between 407 and 937.
	 */
	static public int maxLines = 407;
	/**
	 * Replaced as a whole by updateCategories whenever a parse yields at least one category.
	 */
	static public ArrayList<Category> sheetCategories;
	/**
	 * Reset to an empty list by every buildCategories call, then filled from DrawingHelpers
	 * drawables and from pics.txt lines.
	 */
	static public ArrayList<Template> sheetTemplates;
	private static String templatePath;

    /**
     * True when the screen's shorter side exceeds 700 pixels; selects the HD download folders and
     * the 916-pixel width checks.
     */
    public static boolean wantHD = false;

	/**
	 * Grows to one more than the largest id passed to the server Template constructor, starting
	 * from DrawingHelpers.numOfSheetTypes.
	 */
	private static int sheetIdMaximum = DrawingHelpers.numOfSheetTypes;
	private static boolean networkError = false;
	private static boolean serverTaskRunning = false;
	private static boolean renderTaskRunning = false;
	
	static {
		reInit();
	}
	/**
	 * A named group of sheet ids. The sheets list keeps the order in which the ids were parsed.
	 */
	static public class Category {
		int id;
		String name;
		String url;
		public List<Integer> sheets;
		int resourceId;
		/**
		 * An empty URL cell is stored as null, so callers test url against null instead of
		 * checking for an empty string.
		 */
		Category(int catId, String catName, String catUrl, List<Integer> sheetList) {
			id = catId;
			name = catName;
			if (catUrl.length() == 0)
				url = null;
			else
				url = catUrl;
			sheets = sheetList;
			resourceId = 0;
		}
	}
	/**
	 * One sheet. It comes either from a bundled drawable (resourceId/maskId) or from a server line
	 * (url plus status flags). The writable area is the rectangle the note text may use.
	 */
	static public class Template {
		public int id;
		String url;
		boolean hasMask;
		int hue;
		int writableAreaX;
		int writableAreaY;
		int writableAreaWidth;
		int writableAreaHeight;
		int resourceId;
		int maskId;
		public String name;
		boolean hdAvailable, maskAvailable;
		/**
		 * Server-side entry. Prefix parsing runs in a fixed order: '+', then '*', then '.'. So
		 * "+*.x" sets both hdAvailable and maskAvailable, while ".*x" sets only maskAvailable.
		 */
		Template(int ID, String baseUrl, int h,
				int writableX, int writableY, 
				int writableWidth, int writableHeight, String serverStatus) {
			id = ID;
			// Keeps sheetIdMaximum above every server id, so an id handed out beyond it cannot
			// clash with a known template.
			if (id >= sheetIdMaximum)
				sheetIdMaximum = id + 1;
			url = baseUrl;
			hasMask = false;
			hue = h;
			writableAreaX = writableX;
			writableAreaY = writableY;
			writableAreaWidth = writableWidth;
			writableAreaHeight = writableHeight;
			resourceId = 0;
			maskId = 0;
			name = serverStatus; // keeps the status prefixes
			// status prefixes: '+' skipped, '*' HD available, '.' mask available
			if (serverStatus.startsWith("+"))
				serverStatus = serverStatus.substring(1);
			if (serverStatus.startsWith("*")) {
				hdAvailable = true;
				serverStatus = serverStatus.substring(1);
			}
			if (serverStatus.startsWith("."))
				maskAvailable = true;
		}
		/**
		 * Bundled entry. Its empty url makes downloadTemplate refuse it until updatePics supplies
		 * one. A nonzero mask drawable marks it as masked.
		 */
		Template(int ID, int drawableId, int maskDrawableId, int h,
				int writableX, int writableY, 
				int writableWidth, int writableHeight) {
			id = ID;
			url = "";
			hasMask = maskDrawableId != 0;
			hue = h;
			writableAreaX = writableX;
			writableAreaY = writableY;
			writableAreaWidth = writableWidth;
			writableAreaHeight = writableHeight;
			resourceId = drawableId;
			maskId = maskDrawableId;
			name = "";
		}
	}
	/**
	 * Categories survive when they already exist, but templates always restart empty. Drawable
	 * templates must therefore be added again after this call, as reInit does.
	 */
	static void buildCategories(String cats) {
		if (sheetCategories == null)
			sheetCategories = new ArrayList<Category>();
		sheetTemplates = new ArrayList<Template>();
		updateCategories(cats);
	}
	/**
	 * Each line reads "id,name,url,sheetId,...". For example, "62,X,,568,569" gives category 62
	 * with a null url and sheets [568, 569]. A non-numeric cell throws NumberFormatException to
	 * the caller.
	 */
	static void updateCategories(String cats) {
		String[] lines = cats.split("[\\r\\n]+");
		ArrayList<Category> sheetCats = new ArrayList<Category>();
		for (String line: lines) {
			String[] cells = line.split(",");
			// Lines with three or fewer cells, such as blank or header lines, are skipped.
			if (cells.length > 3) {
				int catId = Integer.parseInt(cells[0]);
				List<Integer> sheetList = new ArrayList<Integer>();
				for (int i = 3; i < cells.length; i++)
					sheetList.add(Integer.parseInt(cells[i]));
				sheetCats.add(new Category(catId, cells[1], cells[2], sheetList));
			}
		}
		// An input with no valid line leaves the current categories untouched instead of emptying
		// them.
		if (sheetCats.size() > 0)
			sheetCategories = sheetCats;
		
	}
	/**
	 * Merges server template lines into sheetTemplates. Only lines with exactly 8 cells count, and
	 * bad numbers throw to the caller. A line replaces the entry with its id, or adds one if none
	 * exists.
	 */
	static void updatePics(String pics) {
		int[] writableArea = {0, 0, 0, 0};
		int hueValue = 250;
		String[] lines = pics.split("[\\r\\n]+");
		for (String line: lines) {
			// info:
			// nn : templateId, ID
			// 1 : URL sub
			// 2 : color (int), hue
			// 3 : writable area X pos
			// 4 : writable area Y pos
			// 5 : writable area width
			// 6 : writable area height
			// 7 : template name, status flag
			String[] cells = line.split(",");
			// Any other cell count, for example a name containing a comma, drops the line
			// silently.
			if (cells.length == 8) {
				int id = Integer.parseInt(cells[0]);
				Template template = null;
				int resId = 0;
				int maskId = 0;
				for (int i = 0; i < sheetTemplates.size(); i++) {
					if (sheetTemplates.get(i).id == id) {
						template = sheetTemplates.get(i);
						resId = template.resourceId;
						maskId = template.maskId;
						break;
					}
				}
				// A full rebuild happens for a new id, an entry already flagged HD, or a status
				// holding '.' anywhere. The drawable ids found above are copied onto the new
				// entry, so bundled images stay usable.
				if (template == null || // new entry
						template.hdAvailable ||
						cells[7].contains(".")) {
					if (template != null)
						sheetTemplates.remove(template);
					hueValue = Integer.parseInt(cells[2].trim());
					writableArea[0] = Integer.parseInt(cells[3].trim());
					writableArea[1] = Integer.parseInt(cells[4].trim());
					writableArea[2] = Integer.parseInt(cells[5].trim());
					writableArea[3] = Integer.parseInt(cells[6].trim());
					template = new Template(id, cells[1].trim(), hueValue,
							writableArea[0], writableArea[1], 
							writableArea[2], writableArea[3], cells[7].trim());
					// resId and maskId stay 0 when no entry with this id existed before.
					template.resourceId = resId;
					template.maskId = maskId;
					sheetTemplates.add(template);
				} else { // existing builtin with no updates
					// Only url and name change here, so the bundled hue and writable area stay in
					// effect.
					String name = cells[7].trim();
					template.url = cells[1].trim();
					template.name = name;
				}
			}
		}
		
	}
	/**
	 * Rebuilds all static state. The order matters: drawable templates must exist before pics.txt
	 * is merged, so that updatePics can carry their resource ids over.
	 */
	public static void reInit() {
		String cats = "";
        String pkgName = App.getContext().getPackageName();
        // Package-name checks pick which built-in category list seeds the catalog; any other
        // package gets the last list.
        boolean isLoveNotes = pkgName.contains("com.misatix.android.lovenotes");
        boolean isSelfiecheckr = pkgName.contains("com.misatix.android.selfiecheckr");
		if (isLoveNotes)
			cats =
			"3,Love,,1,0,7,29,45,5,6,8,14,20,956,21,957,15,22,119,16,23,864,24,865,2,866,44,3,52,53,4,129,169\n" + 
			"23,Picture frames,,46,170,167,134,136,135,49,51,50,137,166,48,47,379,886,887,888\n" +
			"64,Holidays,,642,643,809,810,811,812,813,814,815,816,817\n" + 
			"63,Miscellaneous,,637,638,881,882,883,884\n" + 
			"67,Flags,,829,830,831,832,833,834,835,836,837,838,839,840,841,842,843,844,845\n" +
			"42,New Year,,494,497,495,905,904,496,907,493,908,296,307,906,297,311,467,295,308,306,309,305,310,303\n" + 
			"47,Chinese New Year,,966,967,968,969,970,917,909,910,911,912,913,914,915,916,728,717,718,663,719,664,720,662,721,727,676,677,678,679,498,501,502,499,500,322,323,324\n" +
			"10,Valentine's Day,,918,919,920,921,732,733,731,734,735,513,514,515,516,518,517,34,35,36,37,38,325,334,33,336,341,337,344,31,338,32,339,340,335\n" + 
			"11,St. Patrick's Day,,934,933,922,923,924,925,926,347,346,348,349,350,351,352,353,354,359,360,361\n" +
			"68,Mother's Day UK,,954,951,953,952,935,936,937,938,939,940,941,942,943,944,945,946,947,948,949,955\n" + 
			"62,St George's Day,,568,569\n" + 
			"37,Humor and fun,,193,195,197,199,202,204\n" + 
			"4,Birthday,,115,128,131,182,183,184,186,187,189\n" + 
			"28,Thank You,,146,171\n" + 
			"32,Get Well,,151,152\n" + 
			"34,I'm Sorry,,168\n" + 
			"6,Invitation,,109\n" + 
			"7,Congratulations,,110\n" + 
			"8,Good Luck,,114\n" + 
			"19,Engagement,,106\n" + 
			"20,Wedding,,107\n" + 
			"5,Anniversary,,108,133\n" + 
			"21,Photo,,111,120,121,138\n" +
			"31,Astrology,,153,154,155,156,157,158,159,160,161,162,163,164\n" + 
			"55,Umbrella,,468,470,471,472,473,474,475,476,477,478,479,481,480,482\n" + 
			"15,4th of July,,459,460,461,462,960,961,962,963,964,965\n" + 
			"66,Drinks,,782,783,784,785,786,787,788,789,790,791,792,793\n" + 
			"65,Summer,,759,760,761,762,763,764,765,766,767,768,769,807,808\n" + 
			"59,Foods,,506,507,508,510,512\n" +
			"46,Animals,,314,317,319,365,880\n" +
			"12,Easter,,932,927,930,931,929,928,542,541,59,60,58,56,57,61,62,63,380,381,382,383,384,385,386,387,54,55\n" + 
			"51,May 1st,,389,390,391,392\n" + 
			"13,Mother's Day,,64,65,66,67,68,69,368,369,370,371,374,375,376,377,378,393,394,395,396,403\n" + 
			"14,Father's Day,,72,73,74,75,76,77,78,79,452,453,454,455,456,457\n" + 
			"38,Canadian Thanksgiving,,206,207,208\n" + 
			"35,Yom Kippur,,177,178\n" + 
			"16,Halloween,,112,210,212,213,214,215,216,222,223,224,225,226,227,228,229,230,231,232\n" + 
			"57,Guy Fawke's Night,,487,488,489,490\n" + 
			"17,Thanksgiving,,268,235,244,247,253,258,260,113,233,248,249,250,251,252,236,255,257,234,259,245,261,262,263,264,265,266,267,246,645,646\n" + 
			"56,All Saints Day,,483,484,485,486,491\n" + 
			"41,Hanukkah,,270,271\n" + 
			"18,Christmas,,665,889,675,890,503,891,505,892,893,11,12,13,272,273,275,276,277,278,279,280,281,282,300,301,9,10,287,288,289,290,291,292,293,298,299,283,284,285,286\n"
			;
		else if (isSelfiecheckr)
			cats =
			"58,SelfieCheckr,,1,46,0,170,167,134,136,135,43,49,51,173,50,137,166,48,47,379,886,887,888,282,298\n" + 
			"";
		else
			cats =
			"40,Love Notes Promo,,238,239,240,241,242,243\n" + 
			"2,Plain Paper,,1,0,17,19,26,40,42,43,173,175,25,172,174,181,315,316,753,754,755,756,757,758\n" + 
			"23,Picture frames,,46,170,167,134,136,135,49,51,50,137,166,48,47,379,886,887,888\n" + 
			"26,Todo lists,,18,27,41,132\n" + 
			"25,Reminders,,28,30,39,367\n" + 	
			"42,New Year,,494,497,495,905,904,496,907,493,908,296,307,906,297,311,467,295,308,306,309,305,310,303\n" + 
			"10,Valentine's Day,,918,919,920,921,732,733,731,734,735,513,514,515,516,518,517,34,35,36,37,38,325,334,33,336,341,337,344,31,338,32,339,340,335\n" + 
			"50,St. Patrick's Day Notes,,355,356,357,358\n" + 
			"55,Umbrella,,468,470,471,472,473,474,475,476,477,478,479,481,480,482\n" + 
			"59,Foods,,506,507,508,510,512\n" +
			"60,Total Solar Eclipse,,538,539\n" +
			"45,Animal shapes,,313,318,320,366\n" +
			"36,Humor,,194,196,198,200,201,203\n" + 
			"52,Mother's Day Promo,,397,398,399,400,401\n" + 
			"39,Halloween Notes,,217,218,219,220,221\n" + 
			"57,Guy Fawke's Night,,487,488,489,490\n" + 
			"17,Thanksgiving,,268,235,244,247,253,258,260,113,233,248,249,250,251,252,236,255,257,234,259,245,261,262,263,264,265,266,267,246,645,646\n" + 
			"56,All Saints Day,,483,484,485,486,491\n" + 
			"18,Christmas,,665,889,675,890,503,891,505,892,893,11,12,13,272,273,275,276,277,278,279,280,281,282,300,301,9,10,287,288,289,290,291,292,293,298,299,283,284,285,286\n" + 
			"61,Powered by,,543,544,545,546,547,549,550,551,552,553,554,555,556,557,558,559,560,561,562,563,564,565,566,567,571,572,574,575,576,577,578,579,580,581,582,583,584,585,586,587,588,589,590,591,593,594,595,596,597,598,599,600,601,602,603,604,605,606,607,608,609,610,611,612,613,614,615,616,617,618,619,620,621,622,623,624,625,626,627,628,629,630,631,632,633,634,635,636,647,648,649,650,651,652,653,654,655,656,657,658,659,660,661,666,667,668,669,670,671,672,673,674,680,681,682,683,684,685,686,687,688,689,690,691,692,693,694,695,696,697,698,699,706,707,708,709,710,711,712,713,714,715,716,722,723,724,725,726,729,730,736,737,738,739,740,741,742,743,744,745,746,747,748,749,750,751,752,771,772,773,774,775,776,777,778,779,780,781,795,796,797,798,799,800,801,802,803,804,805,806,818,819,820,821,822,823,824,825,826,827,828,847,848,849,850,851,852,853,854,855,856,857,858,859,860,861,862,863,867,868,869,870,871,872,873,874,875,876,877,878,879"
		;
		// Clears sheetTemplates; the drawable loop below refills it.
		buildCategories(cats);
		// Below API 14, maxLines and wantHD keep the values they already hold.
		if (Build.VERSION.SDK_INT >= 14) {
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager w = (WindowManager) App.getContext().getSystemService(Context.WINDOW_SERVICE);
			(w).getDefaultDisplay().getMetrics(metrics);
			Point size = new Point();
			w.getDefaultDisplay().getSize(size);
			// Shorter side of the display, so the result does not depend on orientation.
			int tallest = Math.min(size.x, size.y);
            wantHD = tallest > 700;
			// Example: a 1080x1920 screen gives 1080, which sets wantHD and caps heights at 789
			// pixels.
			if (tallest >= 1200)
				maxLines = 937;
			else if (tallest >= 1080)
				maxLines = 789;
			else if (tallest >= 750)
				maxLines = 570;
			else if (tallest >= 720) 
				maxLines = 490;
			else
				maxLines = 407;
		}

		// initialize drawable templates
		for (int i = 0; i / 5 < DrawingHelpers.templates.length; i += 5)
			if (DrawingHelpers.templates[i / 5][0] != 0)
				sheetTemplates.add(
						new Template(i / 5, DrawingHelpers.templates[i / 5][0],
								DrawingHelpers.templates[i / 5][1],
								DrawingHelpers.templates[i / 5][2],
								DrawingHelpers.templates[i / 5][3],
								DrawingHelpers.templates[i / 5][4],
								DrawingHelpers.templates[i / 5][5],
								DrawingHelpers.templates[i / 5][6]));
		
		// Handle configuring this app storage and writable paths
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.getContext());
		// Get rid of unused value
		pref.edit().remove("templatePath").apply();
		// A path saved under "approvedTemplatePath" takes priority over the choice below.
		templatePath = pref.getString("approvedTemplatePath", null);
		
		// A missing path, or one ending in "emulated", is chosen again from the storage state.
		if (templatePath == null || templatePath.endsWith("emulated")) {
			// Shifting blocks right by 12 and block size right by 8 divides their product by 2^20,
			// giving roughly free megabytes. Example: 204800 blocks of 4096 bytes become 50 * 16 =
			// 800.
			StatFs fs = new StatFs(App.getContext().getFilesDir().getPath());
			long freeblock = 12;
			long blocksize = 8;
			long available_bytes;
			if (Build.VERSION.SDK_INT >= 18)
				available_bytes = (fs.getAvailableBlocksLong() >> freeblock)
					* (fs.getBlockSizeLong() >> blocksize);
			else
				available_bytes = (fs.getAvailableBlocks() >> freeblock)
					* (fs.getBlockSize() >> blocksize);
			// The internal card wins when known. The external card is used only when app-private
			// storage has under 50 MB free; otherwise files stay in the app files folder.
			if (DataAdapter.internalSdcard != null)
				templatePath = DataAdapter.internalSdcard + File.separator + "bothermenotes";
			else if (DataAdapter.externalSdcard != null && available_bytes < 50) // if less than 50MB
				templatePath = DataAdapter.externalSdcard + File.separator + "bothermenotes";
			else
				templatePath = App.getContext().getFilesDir().getPath();
		}
		
		// Creates the chosen folder, with any parents, before the file reads and writes below; any
		// failure here is ignored.
		try {
			File pathTest = new File(templatePath);
			pathTest.mkdirs();

			StatFs fs = new StatFs(templatePath);
			long freeblock = 12;
			long blocksize = 8;
			long available_bytes;
			if (Build.VERSION.SDK_INT >= 18)
				available_bytes = (fs.getAvailableBlocksLong() >> freeblock)
					* (fs.getBlockSizeLong() >> blocksize);
			else
				available_bytes = (fs.getAvailableBlocks() >> freeblock)
					* (fs.getBlockSize() >> blocksize);
		} catch (Exception e) {
		}
		
		// An empty .nomedia file tells the Android media scanner not to index the template images
		// kept in this folder.
		File nomedia = new File(templatePath + "/.nomedia");
		if (!nomedia.exists())
			try {
				nomedia.createNewFile();
			} catch (IOException e) {
			}
		String catString = "";
		// cat.txt holds the category list saved from a server answer. It is read into a char array
		// sized from the file length.
		File savedCats = new File(templatePath + "/cat.txt");
		if (savedCats.exists()) {
			try {
				FileReader fileReader = new FileReader(savedCats);
				char[] expectedContent = new char[(int) savedCats.length()];
				BufferedReader in = new BufferedReader(fileReader, 8192);
				in.read(expectedContent);
				in.close();
				catString = new String(expectedContent);
			} catch (Exception e) {
			}
		}
		// Text containing '<' looks like markup rather than CSV and is ignored. A parse failure
		// deletes the file so the next start does not fail again.
		if (catString.length() > 0 && !catString.contains("<"))
			try {
				updateCategories(catString);
			} catch (Exception e) {
				savedCats.delete();
			}
		catString = "";
		// pics.txt holds server template lines in the updatePics format.
		File savedPics = new File(templatePath + "/pics.txt");
		if (savedPics.exists()) {
			try {
				FileReader fileReader = new FileReader(savedPics);
				char[] expectedContent = new char[(int) savedPics.length()];
				BufferedReader in = new BufferedReader(fileReader, 8192);
				in.read(expectedContent);
				in.close();
				catString = new String(expectedContent);
			} catch (Exception e) {
			}
		}
		// Here only a leading '<' rejects the content. A parse error deletes pics.txt, but
		// templates merged before the bad line are kept.
		if (catString.length() > 0 && !catString.startsWith("<"))
			try {
				updatePics(catString);
			} catch (Exception e) {
				savedPics.delete();
			}

		// Load the cached ad html
		catString = "";
		// flowerb.html holds cached ad markup that replaces the default field.
		File amazon = new File(templatePath + "/flowerb.html");
		if (amazon.exists()) {
			try {
				FileReader fileReader = new FileReader(amazon);
				char[] expectedContent = new char[(int) amazon.length()];
				BufferedReader in = new BufferedReader(fileReader, 8192);
				in.read(expectedContent);
				in.close();
				catString = new String(expectedContent);
			} catch (Exception e) {
			}
		}
		if (catString.length() > 0 && catString.endsWith(">"))
			html1800flowers = catString;
	}

	/**
	 * Copies the connection's body into file and returns its size in bytes. A copy that fails
	 * leaves no partial file; the streams and the connection are closed either way.
	 */
	private static int downloadToFile(HttpURLConnection c, File file) throws IOException {
		InputStream is = null;
		FileOutputStream fos = null;
		int read, size = 0;
		byte buffer[] = new byte[8192];
		try {
			is = c.getInputStream();
			fos = new FileOutputStream(file);
			while ((read = is.read(buffer)) != -1) {
				fos.write(buffer, 0, read);
				size += read;
			}
			fos.close();
			// Nulling fos after a clean close tells the finally block the copy finished, so the
			// file is kept.
			fos = null;
		} finally {
			if (fos != null) {
				try {fos.close();} catch (IOException e) {};
				file.delete();
			}
			if (is != null)
				try {is.close();} catch (IOException e) {};
			c.disconnect();
		}
		return size;
	}

	/**
	 * Returns a bitmap no taller than maxLines. It decodes bmpFile when the given bitmap is null
	 * or narrower than DrawingHelpers.masterSize[0], and returns null only if both are missing.
	 */
	static Bitmap downscaleThisIfNeeded(Bitmap mybmp, File bmpFile) {
		// Load from file if a resized version is not found
		// or if the image is not the desired size.
		if (mybmp == null || mybmp.getWidth() < DrawingHelpers.masterSize[0]) {
			Bitmap fileBmp = BitmapFactory.decodeFile(bmpFile.getPath());
			if (fileBmp != null)
				mybmp = fileBmp;
		}
		// Example: a 1600-pixel-high image with maxLines 789 gets ratio 0.493 on both axes, so the
		// aspect ratio is kept.
		if (mybmp != null && mybmp.getHeight() > maxLines) {
			float ratio = ((float) maxLines) / mybmp.getHeight();
			Matrix matrix = new Matrix();
			matrix.postScale(ratio, ratio);
			mybmp = Bitmap.createBitmap(mybmp, 0, 0, 
					mybmp.getWidth(), mybmp.getHeight(),
					matrix, true);
			// T12.png is saved as T12_opt.png and T12_mask.png as T12_mask_opt.png, the names
			// getSheetBitmap and getMaskBitmap look for first. A failed write only loses the
			// cache.
			File bmpOpt = new File(bmpFile.getPath().replace(".png", "_opt.png"));
			try {
				FileOutputStream bmpToFile = new FileOutputStream(bmpOpt);
				mybmp.compress(Bitmap.CompressFormat.PNG, 100, bmpToFile);
				bmpToFile.close();
			} catch (Exception e) { 
			}
		}
		return mybmp;
	}

	/**
	 * Makes sure T<id>.png, and the mask when offered, is on disk. Returns null on success or when
	 * the file was already present, and an error text otherwise.
	 */
	static String downloadTemplate(int templId) {
		String error = null;
		int workDone = 0;
		Template searchedTemplate = null;
		for (int i = 0; i < sheetTemplates.size(); i++) {
			if (sheetTemplates.get(i).id == templId) {
				searchedTemplate = sheetTemplates.get(i);
				break;
			}
		}
		// Bundled templates without a server URL cannot be fetched.
		if (searchedTemplate == null || searchedTemplate.url == null || 
				searchedTemplate.url.length() == 0)
			return "Template URL unknown.";
		// hasMask follows the mask file actually on disk, not the value from parsing.
		final File maskFile = new File(templatePath + "/T" + templId + "_mask.png");
		try {
			// templ. exists, but not sure if hasMask
			searchedTemplate.hasMask = maskFile.exists();
			
			File localFile = new File(templatePath + "/T" + templId + ".png");
			if (!localFile.getParentFile().exists())
				localFile.getParentFile().mkdirs();
			
			// An HD-capable cached image narrower than 916 pixels is deleted so it is fetched
			// again at full size.
			if (searchedTemplate.hdAvailable && wantHD && localFile.exists()) {
				// fetch again if the cached image is not HD
				BitmapFactory.Options op = new BitmapFactory.Options();
				FileInputStream in = null;
				try {
					op.inJustDecodeBounds = true;
					in = new FileInputStream(localFile);
					BitmapFactory.decodeStream(in, null, op);
				} catch (Throwable t) { 
					// unreadable file keeps width 0 and is fetched again
				} finally {
					if (in != null)
						try {in.close();} catch (IOException e) {};
				}
				if (op.outWidth < 916)
					localFile.delete();
			}
			// All network and mask work happens only when the image file is absent. A cached image
			// therefore never triggers a mask download.
			if (!localFile.exists()) {
				URL url = new URL("https://www.templates.example/templates/images/joomgallery/details/" + searchedTemplate.url);
				// The HD flag switches the download from the details folder to the originals
				// folder.
				if (wantHD)
					url = new URL("https://www.templates.example/templates/images/joomgallery/originals/" + searchedTemplate.url);
				HttpURLConnection c = (HttpURLConnection)url.openConnection();
				c.setRequestMethod("GET");
				c.setDoOutput(false);
				c.setConnectTimeout(8000);
				c.setReadTimeout(8000);
				c.connect();

				downloadToFile(c, localFile);
				// From here on, a thrown exception is no longer reported, because the main image
				// is already saved.
				workDone = 1;

				// Writes the _opt copy right away, so later loads skip decoding the full HD file.
				if (wantHD && localFile.exists()) try {
					downscaleThisIfNeeded(null, localFile);
				} catch (Throwable t) { 
				}

				final File maskFile1 = new File(templatePath + "/T" + templId + "_mask.png");
				// Same width rule as for the image: a mask under 916 pixels is dropped and marked
				// absent, so it is downloaded again below.
				if (searchedTemplate.maskAvailable && wantHD && searchedTemplate.hdAvailable && maskFile1.exists()) {
					// fetch the mask again if it is not HD
					BitmapFactory.Options op = new BitmapFactory.Options();
					FileInputStream in = null;
					try {
						op.inJustDecodeBounds = true;
						in = new FileInputStream(maskFile1);
						BitmapFactory.decodeStream(in, null, op);
					} catch (Throwable t) { 
						// unreadable file keeps width 0 and is fetched again
					} finally {
						if (in != null)
							try {in.close();} catch (IOException e) {};
					}
					if (op.outWidth < 916) {
						maskFile1.delete();
						searchedTemplate.hasMask = false;
					}
				}
				// The mask URL uses the template's own url under the framemasks folder, or under
				// framemaskshd in HD mode.
				if (searchedTemplate.hasMask == false && searchedTemplate.maskAvailable) {
					url = new URL("https://www.templates.example/templates/images/joomgallery/framemasks/" + searchedTemplate.url);
					if (wantHD)
						url = new URL("https://www.templates.example/templates/images/joomgallery/framemaskshd/" + searchedTemplate.url);
					c = (HttpURLConnection)url.openConnection();
					c.setRequestMethod("GET");
					c.setDoOutput(false);
					c.setConnectTimeout(8000);
					c.setReadTimeout(8000);
					c.connect();

					int size = downloadToFile(c, maskFile1);
	
					// Bodies under 100 bytes are not kept as a mask and leave hasMask false.
					if (size >= 100) {
						searchedTemplate.hasMask = true;
					} else {
						final File tempFile = maskFile1; 
						tempFile.delete();
					}
				}

				if (wantHD && maskFile1.exists()) try {
					downscaleThisIfNeeded(null, maskFile1);
				} catch (Throwable t) { 
				}

			} // else already exists
		} catch (Exception e) {
			// Failures after the image download return null, so callers still treat the template
			// as fetched.
			if (workDone == 0)
				error = "Unable to download a template: " + e;
		}
		return error;
	}
	/**
	 * True when the bundled drawable is at least masterSize[0] wide, or twice that for hq, or when
	 * T<index>.png exists. An unknown id gives false.
	 */
	static public boolean isSheetAvailable(Context context, int index, boolean hq) {
		Template searchedTemplate = null;
		for (int i = 0; i < sheetTemplates.size(); i++) {
			if (sheetTemplates.get(i).id == index) {
				searchedTemplate = sheetTemplates.get(i);
				break;
			}
		}
		if (searchedTemplate == null)
			return false;
		if (searchedTemplate.resourceId != 0) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Only the bounds are decoded, at target density 240, which is the same density the
			// bitmap loaders use.
			options.inTargetDensity = 240;
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(context.getResources(),
					searchedTemplate.resourceId, options);
			if (options.outWidth >= DrawingHelpers.masterSize[0] * (hq ? 2 : 1))
				return true;
		}

		// Check for existence of large template file if it's available
		File misatix = new File(templatePath + "/T" + index + ".png");
		return misatix.exists();
	}
	static public Bitmap getSheetBitmap(Context context, int index) {
		return getSheetBitmap(context, index, false);
	}
	/**
	 * Loads the sheet image, downloading it first when asked and not yet available. Unknown ids
	 * fall back to the first template in the list.
	 */
	static public Bitmap getSheetBitmap(Context context, int index,
			boolean downloadIfMissing) {
		// Index -1 maps to sheet 0.
		if (index == -1)
			index = 0;
		if (downloadIfMissing && !isSheetAvailable(context, index, wantHD))
			downloadTemplate(index);
		// Starts from the first entry, so an unknown index still returns some sheet. An empty list
		// throws here.
		Template searchedTemplate = sheetTemplates.get(0);
		for (int i = 0; i < sheetTemplates.size(); i++) {
			if (sheetTemplates.get(i).id == index) {
				searchedTemplate = sheetTemplates.get(i);
				break;
			}
		}
		Bitmap mybmp = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inTargetDensity = 240;

		// The downscaled cache is tried first, then the bundled drawable.
		if (new File(templatePath + "/T" + searchedTemplate.id + "_opt.png").exists())
			try {
				mybmp = BitmapFactory.decodeFile(templatePath + "/T" + searchedTemplate.id + "_opt.png", options);
			} catch (Throwable t) { 
			}
		if (mybmp == null && searchedTemplate.resourceId != 0)
			try {
				mybmp = BitmapFactory.decodeResource(context.getResources(),
						searchedTemplate.resourceId, options);
			} catch (Throwable t) {
			}

		// Check for existence of large template file if it's available
		try {
			File localFile = new File(templatePath + "/T" + searchedTemplate.id + ".png");
			// Loads T<id>.png when nothing was decoded or the bitmap is narrower than
			// masterSize[0], and caps the height at maxLines. When no bitmap comes back, T<id>.png
			// is deleted so a later download call fetches it again.
			mybmp = downscaleThisIfNeeded(mybmp, localFile);
		} catch (Throwable t) {
		}
		// Delete the template file if no bitmap could be decoded
		if (mybmp == null)
			new File(templatePath + "/T" + searchedTemplate.id + ".png").delete();
		return mybmp;
	}
	/**
	 * Loads the mask for a sheet: the bundled mask first, then the downloaded file, then a height
	 * cap. Unknown ids use the first template's mask, and null means no mask.
	 */
	static public Bitmap getMaskBitmap(Context context, int index) {
		Template searchedTemplate =
				sheetTemplates.get(0);
		for (int i = 0; i < sheetTemplates.size(); i++) {
			if (sheetTemplates.get(i).id == index) {
				searchedTemplate = sheetTemplates.get(i);
				break;
			}
		}

		Bitmap mybmp = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inTargetDensity = 240;
		if (searchedTemplate.maskId != 0)
			try {
				mybmp = BitmapFactory.decodeResource(context.getResources(),
						searchedTemplate.maskId, options);
			} catch (Throwable t) {
			}

		// Check for existence of large mask file if it's available
		try {
			// The file is consulted when there is no drawable mask, or when HD is wanted and the
			// drawable is at most 458 pixels wide.
			if (mybmp == null || (wantHD && mybmp.getWidth() <= 458)) {
				File misatix = new File(templatePath + "/T" + searchedTemplate.id + "_mask.png");
				if (misatix.exists()) {
					// The _mask_opt copy is preferred because it is already scaled to maxLines.
					if (new File(templatePath + "/T" + searchedTemplate.id + "_mask_opt.png").
							exists())
						mybmp = BitmapFactory.decodeFile(templatePath + "/T" + searchedTemplate.id + "_mask_opt.png", options);
					else
						mybmp = BitmapFactory.decodeFile(templatePath + "/T" + searchedTemplate.id + "_mask.png", options);
					// A mask file that will not decode is deleted so it can be downloaded again.
					if (mybmp == null)
						misatix.delete();
				}
			}
		} catch (Throwable t) { 
		}

		try {
			File localFile = new File(templatePath + "/T" + searchedTemplate.id + "_mask.png");
			// Also covers a null result: the full mask file is decoded if it exists, and any
			// taller image is scaled and cached.
			mybmp = downscaleThisIfNeeded(mybmp, localFile);
		} catch (Throwable t) { 
		}

		return mybmp;
	}
	/**
	 * This getter and the four after it share one pattern: a linear search by id, then the first
	 * template's value when the id is not found, which throws on an empty list.
	 */
	static public int getWritableAreaX(int index) {
		for (int i = 0; i < sheetTemplates.size(); i++)
			if (sheetTemplates.get(i).id == index) 
				return sheetTemplates.get(i).writableAreaX;
		return sheetTemplates.get(0).writableAreaX;
	}
	static public int getWritableAreaY(int index) {
		for (int i = 0; i < sheetTemplates.size(); i++)
			if (sheetTemplates.get(i).id == index) 
				return sheetTemplates.get(i).writableAreaY;
		return sheetTemplates.get(0).writableAreaY;
	}
	static public int getWritableAreaWidth(int index) {
		for (int i = 0; i < sheetTemplates.size(); i++)
			if (sheetTemplates.get(i).id == index) 
				return sheetTemplates.get(i).writableAreaWidth;
		return sheetTemplates.get(0).writableAreaWidth;
	}
	static public int getWritableAreaHeight(int index) {
		for (int i = 0; i < sheetTemplates.size(); i++)
			if (sheetTemplates.get(i).id == index) 
				return sheetTemplates.get(i).writableAreaHeight;
		return sheetTemplates.get(0).writableAreaHeight;
	}
	static public int getHueValue(int index) {
		for (int i = 0; i < sheetTemplates.size(); i++)
			if (sheetTemplates.get(i).id == index) 
				return sheetTemplates.get(i).hue;
		return sheetTemplates.get(0).hue;
	}
}
