package com.soldenor.lcpa.ap.backend.pdf;

import com.lowagie.text.ExceptionConverter;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.FontProvider;
import com.lowagie.text.html.simpleparser.FactoryProperties;
import com.lowagie.text.pdf.BaseFont;

import java.awt.Color;

/**
 * Font handling of the HTML parser. While a custom font file is set, every font the parsed HTML
 * asks for is taken from that file (Identity-H, embedded), keeping the requested size, style and
 * colour, so scripts the standard fonts lack still print. Without one, the parser's default fonts
 * apply.
 */
public class LcpaFactoryProperties extends FactoryProperties {

    private static volatile String customFontFile;

    public LcpaFactoryProperties() {
        setFontImp(new CustomFontProvider(getFontImp()));
    }

    /**
     * Applies to every worker created afterwards; null switches back to the default fonts.
     */
    public static void setCustomFontFile(String fontFile) {
        customFontFile = fontFile;
    }

    private static class CustomFontProvider implements FontProvider {
        private final FontProvider defaultProvider;

        CustomFontProvider(FontProvider defaultProvider) {
            this.defaultProvider = defaultProvider != null ? defaultProvider : FontFactory.getFontImp();
        }

        @Override
        public boolean isRegistered(String fontname) {
            return customFontFile != null || defaultProvider.isRegistered(fontname);
        }

        @Override
        public Font getFont(String fontname, String encoding, boolean embedded, float size, int style, Color color) {
            String fontFile = customFontFile;
            if (fontFile == null) {
                return defaultProvider.getFont(fontname, encoding, embedded, size, style, color);
            }
            try {
                BaseFont baseFont = BaseFont.createFont(fontFile, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
                return new Font(baseFont, size, style, color);
            } catch (Exception e) {
                throw new ExceptionConverter(e);
            }
        }
    }
}
