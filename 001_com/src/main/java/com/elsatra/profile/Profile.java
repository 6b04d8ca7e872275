package com.elsatra.profile;

import com.elsatra.common.SysTool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Lesezugriff auf eine INI-Datei mit optionalen Properties.
 * <p>
 * Aufbau:<br>
 * <code>
 * [Section1]<br>
 * Parameter 1 = Wert 1 <br>
 * Parameter 2 = Wert 2
 * </code>
 * </p>
 *  <p>
 * Unterstützt Zeilentrenner Line Feed ('\n') und Carriage Return+Line Feed ('\r\n').<br>
 * Leerzeichen am Zeilenanfang und Zeilenende werden ignoriert, Leerzeilen werden übersprungen.<br>
 * Kommentarzeilen beginnen mit {@literal ';'}, {@literal '#'} oder einem Apostroph.<br>
 * Eine Sektionsüberschrift hat folgenden Aufbau<br>
 * <code>[<i>{section-name}</i>]</code><br>
 * Nach <code>]</code> sind keine weiteren Zeichen erlaubt.<br>
 * <i>{section-name}</i> darf nicht leer sein und im File darf der <i>{section-name}</i>
 * nur einmal vorkommen.
 * </p>
 * <p>
 * Eine Parameterdefinition hat folgenden Aufbau<br>
 * <code><i>{key}</i> = <i>{value}</i></code><br>
 * <i>{key}</i> darf nicht leer sein und innerhalb einer Section darf der <i>{key}</i> nur einmal definiert sein!<br>
 * Kommt ein <code>+</code> als erstes Zeichen in einer Zeile vor, so wird der restliche Text dieser Zeile
 * an den Wert der vorherigen Parameterdefinition angehängt.
 * </p>
 * <p>
 * Parameter vor der ersten Section werden in der Section {@link #DEFAULT_SECTION} abgelegt.
 * </p>
 * <p>
 * Zusätzlich werden Variablen in den Parameterwerten über {@code SysTool.substituteVariables}
 * mit den Properties einer Properties-Datei substituiert. Die Properties-Datei wird über den
 * globalen Parameter {@value #KEY_PROPERTIES_FILE} oder, falls dieser fehlt, über die
 * JVM-Option {@value #RSS_CONFIGURATION_PROPERTIES_FILE} angegeben.
 * </p>
 * <p>
 * Im INI-File lässt sich der Zeichensatz über den globalen Parameter {@value #KEY_INIFILE_CHARSET}
 * explizit einstellen. Dieser Parameter muss vor der ersten Section-Anweisung stehen.<br>
 * Die Datei muss mit dem angegebenen Zeichensatz abgespeichert sein!<br>
 * Ansonsten wird folgender Zeichensatz verwendet (in der Reihenfolge):
 * <ol style="list-style-type: none;">
 * <li>Explizit über die JVM-Option {@value #RSS_CONFIGURATION_INIFILE_CHARSET} als Zeichensatzkodierung
 *     (z.B. UTF-8, ISO-8859-1) abgelegt.</li>
 * <li>Zeichensatz <code>{@value #DEFAULT_ENCODING}</code> verwendet.</li>
 * </ol>
 * </p>
 */
public class Profile {
  /** Konstante für den Section, in den Parameter vor der ersten Sectiondeklaration geschrieben werden */
  public static final String    DEFAULT_SECTION                  = "";
  /** Encoding iso-8859-1 */
  private static final String   DEFAULT_ENCODING                 = "ISO-8859-1";

  /** JVM-Option, um explizit den Zeichensatz der INI-Datei festzulegen */
  private static final String   RSS_CONFIGURATION_INIFILE_CHARSET  = "rss.configuration.iniFileCharset";
  /** JVM-Option, um explizit die Properties-Datei im Dateinamen zu setzen */
  private static final String   RSS_CONFIGURATION_PROPERTIES_FILE  = "rss.configuration.propertiesFile";

  /** Konstante Parameter: Zeichensatz der INI-Datei (plain text) */
  private static final String   KEY_INIFILE_CHARSET              = "IniFileCharset";
  /** Konstante Parameter: Properties-Datei im Dateinamen (plain text) */
  private static final String   KEY_PROPERTIES_FILE              = "PropertiesFile";

  private final String          mFilename;
  private final String          mEncoding;
  private final LinkedHashMap<String, Section> mSections = new LinkedHashMap<>();

  /**
   * Erstellt eine leere Konfiguration, die nur die Default-Section enthält.
   */
  public Profile() {
    this.mFilename = null;
    this.mEncoding = null;
    this.mSections.put(DEFAULT_SECTION, new Section(this, DEFAULT_SECTION));
  }

  /**
   * Bildet/Erzeugt einen neuen Profile auf der Basis
   * der angegebenen filename.
   *
   * @param filename Filename
   *    Auf einen Filename wird auch zunächst die globalen Parameter überprüft,
   *    ob ein Property-File-Name gefunden wird und gegebenfalls werden die
   *    Variablen mit Properties vom File gefüllt.
   * @throws IOException Error by reading Profile File
   * @throws ParseException Error in Format of Profile File
   */
  public Profile(final String filename) throws IOException, ParseException {
    this(filename, new File(filename).toURI().toURL());
  }

  /**
   * Bildet/Erzeugt einen neuen Profile auf der Basis
   * der angegebenen url.
   *
   * @param url Url
   * @throws IOException Error by reading Profile File
   * @throws ParseException Error in Format of Profile File
   */
  public Profile(final URL url) throws IOException, ParseException {
    this(null, url);
  }

  private Profile(final String filename, final URL url) throws IOException, ParseException {
    this.mFilename = filename;
    // Zunächst INI-File mit System-Encoding auslesen
    final String systemEncoding = getSystemCharset();
    parse(url, systemEncoding);
    final String encoding = SysTool.trim2Null(this.mSections.get(DEFAULT_SECTION).getValue(KEY_INIFILE_CHARSET));
    this.mEncoding = encoding == null ? systemEncoding : encoding;

    if (encoding != null) {
      // INI-File mit dem angegebenen Encoding im INI-File noch einmal lesen
      try {
        Charset.forName(encoding);

      } catch (final UnsupportedCharsetException e) {
        throw new ParseException("invalid parameter '" + KEY_INIFILE_CHARSET + "': " + encoding, 0);

      }

      parse(url, encoding);
    }

    // Properties (nur Globaler-Properties)
    final Map<String, Object> iniProperties = readProperties(SysTool.trim2Null(this.mSections.get(DEFAULT_SECTION).getValue(KEY_PROPERTIES_FILE, System.getProperty(RSS_CONFIGURATION_PROPERTIES_FILE))), this.mEncoding);
    if (iniProperties != null) {
      for (final Section section : this.mSections.values()) {
        section.applyProperties(iniProperties);
      }
    }

    // Globale Parameter als verwendet markieren
    this.mSections.get(DEFAULT_SECTION).getValue(KEY_INIFILE_CHARSET);
    this.mSections.get(DEFAULT_SECTION).getValue(KEY_PROPERTIES_FILE);
  }

  /**
   * @return filename
   */
  public String getFilename() {
    return this.mFilename;
  }

  /**
   * @return encoding
   */
  public String getEncoding() {
    return this.mEncoding;
  }

  /**
   * @return alle Sections als Map
   */
  public LinkedHashMap<String, Section> getSections() {
    return this.mSections;
  }

  /**
   * @return alle Sections ohne Fehler mit nichtgelesenen Parametern (sections.getUnused().size() > 0) als List
   */
  public List<Section> getSectionsWithUnusedEntries() {
    final List<Section> al = new ArrayList<>(this.mSections.size());
    for (final Section section : this.mSections.values()) {
      if (section.getUnused().size() > 0 && !section.hasError()) {
        al.add(section);
      }
    }
    return al;
  }

  /**
   * Liefert den Section für den Sectionname.
   * Wird kein Section gefunden, so wird null zurückgegeben.
   *
   * @param sectionname Sectionname
   * @return Section
   */
  public Section getSection(final String sectionname) {
    return this.mSections.get(sectionname);
  }

  /**
   * Existiert Section mit dem Name sectionname?
   * @param sectionname Sectionname
   *
   * @return <code>true</code> existiert, ansonsten <code>false</code>.
   */
  public boolean existsSection(final String sectionname) {
    return this.mSections.containsKey(sectionname);
  }

  /**
   * Liest den im File persistenten Parametereintrag des Sections sectionname mit dem
   * Key key aus und liefert den Wert als String zurück.<br>
   * Falls kein Wert gefunden wird, wird null zurückgegeben.
   *
   * @param sectionname Sectionname
   * @param key Key
   * @return Value als String, falls der Key nicht vorhanden ist, so null
   */
  public String getValue(final String sectionname, final String key) {
    return getValue(sectionname, key, null);
  }

  /**
   * Liest den im File persistenten Parametereintrag des Sections sectionname mit dem
   * Key key aus und liefert den Wert als String zurück.
   * Falls kein Wert gefunden wird, wird defaultValue zurückgegeben.
   *
   * @param sectionname Sectionname
   * @param key Key
   * @param defaultValue defaultValue
   * @return Value als String, falls der Key nicht vorhanden ist, so defaultValue
   */
  public String getValue(final String sectionname, final String key, final String defaultValue) {
    final Section section = this.mSections.get(sectionname);
    if (section == null) {
      return defaultValue;
    }

    return section.getValue(key, defaultValue);
  }

  /**
   * Mischt die externe Konfiguration {@code other} in diese Konfiguration.
   *
   * @param other aus der Sections und Keys übernommen werden; vorhandene Werte dieser Konfiguration werden überschrieben.
   */
  public void merge(final Profile other) {
    for (final Section otherSection : other.mSections.values()) {
      final String        sectionName = otherSection.getName();
      Section section = this.mSections.get(sectionName);
      if (section == null) {
        section = new Section(this, sectionName);
        this.mSections.put(sectionName, section);
      }

      section.merge(otherSection);
    }
  }

  /********************************************** internals ******************************************/

  /**
   * Liefert den im System-Property {@value #RSS_CONFIGURATION_INIFILE_CHARSET} abgelegten Zeichensatz
   * zurück.<br>
   * Wird kein Property angegeben, so wird der Default-Zeichensatz
   * {@value #DEFAULT_ENCODING} zurückgegeben.<br>
   * Wird ein Zeichensatz angegeben, der nicht unterstützt wird, so wird eine ParseException
   * geworfen.
   *
   * @return Zeichensatz
   * @throws ParseException Zeichensatzfehler
   */
  private String getSystemCharset() throws ParseException {
    final String encoding = System.getProperty(RSS_CONFIGURATION_INIFILE_CHARSET);
    if (encoding == null) {
      return DEFAULT_ENCODING;
    }

    try {
      Charset.forName(encoding);

    } catch (final UnsupportedCharsetException e) {
      throw new ParseException("invalid system property '" + RSS_CONFIGURATION_INIFILE_CHARSET + "': " + encoding, 0);

    }

    return encoding;
  }

  /**
   * Liest File propertyFileName aus und liefert Map mit gültigen Properties zurück.
   *
   * @param propertyFileName Dateiname
   * @param encoding Zeichensatz, mit dem die Properties gelesen werden
   * @return Map mit Properties, oder null, falls kein Dateiname angegeben ist
   * @throws IOException Error by reading
   */
  private Map<String, Object> readProperties(final String propertyFileName, final String encoding) throws IOException {
    if (propertyFileName == null) {
      return null;
    }

    final Properties properties = new Properties();
    final Reader reader = new InputStreamReader(new FileInputStream(propertyFileName), encoding);
    try {
      properties.load(reader);

    } finally {
      reader.close();

    }

    final Map<String, Object> result = new HashMap<>(properties.size(), 1.0f);
    for (final Map.Entry<Object, Object> entry : properties.entrySet()) {
      result.put(entry.getKey().toString(), entry.getValue());

    }

    return result;
  }

  /**
   * Liest beliebigen File mit dem Zeichensatz encoding ein und
   * legt diesen in der internen Struktur ab.<br>
   * Bei evtl. Fehlern wird eine Exception geworfen.
   *
   * @param file Datei, die abgearbeitet werden soll
   * @param encoding Zeichensatz
   * @throws IOException IOException
   * @throws ParseException Dateiaufbau falsch
   */
  private void parse(final URL file, final String encoding) throws IOException, ParseException {
    final InputStream stream = file.openStream();
    try {
      parse(stream, encoding);

    } finally {
      stream.close();

    }
  }

  /**
   * Liest InputStream mit dem Zeichensatz encoding ein und
   * legt diesen in der internen Struktur ab.<br>
   * Bei evtl. Fehlern wird eine Exception geworfen.
   *
   * @param is InputStream, der abgearbeitet werden soll
   * @param encoding Zeichensatz
   * @throws IOException IOException
   * @throws ParseException Dateiaufbau falsch
   */
  protected void parse(final InputStream is, final String encoding) throws IOException, ParseException {
    final BufferedReader in = new BufferedReader(new InputStreamReader(is, encoding == null ? DEFAULT_ENCODING : encoding));

    try {
      this.mSections.clear();
      this.mSections.put(DEFAULT_SECTION, new Section(this, DEFAULT_SECTION));
      Section section = this.mSections.get(DEFAULT_SECTION);

      String        key = null;

      String        rawLine;
      int           rawLineNo = 0;
      while ((rawLine = in.readLine()) != null) {
        rawLineNo++;
        final String l = rawLine.trim();
        if (l.isEmpty()) {
          continue;
        }

        switch (l.charAt(0)) {
          case '[':
            final int rb = l.indexOf(']');
            if (rb < 0) {
              throw new ParseException("invalid section definition on line " + rawLineNo + ", expecting closing ']': '" + l + "'", rawLineNo);
            }
            if (rb != l.length() - 1) {
              throw new ParseException("invalid section definition on line " + rawLineNo + ", text is not allowed after closing ']': '" + l + "'", rawLineNo);
            }

            final String sectionname = l.substring(1, rb).trim();
            if (sectionname.isEmpty()) {
              throw new ParseException("empty section name on line " + rawLineNo + ": '" + l + "'", rawLineNo);
            }
            if (this.mSections.containsKey(sectionname)) {
              throw new ParseException("section [" + sectionname + "] exists more than once", rawLineNo);
            }

            section = new Section(this, sectionname);
            key = null;
            this.mSections.put(sectionname, section);
            continue;

          case '+':
            if (key == null) {
              throw new ParseException("invalid line " + rawLineNo + ": using concatenation char '" + l.charAt(0) + "' requires a parameter on the previous line", rawLineNo);
            }

            String value = section.getValue(key);
            assert value != null;
            value += l.substring(1, l.length()).trim();
            section.set(key, value);
            continue;

          case ';':
          case '#':
          case '\'':
            continue;

          default:
            final int idx = l.indexOf('=');
            if (idx < 0) {
              throw new ParseException("assignment char '=' not found on line " + rawLineNo + ": '" + l + "'", rawLineNo);
            }
            key = l.substring(0, idx).trim();
            if (key.isEmpty()) {
              throw new ParseException("empty key on line " + rawLineNo + ": '" + l + "'", rawLineNo);
            }
            if (section.getValue(key) != null) {
              throw new ParseException("key '" + key + "' in section [" + section.getName() + "] exists more than once", rawLineNo);
            }
            value = l.substring(idx + 1, l.length()).trim();
            section.set(key, value);
            continue;
        }
      }

    } finally {
      in.close();

    }
  }

}
