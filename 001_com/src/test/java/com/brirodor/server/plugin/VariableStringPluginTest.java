/*
 * Drives three small projects, Str, Esc and Tz, plus Flt and RndN, whose plugin chains copy,
 * rename, drop, trim, cut, mask, split, join, substitute, convert, generate and hash variables. It
 * then checks the values each chain leaves on the transaction. The chains run in the order listed,
 * so later plugins see the results of earlier ones; for example, Concat reads the parts that Split
 * produced. A unit file written before start-up lets project Flt run Filter against a calculation
 * unit.
 */
package com.brirodor.server.plugin;

import com.brirodor.server.core.Transaction;
import com.brirodor.shared.util.StringConverter;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import static com.brirodor.server.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Variable housekeeping and string/value plugins through projects of ServerProjectPool. */
public class VariableStringPluginTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static PluginEnv env;

    @BeforeClass
    public static void start() throws Exception {
        // Project Flt names Cuc=Unit, so this file must exist before the environment starts.
        write(new File(tmp.getRoot(), "mdr/Unit.mdr"), PluginEnv.UNIT_MDR);
        // Order matters in this chain. Trim runs before ToUpperCase, so up is "JOHN".
        // SetDefault(s1, "no") comes after Set and leaves v1 in place. Td fills dt before ToString
        // converts dt, num and flag to strings.
        env = PluginEnv.start(tmp.getRoot(), "",
            "[ProjectStr]\nProject=Str\nEnable=true\nPlugins=Copy(card, card2), Rename(tmp, tmp2), Drop(junk),"
                + " Touch(name), DropAllEmpty, Trim(name), Left(6, card, bin), Right(4, card, last4),"
                + " ToUpperCase(name, up), ToLowerCase(code, low), Msk, Spl, Cc, Sub, Rv, Set(s1, \"v1\"),"
                + " SetDefault(sd, \"dflt\"), SetDefault(s1, \"no\"), Td, ToString(dt, num, flag), SystemDateTime(now),"
                + " Id(id), Uuid(uid), Rnd, Hash(name, h), Digest(name, dg), IPConvert(ip, ipn)\n"
                + "[Msk]\nPluginClass=Mask\nFromMask={4}{4}{4}{4}\nToMask={0}-****-****-{3}\nOrgVariables=card\nNewVariables=masked\n"
                + "[Spl]\nPluginClass=Split\nMask={4}-{2}-{2}\nOrgVariable=date\nNewVariables=y,mo,dd\n"
                + "[Cc]\nPluginClass=Concat\nOrgVariables=y,mo,dd\nMask={2}.{1}.{0}\nNewVariable=de\n"
                + "[Sub]\nPluginClass=Substitute\nRegex=[0-9]\nReplacement=#\nOrgVariables=de\nNewVariables=deSub\n"
                + "[Rv]\nPluginClass=ReplaceValue\nFromValues=a,b\nToValues=x,y\nDefault=z\nCaseSensitive=false\n"
                + "OrgVariables=code\nNewVariables=code2\n"
                + "[Td]\nPluginClass=ToDate\nOrgVariables=date\nNewVariables=dt\nFormat=yyyy-MM-dd\n"
                + "[Rnd]\nPluginClass=Random\nNewVariables=rnd\nMinValue=5\nMaxValue=7\n"
                + "[ProjectEsc]\nProject=Esc\nEnable=true\nPlugins=SplEsc\n"
                + "[SplEsc]\nPluginClass=Split\nMask=\\{{2}\\}{2}\nOrgVariable=v\nNewVariables=inner,rest\n"
                + "[ProjectTz]\nProject=Tz\nEnable=true\nPlugins=Td, Tsz\n"
                + "[Tsz]\nPluginClass=ToString\nVariables=dt\nDateFormat=yyyy-MM-dd zzzz\n"
                + "[ProjectRndN]\nProject=RndN\nEnable=true\nPlugins=RndN\n"
                + "[RndN]\nPluginClass=Random\nNewVariables=rnd\nMinValue=-1\nMaxValue=-1\n"
                + "[ProjectFlt]\nProject=Flt\nEnable=true\nCuc=Unit\nPlugins=Filter\n"
                + "[Filter]\nPluginClass=Filter\nVariables=keep\nIOInterface=both\n");
    }

    @AfterClass
    public static void stop() {
        env.stop();
    }

    @Test
    public void variableAndStringPlugins() throws Exception {
        // The input mixes strings, a Double and a Boolean so that ToString has non-string values
        // to convert.
        Transaction t = env.run("Str", "card", "4111222233334444", "tmp", "T", "junk", "J", "name", " John ",
            "empty", "", "code", "B", "date", "2024-03-05", "num", 2.5, "flag", Boolean.TRUE, "ip", "10.0.0.1");
        assertEquals("4111222233334444", t.getValue("card2"));
        assertEquals("T", t.getValue("tmp2"));
        assertNull(t.getValue("tmp"));
        assertNull(t.getValue("junk"));
        // The empty string is dropped by DropAllEmpty, so the key is gone, not just null.
        assertFalse(t.getValues().containsKey("empty"));
        assertEquals("John", t.getValue("name"));
        // Left(6) and Right(4) of "4111222233334444" give "411122" and "4444".
        assertEquals("411122", t.getValue("bin"));
        assertEquals("4444", t.getValue("last4"));
        assertEquals("JOHN", t.getValue("up"));
        assertEquals("b", t.getValue("low"));
        // FromMask cuts the 16 digits into groups {0} to {3} of four digits each. ToMask keeps the
        // first and last groups and stars out the two middle ones.
        assertEquals("4111-****-****-4444", t.getValue("masked"));
        assertEquals("03", t.getValue("mo"));
        // Split with {4}-{2}-{2} turns "2024-03-05" into y, mo and dd. Concat with {2}.{1}.{0}
        // joins them in reverse order as "05.03.2024", and Substitute replaces each digit with #.
        assertEquals("05.03.2024", t.getValue("de"));
        assertEquals("##.##.####", t.getValue("deSub"));
        // CaseSensitive=false lets "B" match "b" and map to "y". Further down, "q" matches nothing
        // and gets the Default "z".
        assertEquals("y", t.getValue("code2"));
        assertEquals("v1", t.getValue("s1"));
        assertEquals("dflt", t.getValue("sd"));
        assertEquals("2024-03-05", t.getValue("dt"));
        assertEquals("2.5", t.getValue("num"));
        // Boolean.TRUE is converted to "1".
        assertEquals("1", t.getValue("flag"));
        assertTrue(t.getValueAsString("now").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // The Id value is 36 UUID-like characters followed by "-1".
        assertTrue(t.getValueAsString("id").matches("[0-9a-f-]{36}-1"));
        assertTrue(t.getValueAsString("uid").matches("[0-9a-f-]{36}"));
        long rnd = (Long) t.getValue("rnd");
        assertTrue(rnd >= 5 && rnd <= 7);
        // Hash is String.hashCode masked to an unsigned 32-bit value, written in decimal. Digest
        // is MD5 over the UCS2 bytes, Base64-encoded.
        assertEquals(Long.toString("John".hashCode() & 0xffffffffL), t.getValue("h"));
        assertEquals(Base64.getEncoder().encodeToString(
            MessageDigest.getInstance("MD5").digest(StringConverter.UCS2.toBytes("John"))), t.getValue("dg"));
        assertEquals(167772161L, t.getValue("ipn"));
        assertEquals("z", env.run("Str", "code", "q").getValue("code2"));

        // Filter keeps keep and the unit's variable AGE, and removes other.
        Transaction f = env.run("Flt", "AGE", "40", "keep", "k", "other", "o");
        Set<String> names = new HashSet<>(f.getValues().keySet());
        assertTrue(names.toString(), names.contains("AGE") && names.contains("keep") && !names.contains("other"));
    }

    @Test
    public void splitMaskWithEscapedBraces() throws Exception {
        // \{ and \} stand for one literal brace each in the data
        Transaction t = env.run("Esc", "v", "{ab}cd");
        // Mask \{{2}\}{2} applied to "{ab}cd" matches a literal brace, two characters, a literal
        // brace and two more characters.
        assertEquals("ab", t.getValue("inner"));
        assertEquals("cd", t.getValue("rest"));
    }

    @Test
    public void toStringPrintsAFormatThatCannotBeParsed() throws Exception {
        // The pattern zzzz writes the full time-zone name after the date, so the result starts
        // with letters after the space and ToDate cannot read it back.
        assertTrue(env.run("Tz", "date", "2024-03-05").getValueAsString("dt").matches("2024-03-05 \\D.*"));
    }

    @Test
    public void randomStaysWithinANegativeRange() throws Exception {
        // With MinValue and MaxValue both -1, the only value left is -1.
        assertEquals(-1L, env.run("RndN").getValue("rnd"));
    }
}
