// Stand-in for the PDF engine's printing (com.soldebex.pdf.Print): the annotation summary, a new
// document written with PDFBox.
package com.soldebex.pdf;

import com.soldebex.common.PDFNetException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

public class Print {

    private static final float MARGIN = 50;
    private static final float FONT_SIZE = 11;
    private static final float LEADING = 15;

    /**
     * A new document that lists, page by page, the type and text of the document's annotations
     * (links and pop-ups aside), or says that it has none; rightToLeft sets the lines against the
     * right margin.
     */
    public static PDFDoc a(PDFDoc doc, boolean rightToLeft) throws PDFNetException {
        List<String> lines = new ArrayList<>();
        for (int i = 1; i <= doc.getPageCount(); i++) {
            boolean first = true;
            Page page = doc.getPage(i);
            for (int n = 0; n < page.j(); n++) {
                Annot annot = page.c(n);
                String type = annot.getSubtype();
                if ("Link".equals(type) || "Popup".equals(type)) {
                    continue;
                }
                if (first) {
                    lines.add("Page " + i);
                    first = false;
                }
                String contents = annot.getContents();
                lines.add("- " + type + (contents == null || contents.isEmpty() ? "" : ": " + contents));
            }
        }
        if (lines.isEmpty()) {
            lines.add("No annotations");
        }
        lines.add(0, "Annotation summary");
        PDDocument summary = new PDDocument();
        try {
            write(summary, lines, rightToLeft);
        } catch (IOException | RuntimeException e) {
            try {
                summary.close();
            } catch (IOException ignored) {
                // nothing is left to release
            }
            throw new PDFNetException("Print", e);
        }
        return new PDFDoc(summary);
    }

    private static void write(PDDocument summary, List<String> lines, boolean rightToLeft) throws IOException {
        PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
        float width = PDRectangle.LETTER.getWidth() - 2 * MARGIN;
        List<String> wrapped = new ArrayList<>();
        for (String line : lines) {
            for (String paragraph : line.split("\n")) {
                wrap(font, encodable(font, paragraph), width, wrapped);
            }
        }
        PDPageContentStream cs = null;
        float y = 0;
        try {
            for (String line : wrapped) {
                if (cs == null || y < MARGIN) {
                    if (cs != null) {
                        cs.close();
                    }
                    PDPage page = new PDPage(PDRectangle.LETTER);
                    summary.addPage(page);
                    cs = new PDPageContentStream(summary, page);
                    cs.setFont(font, FONT_SIZE);
                    y = PDRectangle.LETTER.getHeight() - MARGIN;
                }
                float x = rightToLeft ? MARGIN + width - textWidth(font, line) : MARGIN;
                cs.beginText();
                cs.newLineAtOffset(x, y);
                cs.showText(line);
                cs.endText();
                y -= LEADING;
            }
        } finally {
            if (cs != null) {
                cs.close();
            }
        }
    }

    private static float textWidth(PDType1Font font, String text) throws IOException {
        return font.getStringWidth(text) / 1000 * FONT_SIZE;
    }

    /**
     * The text with each character the font can't write as '?'.
     */
    private static String encodable(PDType1Font font, String text) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            try {
                font.encode(String.valueOf(c));
                sb.append(c);
            } catch (IOException | IllegalArgumentException e) {
                sb.append('?');
            }
        }
        return sb.toString();
    }

    /**
     * Breaks the text into lines of at most the width, between words where it can.
     */
    private static void wrap(PDType1Font font, String text, float width, List<String> out) throws IOException {
        String line = "";
        for (String word : text.split(" ", -1)) {
            String next = line.isEmpty() ? word : line + " " + word;
            if (textWidth(font, next) <= width || line.isEmpty()) {
                line = next;
            } else {
                out.add(line);
                line = word;
            }
            while (textWidth(font, line) > width && line.length() > 1) {
                int cut = line.length() - 1;
                while (cut > 1 && textWidth(font, line.substring(0, cut)) > width) {
                    cut--;
                }
                out.add(line.substring(0, cut));
                line = line.substring(cut);
            }
        }
        out.add(line);
    }
}
