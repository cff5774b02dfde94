/*
 * Checks the menu parser on inline XML, and checks the menu loader against a portal server that
 * serves files from a temporary folder through a proxy. The first test pins down the shape of the
 * parsed items. The second shows that load fetches a menu only once, that only reload fetches it
 * again, and that URLs which cannot be loaded give null.
 */
package de.zalrivel.menuxml;

import de.zalrivel.portal.PortalStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class XmlMenuTest {

    private static final String NAVIGATION = "http://www.news-portal.example/xmlAppNavigation";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static Document parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    @Test
    public void parserReadsOptionalUrlPropertiesAndFirstSubmenuAndRewritesTheLegacyHost() throws Exception {
        // Traced expectations: only the first menu element is read, so C is missing and the size
        // is 2. Only A's first submenu is kept, so A1 appears and A2 does not. The
        // legacy.news-host.example host is rewritten to news-host.example. An empty url element
        // reads as null.
        List<XmlMenuItem> items = XmlMenuParser.parseMenuStr(parse("<navigation><menu>"
                + "<item><name>A</name><url>http://legacy.news-host.example/a</url><property name=\"action\">epaper</property>"
                + "<submenu><item><name>A1</name><url>http://news-host.example/a1</url></item></submenu>"
                + "<submenu><item><name>A2</name><url>http://news-host.example/a2</url></item></submenu></item>"
                + "<item><name>B</name><url></url></item>"
                + "</menu><menu><item><name>C</name></item></menu></navigation>"));
        assertEquals(2, items.size());
        assertEquals("http://news-host.example/a", items.get(0).getUrl());
        assertEquals("epaper", items.get(0).getProp("action"));
        assertEquals(1, items.get(0).getSubNavMenuItems().size());
        assertEquals("A1", items.get(0).getSubNavMenuItems().get(0).getName());
        assertEquals("B", items.get(1).getName());
        assertNull(items.get(1).getUrl());
        // A document without any menu element yields null, not an empty list.
        assertNull(XmlMenuParser.parseMenuStr(parse("<navigation/>")));
    }

    @Test
    public void menusLoadOnceUntilReloadedAndFailedUrlsAreLeftOut() throws Exception {
        File root = folder.newFolder();
        File host = new File(root, "www.news-portal.example");
        host.mkdirs();
        File navigation = new File(host, "xmlAppNavigation");
        // The folder is laid out as host name, then path, matching the URL the menu requests.
        // Copying the default navigation file there gives the six items asserted below.
        Files.copy(new File(PortalStandIn.DEFAULT_FILES, "www.news-portal.example/xmlAppNavigation").toPath(), navigation.toPath());
        PortalStandIn portal = PortalStandIn.start(root).useAsProxy();
        try {
            XmlMenu menu = new XmlMenu();
            menu.load();
            assertEquals(6, menu.getItems(NAVIGATION).size());
            // A URL with no file behind it and an empty string both give null rather than an empty
            // list.
            assertNull(menu.getItems("http://www.news-portal.example/xmlAppServiceNavigation"));
            assertNull(menu.getItems(""));

            Files.write(navigation.toPath(), "<n><menu><item><name>Neu</name></item></menu></n>".getBytes("UTF-8"));
            // Calling load again after the file changed still returns the six cached items; only
            // reload fetches anew and sees the one-item file.
            menu.load();
            assertEquals(6, menu.getItems(NAVIGATION).size());
            menu.reload();
            assertEquals(1, menu.getItems(NAVIGATION).size());
        } finally {
            // Stopping the server in finally means it is shut down even when an assertion fails.
            portal.stop();
        }
    }
}
