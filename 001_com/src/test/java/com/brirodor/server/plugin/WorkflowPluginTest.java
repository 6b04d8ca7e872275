/*
 * Runs one project whose chain covers an If/ElseIf/Else on nested And, Or, Not and Equals, a Loop,
 * Sleep, a Parallel block and a Function instance. Four transactions with different a and b each
 * pick one branch. The first transaction also checks the loop, parallel and function results.
 */
package com.brirodor.server.plugin;

import com.brirodor.server.core.Transaction;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Workflow and boolean plugins through a project of ServerProjectPool. */
public class WorkflowPluginTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static PluginEnv env;

    @BeforeClass
    public static void start() throws Exception {
        env = PluginEnv.start(tmp.getRoot(), "",
            "[ProjectFlow]\nProject=Flow\nEnable=true\nPlugins="
                + "If(And(Equals(a, \"1\"), Not(Equals(b, 2))), Then(Set(r, \"then\")),"
                + " ElseIf(Or(Equals(b, 2), Equals(a, \"9\")), Then(Set(r, \"elseif\")), Else(Set(r, \"else\")))),"
                + " Loop(i, 3, Concat(acc, i, acc)), Sleep(5),"
                + " Parallel(Set(m, \"main\"), Sequence(Sleep(20), Set(s, \"spawned\"), Set(t, \"lost\")), s),"
                + " Fn(a, \"x\", out)\n"
                + "[Fn]\nPluginClass=Function\nPlugins=Concat(p, q, \"-\", v)\nInputVariables=p,q\nOutputVariables=v\n");
    }

    @AfterClass
    public static void stop() {
        env.stop();
    }

    @Test
    public void workflowAndBooleans() throws Exception {
        // With a=1 and b=3 the And is true, so r is "then". The Loop appends i for i = 1 to 3,
        // giving "123", and leaves i at 3.
        Transaction t = env.run("Flow", "a", "1", "b", "3");
        assertEquals("then", t.getValue("r"));
        assertEquals("123", t.getValue("acc"));
        assertEquals(3, t.getValue("i"));
        assertEquals("main", t.getValue("m"));
        // Parallel waits for s from the spawned Sequence but not for t, which ends up unset.
        assertEquals("spawned", t.getValue("s"));
        assertNull(t.getValue("t"));
        // The Function passes a as p and "x" as q, and returns v = "1x-". Its inputs, such as p,
        // are not left on the caller's transaction.
        assertEquals("1x-", t.getValue("out"));
        assertNull(t.getValue("p"));
        assertEquals("elseif", env.run("Flow", "a", "1", "b", "2").getValue("r"));
        assertEquals("elseif", env.run("Flow", "a", "9").getValue("r"));
        assertEquals("else", env.run("Flow", "a", "2").getValue("r"));
    }
}
