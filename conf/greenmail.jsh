// SMTP server for conf/smtp.ini: GreenMail on 127.0.0.1:3025; prints recipient and subject of each
// mail it receives. Run from the repository root (see the README):
//   jshell --class-path "$HOME/.m2/repository/com/icegreen/greenmail/1.6.15/greenmail-1.6.15.jar:001_com/target/lib/javax.mail-1.6.2.jar:001_com/target/lib/activation-1.1.jar:001_com/target/lib/slf4j-api-1.6.4.jar" conf/greenmail.jsh
var smtp = new com.icegreen.greenmail.util.GreenMail(new com.icegreen.greenmail.util.ServerSetup(3025, "127.0.0.1", "smtp"));
smtp.start();
System.out.println("SMTP server on 127.0.0.1:3025");
while (true) { smtp.waitForIncomingEmail(Long.MAX_VALUE, 1); for (var m : smtp.getReceivedMessages()) System.out.println(m.getAllRecipients()[0] + ": " + m.getSubject()); smtp.purgeEmailFromAllMailboxes(); }
