/*
 * Builds rule set XML with RuleServiceTest's helpers and unmarshals it with JAXB into a
 * RuleManagementTag. RuleConverter turns that tag into rules, and the test then calls each
 * condition's evaluate on sample values. The first test compares the results with what each
 * operator should match. The second expects InvalidRuleSetException for each faulty condition,
 * with a message naming the fault.
 */
package com.brirodor.server.rule.pool;

import static org.junit.Assert.*;

import com.brirodor.server.rule.Rule;
import com.brirodor.server.rule.RuleConverter;
import com.brirodor.server.rule.conditions.Condition;
import com.brirodor.server.rule.core.InvalidRuleSetException;
import com.brirodor.server.rule.xml.request.RuleManagementTag;

import java.io.StringReader;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.transform.stream.StreamSource;

import org.junit.Test;

/**
 * The conditions an uploaded rule set is made of, read as RuleService reads a request: composite
 * number ranges, lists, presence, and the checks that reject a rule set.
 */
public class RuleConditionsTest {

    /**
     * One Condition on variable v with id 1. The operator is given by id and name so the two can
     * be made to disagree, and the value elements are inserted raw.
     */
    static String cond(int opId, String opName, int typeId, String type, boolean present, String values) {
        return "<Condition id=\"1\" isPresent=\"" + present + "\">" + RuleServiceTest.var(1, "v", typeId, type)
            + "<Operator id=\"" + opId + "\" name=\"" + opName + "\"/>" + values + "</Condition>";
    }

    /**
     * Wraps each condition in its own rule numbered i+1 with decision x, all inside one rule set
     * for tenant 0 in archive 1. The tests read the result as if index i held conditions[i].
     */
    static List<Rule> rules(String... conditions) throws Exception {
        String[] rules = new String[conditions.length];
        for (int i = 0; i < rules.length; i++) {
            rules[i] = RuleServiceTest.rule(i + 1, i + 1, conditions[i], "x");
        }
        String xml = RuleServiceTest.request(1, RuleServiceTest.ruleSet(0, 1, rules));
        RuleManagementTag tag = JAXBContext.newInstance(RuleManagementTag.class).createUnmarshaller()
            .unmarshal(new StreamSource(new StringReader(xml)), RuleManagementTag.class).getValue();
        return RuleConverter.convert(tag).get(0).getRules();
    }

    /**
     * For each value, appends '1' when every condition of the rule evaluates true and '0'
     * otherwise. An exception from evaluate stops the loop and propagates.
     */
    static String matches(Rule rule, Object... values) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Object v : values) {
            boolean all = true;
            for (Condition<?> c : rule.getConditions()) {
                all &= c.evaluate(v);
            }
            sb.append(all ? '1' : '0');
        }
        return sb.toString();
    }

    /**
     * Three ranges: 1 to 5, exactly 10, and 20 with no high bound, which the test treats as open
     * upward (25 matches).
     */
    static final String RANGES = "<NumberValue low=\"1\" high=\"5\"/><NumberValue low=\"10\" high=\"10\"/><NumberValue low=\"20\"/>";

    @Test
    public void conditionsMatchAsTheOperatorsSay() throws Exception {
        List<Rule> r = rules(cond(207, "ELEMENT_OF_NUMBER", 200, "NUMBER", true, RANGES),
            cond(208, "not_element_of_number", 200, "number", true, RANGES),
            cond(301, "ELEMENT_OF_LIST", 300, "LIST", true, "<ListValue id=\"1\" techValue=\"A\" code=\"a\" name=\"Apple\"/>"
                + "<ListValue id=\"2\" techValue=\"B\" code=\"b\" name=\"Banana\"/>"),
            cond(103, "CONTAINS_TEXT", 100, "TEXT", false, "<TextValue>b</TextValue>"));
        // Traced: "3" lies in 1..5 (1), 0 does not (0), 5.0 hits the bound (1), 7 falls between
        // ranges (0), "10" hits 10..10 (1), 25 falls in the open range (1), null gives 0. Numeric
        // strings and numbers are treated alike.
        assertEquals("1010110", matches(r.get(0), "3", 0, 5.0, 7, "10", 25, null));
        // Lower-case operator and type names are accepted. The result is the inverse for every
        // value except null, which gives 0 under both operators.
        assertEquals("0101000", matches(r.get(1), "3", 0, 5.0, 7, "10", 25, null));
        // List membership is checked against techValue, so "Apple", the display name, does not
        // match.
        assertEquals("1100", matches(r.get(2), "A", "B", "Apple", null));
        // With isPresent false, a null value counts as a match, while "abc" still has to contain
        // b.
        assertEquals("101", matches(r.get(3), "abc", "xyz", null));
        try {
            // A string that is not a number makes a number condition throw ConditionException
            // rather than return false.
            matches(r.get(0), "many");
            fail("no number");
        } catch (com.brirodor.server.rule.conditions.ConditionException expected) {
        }
    }

    @Test
    public void faultyRuleSetsAreRejected() throws Exception {
        // Each row pairs a faulty condition with text its exception message must contain. Operator
        // id 205 is used with GT_NUMBER elsewhere, so LT_NUMBER under 205 mismatches. A low above
        // high is an invalid range, and GT_NUMBER needs low equal to high. A text operator on a
        // variable typed NUMBER is rejected, and so is a text operator given only a NumberValue.
        String[][] cases = {
            {cond(205, "LT_NUMBER", 200, "NUMBER", true, "<NumberValue low=\"1\" high=\"1\"/>"), "mismatching operator id"},
            {cond(207, "ELEMENT_OF_NUMBER", 200, "NUMBER", true, "<NumberValue low=\"5\" high=\"1\"/>"), "invalid range"},
            {cond(205, "GT_NUMBER", 200, "NUMBER", true, "<NumberValue low=\"1\" high=\"2\"/>"), "value must be constant"},
            {cond(101, "EQUALS_TEXT", 100, "NUMBER", true, "<TextValue>b</TextValue>"), "mismatching variable typeId"},
            {cond(101, "EQUALS_TEXT", 100, "TEXT", true, "<NumberValue low=\"1\" high=\"1\"/>"), "missing TextValue"},
        };
        // fail throws AssertionError, which the catch of InvalidRuleSetException does not swallow,
        // so a rule set that is wrongly accepted ends the test.
        for (String[] c : cases) {
            try {
                rules(c[0]);
                fail(c[1]);
            } catch (InvalidRuleSetException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(c[1]));
            }
        }
    }
}
