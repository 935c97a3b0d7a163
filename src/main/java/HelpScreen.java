import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The help text, read from a resource and word-wrapped to the screen width; draw shows the lines
 * that fit the screen height.
 */
final class HelpScreen {
    private Vector lines = new Vector();
    private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private int height;

    public HelpScreen(String resource, int width, int height) {
        this.height = height;
        StringBuffer text = new StringBuffer();

        try {
            // A missing resource or a failed read leaves whatever was read before it. Each byte
            // becomes one char.
            InputStream in = this.getClass().getResourceAsStream(resource);
            int c;
            while ((c = in.read()) != -1)
                text.append((char) c);

            in.close();
        } catch (Exception e) {
        }

        // Words are joined while the line fits between the 4-pixel margins; a line break in the
        // text always ends the line.
        String line = "";
        String word = "";
        // The added newline flushes the last word and the last line.
        text.append('\n');
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            if (c == ' ' || c == '\n') {
                String joined = line.length() == 0 ? word : line + " " + word;
                // A word wider than the whole line still gets a line of its own.
                if (line.length() > 0 && this.font.stringWidth(joined) > width - 8) {
                    this.lines.addElement(line);
                    line = word;
                } else
                    line = joined;

                word = "";
                if (c == '\n') {
                    this.lines.addElement(line);
                    line = "";
                }
            } else if (c != '\r')
                word += c;
        }
    }

    public final void draw(Graphics graphics) {
        graphics.setFont(this.font);
        graphics.setColor(0);
        int lineHeight = this.font.getHeight();

        // Only lines that fit completely are drawn, with no scrolling. 20 is TOP | LEFT.
        for (int i = 0; i < this.lines.size() && 4 + (i + 1) * lineHeight <= this.height; ++i)
            graphics.drawString((String) this.lines.elementAt(i), 4, 4 + i * lineHeight, 20);
    }
}
