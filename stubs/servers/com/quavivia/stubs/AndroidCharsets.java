// Stand-in for the device's charset lookup (ICU), which ignores case and punctuation in names: the
// app names UTF-8 as Xml.Encoding.UTF_8.name(), "UTF_8", which the JVM alone does not know.
package com.quavivia.stubs;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.charset.spi.CharsetProvider;
import java.util.Collections;
import java.util.Iterator;

public class AndroidCharsets extends CharsetProvider {

    @Override
    public Iterator<Charset> charsets() {
        return Collections.emptyIterator();
    }

    @Override
    public Charset charsetForName(String name) {
        // Only this spelling is added; the device matches any charset name loosely.
        return "UTF_8".equalsIgnoreCase(name) ? StandardCharsets.UTF_8 : null;
    }
}
