package com.brirodor.server.cuc;

import static com.brirodor.server.TestSupport.write;

import com.brirodor.server.cuc.pool.Cuc;
import com.brirodor.server.cuc.pool.CucPool;
import com.elsatra.profile.Profile;

import java.io.ByteArrayOutputStream;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Files and waits shared by the tests of the rules/cuc part. Units are written in the text .mdr
 * format of the runtime stand-in (stubs/.../cucrt/CucRtJ.java).
 */
public final class CucTestSupport {

    /** A unit like conf/mdr/Sample.mdr, with the name and the default of AGE given. */
    public static String mdr(String name, int ageDefault) {
        return "MDR 1\nname = " + name + "\nrelease = 1.0\n"
            + "in  AGE    | Age    | U16    | range 0..120 | default " + ageDefault + "\n"
            + "in  INCOME | Income | DOUBLE | range 0..1000000\n"
            + "in  SEX    | Sex    | U16CAT | cats M=male,F=female | default M\n"
            + "in  ORDERS | Orders | MATRIX | items Amount:DOUBLE,Product:U16CAT(A=Apple/B=Banana):A | max 3\n"
            + "out SCORE  | Score  | DOUBLE | sum AGE,INCOME\n"
            + "out SEXOUT | SexOut | U16CAT | cats M=male,F=female | copy SEX\n"
            + "out ORDOUT | OrdOut | MATRIX | items Amount:DOUBLE,Product:U16CAT(A=Apple/B=Banana):A | max 3 | copy ORDERS\n";
    }

    /** The default value of AGE in the operational unit of the pool, -1 if there is none. */
    public static int age(String name) throws Exception {
        CucPool pool = CucPool.getInstance();
        Cuc cuc = pool.getCuc(Status.OPERATIONAL, name, null);
        if (cuc == null) {
            return -1;
        }
        try {
            cuc.load();
            cuc.setDefaultValues();
            return ((Number) cuc.getValue(cuc.getVariable("AGE"))).intValue();
        } finally {
            pool.reuseCuc(cuc);
        }
    }

    /** A revision archive as the client uploads it: name.mds and name.mdr. */
    public static byte[] zip(String name, String mdr) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(name + ".mds"));
            zip.write("settings".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry(name + ".mdr"));
            zip.write(mdr.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    /** Writes server.ini into dir and reads it as the server does. */
    public static Profile profile(File dir, String ini) throws Exception {
        return new Profile(write(new File(dir, "server.ini"), ini).getPath());
    }

    private CucTestSupport() {
    }
}
