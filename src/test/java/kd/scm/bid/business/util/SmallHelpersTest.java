/*
 * Tests small static helpers of the bid business code against the stub platform: date parsing and
 * formatting, null and empty-list defaults, the app prefix of an entity name, whether a project
 * enables bid clearing, how project members' responsibilities become creators, and how a
 * document's entity type takes the prefix of its linked project. Tests that read records first
 * call seed with a JSON-like text of records per entity, and get fetches one seeded record by
 * entity and id.
 */
package kd.scm.bid.business.util;

import static java.util.Arrays.asList;
import static kd.scm.bid.business.TestData.get;
import static kd.scm.bid.business.TestData.seed;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.scm.bid.business.helper.EntityTypeHelper;

class SmallHelpersTest {

    @Test
    void datesFollowTheGivenFormat() {
        // The text has no time part, so the parsed Date is midnight and formatting with HH:mm
        // gives 00:00.
        Date d = BidUtils.strToDate("2024-03-05", "yyyy-MM-dd");
        assertEquals("2024-03-05 00:00", BidUtils.formatDate(d, "yyyy-MM-dd HH:mm"));
        assertEquals("2024/03/05", BidUtils.formatDate(d, "yyyy/MM/dd"));
        // The same day written with the fields in another order parses to an equal Date, so the
        // pattern decides where day, month and year are read.
        assertEquals(d, BidUtils.strToDate("05/03/2024", "dd/MM/yyyy"));
        // Empty text and a blank pattern give null rather than throwing.
        assertNull(BidUtils.strToDate("", "yyyy-MM-dd"));
        assertNull(BidUtils.formatDate(d, " "));
    }

    @Test
    void valueHelpers() {
        assertTrue(BidUtils.isListEmpty(null));
        assertTrue(BidUtils.isListEmpty(new ArrayList<>()));
        assertTrue(BidUtils.isListNotEmpty(asList(1)));
        assertEquals("", BidUtils.nullToEmpty(null));
        // nullToZero gives the string "0" for null but passes any other value through unchanged,
        // so 5 stays the Integer 5.
        assertEquals("0", BidUtils.nullToZero(null));
        assertEquals(5, BidUtils.nullToZero(5));
        // The app id is the part before the underscore; a name with no underscore comes back
        // whole.
        assertEquals("rebm", BidUtils.getAppID("rebm_project"));
        assertEquals("bid", BidUtils.getAppID("bid"));
    }

    @Test
    void bidClearingOnlyForRebmProjectsThatEnableIt() {
        // Project 5 enables the list and 6 does not, while 7 is never seeded. Only app "rebm" with
        // an enabling project gives true, and app "bid" is false even for project 5.
        seed("{rebm_project:[{id:5,isenablelist:true},{id:6,isenablelist:false}]}");
        assertTrue(BidRebmClearUtils.hasBidClear("rebm", 5L));
        assertFalse(BidRebmClearUtils.hasBidClear("rebm", 6L));
        assertFalse(BidRebmClearUtils.hasBidClear("rebm", 7L));
        assertFalse(BidRebmClearUtils.hasBidClear("bid", 5L));
    }

    /**
     * Turns a map of key to user record into text sorted by key, mapping each key to the user's
     * pk, so the assert can compare a string whatever the map's order.
     */
    private static String users(Map<String, DynamicObject> map) {
        Map<String, Object> out = new TreeMap<>();
        map.forEach((k, v) -> out.put(k, v.getPkValue()));
        return out.toString();
    }

    @Test
    void eachResponsibilityGoesToItsFirstMemberOrTheDirector() {
        // In project 1, member 11 covers 01 and 03 and member 12 covers 03 and 04. The shared 03
        // goes to 11, the first listed, which gives {01=11, 03=11, 04=12}. Project 2 has director
        // 13, and project 3 has no members, so it gives an empty map.
        seed("{bid_project:[{id:1,memberentity:[{user:{id:11},isdirector:false,respbusiness:',01,03,'},"
                + "{user:{id:12},isdirector:false,respbusiness:',03,04,'}]},"
                + "{id:2,memberentity:[{user:{id:11},isdirector:false,respbusiness:',01,'},{user:{id:13},isdirector:true}]},"
                + "{id:3}]}");
        // The argument holds only id 1, so getCreator must look the project up by that id to reach
        // its members.
        DynamicObject ref = new DynamicObject();
        ref.set("id", 1L);
        assertEquals("{01=11, 03=11, 04=12}", users(BidProjectChgCreatorUtils.getCreator(ref)));
        Map<String, DynamicObject> director = BidProjectChgCreatorUtils.getCreatorNew(get("bid_project", 2));
        assertEquals(19, director.size());
        assertTrue(director.values().stream().allMatch(u -> Long.valueOf(13).equals(u.getPkValue())));
        assertTrue(BidProjectChgCreatorUtils.getCreatorNew(get("bid_project", 3)).isEmpty());
    }

    @Test
    void entityTypeTakesTheProjectsAppPrefix() {
        seed("{bid_project:[{id:1,entitytypeid:'rebm_project'},{id:2,entitytypeid:'bid_project'},{id:3}]}");
        String[] got = new String[4];
        // The four shapes the link field can take: a loaded project typed rebm_project, a bare pk
        // of a bid_project, a pk of a project with no entitytypeid, and null. Only the first turns
        // the prefix into rebm.
        Object[] links = {get("bid_project", 1), 2L, 3L, null};
        for (int i = 0; i < 4; i++) {
            // A fresh document on each pass keeps an entitytypeid set on an earlier pass from
            // carrying over.
            DynamicObject doc = new DynamicObject(EntityMetadataCache.getDataEntityType("bid_biddocument_edit"));
            doc.set("bidproject", links[i]);
            EntityTypeHelper.setEntityType(doc, "bid_biddocument_edit", "bidproject");
            got[i] = doc.getString("entitytypeid");
        }
        assertArrayEquals(new String[] {"rebm_biddocument_edit", "bid_biddocument_edit", "bid_biddocument_edit",
            "bid_biddocument_edit"}, got);
        DynamicObject doc = new DynamicObject(EntityMetadataCache.getDataEntityType("bid_biddocument_edit"));
        doc.set("bidproject", 1L);
        EntityTypeHelper.setEntityType(doc, "bid_biddocument_edit", "project");
        // get is used here, not getString, because the stub's getString reads a never-set text as
        // "". Naming a field that was never set leaves entitytypeid unset.
        assertNull(doc.get("entitytypeid"));
    }
}
