/*
 * Lays out paragraph text, optionally mixed with picture tag lines, into rows that fit a pixel
 * width measured with a Paint, and either lists every row for continuous display or splits the
 * text into pages. layoutText is the single entry point. With widthChanged 1 and no valid page
 * table, it first measures the whole source to build a table of each page's starting source line
 * and row skip count, then lays out the requested page; with any other widthChanged it lays out
 * every row. Rows land in two parallel lists: lineOffsets holds each row's y, and justifiedLines
 * holds its text, alignment and indent, which the getters expose after a call. The paint, width,
 * height, line height and, for pictures, the context must be set before layoutText, which reads
 * them directly.
 */
package kr.gartato.forandroid.textjustify;

import android.content.Context;
import android.graphics.Paint;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kr.gartato.forandroid.database.Prefs;

/**
 * Holds layout state between calls: the page table and the picture placements survive until
 * pagination runs again, while the two row lists are cleared at the start of every layoutText
 * call.
 */
public class TextJustifier {
	
	/**
	 * Read only when sizing pictures, for the maxSize preference and the display metrics.
	 */
	private Context context;
	private Paint paint;
	/**
	 * Y of each laid-out row, kept index-aligned with justifiedLines; a row that arrives at the y
	 * already last in this list replaces the previous row instead of adding an offset.
	 */
	private ArrayList<Float> lineOffsets = new ArrayList<Float>();
	/**
	 * Working copy of the source split at line breaks; entries are shortened in place as rows are
	 * cut from their front, so every pass splits the source again.
	 */
	private String[] lines;
	/**
	 * One map per row with keys align (left or justify), text, horizontalOffset (a float as a
	 * string) and, for text rows, needUnderline.
	 */
	private ArrayList<Map<String,String>> justifiedLines = new ArrayList<Map<String,String>>();
    private float spaceWidth;
    /**
     * Indent given only to the first row of each source line.
     */
    private float indentWidth;
    private float horizontalOffset = 0;
    /**
     * Y cursor for emitted rows; it grows by lineHeight per wrapped row and per newline element.
     */
    private float lineY = 0;
    /**
     * Y cursor used only while building the page table; reset to lineHeight at each new page.
     */
    private float pageY = 0;
    private int lineHeight = 0;
    private int width = 0;
    private int height = 0;
    private String source;
    private String line;
    private int spare = 0;
    private int spare2 = 0;
    /**
     * Rows already taken from the current source line since the last page boundary or change of
     * line.
     */
    private int splitCount = 0;
    /**
     * Page table, one entry per page: page is the index in lines where the page starts, split is
     * how many rows of that line to skip, and checkOver flags the split as already summed; picture
     * layouts add nextH, nextPic and imgIdx.
     */
    private ArrayList<Map<String, Integer>> pages = new ArrayList<Map<String, Integer>>();
    /**
     * 1 once the page table has been built; 0 makes layoutText rebuild it when widthChanged is 1.
     */
    private int paginated = 0;
    private int pageCount = 0;
    private int extra = 0;
    /**
     * Pictures per page, keyed pagePic plus the page index; each value maps obj0, obj1, ... to a
     * picture's src, width, height and pos strings.
     */
    private Map<String, Object> pagePics = new HashMap<String, Object>();    
    
    public ArrayList<Float> getLineOffsets()
    {
        // Returns the list itself, which the next layoutText call clears and refills.
        return lineOffsets;
    }
    
    /**
     * Pixel width that rows are measured against, less the indent on a paragraph's first row.
     */
    public void setWidth(final int width)
    {
        this.width = width;
    }

    /**
     * Repeats layoutText with the last source it was given and does nothing before the first call;
     * the returned array is dropped, so callers read the rows through the getters.
     */
    public void relayout(int widthChanged, int position, int heightChanged, Map<String, Object> pics) {
    	if(source != null) {
            layoutText(source, widthChanged, position, pics);
    	}
    }
    
    /**
     * Needed before any layout that includes pictures, because picture sizing reads preferences
     * through it.
     */
    public void setContext(Context context) {
    	this.context = context;
    }
    
    /**
     * Its text settings decide every measureText and breakText result, so rows and pages depend on
     * it.
     */
    public void setPaint(Paint paint) {
    	this.paint = paint;
    }
    
    
    // return value[0]: page count
    // return value[1]: page text
    public String[] layoutText(String source, int widthChanged, int position, Map<String, Object> pics) {
    	// Rows from a previous call are dropped here; the page table in pages is kept unless
    	// pagination runs again below.
    	lineOffsets.clear();
    	justifiedLines.clear();
    	this.source = source;
    	String[] returnValue = new String[2];
    	returnValue[0] = "";
    	returnValue[1] = "";
    	
    	int startWithPosition = -1;
    	
    	// -1 requests a fresh layout from the first page: it clears paginated so the table is
    	// rebuilt when widthChanged is 1.
    	if(position == -1) {
    		paginated = 0;
    		position = 0;
    	}
    	
    	// Both cursors start one row down, so the first row's y is lineHeight, not 0.
    	lineY = lineHeight;
        pageY = lineHeight;
    	spaceWidth = paint.measureText(" ");
        // Width of one fixed character, used as the paragraph indent.
        indentWidth = paint.measureText("\ud561");

		// A page counts as full once a cursor reaches this, e.g. height 800 and lineHeight 40 give
		// 760.
		int heightx = height - lineHeight;
        int allowLimit = 1;
        		
    	// The page table is built only when none is marked valid; a later call with widthChanged 1
    	// and paginated 1 goes straight to laying out one page.
    	if(paginated == 0 && widthChanged == 1) {
            if(null == pics) {
                pagePics.clear();
    	    	// The split leaves each newline as its own element, so ab, newline, cd gives three
    	    	// elements; a carriage return also starts a new element.
    	    	lines = source.split("(?<=\n)|(?=\n)|(?=\r)|(?=\r\n)");
    	    	pages.clear();
    	    	for(int i = 0, pageLastLine = 0, pageIndex = 0; i < lines.length && allowLimit <= Integer.MAX_VALUE; i++) {
    	    		// After a wrapped row, i is decremented and the same index comes back, so
    	    		// splitCount resets only when a new source line begins.
    	    		if(pageLastLine != i) {
    	    			splitCount = 0;
    	    		}
    	    		line = lines[i];
    	    		pageLastLine = i;
    	    		horizontalOffset = 0;
    	    		// Opens a page at the first element and whenever pageY has reached the usable
    	    		// height; split records how many rows of line i the previous page used, since
    	    		// splitCount is zeroed at every boundary.
    	    		if(pageY >= heightx || pageIndex == 0) {
    	    			pageY = lineHeight;
    	    			Map<String, Integer> posMap = new HashMap<String, Integer>();
                        posMap.put("page", i);
                        posMap.put("split", splitCount);     
                        posMap.put("checkOver", 0);
                        pages.add(posMap);
                        splitCount = 0;
    	    			pageIndex++;
    	    		}
    	    		
                    if (line.length() == 0) {
                    	continue;
                    }
                    if (line.equals("\n")) { // custom appended line brake code
                    	// The newline element is what moves the cursor down after a paragraph's
                    	// last row, because that row adds no height of its own.
                    	pageY += lineHeight;
                    	continue;
                    }

                    // Only the first visit to an index gets the indent; later visits for wrapped
                    // rows find i equal to startWithPosition.
                    if (i > startWithPosition) {
                    	horizontalOffset = indentWidth;
                    	startWithPosition = i;
                    }
                    
                    int from = line.length()-1;
                    int to = 0;
                    
            	    // to ends at the first non-whitespace character and from at the last, which
            	    // locates the trimmed text inside lines[i].
            	    for (; to < line.length(); to++) {
            	    	if (Character.isWhitespace(line.charAt(to))) {
                        } else {
                            break;
                        }
            	    }
            	    for (; from >= 0; from--) {
            	    	if (Character.isWhitespace(line.charAt(from))) {
                        } else {
                            break;
                        }
            	    }
            	    
            	    // Counts trailing whitespace; for example, two spaces, abc and one space give
            	    // to 2, from 4 and spaceIncluded 1.
            	    final int spaceIncluded = line.length()-1 - from;
            	    line = line.trim();
            	    
                    if (line.length() == 0) {
                    	continue;
                    }
            	    float availableWidth = this.width - horizontalOffset;
                    	            	    
            	    // break line by set text width
                	int numberChars = paint.breakText(line, true, availableWidth, null);
                	// breakText returns how many leading characters fit in availableWidth; the
                	// clamp keeps the substring within the trimmed text.
                	if(line.length() < numberChars) {
                		numberChars = line.length();
                	}
                	
                	line = line.substring(0, numberChars);                    	

            		// The whole remainder fits on this row, so this row ends the source line, and
            		// pageY is left for the following newline element to advance.
            		if(lines[i].length() == line.length() + to + spaceIncluded) {
            			allowLimit++;
                		if(lines[i].length() > 0 && lines[i].length() > line.length() + to + spaceIncluded) {
                			lines[i] = lines[i].substring(to + line.length() + spaceIncluded);
                			pageY += lines[i].length() > 0 ? lineHeight : 0;
                			i--;
                			splitCount++;
                		}            			
            		} else {
            			allowLimit++;
                		if(lines[i].length() > 0) {
                			// Cuts the leading whitespace and the fitted text off lines[i], counts
                			// one more row and steps i back, so the remainder is measured again
                			// without the indent; e.g. 30 of 50 characters fitting leaves 20 for
                			// the next row.
                			if(lines[i].length() > line.length() + to) {
                    			lines[i] = lines[i].substring(to + line.length());
                    			pageY += lines[i].length() > 0 ? lineHeight : 0;
                    			i--;
                    			splitCount++;            					
                			}
                		}
            		}
    	    	}
    	    	// Marks the table as built, so later calls with widthChanged 1 lay out pages
    	    	// directly.
    	    	paginated = 1;

                pageCount = pages.size();
    	    	returnValue[0] = String.valueOf(pageCount);
            } else {
                // Same pagination with picture tag lines: each picture's scaled height is added to
                // the cursor, and its placement is stored per page in pagePics.
                pagePics.clear();
                lines = source.split("(?<=\n)|(?=\n)|(?=\r)|(?=\r\n)");
                pages.clear();
                // morePagePicIndex numbers pictures from 1 in source order to match the pic1, pic2
                // keys of pics; lastPicPage is the page the current pagePic map belongs to; rest
                // carries a picture's height onto the next page.
                int pageIndex = 0, pageLastLine = 0, rest = 0, morePagePicIndex = 1, lastPicPage = -1;
                int picHeight = 0, sizePi = 0, indentedLine = -1;
                Map<String, Object> pagePic = null;
                for(int i = 0; i < lines.length && allowLimit <= Integer.MAX_VALUE; i++) {
                    if(pageLastLine != i) {
                        splitCount = 0;
                    }
                    line = lines[i];
                    pageLastLine = i;
                    horizontalOffset = 0;

                    // A picture that overflowed the previous page is reserved at the top of this
                    // one, after pageY was reset to lineHeight there.
                    if(rest > 0) {
                        pageY += rest;
                        rest = 0;
                    }

                    // Only the first page opens here; later pages open after the picture step
                    // below, so a picture that overflows can start the new page.
                    if(pageIndex == 0) {
                        pageY = lineHeight;
                        Map<String, Integer> posMap = new HashMap<String, Integer>();
                        posMap.put("page", i);
                        posMap.put("split", splitCount);
                        // nextH is the height of the last picture placed since the previous page
                        // opened, or 0; imgIdx is the count of pictures handled so far, including
                        // one that just moved to this page.
                        posMap.put("nextH", picHeight);
                        posMap.put("nextPic", -1);
                        posMap.put("imgIdx", morePagePicIndex - 1);
                        posMap.put("checkOver", 0);
                        pages.add(posMap);
                        splitCount = 0;
                        pageIndex++;
                        picHeight = 0;
                    }

                    	// Any element containing the tag counts as a picture and takes the next
                    	// entry of pics in order, whatever else the element holds.
                    	if(lines[i].contains("{@PIC:")) { // picture
                    		int picWidth;
                    		// Pictures on the same page share one pagePic map; the first picture
                    		// on another page starts a fresh map and restarts the obj numbering.
                    		if(lastPicPage != pages.size() - 1) {
                    			pagePic = new HashMap<String, Object>();
                    			sizePi = 0;
                    		}
                    		Map<String, String> pic = new HashMap<String, String>();
                    		
                    		// pos is where the cursor stood before the picture's height is added.
                    		pic.put("pos", String.valueOf(pageY));
                    		
                    		@SuppressWarnings("unchecked")
							Map<String, Object> pInfo = (Map<String, Object>) pics.get("pic" + String.valueOf(morePagePicIndex));
                    		// Wider than the view: the picture is scaled to the view width with
                    		// its aspect kept, e.g. a 1440x960 picture at width 720 becomes
                    		// 720x480.
                    		if(Integer.valueOf(pInfo.get("width" + String.valueOf(morePagePicIndex)).toString()) > this.width) {
                    			picHeight = this.width * Integer.valueOf(pInfo.get("height" + String.valueOf(morePagePicIndex)).toString())/ Integer.valueOf(pInfo.get("width" + String.valueOf(morePagePicIndex)).toString());
    	                    	picWidth = this.width;
                    		} else {
                    			// Otherwise a height above a positive maxSize preference is capped
                    			// at maxSize divided by xdpi/160 (800 at xdpi 320 gives 400), and
                    			// the width is scaled to match.
                    			if(Integer.valueOf(pInfo.get("height" + String.valueOf(morePagePicIndex)).toString()) > Prefs.getInt(context, "maxSize") && Prefs.getInt(context, "maxSize") > 0) {
                                	final DisplayMetrics dm = context.getResources().getDisplayMetrics();
                        			picHeight = Math.round(Prefs.getInt(context, "maxSize") / (dm.xdpi / 160f));	                            			
                        			picWidth = Integer.valueOf(pInfo.get("width" + String.valueOf(morePagePicIndex)).toString()) * picHeight / Integer.valueOf(pInfo.get("height" + String.valueOf(morePagePicIndex)).toString());
                    			} else {
                    				// Narrower pictures are stretched to the view width, e.g.
                    				// 360x240 at width 720 becomes 720x480, then capped by maxSize
                    				// as above.
                    				picWidth = this.width;
                                    picHeight = Integer.valueOf(pInfo.get("height" + String.valueOf(morePagePicIndex)).toString()) * picWidth / Integer.valueOf(pInfo.get("width" + String.valueOf(morePagePicIndex)).toString());
                    		    	if(picHeight > Prefs.getInt(context, "maxSize") && Prefs.getInt(context, "maxSize") > 0) {
                                    	final DisplayMetrics dm = context.getResources().getDisplayMetrics();
                            			picHeight = Math.round(Prefs.getInt(context, "maxSize") / (dm.xdpi / 160f));	                            			
                            			picWidth = Integer.valueOf(pInfo.get("width" + String.valueOf(morePagePicIndex)).toString()) * picHeight / Integer.valueOf(pInfo.get("height" + String.valueOf(morePagePicIndex)).toString());
                    		    	}
                    			}
                    		}
                    		pic.put("src", pInfo.get("src" + String.valueOf(morePagePicIndex)).toString());
                    		pic.put("width", String.valueOf(picWidth));
                    		pic.put("height", String.valueOf(picHeight));
                    		pageY += picHeight;

                    		if(pageY >= heightx) {
                    			// the picture does not fit and moves to the top of the next page
                    			pagePic = new HashMap<String, Object>();
                    			// The page being left records the height it could not fit, and the
                    			// picture's pos is replaced by a fixed value for the next page.
                    			pages.get(pages.size() - 1).put("nextPic", picHeight);
                    			pic.put("pos", String.valueOf(20));
                    			rest = picHeight;
                    			sizePi = 0;
                    		}
                    		// sizePi numbers the pictures within their page map as obj0, obj1, and
                    		// so on.
                    		pagePic.put("obj" + String.valueOf(sizePi), pic);
                			// The key and page are chosen before the page entry below is added, so for an
                			// overflowing picture pages.size() is the index its new page will get.
                			pagePics.put((pageY >= heightx ? "pagePic" + String.valueOf(pages.size()) : "pagePic" + String.valueOf(pages.size() - 1)), pagePic);
                			morePagePicIndex++;
                			sizePi++;
                			// Remembers the page index the current map was stored under, so the
                			// next picture can tell whether to keep adding to it.
                			lastPicPage = pageY >= heightx ? pages.size() : pages.size() - 1;
                		}
                    // Opens the next page once text or a picture has pushed the cursor past the
                    // usable height.
                    if(pageY >= heightx) {
                        pageY = lineHeight;
                        Map<String, Integer> posMap = new HashMap<String, Integer>();
                        posMap.put("page", i);
                        posMap.put("split", splitCount);
                        posMap.put("nextH", picHeight);
                        posMap.put("nextPic", -1);
                        posMap.put("imgIdx", morePagePicIndex - 1);
                        posMap.put("checkOver", 0);
                        pages.add(posMap);
                        splitCount = 0;
                        pageIndex++;
                        picHeight = 0;
                    }

                    // A tag element is still broken into rows as text below after its picture
                    // step, which can add lineHeight to pageY if the tag wraps.
                    if (line.length() == 0) {
                        continue;
                    }
                    if (line.equals("\n")) { // custom appended line brake code
                        pageY += lineHeight;
                        continue;
                    }

                    if (i > indentedLine) {
                        horizontalOffset = indentWidth;
                        indentedLine = i;
                    }

                    int from = line.length()-1;
                    int to = 0;

                    for (; to < line.length(); to++) {
                        if (Character.isWhitespace(line.charAt(to))) {
                        } else {
                            break;
                        }
                    }
                    for (; from >= 0; from--) {
                        if (Character.isWhitespace(line.charAt(from))) {
                        } else {
                            break;
                        }
                    }

                    final int spaceIncluded = line.length()-1 - from;
                    line = line.trim();

                    if(line.length() == 0) {
                        continue;
                    }
                    float availableWidth = this.width - horizontalOffset;

                    // break line by set text width
                    int numberChars = paint.breakText(line, true, availableWidth, null);
                    if(line.length() < numberChars) {
                        numberChars = line.length();
                    }

                    line = line.substring(0, numberChars);

                    if(lines[i].length() == line.length() + to + spaceIncluded) {
                        allowLimit++;
                        if(lines[i].length() > 0 && lines[i].length() > line.length() + to + spaceIncluded) {
                            lines[i] = lines[i].substring(to + line.length() + spaceIncluded);
                            pageY += lines[i].length() > 0 ? lineHeight : 0;
                            i--;
                            splitCount++;
                        }
                    } else {
                        allowLimit++;
                        if(lines[i].length() > 0) {
                            if(lines[i].length() > line.length() + to) {
                                lines[i] = lines[i].substring(to + line.length());
                                pageY += lines[i].length() > 0 ? lineHeight : 0;
                                i--;
                                splitCount++;
                            }
                        }
                    }
                }
                paginated = 1;

                pageCount = pages.size();
                returnValue[0] = String.valueOf(pageCount);
            }
    	}
    	// Continuous mode: lays out every row of the source with no page limit, and returns the
    	// page count of the existing table with empty text.
    	if(widthChanged != 1) {
        	splitCount = 0;

        	// lines was set to null at the end of the previous call, so the source is split again
        	// here.
        	lines = source.split("(?<=\n)|(?=\n)|(?=\r)|(?=\r\n)");

        	for(int i = 0, indentedLine = -1; i < lines.length && allowLimit <= Integer.MAX_VALUE; i++) {
        		line = lines[i];
        		horizontalOffset = 0;
                if (line.length() == 0) {
                	continue;
                }
                if (line.equals("\n")) { // custom appended line brake code
                	// A newline adds an empty justify row one line lower; a text row that follows
                	// at that same y replaces this placeholder, so only blank lines between
                	// paragraphs keep it.
                	lineY += lineHeight;
                	lineOffsets.add(lineY);
                  	Map<String, String> lineMap2 = new HashMap<String, String>();
                	lineMap2.put("align", "justify");
                    lineMap2.put("text", "");
                    lineMap2.put("horizontalOffset", Float.toString(horizontalOffset));                    	
                    justifiedLines.add(lineMap2);
                    continue;
                }

                if (i > indentedLine) {
                    horizontalOffset = indentWidth;
                    indentedLine = i;
                }
                
                int from = line.length()-1;
                int to = 0;
                
        	    for (; to < line.length(); to++) {
        	    	if (Character.isWhitespace(line.charAt(to))) {
                    } else {
                        break;
                    }
        	    }
        	    for (; from >= 0; from--) {
        	    	if (Character.isWhitespace(line.charAt(from))) {
                    } else {
                        break;
                    }
        	    }
        	    
        	    final int spaceIncluded = line.length()-1 - from;
        	    
        	    line = line.trim();
        	    
                if(line.length() == 0) {
                	continue;
                }
                
        	    float availableWidth = this.width - horizontalOffset;
        	    
        	    // break line by set text width
            	int numberChars = paint.breakText(line, true, availableWidth, null);
            	if(line.length() < numberChars) {
            		numberChars = line.length();
            	}
            	
            	line = line.substring(0, numberChars);
            	
            	if(lines[i].length() == line.length() + to + spaceIncluded) { // left align
                	Map<String, String> lineMap = new HashMap<String, String>();
                	
                	lineMap.put("align", "left");
                    lineMap.put("text", line);
                    lineMap.put("horizontalOffset", Float.toString(horizontalOffset));
                    // A row whose whole text equals this fixed heading is flagged for underlining.
                    if("작가의 말".equals(line)) {
                    	lineMap.put("needUnderline", "Y");
                    } else {
                    	lineMap.put("needUnderline", "N");
                    }
                    
            		// Keeps one row per y: when lineY equals the last offset, the previous entry
            		// is replaced instead of adding an offset, so both lists stay the same length.
            		if(lineOffsets.size() != 0 && lineOffsets.get(lineOffsets.size() - 1) == lineY) {
                    	justifiedLines.remove(justifiedLines.size() - 1);
            		} else {
            			lineOffsets.add(lineY);
            		}
                    justifiedLines.add(lineMap);
                    
                    
                    if(lines[i].length() > 0 && lines[i].length() > line.length() + to + spaceIncluded) {
                    	lines[i] = lines[i].substring(to + line.length() + spaceIncluded);
                    	lineY += lines[i].length() > 0 ? lineHeight : 0;
                    	i--;
                    }

            	} else { // justify align
            		
                	Map<String, String> lineMap = new HashMap<String, String>();
                	
                	lineMap.put("align", "justify");
                    lineMap.put("text", line);
                    lineMap.put("horizontalOffset", Float.toString(horizontalOffset));
        	    	lineMap.put("needUnderline", "N");
	    	    	
            		if(lineOffsets.size() != 0 && lineOffsets.get(lineOffsets.size() - 1) == lineY) {
                    	justifiedLines.remove(justifiedLines.size() - 1);
            		} else {
            			lineOffsets.add(lineY);
            		}
                    justifiedLines.add(lineMap);
                    
                	// When nothing remains after this row, it is the paragraph's last row and is
                	// shown left aligned instead of justified.
                	if(lines[i].length() > 0) {
                		if(lines[i].length() > line.length() + to) {
                    		lines[i] = lines[i].substring(to + line.length());
                    		lineY += lines[i].length() > 0 ? lineHeight : 0;
                    		i--;
                		} else {
                			lineMap.put("align", "left");
                		}
                	}
            	}
            	allowLimit++;
    	    }
        	// Drops the working copy; page mode below splits the source again.
        	line = null;
        	lines = null;

            pageCount = pages.size();
	    	returnValue[0] = String.valueOf(pageCount);
        	returnValue[1] = "";
        	return returnValue;
    	}
    	// paged text mode
    	if(null == pics) {
            // Page mode without pictures: rows are replayed from the page's starting line,
            // skipping the rows earlier pages used, until the page is full; returnValue[1]
            // receives the page's text.
            pagePics.clear();
            // A position beyond the table returns empty text with the current page count.
            if(position < pages.size()) {
            	splitCount = 0;
	        	lines = source.split("(?<=\n)|(?=\n)|(?=\r)|(?=\r\n)");
	        	
	        	// num holds the last visited index, so a change of index can be detected.
	        	int num = pages.get(position).get("page");
	        	int i = pages.get(position).get("page");
	        	int firstLineChecked = 0;
	        	int lastLine = 0;
	        	int indentedLine = -1;
	        	// setPoint turns true once the first source line is left, so the split skip
	        	// applies only to the page's starting line.
	        	boolean setPoint = false;
	        	
	        	for(; ; i++) {
	        		if(i >= lines.length || allowLimit > Integer.MAX_VALUE) {
	        			i = lastLine;
	        			break;
	        		}
	        		if(num != i) { // moved on to another source line
	        			splitCount = 0;
	        			setPoint = true;
	        		}
	        		line = lines[i];
	        		num = i;
	        		lastLine = i;
	        		horizontalOffset = 0;
	        		// A page's split counts only the rows since the previous page boundary. When
	        		// this page's first line has the same text as the line that starts the pages
	        		// before it, their splits are added so all earlier rows of that line get
	        		// skipped. checkOver marks the entry so the sum is added only once, because
	        		// the page table outlives this call; an earlier entry so marked already holds
	        		// the sum of the pages before it, so adding stops there.
	        		if(position > 0 && firstLineChecked == 0 && pages.get(position).get("checkOver") == 0) {
		        		if(lines[i].equals(lines[pages.get(position - 1).get("page")])) {
		        			for(int p = position - 1; p > 0; p--) {
		        				if(!lines[i].equals(lines[pages.get(p).get("page")])) {
		        					break;
		        				}
		        				pages.get(position).put("split", pages.get(position).get("split") + pages.get(p).get("split"));
		        				pages.get(position).put("checkOver", 1); // already check over
		        				if(pages.get(p).get("checkOver") == 1) break;
		        			}
		        		}
            			firstLineChecked++;
	        		}
                    // Page full: the texts of all rows so far are joined in order; left rows end
                    // with a newline and justified rows do not, so a wrapped paragraph reads as
                    // one line.
                    if(lineY >= heightx) {
                    	splitCount = 0;
                    	for(int k = 0; k < justifiedLines.size(); k++) {
                    		returnValue[1] += justifiedLines.get(k).get("text");
                    	}
                        break;
                    }
    	    			
                    if (line.length() == 0) {
                    	continue;
                    }
                    if (line.equals("\n")) { // custom appended line brake code
                    	lineY += lineHeight;

                    	lineOffsets.add(lineY);
                      	Map<String, String> lineMap2 = new HashMap<String, String>();
                    	lineMap2.put("align", "justify");
                        lineMap2.put("text", "");
                        lineMap2.put("horizontalOffset", Float.toString(horizontalOffset));
                        justifiedLines.add(lineMap2);
                    	continue;
                    }
                    	
                    if (i > indentedLine) {
                        horizontalOffset = indentWidth;
                        indentedLine = i;
                    }
                        
                    int from = line.length()-1;
                    int to = 0;
                    
            	    for (; to < line.length(); to++) {
            	    	if (Character.isWhitespace(line.charAt(to))) {
                        } else {
                            break;
                        }
            	    }
            	    for (; from >= 0; from--) {
            	    	if (Character.isWhitespace(line.charAt(from))) {
                        } else {
                            break;
                        }
            	    }
            	    
            	    final int spaceIncluded = line.length()-1 - from;
            	    
            	    line = line.trim();
            	    
                    if (line.length() == 0) {
                    	continue;
                    }
                    
            	    float availableWidth = this.width - horizontalOffset;
                    	            	    
        	    // break line by set text width
            	int numberChars = paint.breakText(line, true, availableWidth, null);
            	if(line.length() < numberChars) {
            		numberChars = line.length();
            	}
            	
            	line = line.substring(0, numberChars);
            	
            	// TextJustify engine code
            	
        		if(lines[i].length() == line.length() + to + spaceIncluded) { // left align
    	    		// While skipping, the line's final row is reprocessed unchanged and only
    	    		// counted until the page's split count is reached, and is then emitted.
    	    		if(splitCount < pages.get(position).get("split") && !setPoint) {
                    	splitCount++;
    	        		i--;
    	    		} else {
                    	Map<String, String> lineMap = new HashMap<String, String>();
                    	
                    	lineMap.put("align", "left");
                        // The appended newline marks the paragraph's end in the returned page
                        // text.
                        lineMap.put("text", line + "\n");
                        lineMap.put("horizontalOffset", Float.toString(horizontalOffset));
                        if("작가의 말".equals(line)) {
                        	lineMap.put("needUnderline", "Y");
                        } else {
                        	lineMap.put("needUnderline", "N");
                        }
                        
                		if(lineOffsets.size() != 0 && lineOffsets.get(lineOffsets.size() - 1) == lineY) {
                        	justifiedLines.remove(justifiedLines.size() - 1);
                		} else {
                			lineOffsets.add(lineY);
                		}
	    	    		
                        justifiedLines.add(lineMap);
                        
                        if(lines[i].length() > 0 && lines[i].length() > line.length() + to + spaceIncluded) {
                        	lines[i] = lines[i].substring(to + line.length() + spaceIncluded);
                        	lineY += lines[i].length() > 0 ? lineHeight : 0;
                        	i--;
                        	splitCount++;
                        }
    	    		}
            	} else if(splitCount < pages.get(position).get("split") && !setPoint) {
        			lines[i] = lines[i].substring(to + line.length());
        			splitCount++;
    				i--;
            	} else { // justify align
                	Map<String, String> lineMap = new HashMap<String, String>();
                	
                	lineMap.put("align", "justify");
                    lineMap.put("text", line);
                    lineMap.put("horizontalOffset", Float.toString(horizontalOffset));
        	    	lineMap.put("needUnderline", "N");
	    	    	
            		if(lineOffsets.size() != 0 && lineOffsets.get(lineOffsets.size() - 1) == lineY) {
                    	justifiedLines.remove(justifiedLines.size() - 1);
            		} else {
            			lineOffsets.add(lineY);
            		}
                    
                    justifiedLines.add(lineMap);
                    
                	if(lines[i].length() > 0) {
                		if(lines[i].length() > line.length() + to) {
                    		lines[i] = lines[i].substring(to + line.length());
                    		lineY += lines[i].length() > 0 ? lineHeight : 0;
                    		i--;
                    		splitCount++;
                		} else {
                			lineMap.put("align", "left");
                		}
                	}
        		}
        		allowLimit++;
	    	}
	        	// Running out of source lines also returns the gathered text, which covers the
	        	// last page, unless the height check above has returned it already.
	        	if(i == lines.length - 1 && returnValue[1].length() == 0) {
                	for(int k = 0; k < justifiedLines.size(); k++) {
                		returnValue[1] += justifiedLines.get(k).get("text");
                	}
	        	}
        	}
    	} else {
            // Same replay with pictures: each picture line takes the height recorded for it in
            // this page's pagePics and adds no row.
            if(position < pages.size()) {
            	splitCount = 0;
	        	lines = source.split("(?<=\n)|(?=\n)|(?=\r)|(?=\r\n)");
	        	
	        	int num = pages.get(position).get("page");
	        	int i = pages.get(position).get("page");
	        	int firstLineChecked = 0;
	        	int lastLine = 0;
	        	// piIdx walks this page's pictures obj0, obj1, ... in the order their tag lines
	        	// appear.
	        	int piIdx = 0; 
	        	int indentedLine = -1;
	        	boolean setPoint = false; 
	        	
	        	for(; ; i++) {
	        		if(i >= lines.length || allowLimit > Integer.MAX_VALUE) {
	        			i = lastLine;
	        			break;
	        		}
	        		if(num != i) { // moved on to another source line
	        			splitCount = 0;
	        			setPoint = true;
	        		}
	        		line = lines[i];
	        		num = i;
	        		lastLine = i;
	        		horizontalOffset = 0;
	        		if(position > 0 && firstLineChecked == 0 && pages.get(position).get("checkOver") == 0) {
		        		if(lines[i].equals(lines[pages.get(position - 1).get("page")])) {
		        			for(int p = position - 1; p > 0; p--) {
		        				if(!lines[i].equals(lines[pages.get(p).get("page")])) {
		        					break;
		        				}
		        				pages.get(position).put("split", pages.get(position).get("split") + pages.get(p).get("split"));
		        				pages.get(position).put("checkOver", 1); // already check over
		        				if(pages.get(p).get("checkOver") == 1) break;
		        			}
		        		}
            			firstLineChecked++;
	        		}
                    
                    if(lines[i].contains("{@PIC:")) {
                    	// replace the picture tag with blanks and reserve the picture height
                    	String imgLine = "";
                    	for(int s = 0; s < lines[i].length(); s++) {
                    		imgLine += " ";
                    	}
                    	// The blanks plus the newline trim to nothing further down, so the tag
                    	// produces no row and only lineY moves.
                    	line = lines[i].replace(lines[i], imgLine + "\n");
                    	
                    	Map<String, Object> pagePic = (Map<String, Object>) pagePics.get("pagePic" + String.valueOf(position));
                    	
                    	// Pictures are taken from this page's pagePic in recorded order (obj0,
                    	// obj1, ...). A picture line on a page with no recorded pictures, or one
                    	// past them, whose picture moved to a later page, ends the page at the
                    	// height check below, which gathers the page's text.
                    	if(null != pagePic) {
                    		Map<String, String> mapP = (Map<String, String>) pagePic.get("obj" + String.valueOf(piIdx));
                    		if(mapP != null) {
                    			lineY += Integer.valueOf(mapP.get("height").toString());
                    		} else {
                    			lineY = heightx;
                    		}
                        	piIdx++;
                    	} else {
                    		lineY = heightx;
                    	}
                    }

                    // Also ends the page when a picture filled it or was set to end it above.
                    if(lineY >= heightx) {
                    	splitCount = 0;
                    	for(int k = 0; k < justifiedLines.size(); k++) {
                    		returnValue[1] += justifiedLines.get(k).get("text");
                    	}
                        break;
                    }
                    
                    if (line.length() == 0) {
                    	continue;
                    }
                    if (line.equals("\n")) { // custom appended line brake code
                    	lineY += lineHeight;

                    	lineOffsets.add(lineY);
                      	Map<String, String> lineMap2 = new HashMap<String, String>();
                    	lineMap2.put("align", "justify");
                        lineMap2.put("text", "");
                        lineMap2.put("horizontalOffset", Float.toString(horizontalOffset));
                        justifiedLines.add(lineMap2);
                    	continue;
                    }
                    	
                    if (i > indentedLine) {
                        horizontalOffset = indentWidth;
                        indentedLine = i;
                    }
                        
                    int from = line.length()-1;
                    int to = 0;
                    
            	    for (; to < line.length(); to++) {
            	    	if (Character.isWhitespace(line.charAt(to))) {
                        } else {
                            break;
                        }
            	    }
            	    for (; from >= 0; from--) {
            	    	if (Character.isWhitespace(line.charAt(from))) {
                        } else {
                            break;
                        }
            	    }
            	    
            	    final int spaceIncluded = line.length()-1 - from;
            	    
            	    line = line.trim();
            	    
                    if (line.length() == 0) {
                    	continue;
                    }
                    
            	    float availableWidth = this.width - horizontalOffset;
                    	            	    
        	    // break line by set text width
            	int numberChars = paint.breakText(line, true, availableWidth, null);
            	if(line.length() < numberChars) {
            		numberChars = line.length();
            	}
            	
            	line = line.substring(0, numberChars);
            	
            	// TextJustify engine code
            	
        		if(lines[i].length() == line.length() + to + spaceIncluded) { // left align
    	    		if(splitCount < pages.get(position).get("split") && setPoint != true) {
                    	splitCount++;
    	        		i--;
    	    		} else {
                    	Map<String, String> lineMap = new HashMap<String, String>();
                    	
                    	lineMap.put("align", "left");
                        lineMap.put("text", line + "\n");
                        lineMap.put("horizontalOffset", Float.toString(horizontalOffset));
                        if("작가의 말".equals(line)) {
                        	lineMap.put("needUnderline", "Y");
                        } else {
                        	lineMap.put("needUnderline", "N");
                        }
                        
                		if(lineOffsets.size() != 0 && lineOffsets.get(lineOffsets.size() - 1) == lineY) {
                        	justifiedLines.remove(justifiedLines.size() - 1);
                		} else {
                			lineOffsets.add(lineY);
                		}
	    	    		
                        justifiedLines.add(lineMap);
                        
                        if(lines[i].length() > 0 && lines[i].length() > line.length() + to + spaceIncluded) {
                        	lines[i] = lines[i].substring(to + line.length() + spaceIncluded);
                        	lineY += lines[i].length() > 0 ? lineHeight : 0;
                        	i--;
                        	splitCount++;
                        }
    	    		}
            	} else if(splitCount < pages.get(position).get("split") && setPoint != true) {
        			lines[i] = lines[i].substring(to + line.length());
        			splitCount++;
    				i--;
            	} else { // justify align
                	Map<String, String> lineMap = new HashMap<String, String>();
                	
                	lineMap.put("align", "justify");
                    lineMap.put("text", line);
                    lineMap.put("horizontalOffset", Float.toString(horizontalOffset));
        	    	lineMap.put("needUnderline", "N");
	    	    	
            		if(lineOffsets.size() != 0 && lineOffsets.get(lineOffsets.size() - 1) == lineY) {
                    	justifiedLines.remove(justifiedLines.size() - 1);
            		} else {
            			lineOffsets.add(lineY);
            		}
                    
                    justifiedLines.add(lineMap);
                    
                	if(lines[i].length() > 0) {
                		if(lines[i].length() > line.length() + to) {
                    		lines[i] = lines[i].substring(to + line.length());
                    		lineY += lines[i].length() > 0 ? lineHeight : 0;
                    		i--;
                    		splitCount++;
                		} else {
                			lineMap.put("align", "left");
                		}
                	}
        		}
        		allowLimit++;
	    	}
	        	if(i == lines.length - 1 && returnValue[1].length() == 0) {
                	for(int k = 0; k < justifiedLines.size(); k++) {
                		returnValue[1] += justifiedLines.get(k).get("text");
                	}
	        	}
        	}
    	}
        // Drops the working copy; the next call splits the source again.
        line = null;
        lines = null;

        pageCount = pages.size();
    	returnValue[0] = String.valueOf(pageCount);
        return returnValue;
    }
    
	/**
	 * Clears paginated to force a new table, but lays out only once layoutText has stored a
	 * source, and then uses the source argument; it returns 0 before that, otherwise the page
	 * count, which is rebuilt only when widthChanged is 1.
	 */
	public int countPages(String source, int widthChanged, int position, Map<String, Object> pics) {
		this.paginated = 0;
    	String[] pageInfo = null;
    	if(this.source != null) {
    		pageInfo = layoutText(source, widthChanged, position, pics);
    	}
    	if(null == pageInfo) {
    		return 0;
    	} else {
    		return Integer.valueOf(pageInfo[0]);
    	}
    }
    
    /**
     * Returns the list itself, filled by the last layoutText call and index-aligned with
     * getLineOffsets.
     */
    public ArrayList<Map<String, String>> getJustifiedLines()
    {
        return justifiedLines;
    }
    
    /**
     * Page height in pixels; the usable height is this minus one lineHeight.
     */
    public void setHeight(final int height)
    {
        this.height = height;
    }

	/**
	 * Same limit layoutText uses to decide that a page is full.
	 */
	public int getUsableHeight() {
		return height - lineHeight;
	}

	/**
	 * The height the rows of the page last laid out take up: from its first row to where the next
	 * page's first row goes.
	 */
	public int getPageHeight() {
		return (int) lineY - lineHeight;
	}
	
	/**
	 * Step used for every cursor move; with 0, text alone never fills a page.
	 */
	public void setLineHeight(final int lineHeight) {
		this.lineHeight = lineHeight;
	}

	/**
	 * Y of the last row plus one row height, e.g. rows at 40, 80 and 120 with lineHeight 40 give
	 * 160; returns 0 when no row was laid out.
	 */
	public int getContentHeight() {
		if(lineOffsets.size() > 0) {
			return (int) (lineOffsets.get(lineOffsets.size() - 1) + lineHeight);
		} else {
			return 0;
		}
	}
	
	/**
	 * Returns the obj0, obj1, ... picture map stored for this page by the last picture pagination,
	 * or null for a page without pictures.
	 */
	public Map<String, Object> getPagePic(int pageIndex) {
		return (Map<String, Object>) pagePics.get("pagePic" + String.valueOf(pageIndex));
	}
	
}
