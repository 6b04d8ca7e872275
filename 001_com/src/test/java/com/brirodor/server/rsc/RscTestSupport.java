package com.brirodor.server.rsc;

import static com.brirodor.server.TestSupport.freePort;

import com.brirodor.server.cuc.revision.CucRevisionService;
import com.brirodor.server.database.DatabaseFactory;
import com.brirodor.server.gui.web.WebServer;
import com.brirodor.server.http.RssHttpServerPool;
import com.brirodor.server.mail.MailServer;
import com.brirodor.server.multitenancy.MultitenancyManager;
import com.brirodor.server.project.ServerProjectPool;
import com.brirodor.server.service.core.ServicePool;
import com.brirodor.server.rsc.command.bulksimulation.definition.BulkSimulationCfgPool;
import com.brirodor.server.rsc.command.bulksimulation.definition.SimulationDefPool;
import com.brirodor.server.rsc.language.Language;
import com.brirodor.shared.configuration.Configuration;
import com.elsatra.profile.Profile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Starts the components of the RSC part from a server.ini as Main does, and a small RSC client:
 * MIR header, one ZIP block with request.xml (and attachments), answer read back as ZIP files.
 */
public final class RscTestSupport {

    /** the code's own password of the bootstrap user $Admin */
    public static final String ADMIN_PASSWORD = "<INIT_ADMIN_PASSWORD>";

    /** server.ini with [Client] on a free port and the user/revision files under dir. */
    public static String ini(File dir, int rscPort, int webPort, String extra) {
        String base = dir.getAbsolutePath().replace('\\', '/');
        return "[Client]\nPort = " + rscPort + "\nBindAddress = 127.0.0.1\nUserCfgDirBase = " + base + "/usr\n"
            + "CucRevisionDir = " + base + "/rsx\nMayDeleteUser = true\nMayDeleteRole = true\nInitPassword = Init#2024\n"
            + "MinPasswordLength = 8\nPasswordHistory = 2\n"
            + (webPort > 0 ? "[WebServer]\nPort = " + webPort + "\nBindAddress = 127.0.0.1\nSessionTimeout = 600\n" : "")
            + (extra == null ? "" : extra);
    }

    /** Starts the components in Main's order and returns the profile. */
    public static Profile start(File dir, String ini) throws Exception {
        stop(); // singletons left running by an earlier test
        File prj = new File(dir, "project.ini");
        Files.write(prj.toPath(), "[Project1]\nEnable=true\nProject=P\nPlugins=Set(answer, 'ok')\n".getBytes(StandardCharsets.ISO_8859_1));
        File f = new File(dir, "server.ini");
        Files.write(f.toPath(), ("[GeneralSettings]\nProjectConfig=" + prj.getAbsolutePath().replace('\\', '/') + "\n" + ini)
            .getBytes(StandardCharsets.ISO_8859_1));
        Profile profile = new Profile(f.getPath());
        MailServer.startup(Configuration.valueOf(profile, "MailServer"));
        DatabaseFactory.initialize(profile);
        Language.initialize(profile);
        MultitenancyManager.initialize(Configuration.valueOf(profile, "Client"));
        RssHttpServerPool.startup();
        ServerProjectPool.startup(Configuration.valueOf(profile, "GeneralSettings"));
        CucRevisionService.startup(profile);
        ServicePool.startup(profile);
        BulkSimulationCfgPool.startup(profile);
        SimulationDefPool.startup(BulkSimulationCfgPool.getInstance());
        SessionManager.startup(profile);
        WebServer.startup(profile);
        return profile;
    }

    /** Stops in Main's reverse order; safe to call after a failed start. */
    public static void stop() throws Exception {
        WebServer.shutdown();
        SessionManager.shutdown();
        SimulationDefPool.shutdown();
        BulkSimulationCfgPool.shutdown();
        ServicePool.shutdown();
        CucRevisionService.shutdown();
        ServerProjectPool.shutdown();
        RssHttpServerPool.shutdown();
        MultitenancyManager.shutdown();
        Language.shutdown();
        MailServer.shutdown();
    }

    /** A connection of the RS-Client. */
    public static final class Client implements AutoCloseable {
        private final Socket mSocket;
        private final DataInputStream mIn;
        private final DataOutputStream mOut;
        private int mPackageId = 0;
        public int mProtocolVersion = 3;

        public Client(int port) throws IOException {
            mSocket = new Socket("127.0.0.1", port);
            mSocket.setSoTimeout(20000);
            mIn = new DataInputStream(mSocket.getInputStream());
            mOut = new DataOutputStream(mSocket.getOutputStream());
        }

        /** Sends request.xml (plus attachments) and returns the files of the answer. */
        public Map<String, String> send(String requestXml, Map<String, byte[]> attachments) throws IOException {
            Map<String, byte[]> files = new LinkedHashMap<>();
            files.put("request.xml", requestXml.getBytes(StandardCharsets.UTF_8));
            if (attachments != null) files.putAll(attachments);
            writeBlock("ZIP\0", zip(files));
            return read();
        }

        public Map<String, String> send(String requestXml) throws IOException {
            return send(requestXml, null);
        }

        public Map<String, String> login(String name, String password) throws IOException {
            return send("<Login><Loginname>" + name + "</Loginname><Password><![CDATA[" + password
                + "]]></Password><CryptType>Plain</CryptType></Login>");
        }

        /** Writes the MIR header (version 2, 28 bytes), one descriptor and the payload. */
        public void writeBlock(String type, byte[] data) throws IOException {
            CRC32 crc = new CRC32();
            crc.update(data);
            mOut.write("MIR\0".getBytes(StandardCharsets.US_ASCII));
            mOut.writeInt(2);
            mOut.writeInt(28);
            mOut.writeInt(++mPackageId);
            mOut.writeInt(1);
            mOut.writeInt(mProtocolVersion);
            mOut.write("SRV\0".getBytes(StandardCharsets.US_ASCII));
            mOut.write(type.getBytes(StandardCharsets.US_ASCII));
            mOut.writeInt(data.length);
            mOut.writeInt((int) crc.getValue());
            mOut.write(data);
            mOut.flush();
        }

        /** Reads one answer; its ZIP block is returned as file name to UTF-8 text. */
        public Map<String, String> read() throws IOException {
            byte[] id = new byte[4];
            mIn.readFully(id);
            if (!"MIR\0".equals(new String(id, StandardCharsets.US_ASCII))) throw new IOException("no MIR header");
            int version = mIn.readInt();
            int headerLen = mIn.readInt();
            int packageId = mIn.readInt();
            int count = mIn.readInt();
            if (version != 2 || headerLen != 28 || packageId != mPackageId) throw new IOException("bad header " + version + "/" + headerLen + "/" + packageId);
            mIn.readInt();
            mIn.readFully(new byte[4]);
            Map<String, String> files = new LinkedHashMap<>();
            for (int i = 0; i < count; i++) {
                byte[] type = new byte[4];
                mIn.readFully(type);
                byte[] data = new byte[mIn.readInt()];
                mIn.readInt();
                mIn.readFully(data);
                if ("ZIP\0".equals(new String(type, StandardCharsets.US_ASCII))) {
                    for (Map.Entry<String, byte[]> e : unzip(data).entrySet()) {
                        files.put(e.getKey(), new String(e.getValue(), StandardCharsets.UTF_8));
                        mBinary.put(e.getKey(), e.getValue());
                    }
                }
            }
            return files;
        }

        /** the raw bytes of the files of the last answers */
        public final Map<String, byte[]> mBinary = new LinkedHashMap<>();

        @Override
        public void close() throws IOException {
            mSocket.close();
        }
    }

    /** all rights of all groups, as the role table takes them */
    public static final String ALL_RIGHTS = "<UserMan>View,Edit,Delete</UserMan><RoleMan>View,Edit,Delete</RoleMan>"
        + "<PrjMan>View,Open,Upload,RfP,Confirm,Archive,Delete,Simulate</PrjMan><ClientMan>View,Edit,Delete,Project Management</ClientMan>"
        + "<SimCfg>View,Edit,Delete</SimCfg><WebServer>View,Logging,Cucs,Services,Performance</WebServer>";

    /** As $Admin: adds a role with the given rights and a user of that role. */
    public static Map<String, String> addRoleAndUser(Client c, String role, String rights, String user, String password) throws IOException {
        Map<String, String> r = c.send("<RoleTab><Command><Id>61</Id></Command><Item><Name>" + role + "</Name><Active>Active</Active>"
            + "<ClientId>0</ClientId>" + rights + "</Item></RoleTab>");
        r.putAll(c.send("<UserTab><Command><Id>61</Id></Command><Item><Name>" + user + "</Name><Password><![CDATA[" + password
            + "]]></Password><Active>Active</Active><Role>" + role + "</Role><ClientId>0</ClientId><ChangePassword>Inactive</ChangePassword></Item></UserTab>"));
        return r;
    }

    /** the RSC port of the last startWithAlice */
    public static int sRscPort;

    /** Starts the server and logs in a user "alice" with all rights (set up through $Admin at the first start). */
    public static Client startWithAlice(File dir, String extraIni) throws Exception {
        return startWithAlice(dir, extraIni, "");
    }

    /** as above, with further sections before [Client] */
    public static Client startWithAlice(File dir, String extraIni, String sections) throws Exception {
        int port = sRscPort = freePort();
        boolean restart = new File(dir, "usr/UserTab.xml").exists();
        start(dir, sections + ini(dir, port, 0, extraIni));
        if (!restart) try (Client admin = new Client(port)) {
            admin.login("$Admin", ADMIN_PASSWORD);
            addRoleAndUser(admin, "Admins", ALL_RIGHTS, "alice", "Secret#123");
        }
        Client c = new Client(port);
        c.login("alice", "Secret#123");
        return c;
    }

    public static byte[] zip(Map<String, byte[]> files) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bos)) {
            for (Map.Entry<String, byte[]> e : files.entrySet()) {
                zos.putNextEntry(new ZipEntry(e.getKey()));
                zos.write(e.getValue());
                zos.closeEntry();
            }
        }
        return bos.toByteArray();
    }

    public static Map<String, byte[]> unzip(byte[] data) throws IOException {
        Map<String, byte[]> files = new LinkedHashMap<>();
        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(data))) {
            ZipEntry e;
            while ((e = zis.getNextEntry()) != null) {
                files.put(e.getName(), zis.readAllBytes());
            }
        }
        return files;
    }

    /** The id of a command in the command list, -1 if the list holds no command of that name. */
    public static int commandId(String commandsXml, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile(
            "<Name><!\\[CDATA\\[" + java.util.regex.Pattern.quote(name) + "\\]\\]></Name>\\s*<Type>[^<]*</Type>\\s*<Id>(\\d+)</Id>").matcher(commandsXml);
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    private RscTestSupport() {
    }
}
