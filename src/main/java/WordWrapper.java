/*
 * Breaks a string into lines that fit a box width and groups them into pages of as many lines as
 * the box height allows, then draws one page at a time. setSize and refresh recompute the line
 * width and lines per page in updateLayout, which rewraps the current text through setText.
 * setText fills lineRanges with a start and inclusive end index per line, and lineStarts with the
 * running line count at each page boundary. drawCentered and drawLeft read both arrays to cut each
 * line of a page out of text and pass it to BoxingCanvas. "/n" forces a line break, "/p" a page
 * break, and a line beginning with "-|-" is drawn centred through renderer.drawText.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Changing fontIndex takes effect only after refresh, which rewraps with the new heights and
 * widths.
 */
public final class WordWrapper {

  public int fontIndex;
  private int linesPerPage;
  private int pageIndex;
  private int rangeIndex;
  private int pageCount;
  private int linesInPage;
  private int textLength;
  private int width;
  private int height;
  private int lineWidth;
  private int position;
  private int maxLineWidth;
  private int wordWidth;
  private int wordLength;
  private int pageLineTotal;
  public Font2 font;
  public BoxingCanvas renderer;
  /**
   * Entry p counts the lines before page p, so page p holds lines lineStarts[p] to lineStarts[p +
   * 1] - 1.
   */
  public int[] lineStarts;
  /**
   * Line k uses entries 2k (index of its first char) and 2k + 1 (index of its last char,
   * inclusive).
   */
  private int[] lineRanges;
  public String text;

  /**
   * BoxingCanvas.fontRenderer must already be set, because setSize reads its charHeights when the
   * box is at least 24 by 22.
   */
  public WordWrapper(BoxingCanvas renderer, int width, int height) {
    fontIndex = 0;
    this.renderer = renderer;
    font=BoxingCanvas.fontRenderer;
    setSize(width, height);
  }

  /**
   * Afterwards both draw methods return at once because text is null; setText would then reach the
   * null font, so the wrapper is not reusable.
   */
  public final void release() {
    text = null;
    font = null;
    lineStarts = null;
    renderer = null;
    text = null;
    lineStarts = null;
    lineRanges = null;
  }

  private void updateLayout() {
    // A box narrower than 24 or lower than 22 leaves maxLineWidth and linesPerPage as they were
    // (zero on a new object) and does not rewrap.
    if (width < 24 || height < 22) {
      return;
    }
    maxLineWidth = width;
    maxLineWidth -= 4;
    // With height 100 and a font height of 12, (100 - 2) / 23 gives 4 lines per page; the draw
    // methods use the same height + 11 step.
    linesPerPage = (height - 2) / (font.charHeights[fontIndex] + 11);
    if (text != null) {
      setText(text);
    }
  }

  /**
   * Ends the current line at position - 2 * breakLen and starts the next at position + 1. On the n
   * of "ab/nc", position is 3, so breakLen 1 ends the line at 1 (b) and starts the next at 4 (c).
   * With breakLen 0, callers step position back one first, so the line ends on the last char kept.
   * A full page records its end in lineStarts.
   */
  private void breakLine(int breakLen) {
    linesInPage++;
    lineWidth = 0;
    lineRanges[++rangeIndex] = position - (breakLen << 1);
    lineRanges[++rangeIndex] = position + 1;
    if (linesInPage == linesPerPage) {
      pageCount++;
      pageLineTotal += linesInPage;
      lineStarts[++pageIndex] = pageLineTotal;
      linesInPage = 0;
    }
  }

  public final void setText(String text) {
    this.text = text;
    textLength = text.length();
    pageCount = 0;
    // Empty text keeps the previous arrays, and the draw methods draw nothing because they check
    // textLength.
    if (textLength == 0) {
      return;
    }
    lineStarts = new int[textLength + 1];
    lineRanges = new int[textLength << 1];
    position = 0;
    wordLength = 0;
    wordWidth = 0;
    lineWidth = 0;
    linesInPage = 0;
    pageLineTotal = 0;
    pageIndex = 0;
    rangeIndex = 0;
    lineStarts[pageIndex] = 0;
    lineRanges[rangeIndex] = 0;
    while (position < textLength) {
      String ch;
      // A letter or digit starts a word, and the loop below extends it only over characters from A
      // to z, so "a1" is two one-char words while "1a" is one.
      if ((ch = text.substring(position, position + 1)).compareTo("A") >= 0 && ch.compareTo("z") <= 0 || ch.compareTo("0") >= 0 && ch.compareTo("9") <= 0) {
        wordLength = 1;
        for (; position + wordLength < textLength && text.substring(position + wordLength, position + wordLength + 1).compareTo("A") >= 0 && text.substring(position + wordLength, position + wordLength + 1).compareTo("z") <= 0; wordLength++) {
        }
        wordWidth = font.scaleSpacing(wordLength, fontIndex);
        // A word wider than a whole line is placed char by char, breaking wherever the next char
        // would overflow.
        if (wordWidth > maxLineWidth) {
          for (int index = 0; index < wordLength; index++) {
            ch = text.substring(position, position + 1);
            wordWidth = font.measureWidth(ch, fontIndex);
            // A character that does not fit starts the next line, as in the branch below.
            if (lineWidth + wordWidth > maxLineWidth) {
              position--;
              breakLine(0);
              position++;
            }
            lineWidth += wordWidth;
            position++;
          }

          continue;
        }
        // A word that does not fit moves whole to the next line: this line ends just before it.
        if (lineWidth + wordWidth > maxLineWidth) {
          position--;
          breakLine(0);
          // position was stepped back one for breakLine, so + 1 returns to the word's start and
          // wordLength moves past it; the new line already holds the word's width.
          position += wordLength + 1;
          lineWidth = wordWidth;
          continue;
        }
        position += wordLength;
        lineWidth += wordWidth;
        continue;
      }
      if (ch.equals("/")) {
        position++;
        if (position < textLength) {
          String next;
          if ((next = text.substring(position, position + 1)).equals("n")) {
            // A marker in the last two characters stops the loop with position on the '/', so the
            // closing block ends the last line just before it.
            if (position == textLength - 1) {
              position--;
              break;
            }
            breakLine(1);
          } else if (next.equals("p")) {
            if (position == textLength - 1) {
              position--;
              break;
            }
            // Does what breakLine(1) does, but closes the page even when it has fewer than
            // linesPerPage lines.
            linesInPage++;
            lineWidth = 0;
            lineRanges[++rangeIndex] = position - 2;
            lineRanges[++rangeIndex] = position + 1;
            pageCount++;
            pageLineTotal += linesInPage;
            lineStarts[++pageIndex] = pageLineTotal;
            linesInPage = 0;
          } else {
            lineWidth += font.measureWidth(next, fontIndex);
            if (lineWidth >= maxLineWidth) {
              if (lineWidth > maxLineWidth) {
                position--;
              }
              breakLine(0);
            }
            position--;
          }
          position++;
        }
      } else {
        // With maxLineWidth 100 and lineWidth 95, an 8-pixel char makes 103: position steps back,
        // the line ends before the char, and the char is measured again on the new line. A total
        // of exactly 100 keeps the char on this line.
        lineWidth += font.measureWidth(ch, fontIndex);
        if (lineWidth >= maxLineWidth) {
          if (lineWidth > maxLineWidth) {
            position--;
          }
          breakLine(0);
        }
        position++;
      }
    }
    // Closes the last page, and the + 1 counts the unfinished line.
    if (linesInPage != 0 || lineWidth != 0) {
      // After a full pass, position is textLength, so the last line ends at textLength - 1; text
      // that ends right after a break leaves nothing pending and adds no empty page.
      pageCount++;
      pageLineTotal += linesInPage + 1;
      lineRanges[++rangeIndex] = position - 1;
      lineStarts[++pageIndex] = pageLineTotal;
    }
  }

  public final void refresh() {
    updateLayout();
  }

  public final void setSize(int width, int height) {
    this.width = width;
    this.height = height;
    updateLayout();
  }

  /**
   * Reports at least 1, so empty text still counts as one page, even though the draw methods draw
   * nothing for it.
   */
  public final int getPageCount() {
    return Math.max(1, pageCount);
  }

  /**
   * Shift binds more loosely than +, so ranges are read at 2 * (lineNo
   * + first line of the page). The block is centred vertically: in a box of height 100, three
   * lines of 20 start 20 pixels down. Anchor 17 is HCENTER | TOP.
   */
  public final void drawCentered(Graphics graphics, int x, int y, int color, int page) {
    if (text == null) {
      return;
    }
    if (textLength == 0) {
      return;
    }
    if (page >= pageCount) {
      return;
    }
    String line = null;
    for (int lineNo = 0; lineNo < lineStarts[page + 1] - lineStarts[page]; lineNo++) {
      line = text.substring(lineRanges[lineNo + lineStarts[page] << 1], lineRanges[(lineNo + lineStarts[page] << 1) + 1] + 1);
      int count = lineStarts[page + 1] - lineStarts[page];
      int lineHeight = font.charHeights[fontIndex] + 11;
      // The marker is stripped and the line goes through renderer.drawText with a final argument
      // of 1 rather than through drawStyledText.
      if (line.startsWith("-|-")) {
        String content = line.substring("-|-".length());
        renderer.drawText(graphics, color, content, x + (width >> 1), y + (height - count * lineHeight >> 1) + lineNo * lineHeight, 17, 1);
      } else {
        BoxingCanvas.drawStyledText(graphics, color, line, x + (width >> 1), y + (height - count * lineHeight >> 1) + lineNo * lineHeight, 17, 0, false);
      }
    }

  }

  /**
   * Draws a page like drawCentered, but with no vertical centring: lines stack from y with anchor
   * 20 (LEFT | TOP) at x, while "-|-" lines stay centred on the box.
   */
  public final void drawLeft(Graphics graphics, int x, int y, int color, int page) {
    if (text == null) {
      return;
    }
    if (textLength == 0) {
      return;
    }
    if (page >= pageCount) {
      return;
    }
    String line = null;
    for (int lineNo = 0; lineNo < lineStarts[page + 1] - lineStarts[page]; lineNo++) {
      line = text.substring(lineRanges[lineNo + lineStarts[page] << 1], lineRanges[(lineNo + lineStarts[page] << 1) + 1] + 1);
      int lineHeight = font.charHeights[fontIndex] + 11;
      if (line.startsWith("-|-")) {
        String content = line.substring("-|-".length());
        renderer.drawText(graphics, color, content, x + (width >> 1), y + lineNo * lineHeight, 17, 1);
      } else {
        // A break before a space leaves that space at the start of the next line, so one leading
        // space is dropped to keep the text aligned at x.
        if (line.length() > 0 && line.charAt(0) == ' ') {
          line = line.substring(1);
        }
        BoxingCanvas.drawStyledText(graphics, color, line, x, y + lineNo * lineHeight, 20, 0, false);
      }
    }
  }
}
