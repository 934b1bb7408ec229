/*
 * Saves relate-panel set rows under a unique entity type and checks how HRRelatePanelSetFactory
 * groups them per language, filters them, orders them and caches them. The cached lists outlive
 * the deleted rows until clearHRRelatePanelSetMap is called. The request language is switched to
 * en_US inside try/finally, so zh_CN is restored for any later test.
 */
package kd.hr.hbp.business.service.rp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import org.junit.jupiter.api.Test;

class HRRelatePanelSetFactoryTest {

    private final HRBaseServiceHelper sets = new HRBaseServiceHelper("hbss_relatepanelset");
    /**
     * A unique type per run keeps rows from earlier runs out of the query.
     */
    private final long type = System.nanoTime();

    /**
     * Saves one row plus one name row per locale; a null name skips that locale.
     */
    private void page(String number, int index, String enable, String status, String zh, String en) {
        DynamicObject page = sets.generateEmptyDynamicObject();
        page.set("number", number);
        page.set("entitytype", type);
        page.set("pageinfo", 900L);
        page.set("index", index);
        page.set("enable", enable);
        page.set("status", status);
        page.set("pagetype", "tab");
        for (String[] text : new String[][] {{"zh_CN", zh}, {"en_US", en}}) {
            if (text[1] != null) {
                DynamicObject row = new DynamicObject(page.getDynamicObjectCollection("multilanguagetext").getDynamicObjectType());
                row.set("localeid", text[0]);
                row.set("name", text[1]);
                page.getDynamicObjectCollection("multilanguagetext").add(row);
            }
        }
        sets.saveOne(page);
    }

    private static String numbers(List<RelatePageInfo> pages) {
        return pages.stream().map(p -> p.getNumber() + ":" + p.getName()).collect(Collectors.joining(" "));
    }

    @Test
    void pagesPerLanguageCachedAndCleared() {
        page("b2", 2, "1", "C", "乙", "Bee");
        page("a2", 2, "1", "C", "甲", null);
        page("c1", 1, "1", "C", "丙", "Sea");
        // d1 is disabled and e1 has status A; neither is expected in any list.
        page("d1", 1, "0", "C", "丁", "Dee");
        page("e1", 1, "1", "A", "戊", "Eee");
        String id = String.valueOf(type);

        Map<String, List<RelatePageInfo>> all = HRRelatePanelSetFactory.queryRelatePageInfoList(id);
        // One list per Lang value, each keyed relatePage_ + id + locale.
        assertEquals(Lang.values().length, all.size());
        // Numbers come back upper-cased, ordered by index and then by number: A2 precedes B2
        // although b2 was saved first.
        assertEquals("C1:丙 A2:甲 B2:乙", numbers(all.get("relatePage_" + id + "zh_CN")));
        // a2 has no en_US name, so it is missing from the en_US list.
        assertEquals("C1:Sea B2:Bee", numbers(all.get("relatePage_" + id + "en_US")));
        // The numeric pageinfo 900 is returned as the string "900".
        assertEquals("900", all.get("relatePage_" + id + "zh_CN").get(0).getPageInfo());

        RequestContext.get().setLang(Lang.en_US);
        try {
            assertEquals("C1:Sea B2:Bee", numbers(HRRelatePanelSetFactory.getRelatePageInfoList(id)));
            sets.deleteByFilter(new QFilter[] {new QFilter("entitytype", "=", type)});
            // The rows are deleted, yet the same list comes back from the cache.
            assertEquals("C1:Sea B2:Bee", numbers(HRRelatePanelSetFactory.getRelatePageInfoList(id)));
            assertEquals("Bee", HRRelatePanelSetFactory.getRelatePageInfo(id, "B2").getName());
            // Lookup matches the upper-cased number only, so b2 finds nothing.
            assertNull(HRRelatePanelSetFactory.getRelatePageInfo(id, "b2"));
            HRRelatePanelSetFactory.clearHRRelatePanelSetMap(id);
            // After clearing, an empty list comes back rather than null, since numbers() streams
            // it.
            assertEquals("", numbers(HRRelatePanelSetFactory.getRelatePageInfoList(id)));
        } finally {
            RequestContext.get().setLang(Lang.zh_CN);
        }
    }
}
