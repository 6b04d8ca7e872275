// A minimal client of the RSC port ([Client] Port of conf/server.ini). While no user exists, it logs
// in as the bootstrap user $Admin and adds the role "Admins" with every right and the user "admin"
// (password Admin#2024, also the web GUI's login). Then it logs in as admin, uploads
// conf/mdr/Sample.mdr as a new revision of the unit Sample and makes it operational (ready for
// production, confirm). From the repository root:
//   jshell -R-Drsc.port=7003 conf/rsc.jsh
// Protocol: header "MIR\0", version 2, length 28, package id, block count, protocol version 3,
// "SRV\0"; per block its type ("ZIP\0"), length and CRC32; then the data: a zip holding request.xml
// (and the attachments); the answer comes back the same way.
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

int port = Integer.getInteger("rsc.port", 7003);
int packageId = 0;

byte[] zip(Map<String, byte[]> files) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
        for (Map.Entry<String, byte[]> e : files.entrySet()) { zip.putNextEntry(new ZipEntry(e.getKey())); zip.write(e.getValue()); zip.closeEntry(); }
    }
    return bytes.toByteArray();
}

/** Sends request.xml (and attachments); returns the files of the answer as text. */
Map<String, String> send(Socket s, String request, Map<String, byte[]> attachments) throws IOException {
    Map<String, byte[]> files = new LinkedHashMap<>(Map.of("request.xml", request.getBytes("UTF-8")));
    files.putAll(attachments);
    byte[] data = zip(files);
    CRC32 crc = new CRC32();
    crc.update(data);
    DataOutputStream out = new DataOutputStream(s.getOutputStream());
    out.writeBytes("MIR\0"); out.writeInt(2); out.writeInt(28); out.writeInt(++packageId); out.writeInt(1); out.writeInt(3); out.writeBytes("SRV\0");
    out.writeBytes("ZIP\0"); out.writeInt(data.length); out.writeInt((int) crc.getValue()); out.write(data); out.flush();
    DataInputStream in = new DataInputStream(s.getInputStream());
    in.readFully(new byte[16]);
    int count = in.readInt();
    in.readFully(new byte[8]);
    Map<String, String> answer = new TreeMap<>();
    for (int i = 0; i < count; i++) {
        in.readFully(new byte[4]);
        byte[] block = new byte[in.readInt()];
        in.readInt();
        in.readFully(block);
        ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(block));
        for (ZipEntry e; (e = zin.getNextEntry()) != null;) answer.put(e.getName(), new String(zin.readAllBytes(), "UTF-8").trim());
    }
    return answer;
}

/** The messages of an answer (info.txt, warning.txt, error.txt ...), or "ok". */
String messages(Map<String, String> answer) {
    StringBuilder sb = new StringBuilder();
    answer.forEach((name, text) -> { if (name.endsWith(".txt")) sb.append(name).append(": ").append(text).append("  "); });
    return sb.length() == 0 ? "ok" : sb.toString();
}

Map<String, String> login(Socket s, String user, String password) throws IOException {
    return send(s, "<Login><Loginname>" + user + "</Loginname><Password><![CDATA[" + password + "]]></Password><CryptType>Plain</CryptType></Login>", Map.of());
}

try (Socket s = new Socket("127.0.0.1", port)) {
    // $Admin works only while no user exists yet
    String admin = messages(login(s, "$Admin", "<INIT_ADMIN_PASSWORD>"));
    System.out.println("login $Admin: " + admin);
    if (admin.equals("ok")) {
        System.out.println("add role Admins: " + messages(send(s, "<RoleTab><Command><Id>61</Id></Command><Item><Name>Admins</Name><Active>Active</Active><ClientId>0</ClientId>"
            + "<UserMan>View,Edit,Delete</UserMan><RoleMan>View,Edit,Delete</RoleMan><PrjMan>View,Open,Upload,RfP,Confirm,Archive,Delete,Simulate</PrjMan>"
            + "<ClientMan>View,Edit,Delete,Project Management</ClientMan><SimCfg>View,Edit,Delete</SimCfg><WebServer>View,Logging,Cucs,Services,Performance</WebServer></Item></RoleTab>", Map.of())));
        System.out.println("add user admin: " + messages(send(s, "<UserTab><Command><Id>61</Id></Command><Item><Name>admin</Name><Password><![CDATA[Admin#2024]]></Password>"
            + "<Active>Active</Active><Role>Admins</Role><ClientId>0</ClientId><ChangePassword>Inactive</ChangePassword></Item></UserTab>", Map.of())));
    }
}
try (Socket s = new Socket("127.0.0.1", port)) {
    packageId = 0;
    String commands = login(s, "admin", "Admin#2024").get("response.xml");
    System.out.println("login admin: " + (commands == null ? "refused" : "ok"));
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("<Name><!\\[CDATA\\[Upload Revision\\]\\]></Name>\\s*<Type>[^<]*</Type>\\s*<Id>(\\d+)</Id>").matcher(commands);
    m.find();
    byte[] mdr = Files.readAllBytes(Paths.get("conf/mdr/Sample.mdr"));
    Map<String, byte[]> revision = Map.of("revision.zip", zip(new TreeMap<>(Map.of("Sample.mds", "source".getBytes(), "Sample.mdr", mdr))));
    System.out.println("upload: " + messages(send(s, "<Command><Id>" + m.group(1) + "</Id><Item><Comment>uploaded by conf/rsc.jsh</Comment></Item></Command>", revision)));
    String list = send(s, "<CucRevisions><Command><Id>80</Id></Command><Item><Name>Sample</Name></Item></CucRevisions>", Map.of()).get("response.xml");
    int rev = 0;
    for (m = java.util.regex.Pattern.compile("<Revision><!\\[CDATA\\[(\\d+)").matcher(list); m.find();) rev = Math.max(rev, Integer.parseInt(m.group(1)));
    System.out.println("ready for production, revision " + rev + ": " + messages(send(s, "<CucRevisions><Command><Id>72</Id></Command><Item><Name>Sample</Name><Revision>" + rev + "</Revision></Item></CucRevisions>", Map.of())));
    System.out.println("confirm, revision " + rev + ": " + messages(send(s, "<CucRevisions><Command><Id>74</Id></Command><Item><Name>Sample</Name><Revision>" + rev + "</Revision></Item></CucRevisions>", Map.of())));
}
/exit
