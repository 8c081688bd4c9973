package com.soldenor.lcpa.ap.backend.pdf;

import com.lowagie.text.DocListener;
import com.lowagie.text.html.simpleparser.HTMLWorker;

import java.util.HashMap;
import java.util.Map;

/**
 * The simple HTML parser, writing into the given document with the fonts of
 * LcpaFactoryProperties.
 */
public class LcpaHTMLWorker extends HTMLWorker {

    public LcpaHTMLWorker(DocListener document) {
        super(document);
        Map<String, Object> props = new HashMap<>();
        props.put("font_factory", new LcpaFactoryProperties().getFontImp());
        setInterfaceProps(props);
    }
}
