import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The UI that is responsible for rendering a grid of text cells
// on the handset display.
public final class TextGridCanvas extends Canvas {

	private String title = ""; // title to be displayed at top of grid
	private Vector rows; // vector of rows, each a vector of cells
	private Vector currentRow; // current row of cells being rendered
	private int[] columnWidths; // stores the width of all displayed grid columns
	private int[] columnOffsets; // stores the x offset of all displayed grid columns
	private Image hScrollImage; // image of the horizontal scroll bar
	private Image vScrollImage; // image of the vertical scroll bar when both scroll bars are shown
	private Image vScrollFullImage; // image of the vertical scroll bar when only the vertical scroll bar is shown
	private Image headerImage; // title image at top of screen

	// font sets to be used
	private Image largeUpperFont; // set of images for large upper case font
	private Image largeLowerFont; // set of images for large lower case font
	private Image largeDigitFont; // set of images for large digit font
	private Image largeSymbolFont; // set of images for large symbol font
	private Image largePoundFont; // set of images for large pound symbol
	private Image boldUpperFont; // set of images for bold upper case font
	private Image boldLowerFont; // set of images for bold lower case font
	private Image boldDigitFont; // set of images for bold digit font
	private Image boldSymbolFont; // set of images for bold symbol font
	private Image boldPoundFont; // set of images for bold pound symbol
	private int fontHeight = 11; // height of all the large fonts in pixels
	/**
	 * Entry n is the width of the glyph for 'A' + n. The order and count must match the glyphs in
	 * the matching font image strip, which has a 1px gap after each glyph.
	 */
	private int[] upperWidths = { 7, 5, 5, 5, 5, 5, 5, 5, 1, 3, 5, 4, 7, 5, 5,
			5, 5, 5, 5, 5, 5, 5, 7, 5, 5, 4 }; // stores the widths of individual upper case chars in large font
	private int[] lowerWidths = { 5, 5, 5, 5, 5, 3, 5, 5, 1, 2, 4, 1, 7, 5, 5,
			5, 5, 4, 5, 3, 5, 5, 9, 5, 5, 4 }; // stores the widths of individual lower case chars in large font
	private int[] digitWidths = { 5, 1, 5, 5, 5, 5, 5, 5, 5, 5 }; // stores the widths of individual digit chars in large font
	/**
	 * Covers codes 33 ('!') to 47 ('/') in code order, so there are 15 entries.
	 */
	private int[] symbolWidths = { 1, 3, 7, 5, 8, 7, 1, 3, 3, 5, 5, 1, 3, 1, 5 }; // stores the widths of individual symbol chars in large font
	private String largeFontPath = "/fonts/large/"; // path the the large font images
	private int boldFontHeight = 11; // height of all the bold fonts in pixels
	private int[] boldUpperWidths = { 8, 6, 6, 6, 6, 6, 6, 6, 2, 4, 6, 5, 8, 6,
			6, 6, 6, 6, 6, 6, 6, 6, 8, 6, 6, 5 }; // stores the widths of individual upper case chars in bold font
	private int[] boldLowerWidths = { 6, 6, 6, 6, 6, 4, 6, 6, 2, 3, 5, 2, 8, 6,
			6, 6, 6, 5, 6, 4, 6, 6, 10, 6, 6, 5 }; // stores the widths of individual lower case chars in bold font
	private int[] boldDigitWidths = { 6, 2, 6, 6, 6, 6, 6, 6, 6, 6 }; // stores the widths of individual digit chars in bold font
	private int[] boldSymbolWidths = { 1, 3, 7, 5, 8, 7, 1, 3, 3, 5, 5, 1, 3, 1,
			5 }; // stores the widths of individual symbol chars in bold font
	private String boldFontPath = "/fonts/large_bold/"; // path the the bold font images
	private int[] upperOffsets = new int[upperWidths.length]; // stores the x offset of individual upper case chars of the large font in the large font image
	private int[] lowerOffsets = new int[lowerWidths.length]; // stores the x offset of individual lower case chars of the large font in the large font image
	private int[] digitOffsets = new int[digitWidths.length]; // stores the x offset of individual digit chars of the large font in the large font image
	private int[] symbolOffsets = new int[symbolWidths.length]; // stores the x offset of individual symbol chars of the large font in the large font image
	private int[] boldUpperOffsets = new int[boldUpperWidths.length]; // stores the x offset of individual upper case chars of the bold font in the bold font image
	private int[] boldLowerOffsets = new int[boldLowerWidths.length]; // stores the x offset of individual lower case chars of the bold font in the bold font image
	private int[] boldDigitOffsets = new int[boldDigitWidths.length]; // stores the x offset of individual digit chars of the bold font in the bold font image
	private int[] boldSymbolOffsets = new int[boldSymbolWidths.length]; // stores the x offset of individual symbol chars of the bold font in the bold font image
	private int scrollX = 0; // current x scroll offset of the content
	private int scrollY = 0; // current y scroll offset of the content
	private int contentWidth = 0; // total width of the content
	private int contentHeight = 0; // total height of the content

	/**
	 * Glyph offsets are built before the images load, so they are set even when loading fails.
	 */
	public TextGridCanvas() {

		// create the vector to hold the content
		rows = new Vector();

		// initialise the offsets to the x positions of all the font chars
		int offset = 0;
		// A glyph's x in its strip is the sum of the earlier widths plus one gap pixel each. For
		// example, upper A is at 0, B at 8 and C at 14.
		for (int c = 0; c < upperWidths.length; c++) {
			upperOffsets[c] = offset;
			offset += upperWidths[c] + 1;
		}
		offset = 0;
		for (int c = 0; c < lowerWidths.length; c++) {
			lowerOffsets[c] = offset;
			offset += lowerWidths[c] + 1;
		}
		offset = 0;
		for (int c = 0; c < digitWidths.length; c++) {
			digitOffsets[c] = offset;
			offset += digitWidths[c] + 1;
		}
		offset = 0;
		for (int c = 0; c < symbolWidths.length; c++) {
			symbolOffsets[c] = offset;
			offset += symbolWidths[c] + 1;
		}

		offset = 0;
		for (int c = 0; c < boldUpperWidths.length; c++) {
			boldUpperOffsets[c] = offset;
			offset += boldUpperWidths[c] + 1;
		}
		offset = 0;
		for (int c = 0; c < boldLowerWidths.length; c++) {
			boldLowerOffsets[c] = offset;
			offset += boldLowerWidths[c] + 1;
		}
		offset = 0;
		for (int c = 0; c < boldDigitWidths.length; c++) {
			boldDigitOffsets[c] = offset;
			offset += boldDigitWidths[c] + 1;
		}
		offset = 0;
		for (int c = 0; c < boldSymbolWidths.length; c++) {
			boldSymbolOffsets[c] = offset;
			offset += boldSymbolWidths[c] + 1;
		}

		// attempt to load the various font images and resource images
		try {
			// load the large font
			largeUpperFont = Image.createImage(largeFontPath + "font_uc.png");
			largeLowerFont = Image.createImage(largeFontPath + "font_lc.png");
			largeDigitFont = Image.createImage(largeFontPath + "font_123.png");
			largeSymbolFont = Image.createImage(largeFontPath
					+ "font_symbols.png");
			largePoundFont = Image.createImage(largeFontPath + "font_pound.png");

			// load the bold
			boldUpperFont = Image.createImage(boldFontPath + "font_uc.png");
			boldLowerFont = Image.createImage(boldFontPath + "font_lc.png");
			boldDigitFont = Image.createImage(boldFontPath + "font_123.png");
			boldSymbolFont = Image.createImage(boldFontPath + "font_symbols.png");
			boldPoundFont = Image.createImage(boldFontPath + "font_pound.png");

			// load the various images for vertical and horizontal scrolling and
			// the title
			hScrollImage = Image.createImage("/scroll_h.png");
			vScrollImage = Image.createImage("/scroll_v.png");
			vScrollFullImage = Image.createImage("/scroll_vfull.png");
			headerImage = Image.createImage("/top.png");
		} catch (Exception ex) {
			// On failure, the image fields not yet loaded stay null and construction still
			// completes.
			System.out.println("Unable to load font resources");
			return;
		}
	}

	// clears the content
	public final void clear() {
		// Scroll resets to the top-left so new content is not shown at an old offset.
		scrollX = 0;
		scrollY = 0;
		rows = null;
		currentRow = null;
		System.gc();
		rows = new Vector();
	}

	// copies the rows of the given vector into the content of this canvas
	public final void setRows(Vector r) {
		clear();
		for (Enumeration i = r.elements(); i.hasMoreElements();) {
			Vector rowCopy = (Vector) i.nextElement();
			// Each row gets a new Vector, so later changes to the caller's row vectors do not
			// alter this canvas. The cell objects themselves are shared.
			currentRow = new Vector();
			for (Enumeration j = rowCopy.elements(); j.hasMoreElements();) {
				currentRow.addElement(j.nextElement());
			}
			rows.addElement(currentRow);
			currentRow = null;
		}
	}

	public final void setTitle(String t) {
		title = t;
	}

	public final String getTitle() {
		return title;
	}

	public final String toString() {
		return rows.toString();
	}

	// calculates the width of a given textString
	private int measureText(String textString, boolean isBold) {
		int pixelWidth = 0;
		char[] text = textString.toCharArray();
		int charIndex = 0;
		// This must advance exactly as drawText does, or column offsets and glyph positions drift
		// apart. Each glyph counts its width plus a 1px gap, so large "Ab" gives 8 + 6 = 14.
		for (int c = 0; c < text.length; c++) {
			charIndex = text[c];
			if (charIndex >= 48 && charIndex <= 57) {
				charIndex -= 48;
				pixelWidth += isBold ? boldDigitWidths[charIndex] + 1
						: digitWidths[charIndex] + 1;
			} else if (charIndex >= 65 && charIndex <= 90) {
				charIndex -= 65;
				pixelWidth += isBold ? boldUpperWidths[charIndex] + 1
						: upperWidths[charIndex] + 1;
			} else if (charIndex >= 97 && charIndex <= 122) {
				charIndex -= 97;
				pixelWidth += isBold ? boldLowerWidths[charIndex] + 1
						: lowerWidths[charIndex] + 1;
			} else if (charIndex >= 33 && charIndex <= 47) {
				charIndex -= 33;
				pixelWidth += isBold ? boldSymbolWidths[charIndex] + 1
						: symbolWidths[charIndex] + 1;
			} else if (charIndex == 32) {
				// Space has no glyph and advances 5px with no extra gap.
				pixelWidth += 5;
			} else if (charIndex == 163) {
				// The pound sign (code 163) advances 7px in both fonts.
				pixelWidth += 6 + 1;
			} else {
				// Characters outside these ranges add no width and are never drawn.
				System.out.println("No font for character " + charIndex + "(" + text[c] + ")");
			}
		}
		return pixelWidth;
	}

	// intercepts user input to map it to scrolling
	protected final void keyReleased(int keyCode) {
		// Scroll offsets are zero or negative and move in 20px steps. Acting on release gives one
		// step per key press.
		int action = getGameAction(keyCode);
		if (action == RIGHT) {
			// This is the number of 20px steps allowed to the right. With content 300, screen 176
			// and vertical bar 10, (300 - 176 - 10) / 20 = 5, plus 1 gives 6.
			int maxHSteps = (contentWidth - getWidth() - vScrollImage.getWidth()) / 20;
			if (contentWidth > (getWidth() - vScrollImage.getWidth())) {
				maxHSteps++;
			}
			// The absolute value of scrollX divided by 20 is the number of steps already taken.
			if (Math.abs(scrollX) / 20 < maxHSteps) {
				scrollX -= 20;
				repaint();
			}
		} else if (action == LEFT) {
			if (scrollX < 0) {
				scrollX += 20;
				repaint();
			}
		} else if (action == UP) {
			if (scrollY < 0) {
				scrollY += 20;
				repaint();
			}
		} else if (action == DOWN) {
			int maxVSteps = (contentHeight - getHeight() - hScrollImage
					.getHeight()) / 20;
			if (contentHeight > (getHeight() - hScrollImage.getHeight())) {
				maxVSteps++;
			}
			if (Math.abs(scrollY) / 20 < maxVSteps) {
				scrollY -= 20;
				repaint();
			}
		}
	}

	// performs all the rending
	public final void paint(Graphics g) {
		int rowCount = 0;
		int screenWidth = getWidth();
		int screenHeight = getHeight();

		g.setColor(0xffffff);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.fillRect(0, 0, screenWidth, screenHeight);

		// process all the column widths
		// Column widths are recomputed on every paint from the current rows, and the arrays are
		// sized from the row with the most cells. With no rows only the 4px left margin is set.
		int columnTotal = 0;
		for (Enumeration i = rows.elements(); i.hasMoreElements();) {
			columnTotal = Math.max(columnTotal, ((Vector) i.nextElement()).size());
		}
		columnWidths = new int[columnTotal];
		columnOffsets = new int[columnTotal + 1];
		columnOffsets[0] = 4;
		for (Enumeration i = rows.elements(); i.hasMoreElements();) {
			rowCount++;
			currentRow = (Vector) i.nextElement();
			int offset = 4;
			int columnCount = 0;
			for (Enumeration j = currentRow.elements(); j.hasMoreElements();) {
				String cell = j.nextElement().toString();
				int textWidth = 0;
				// A leading "*" marks a bold cell. It is removed before measuring and is never
				// drawn.
				if (cell.startsWith("*")) {
					cell = cell.substring(1);
					textWidth = measureText(cell, true);
				} else {
					textWidth = measureText(cell, false);
				}
				// Widths only grow, so each column ends up as wide as the widest cell seen. The
				// last row's pass writes the offsets from the final widths.
				if (textWidth > columnWidths[columnCount]) {
					columnWidths[columnCount] = textWidth;
					offset += textWidth + 8;
				} else {
					offset += columnWidths[columnCount] + 8;
				}
				// Each column starts 8px after the previous one's width, from a 4px left margin.
				// Widths 30 and 20 give offsets 4, 42 and 70.
				columnOffsets[columnCount + 1] = offset;
				columnCount++;
			}
		}

		// calculate the overall fixed size of the content
		contentWidth = columnOffsets[columnOffsets.length - 1];
		contentWidth += 8; // 4px left and right margins
		// Each row takes the font height plus 8px padding, which is 19px. Ten rows under a 20px
		// header give 190 + 23 + 8 = 221.
		contentHeight = rowCount * (fontHeight + 8);
		contentHeight += headerImage.getHeight() + 3; // +3 is the padding
														// below the header
		contentHeight += 8; // top and bottom margins

		int offsetX = scrollX;
		int offsetY = scrollY;

		g.setColor(0x99cc);
		g.setClip(0, 0, screenWidth, screenHeight);
		// draw the grid
		for (int r = 0; r < rows.size(); r++) {
			if (r > 0) {
				// The separator sits 4px above each row after the first, inside that row's
				// padding.
				g.drawLine(0, offsetY + headerImage.getHeight() + 3 + (r * (fontHeight + 8)) - 4, getWidth(), offsetY + headerImage.getHeight() + 3 + (r * (fontHeight + 8)) - 4);
			}

			for (int c = 1; c < columnOffsets.length; c++) {
				// The divider sits 5px left of each column start, in the gap between columns.
				g.drawLine(offsetX + columnOffsets[c] - 4 - 1, 0, offsetX + columnOffsets[c] - 4 - 1, getHeight());
			}
		}

		// render the title
		if ((offsetY + headerImage.getHeight()) > 0) {
			// The header and title are drawn only while part of the header is still on screen.
			g.drawImage(headerImage, 0, offsetY, Graphics.TOP | Graphics.LEFT);
			drawText(g, title.toCharArray(), 4, offsetY + 2, true);
		}

		// Rows begin 3px below the header and move with vertical scroll.
		offsetY += headerImage.getHeight() + 3;

		for (Enumeration i = rows.elements(); i.hasMoreElements();) {

			int columnCount = 0;
			int offset = 0;
			Vector r = (Vector) i.nextElement();
			for (Enumeration j = r.elements(); j.hasMoreElements();) {
				// offsetX is zero or negative, so scrolling shifts every column left.
				offset = offsetX + columnOffsets[columnCount++];
				boolean bold = false;
				String cell = j.nextElement().toString();
				if (cell.startsWith("*")) {
					bold = true;
					cell = cell.substring(1);
				}
				drawText(g, cell.toCharArray(), offset, offsetY, bold);
			}
			offsetY += fontHeight + 8;
		}

		// draw the vertical and horizontal scroll bars
		g.setColor(0x000000);
		g.setClip(0, 0, screenWidth, screenHeight);
		// The horizontal bar is shown only when the content is wider than the screen.
		if (contentWidth > (screenWidth)) {
			g.drawImage(hScrollImage, 0, screenHeight - hScrollImage.getHeight(), Graphics.TOP | Graphics.LEFT);
			int maxHSteps = (contentWidth - getWidth() - vScrollImage.getWidth()) / 20;
			if (contentWidth > (getWidth() - vScrollImage.getWidth())) {
				maxHSteps++;
			}
			// Thumb position is the track length (screen width minus 13) times steps taken over
			// total steps. Scaling by 100 keeps integer precision. For screen 176, 6 steps and
			// scrollX -40: 163 * 100 / 6 = 2716, times 2 = 5432, divided by 100 = 54, drawn at x
			// 59.
			int hOffset = (((screenWidth - 13) * 100) / maxHSteps * (Math.abs(scrollX) / 20)) / 100;
			// Clamped so the thumb stays inside the track.
			if (hOffset > (screenWidth - 13)) {
				hOffset = screenWidth - 13;
			}
			g.fillRect(5 + hOffset, screenHeight - 6, 3, 5);
		}

		// With both bars shown, the shorter vertical image leaves room for the horizontal bar.
		// Otherwise the full-height image is used.
		if (contentHeight > (screenHeight) && contentWidth > screenWidth) {
			g.drawImage(vScrollImage, screenWidth - vScrollImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
			int maxVSteps = (contentHeight - screenHeight - hScrollImage.getHeight()) / 20;
			if (contentHeight > (screenHeight - hScrollImage.getHeight())) {
				maxVSteps++;
			}
			int vOffset = ((((vScrollFullImage.getHeight() - 13) * 100 / maxVSteps) * (Math.abs(scrollY) / 20)) / 100);
			if (vOffset > (vScrollImage.getHeight() - 12)) {
				vOffset = vScrollImage.getHeight() - 12;
			}
			vOffset = 5 + vOffset;
			int hOffset = (((vScrollImage.getWidth() - 13) * maxVSteps) * (Math.abs(scrollX) / 20)) / 100;
			if (hOffset > (vScrollImage.getHeight() - 12)) {
				hOffset = vScrollImage.getHeight() - 12;
			}
			g.fillRect(screenWidth - 6, vOffset, 5, 3);
		} else if (contentHeight > screenHeight) {
			g.drawImage(vScrollFullImage, screenWidth - vScrollImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
			int maxVSteps = (contentHeight - screenHeight - hScrollImage.getHeight()) / 20;
			if (contentHeight > (getHeight() - hScrollImage.getHeight())) {
				maxVSteps++;
			}
			int vOffset = (((vScrollFullImage.getHeight() - 13) * 100 / maxVSteps) * (Math.abs(scrollY) / 20)) / 100;
			if (vOffset > (vScrollFullImage.getHeight() - 13)) {
				vOffset = vScrollFullImage.getHeight() - 13;
			}
			g.fillRect(screenWidth - 6, 5 + vOffset, 5, 3);
		}
	}

	// renders a set of chars at the specified x and y coordinates, in either
	// the large or the bold font
	private void drawText(Graphics g, char[] text, int xOffset, int yOffset, boolean isBold) {
		int charIndex = 0;
		// Uses the same character ranges and advances as measureText.
		for (int c = 0; c < text.length; c++) {
			charIndex = text[c];
			if (charIndex >= 48 && charIndex <= 57) {
				charIndex -= 48;
				// Glyphs that start off screen are skipped but still advance x, so later visible
				// glyphs land in the right place.
				if ((xOffset < getWidth()) && (xOffset >= 0)) {
					if (isBold) {
						// The clip exposes one glyph cell. Drawing the whole strip shifted left by
						// the glyph's offset shows only that glyph.
						g.setClip(xOffset, yOffset, boldDigitWidths[charIndex], boldFontHeight);
						g.drawImage(boldDigitFont, xOffset - boldDigitOffsets[charIndex], yOffset, Graphics.TOP | Graphics.LEFT);
					} else {
						g.setClip(xOffset, yOffset, digitWidths[charIndex], fontHeight);
						g.drawImage(largeDigitFont, xOffset - digitOffsets[charIndex], yOffset, Graphics.TOP | Graphics.LEFT);
					}
				}
				xOffset += isBold ? boldDigitWidths[charIndex] + 1 : digitWidths[charIndex] + 1;
			} else if (charIndex >= 65 && charIndex <= 90) {
				charIndex -= 65;
				if ((xOffset < getWidth()) && (xOffset >= 0)) {
					if (isBold) {
						g.setClip(xOffset, yOffset, boldUpperWidths[charIndex], boldFontHeight);
						g.drawImage(boldUpperFont, xOffset - boldUpperOffsets[charIndex], yOffset, Graphics.TOP | Graphics.LEFT);
					} else {
						g.setClip(xOffset, yOffset, upperWidths[charIndex], fontHeight);
						g.drawImage(largeUpperFont, xOffset - upperOffsets[charIndex], yOffset, Graphics.TOP | Graphics.LEFT);

					}
				}
				xOffset += isBold ? boldUpperWidths[charIndex] + 1 : upperWidths[charIndex] + 1;
			} else if (charIndex >= 97 && charIndex <= 122) {
				charIndex -= 97;
				if ((xOffset < getWidth()) && (xOffset >= 0)) {
					if (isBold) {
						g.setClip(xOffset, yOffset, boldLowerWidths[charIndex], boldFontHeight);
						g.drawImage(boldLowerFont, xOffset - boldLowerOffsets[charIndex], yOffset, Graphics.TOP | Graphics.LEFT);
					} else {
						g.setClip(xOffset, yOffset, lowerWidths[charIndex], fontHeight);
						g.drawImage(largeLowerFont, xOffset - lowerOffsets[charIndex], yOffset, Graphics.TOP | Graphics.LEFT);
					}
				}
				xOffset += isBold ? boldLowerWidths[charIndex] + 1 : lowerWidths[charIndex] + 1;
			} else if (charIndex >= 33 && charIndex <= 47) {
				charIndex -= 33;
				if ((xOffset < getWidth()) && (xOffset >= 0)) {
					if (isBold) {
						g.setClip(xOffset, yOffset, boldSymbolWidths[charIndex], boldFontHeight);
						g.drawImage(boldSymbolFont, xOffset - boldSymbolOffsets[charIndex], yOffset, Graphics.TOP | Graphics.LEFT);
					} else {
						g.setClip(xOffset, yOffset, symbolWidths[charIndex], fontHeight);
						g.drawImage(largeSymbolFont, xOffset - symbolOffsets[charIndex], yOffset, Graphics.TOP | Graphics.LEFT);
					}
				}
				xOffset += isBold ? boldSymbolWidths[charIndex] + 1 : symbolWidths[charIndex] + 1;
			} else if (charIndex == 32) {
				xOffset += 5;
			} else if (charIndex == 163) {
				if ((xOffset < getWidth()) && (xOffset >= 0)) {
					if (isBold) {
						g.setClip(xOffset, yOffset, 5, boldFontHeight);
						// The pound image holds a single glyph, so it is drawn unshifted and
						// clipped to 5px.
						g.drawImage(boldPoundFont, xOffset, yOffset, Graphics.TOP | Graphics.LEFT);
					} else {
						g.setClip(xOffset, yOffset, 5, fontHeight);
						g.drawImage(largePoundFont, xOffset, yOffset, Graphics.TOP | Graphics.LEFT);
					}
				}
				xOffset += 6 + 1;
			} else {
				System.out.println("No font for character " + charIndex + "(" + text[c] + ")");
			}
		}
	}
}
