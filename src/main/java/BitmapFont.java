import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
	private Image[] glyphs; // Characters image
	byte[] glyphWidths; // Character widths
	byte lineSpacing; // Gap/spacing between each line of text
	byte glyphHeight; // Height of the characters
	private byte defaultWidth; // Default width of invalid characters
	private byte charSpacing; // Pixels to add to the width determined by glyph widths
	public int textWidth;
	
	public final boolean load(InputStream byteInputStream)
	{
		try {
			// Wrap the stream to read typed values from it
			DataInputStream dataInputStream = new DataInputStream(byteInputStream);
			
			// Get default character width
			// Default width is chr width of invalid characters
			defaultWidth = dataInputStream.readByte();

			// Get line spacing
			// Gap/spacing between each line of text
			lineSpacing = dataInputStream.readByte();

			// Added after every glyph width when measuring and drawing.
			this.charSpacing = dataInputStream.readByte();
			
			// Get character count
			short charCount = dataInputStream.readShort();
			
			// Get glyph height
			// Height of the characters
			glyphHeight = dataInputStream.readByte();
			
			// Create array to hold list of characters ranging between 0 - 256
			short[] characters = new short[256];
			
			// Loop through the signed characters
			for (int characterIndex = 0; characterIndex < charCount; characterIndex++) {
				// Get character value
				short character = dataInputStream.readByte();
				
				// Character is a signed value so it can range between two values.
				if (character < 0) { // if the cur character is negative
					// get the character valid value
					character += 256;
				}
				
				// assign the character data
				characters[characterIndex] = character;
			}
			
			// Load images
			Image[] images = GameEngine.loadImageSheet(byteInputStream);
			
			// Create arrays to hold the images and widths for the characters
			glyphs = new Image[256];
			glyphWidths = new byte[256];
			
			// The tables are allocated before this check, so after a failed load glyphWidths is
			// all zero rather than null.
			if (images == null) {
				return false;
			}
			
			// Loop through the characters
			for (int character = 0; character < charCount; character++) {
				// assign the character image
				glyphs[characters[character]] = images[character];
			}
			
			// Try and setup a character for each one missing
			for (int character = 0; character < 256; character++) {
				// Missing glyphs from 65 upward borrow the opposite case; e.g. 'a' (97) uses 'A'
				// (65), and 'A' uses 'a'. Codes below 65 get no fallback.
				if (glyphs[character] == null && character >= 65) {
					char alternativeCharacter;
					char curCharacter = (char) character;
					// Get the alternative of the cur character
					if (curCharacter > 96) {
						// Uppercase the character
						alternativeCharacter = (char) (curCharacter - 32);
					} else {
						// Lowercase the character
						alternativeCharacter = (char) (curCharacter + 32);
					}

					// Get glyph of alternate character
					if (alternativeCharacter >= '\0' && alternativeCharacter < 256) {
						// Get alternative image
						glyphs[character] = glyphs[alternativeCharacter];
					}
				}
				
				// if the glyph exists
				if (glyphs[character] != null) {
					// get the width of the glyph
					glyphWidths[character] = (byte) glyphs[character].getWidth();
				} else {
					// if glyph is null, then glyph is default width
					glyphWidths[character] = defaultWidth;
				}
			}
			try
			{
				dataInputStream.close();
			} catch (Exception ex) {}
			return true;
		} catch (Throwable ex) {
			return false;
		}
	}
	
	public final short getLineHeight()
	{
		return (short) (glyphHeight + lineSpacing);
	}
	
	public final int getTextWidth(String text)
	{
		int maxWidth = 0;
		int currentWidth = 0;
		
		// Loop through the characters of the string
		for (int characterPos = 0; characterPos < text.length(); ++characterPos) {
			if (text.charAt(characterPos) == '\n') {
				// New line, keep track of the longest line
				if (currentWidth > maxWidth) {
					maxWidth = currentWidth;
				}
				// Reset current line width
				currentWidth = 0;
			} else {
				char chr = text.charAt(characterPos);
				// Characters are used directly as indices into a 256-entry table; a char of 256 or
				// above throws.
				currentWidth += (glyphWidths[chr] + this.charSpacing);
			}
		}
		// Keep track of the longest line after processing all of the characters
		if (currentWidth > maxWidth)
			maxWidth = currentWidth;
		// Drops the trailing spacing after the last glyph; e.g. widths 5 and 6 with spacing 1 give
		// 5+1+6+1-1 = 12. For an empty string the result is -charSpacing.
		return maxWidth - this.charSpacing;
	}
	
	public final int getWrappedHeight(String text, int maxWidth)
	{
		return drawWrapped(null, text, 0, 0, maxWidth, (short) 1, 10000, 0, 32767, true);
	}
	
	public final int drawText(Graphics graphics, String text, int x, int y)
	{
		return drawWrapped(graphics, text, x, y, 1024, (short) 1, 10000, 0, 32767, false);
	}
	
	public final int drawTextAligned(Graphics graphics, String text, int x, int y, int maxWidth, short alignment)
	{
		return drawWrapped(graphics, text, x, y, maxWidth, alignment, 10000, 0, 32767, false);
	}
	
	// Return glyph width
	public final int drawChar(Graphics g, char c, int x, int y)
	{
		if (c < glyphs.length && glyphs[c] != null) {
			g.drawImage(glyphs[c], x, y, Graphics.TOP|Graphics.LEFT);
			// Return character widths
			return glyphWidths[c];
		}
		return this.defaultWidth;
	}
	
	public final int drawTextInBox(Graphics graphics, String text, short[] boxConfig)
	{
		// Centers vertically: with box height 40 and text height 24 the top is offset by 8.
		return drawTextAligned(graphics, text, boxConfig[0], boxConfig[1] + (boxConfig[3] - getWrappedHeight(text, boxConfig[2])) / 2, boxConfig[2], (short) 3);
	}
	
	public final int drawWrapped(Graphics graphics, String text, int x, int y, int maxWidth, short alignment, int layoutHeight, int startLine, int maxChars, boolean calculateHeightOnly)
	{
		// Remove any leading and trailing whitespace from the string
		text = text.trim();
		// Without a Graphics, nothing is drawn, only measured.
		if (graphics == null) {
			calculateHeightOnly = true;
		}

		// If string is empty it will have zero height
		if (text.length() == 0)
			return 0;

		// Counts and indexes
		int lineCount = 0;
		int endChar = 0;

		// Reset text width
		this.textWidth = 0;

		// Horizontal bounds of each line
		int beginX = x;
		int maxX = x + maxWidth;

		// Vertical bounds; lines are scrolled up by startLine lines
		int maxY;
		int topY = y;
		if (calculateHeightOnly) {
			maxY = y;
		} else {
			maxY = y + layoutHeight;
			// Scrolls by moving the start up; lines above topY are counted but not drawn.
			y -= startLine * (this.glyphHeight + lineSpacing);
		}

		// Start and end characters
		boolean endOfString = false;
		boolean endOfLine = false;
		int charIndex = 0;
		int length = text.length();

		// Until we reach the end of the text or a limit
		while (!endOfString) {
			endOfLine = false;

			// Ignore any white space before the start of the new line
			while (charIndex < length && text.charAt(charIndex) == ' ')
				charIndex++;

			// Check for the end of the string
			if (charIndex == length) {
				endOfLine = true;
				endOfString = true;
			}

			// Mark the start of this line
			int startOfLine = charIndex;

			// Find the end of this line
			while (!endOfLine) {

				// Marked the end of a line
				if (text.charAt(charIndex) == '\n') {
					endOfLine = true;
					endChar = charIndex;
					charIndex++;
				} else { // Adding the width to our count if this character will fit
					char chr = text.charAt(charIndex);
					byte requiredSpace = glyphWidths[chr];

					// if the width of the line we are building is to long
					if (x + requiredSpace > maxX) {
						// End of the line
						endOfLine = true;
						// One character too many
						endChar = charIndex;
						// Move back to the last place there was a space
						int current = charIndex;
						// Backs up to the last space so lines break between words; a word wider
						// than the line is cut at the overflow character.
						while (current != startOfLine) {
							if (text.charAt(current) == ' ') {
								endChar = current;
								charIndex = current;
								break;
							}
							current--;
						}
						// A glyph wider than the whole line still takes a line of its own, so the
						// index moves on.
						if (endChar == startOfLine) {
							endChar = ++charIndex;
						}
					} else {
						// Update the position
						x += requiredSpace + this.charSpacing;
						charIndex++;
						// if we finished
						if (charIndex >= length) {
							endChar = charIndex;
							endOfLine = true;
							endOfString = true;
						}
					}
				}
				// We need to start a new line
				if (endOfLine) {
					// Skip lines scrolled above the top
					if (y >= topY) {

						// Line width
						int lineWidth = 0;

						// Measure the line
						for (int currentChar = startOfLine; currentChar < endChar; currentChar++) {
							char chr = text.charAt(currentChar);
							lineWidth += glyphWidths[chr];
							// Spacing only between glyphs, matching getTextWidth.
							if (currentChar + 1 != endChar) {
								lineWidth += this.charSpacing;
							}
						}

						// Keep the widest line width
						if (lineWidth > this.textWidth) {
							this.textWidth = lineWidth;
						}

						// Horizontal alignment
						int startX = beginX;
						switch (alignment) {
							case 2:
								// Right
								startX = maxX - lineWidth;
								break;
							case 3:
								// Center
								startX = (maxX + beginX - lineWidth) / 2;
								break;
							default:
								break;
						}

						// Draw the characters
						for (int currentChar = startOfLine; currentChar < endChar; currentChar++) {

							// Update the character counter
							if (--maxChars < 0) {
								endOfString = true;
								break;
							}

							// Actually draw the line
							if (!calculateHeightOnly) {
								char character = text.charAt(currentChar);
								byte requiredSpace = glyphWidths[character];
								if (character != ' ') {
									drawChar(graphics, character, startX, y);
								}
								startX += requiredSpace + this.charSpacing;
							}
						}
					}
					// Advance to the next line and reset the horizontal position
					y += this.glyphHeight + lineSpacing;
					x = beginX;

					// Update the line counter
					lineCount++;
					// Stop once the next line would pass the bottom limit
					if (!calculateHeightOnly && maxChars > 0 && y + this.glyphHeight > maxY) {
						endOfString = true;
					}
				}
			}
		}

		// Return the height of all lines of text
		if (calculateHeightOnly) {
			int totalHeight = (this.glyphHeight + lineSpacing) * lineCount;
			if (totalHeight > 0) {
				// No spacing below the last line, e.g. height 10, spacing 2, three lines give 34.
				totalHeight -= lineSpacing;
			}
			return totalHeight;
		} else {
			// Return the total height of the text written
			return y - topY;
		}
	}
}
