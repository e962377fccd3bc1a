/*
 * Checks how TaxTaskGuideViewFilter rewrites list conditions so that a chosen person or tax file
 * matches every version of it inside one tax task. setUp makes one task, two person rows that
 * share number E001, one more person, and a live basic for each of the three. basicsOfTask runs
 * the rewritten conditions plus a task restriction against the store, so a test can see which
 * basics the conditions select.
 */
package kd.sit.itc.business.taxtaskguide;

import static kd.sit.itc.business.TestData.insert;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.orm.ObjectStore;
import kd.bos.orm.query.QFilter;
import kd.sit.itc.business.TestData;

class TaxTaskGuideViewFilterTest {

    private long task;
    private long zhangV1;
    private long zhangV2;
    private long li;
    private long basicV1;
    private long basicV2;
    private long basicLi;

    @BeforeEach
    void setUp() {
        TestData.freshStore();
        // Only the task id is needed, since every basic and every condition is scoped to it.
        task = insert("itc_taxtask", "taxtasktype", "1");
        // Two versions of one person, and another person.
        zhangV1 = insert("hrpi_person", "number", "E001", "name", "张三");
        zhangV2 = insert("hrpi_person", "number", "E001", "name", "张三");
        li = insert("hrpi_person", "number", "E002", "name", "李四");
        basicV1 = insert("itc_taxdatabasic", "taxtask", task, "taxperson", zhangV1, "status", "C");
        basicV2 = insert("itc_taxdatabasic", "taxtask", task, "taxperson", zhangV2, "status", "C");
        basicLi = insert("itc_taxdatabasic", "taxtask", task, "taxperson", li, "status", "C");
    }

    private Set<Long> basicsOfTask(List<QFilter> filters) {
        // The caller's list is copied so the task condition does not leak into it.
        List<QFilter> all = new ArrayList<>(filters);
        all.add(new QFilter("taxtask.id", "=", task));
        // A TreeSet gives sorted, duplicate-free ids, so the result can be compared with equals.
        Set<Long> ids = new TreeSet<>();
        for (DynamicObject row : ObjectStore.query("itc_taxdatabasic", all.toArray(new QFilter[0]), null, -1)) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    @Test
    void personIdConditionsSelectEveryVersionOfThePerson() {
        // The person condition sits next to an unrelated status condition. The size stays 2, so
        // the person condition is rewritten rather than appended to.
        List<QFilter> equal = new ArrayList<>(Arrays.asList(new QFilter("taxperson.id", "=", zhangV1), new QFilter("status", "=", "C")));
        TaxTaskGuideViewFilter.setPersonFilter(equal, task);
        assertEquals(2, equal.size());
        // An equal condition on the first version selects the basics of both versions.
        assertEquals(new TreeSet<>(Arrays.asList(basicV1, basicV2)), basicsOfTask(equal));

        // A not-equal condition on the second version excludes both versions, which leaves only
        // basicLi.
        List<QFilter> notEqual = new ArrayList<>(Arrays.asList(new QFilter("taxperson.id", "<>", zhangV2)));
        TaxTaskGuideViewFilter.setPersonFilter(notEqual, task);
        assertEquals(Set.of(basicLi), basicsOfTask(notEqual));

        // A person outside the task leaves the condition as it was.
        long stranger = insert("hrpi_person", "number", "E009", "name", "王五");
        // This person has no basic in the task.
        QFilter outside = new QFilter("taxperson.id", "=", stranger);
        List<QFilter> unchanged = new ArrayList<>(Arrays.asList(outside));
        TaxTaskGuideViewFilter.setPersonFilter(unchanged, task);
        // The list still holds the very same QFilter.
        assertEquals(List.of(outside), unchanged);
    }

    @Test
    void schemeConditionsOnNameOrNumberGetThePersonIdsOfTheTask() {
        // A scheme condition is a map of parallel lists under FieldName, Value and Id. The rewrite
        // replaces Id with the ids, as strings, of the matching persons in the task.
        Map<String, List<Object>> byNumber = new HashMap<>();
        byNumber.put("FieldName", List.of("taxperson.number"));
        byNumber.put("Value", List.of("E001"));
        byNumber.put("Id", List.of("old"));
        Map<String, List<Object>> byUnknownName = new HashMap<>();
        byUnknownName.put("FieldName", List.of("taxperson.name"));
        byUnknownName.put("Value", List.of("王五"));
        byUnknownName.put("Id", List.of("old"));
        Map<String, List<Map<String, List<Object>>>> values = new HashMap<>();
        // Both conditions go under the "schemefilter" key: one on number and one on a name that no
        // person in the task has.
        values.put("schemefilter", List.of(byNumber, byUnknownName));

        TaxTaskGuideViewFilter.setSchemeFilter(new FilterContainerSearchClickArgs(values), task);

        assertEquals(new TreeSet<>(Arrays.asList(String.valueOf(zhangV1), String.valueOf(zhangV2))), new TreeSet<>(byNumber.get("Id")));
        // With no match, the old Id is left as it was.
        assertEquals(List.of("old"), byUnknownName.get("Id"));
    }

    @Test
    void taxFileBoidConditionsBecomeTheVersionIdsUsedInTheTask() {
        // Boids 500, 600 and 700 each have one version. The basic of 700 has status E, so 700 has
        // no live basic in the task.
        long version1 = insert("itc_taxfile", "boid", 500L);
        long version2 = insert("itc_taxfile", "boid", 600L);
        long notInTask = insert("itc_taxfile", "boid", 700L);
        insert("itc_taxdatabasic", "taxtask", task, "taxfile", version1, "status", "C");
        insert("itc_taxdatabasic", "taxtask", task, "taxfile", version2, "status", "C");
        insert("itc_taxdatabasic", "taxtask", task, "taxfile", notInTask, "status", "E");
        QFilter equal = new QFilter("taxfile.id", "=", 500L);
        // From the in-list 600, 700 and 800, only version2 survives. Boid 700 has no live basic
        // and 800 has no version at all.
        QFilter in = new QFilter("taxfile.id", "in", new ArrayList<>(Arrays.asList(600L, 700L, 800L)));
        QFilter missing = new QFilter("taxfile.id", "!=", 700L);

        TaxTaskGuideViewFilter.setTaxFileFilter(new ArrayList<>(Arrays.asList(equal, in, missing)), "itc_taxdatabasic", task);

        // An equal condition gets a single version id, while an in condition gets a list.
        assertEquals(version1, equal.getValue());
        assertEquals(List.of(version2), in.getValue());
        // The "!=" condition on boid 700, which has no live basic in the task, keeps its value.
        assertEquals(700L, missing.getValue());

        // A boid with two versions in the task: equal selects both, not-equal excludes both.
        long twoA = insert("itc_taxfile", "boid", 900L);
        // Two versions share boid 900, and both have live basics in the task.
        long twoB = insert("itc_taxfile", "boid", 900L);
        long basicA = insert("itc_taxdatabasic", "taxtask", task, "taxfile", twoA, "status", "C");
        long basicB = insert("itc_taxdatabasic", "taxtask", task, "taxfile", twoB, "status", "C");
        List<QFilter> equalTwo = new ArrayList<>(List.of(new QFilter("taxfile.id", "=", 900L)));
        List<QFilter> notEqualTwo = new ArrayList<>(List.of(new QFilter("taxfile.id", "<>", 900L)));
        TaxTaskGuideViewFilter.setTaxFileFilter(equalTwo, "itc_taxdatabasic", task);
        TaxTaskGuideViewFilter.setTaxFileFilter(notEqualTwo, "itc_taxdatabasic", task);
        assertEquals(new TreeSet<>(List.of(basicA, basicB)), basicsOfTask(equalTwo));
        Set<Long> others = basicsOfTask(notEqualTwo);
        // The not-equal result still holds basicLi, which has no tax file, and drops both versions
        // of boid 900.
        assertTrue(others.contains(basicLi) && !others.contains(basicA) && !others.contains(basicB));
    }

    @Test
    void taxFileListsAreLimitedToTheOrgsOfTheUsersGrants() {
        List<QFilter> unrestricted = new ArrayList<>();
        // With no grant rows in the store, no org condition is added.
        TaxTaskGuideViewFilter.addOrgFilterForTaxFile(unrestricted);
        assertEquals(0, unrestricted.size());

        // The grant is written for the user id taken from the kd.user.id property, or for "1" when
        // that property is unset.
        long user = Long.parseLong(System.getProperty("kd.user.id", "1"));
        // A view grant on itc_taxfile for org 31 leads to an org condition whose value is the list
        // [31].
        insert("perm_usergrant", "user", user, "appid", "17/+CT1QBPNP", "entitynum", "itc_taxfile", "permitem", "view", "org", 31L);
        List<QFilter> restricted = new ArrayList<>();
        TaxTaskGuideViewFilter.addOrgFilterForTaxFile(restricted);
        assertEquals("org", restricted.get(0).getProperty());
        assertEquals(List.of(31L), restricted.get(0).getValue());
    }
}
