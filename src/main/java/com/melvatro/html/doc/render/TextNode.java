/*
 * Measures, breaks and renders one run of text taken from its element. measureWidth and
 * measureFirstWordWidth give the widths used to size lines. breakLine scans characters from an
 * offset and cuts the longest piece that fits the available width, following white-space,
 * overflow-wrap/word-wrap and word-break, and returns the piece as a TextBox. render writes the
 * text itself only in a floating context and hands off to BlockRender otherwise. It wraps the text
 * in link, anchor, colour, background, font-style and float state, and restores that state
 * afterwards. lineIndex caches an id from the layout state so that the link start and end share
 * it.
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.CssValue;
import com.melvatro.fonts.FontMetrics;
import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.ComputedStyle;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.elements.RenderElement;
import com.melvatro.html.doc.render.rtf.GraphicsState;
import com.melvatro.html.doc.render.rtf.PageLayout;
import com.melvatro.html.doc.render.rtf.LayoutState;
import com.melvatro.html.doc.render.rtf.RenderResult;

import java.io.IOException;
import java.util.StringTokenizer;

public class TextNode extends BlockRender {
	/**
	 * -1 until getLineIndex assigns an id from the layout state.
	 */
	protected int lineIndex = -1;

	public TextNode(ElementNode source, boolean rtl) {
		super(source);
	}

	@Override
	public String toString() {
		return "[" + element.getTextContent() + "]";
	}

	/**
	 * Returns minimal useful width of this paragraph.
	 */
	@Override
	public int getMinContentWidth(float containingWidth) {
		return measureWidth(0, containingWidth);
	}

	public boolean isBlank() {
		// trim removes only characters up to the space, so text made only of non-breaking spaces
		// is not blank here, unlike in hasVisibleText.
		return "".equals(element.getTextContent().trim());
	}

	/**
	 * Returns the width needed by the widest unbreakable part of the text from the given offset.
	 */
	@Override
	public int measureWidth(int startOffset, float parentWidth) {
		String s = element.getTextContent();
		if (s == null || s.length() == 0 || startOffset >= s.length()) {
			return 0;

		}
		if (startOffset > 0) {
			s = s.substring(startOffset);
		}

		float width = 0;

		FontMetrics fm = element.getFontMetrics();
		ComputedStyle.WhiteSpace whiteSpace = element.getWhiteSpace();
		boolean wordWrap = "break-word".equals(element.getComputedStyle().getStringValue("overflow-wrap", null));
		wordWrap |= "break-word".equals(element.getComputedStyle().getStringValue("word-wrap", null));
		String wordBreak = ((RenderElement) element).getWordBreak();
		boolean isBreakAll = "break-all".equals(wordBreak);
		boolean isKeepAll = "keep-all".equals(wordBreak);

		// pre and nowrap cannot break, so the whole remaining string is the minimum. With
		// break-word or break-all (and not keep-all), any character may break, so one "w" width
		// stands for it. Otherwise the widest whitespace-separated token is used, so "ab cdef"
		// gives the width of "cdef".
		if (whiteSpace == ComputedStyle.WhiteSpace.Pre || whiteSpace == ComputedStyle.WhiteSpace.Nowrap) {
			width = fm.stringWidth(s, getParentBox().getFontSize());

		} else {
			if (!isKeepAll && (wordWrap || isBreakAll)) {
				width = fm.stringWidth("w", getParentBox().getFontSize());
			} else {
				StringTokenizer tk = new StringTokenizer(s);
				while (tk.hasMoreTokens()) {
					String token = tk.nextToken();
					float wt = fm.stringWidth(token, getParentBox().getFontSize());
					width = Math.max(width, wt);
				}
			}
		}

		// Rounded up so the fractional width is never lost to int truncation.
		return (int) Math.ceil(width);
	}

	/**
	 * Skips leading ' ' characters and collects up to the next space, so "  hi there" from offset
	 * 0 measures "hi"; a negative or out-of-range offset gives 0.
	 */
	public int measureFirstWordWidth(int startOffset, boolean kerning) {
		String s = element.getTextContent();
		if (startOffset < 0 || s == null || s.length() == 0 || startOffset >= s.length()) {
			return 0;
		}

		StringBuilder sb = new StringBuilder();
		for (int i = startOffset; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c != ' ') {
				sb.append(c);
			} else if (sb.length() > 0) {
				break;
			}
		}

		float width = element.getFontMetrics().stringWidth(sb.toString(), kerning);
		return (int) Math.ceil(width);
	}

	@Override
	public RenderResult layout(BlockRender.RenderPass pass) {
		// No layout work happens here; line pieces come from breakLine.
		return RenderResult.DONE;
	}

	private float measureText(String s, boolean kerning) {
		return element.getFontMetrics().stringWidth(s, kerning);
	}

	/**
	 * Returns a TextBox holding the start, the end of the kept text, the end of the consumed text,
	 * its width, whether the whole text was used, and whether a newline ended it.
	 */
	public TextBox breakLine(AnnotationGroup currentLine, int startCharIndex, float availableWidth,
			boolean skipSpaces, boolean kerning) {

		String overflowWrap = element.getComputedStyle().getStringValue("overflow-wrap", null);
		boolean wordWrap = "break-word".equals(overflowWrap);
		String wordWrapProp = element.getComputedStyle().getStringValue("word-wrap", null);
		wordWrap |= ("break-word".equals(wordWrapProp));
		String wordBreak = ((RenderElement) element).getWordBreak();

		boolean breakAtAnyChar = "break-all".equals(wordBreak);

		boolean noWrap = false;
		ComputedStyle.WhiteSpace whiteSpace = element.getWhiteSpace();
		// pre keeps spaces and never wraps; nowrap never wraps but still skips spaces; pre-wrap
		// and pre-line keep spaces but wrap.
		if (whiteSpace == ComputedStyle.WhiteSpace.Pre) {
			skipSpaces = false;
			noWrap = true;
		} else if (whiteSpace == ComputedStyle.WhiteSpace.Nowrap) {
			noWrap = true;
		} else if (whiteSpace == ComputedStyle.WhiteSpace.PreWrap) {
			skipSpaces = false;
		} else if (whiteSpace == ComputedStyle.WhiteSpace.PreLine) {
			skipSpaces = false;
		}

		// toReturn is the last piece known to fit; widthToReturn and txtLengthToReturn track its
		// width and the number of characters it consumes.
		String toReturn = null;
		char prevChar = 0;
		float widthToReturn = 0;
		int txtLengthToReturn = 0;
		char[] txt = element.getTextContent().toCharArray();

		// Leading spaces are consumed by moving the start forward, so they count neither in width
		// nor in length.
		if (skipSpaces) {
			for (int i = startCharIndex; i < txt.length; i++) {
				if (txt[i] == ' ') {
					startCharIndex++;
				} else {
					break;
				}
			}
		}
		// When only spaces remain, an empty finished box sitting at the end of the text is
		// returned.
		if (startCharIndex >= txt.length) {
			return new TextBox(element, this.getParentBox(), currentLine, txt.length, txt.length, txt.length,
					widthToReturn, true, false);
		}

		StringBuilder sb = new StringBuilder();
		// Set once an ordinary character has been appended; only after that does a space go
		// through the break branch below.
		boolean trailingSpace = false;
		boolean finished = false;
		boolean lineBreak = false;
		for (int i = startCharIndex; i < txt.length; i++) {
			char ch = txt[i];
			// At a space, newline or soft hyphen, the text so far is measured. If it is too wide,
			// scanning stops, keeping the earlier fit, or this piece if nothing fit yet. A newline
			// always ends the line with lineBreak set. Otherwise the piece is accepted and the
			// space is appended; a soft hyphen is not appended.
			if (ch == ' ' && trailingSpace || ch == '\n' || ch == '\u00AD') {
				String candidate = sb.toString();
				float candidateWidth = (float) Math.ceil(measureText(candidate, kerning));
				if (candidateWidth > availableWidth && !noWrap) {
					if (toReturn == null) {
						toReturn = candidate;
						widthToReturn = candidateWidth;
						// The break character and any following spaces are counted as consumed, so
						// the next line does not start on them.
						i++;
						if (skipSpaces) {
							while (i < txt.length && txt[i] == ' ') {
								i++;
							}
						}
						txtLengthToReturn = i - startCharIndex;
					}
					break;
				} else if (ch == '\n') {
					toReturn = candidate;
					widthToReturn = candidateWidth;
					i++;
					if (skipSpaces) {
						while (i < txt.length && txt[i] == ' ') {
							i++;
						}
					}
					txtLengthToReturn = i - startCharIndex;
					lineBreak = true;
					break;
				}
				toReturn = candidate;
				if (ch != '\u00AD') {
					sb.append(ch);
				}
				widthToReturn = (float) Math.ceil(measureText(sb.toString(), kerning));
				txtLengthToReturn = i - startCharIndex + 1;
				// A break character in the last position means the whole text was used.
				if (i == txt.length - 1) {
					finished = true;
				}
			} else if (i == txt.length - 1) {
				// The last character is kept if the result fits, if nothing fit before, or under
				// noWrap; otherwise the earlier piece stands.
				sb.append(ch);
				String candidate = sb.toString();
				float candidateWidth = (float) Math.ceil(measureText(candidate, kerning));

				if (candidateWidth <= availableWidth || toReturn == null || noWrap) {
					toReturn = candidate;
					widthToReturn = candidateWidth;
					txtLengthToReturn = i - startCharIndex + 1;
					finished = true;

				}
				// Under break-all, or break-word with nothing fitting yet, a piece that is too
				// wide drops its last character and ends just before it.
				if (i > startCharIndex && (breakAtAnyChar || (wordWrap && toReturn == null)) && candidateWidth > availableWidth
						&& !noWrap) {
					candidate = candidate.substring(0, candidate.length() - 1);
					widthToReturn = (float) Math.ceil(measureText(candidate, kerning));
					txtLengthToReturn = i - startCharIndex;
					break;
				}
			} else {
				// A break opportunity between the previous and current character: the text before
				// it is kept if it fits, and otherwise scanning stops.
				if (com.melvatro.html.doc.elements.TextNode.isBreakable(prevChar, ch)) {
					String candidate = sb.toString();
					float candidateWidth = (float) Math.ceil(measureText(candidate, kerning));
					if (candidateWidth <= availableWidth || noWrap) {
						toReturn = candidate;
						sb.append(ch);
						widthToReturn = (float) Math.ceil(measureText(sb.toString(), kerning));
						txtLengthToReturn = i - startCharIndex;

					} else {
						if (toReturn == null) {
							toReturn = candidate;
							widthToReturn = candidateWidth;
							i++;
							if (skipSpaces) {
								while (i < txt.length && txt[i] == ' ') {
									i++;
								}
							}
							txtLengthToReturn = i - startCharIndex;
						}

						break;
					}
				} else {
					sb.append(ch);
					trailingSpace = true;
					// Under break-all, or break-word before anything fits, each added character is
					// checked, so a long word is cut at the last character that fits.
					if (i > startCharIndex && (breakAtAnyChar || (wordWrap && toReturn == null))) {
						String candidate = sb.toString();
						float candidateWidth = (float) Math.ceil(measureText(candidate, kerning));
						if (candidateWidth > availableWidth && !noWrap) {
							candidate = candidate.substring(0, candidate.length() - 1);
							widthToReturn = (float) Math.ceil(measureText(candidate, kerning));
							txtLengthToReturn = i - startCharIndex;
							break;
						}
					}
				}
			}
			prevChar = ch;
		}

		// Skipping spaces past the end can overshoot, so the consumed length is clamped to the
		// text.
		if (startCharIndex + txtLengthToReturn > txt.length) {
			txtLengthToReturn = txt.length - startCharIndex;
		}
		// The consumed end is taken before any trailing whitespace is trimmed, so the next call
		// resumes after that whitespace.
		int endLineIndex = startCharIndex + txtLengthToReturn;

		if (!finished) {
			// exclude a trailing whitespace character from the returned width and length
			if (startCharIndex + txtLengthToReturn - 1 >= 0
					&& Character.isWhitespace(txt[startCharIndex + txtLengthToReturn - 1])) {
				widthToReturn = (float) Math
						.ceil(measureText(element.getTextContent().substring(startCharIndex, startCharIndex + txtLengthToReturn - 1),
								kerning));
				txtLengthToReturn--;
			}
		}
		TextBox res = new TextBox(element, this.getParentBox(), currentLine, startCharIndex,
				startCharIndex + txtLengthToReturn, endLineIndex, widthToReturn, finished, lineBreak);

		return res;
	}

	@Override
	public StringBuilder dump(int shiftFromTop, int level) {
		if (shiftFromTop < 5) {
			return new StringBuilder();
		}
		StringBuilder buf = indent(level);
		return new StringBuilder(buf).append("\"").append(element.getTextContent()).append("\"\n");
	}

	@Override
	public RenderResult render() throws IOException {
		GraphicsState gs = (GraphicsState) this.getRenderContext();

		// Only floating contexts draw text here; all others go through BlockRender.
		if (!gs.isFloating()) {
			return super.render();
		}
		String text = element.getTextContent();
		ComputedStyle.WhiteSpace whiteSpace = this.getParentBox().element.getWhiteSpace();

		// For right-to-left text, each bracket is swapped with its partner, so "(x]" becomes
		// ")x[".
		if (element.isRtl()) {
			char[] chars = text.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				switch (chars[i]) {
				case '(':
					chars[i] = ')';
					break;
				case ')':
					chars[i] = '(';
					break;
				case '[':
					chars[i] = ']';
					break;
				case ']':
					chars[i] = '[';
					break;
				case '{':
					chars[i] = '}';
					break;
				case '}':
					chars[i] = '{';
					break;
				default:
					break;
				}
			}
			text = new String(chars);
		}

		String href = null;
		CssValue cv = element.getComputedStyle().getCssValue("href");
		if (cv != null) {
			href = cv.toString();
		}

		{
			// destination-name is preferred over anchor-name. cv is left holding whichever was
			// found, or null, and is reused after drawing to add the anchor.
			String anchor = null;
			cv = element.getComputedStyle().getCssValue("melvatro-destination-name");
			if (cv != null) {
				anchor = cv.toString();
				gs.setDestinationName(anchor);
			} else {
				cv = element.getComputedStyle().getCssValue("melvatro-anchor-name");
				if (cv != null) {
					anchor = cv.toString();
					gs.setDestinationName(anchor);
				}
			}
		}

		Color2 oldBackground = gs.getBackground();
		Color2 oldColor = gs.getColor();
		boolean linkAdded = false;
		// A link and the text colour are set only for text with a visible character; whitespace or
		// non-breaking-space runs get neither.
		if (hasVisibleText(text)) {
			if (href != null) {
				gs.addLink(href, true, "", 0, 0, getLineIndex(gs), pageBreakInside(), null);
				linkAdded = true;
			}
			gs.setColor((element.getComputedStyle().getColorOrDefault("color", null)));
		}

		int fontStyle = getTextDecoration();
		if (linkAdded) {
			// When a link was added, bit 0 of the decoration flags is cleared before the style is
			// applied.
			fontStyle &= 0x0e;
		}
		if (fontStyle > 0) {
			gs.setFontStyle(fontStyle);
		}

		Color2 bgColor = element.getComputedStyle().getColorValue("background-color", null, true);
		gs.setBackground(bgColor);

		// beginFloat is paired with the endFloat after drawing under the same condition.
		if (getStyle().getFloat() != ComputedStyle.FloatSide.None) {
			gs.beginFloat();
		}

		gs.setFloat(getStyle().getFloat(), false);
		gs.setFont(element.getFontMetrics());

		// Text is split at newlines only for pre or pre-wrap text that contains a newline.
		// A PageLayout always gets the text in one call.
		if ((whiteSpace != ComputedStyle.WhiteSpace.Pre && whiteSpace != ComputedStyle.WhiteSpace.PreWrap)
				|| text.indexOf('\n') < 0 || gs instanceof PageLayout) {

			// no preformatting
			gs.drawText(text, 0, 0);
		} else {
			// preformatted spaces
			StringBuilder line = new StringBuilder();
			// Each newline draws its line together with the '\n', and the rest after the last
			// newline is drawn separately, so "a\nb" gives "a\n" and then "b".
			for (int i = 0; i < text.length(); i++) {
				char ch = text.charAt(i);
				if (ch == '\n') {
					// a trailing newline ends the line (RTF writes a \line)
					gs.drawText(line.append('\n').toString(), 0, 0);
					line = new StringBuilder();
				} else {
					line.append(ch);
				}
			}
			if (line.length() > 0) {
				gs.drawText(line.toString(), 0, 0);
			}
		}

		if (getStyle().getFloat() != ComputedStyle.FloatSide.None) {
			gs.endFloat();
		}

		// Font style, link and anchor are closed after the text, in reverse of how they were
		// opened.
		if (fontStyle > 0) {
			gs.restoreFontStyle(fontStyle);
		}
		if (linkAdded) {
			gs.endLink(true, getLineIndex(gs));
		}

		if (cv != null) {
			gs.addAnchor(cv.toString());
		}
		// Colour is always restored; background is restored only when both the new and the old
		// value are non-null.
		gs.setColor(oldColor);
		if (bgColor != null && oldBackground != null) {
			gs.setBackground(oldBackground);
		}

		return RenderResult.DONE;
	}

	private boolean hasVisibleText(String text) {
		if (text == null) {
			return false;
		}
		text = text.trim();
		if (text.length() == 0) {
			return false;
		}
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c != '\u00A0' && !Character.isWhitespace(c)) { // NBSP
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns -1 in an empty block. A new id is taken when none is cached or the layout state
	 * reports finished; otherwise the cached id is reused, so addLink and endLink get the same
	 * value.
	 */
	public int getLineIndex(LayoutState gs) {
		if (gs.isEmptyBlock()) {
			return -1;
		} else if (lineIndex < 0 || gs.getFinished()) {
			lineIndex = gs.nextId();
		}
		return lineIndex;
	}

}
