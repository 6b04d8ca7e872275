package com.elsatra.profile;

import com.elsatra.common.SysTool;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Definition von Sections und dessen Parameter.
 *
 * @see Profile
 */
public class Section {
  private final Profile mProfile;
  private final String mName;
  private final Map<String, String> mEntries = new LinkedHashMap<>();
  private final Map<String, String> mUnused = new HashMap<>();
  private boolean mHasError;


  public Section(final Profile profile, final String name) {
    this.mProfile = profile;
    this.mName = name;
  }

  /**
   * @return inifile
   */
  public Profile getProfile() {
    return this.mProfile; //NOSONAR
  }

  /**
   * @return name
   */
  public String getName() {
    return this.mName;
  }

  /**
   * @return hasError
   */
  public boolean hasError() {
    return this.mHasError;
  }

  /**
   * Wurde keine Entry des Sectioninhaltes verwendet.
   * Dies wird über die Länge der Maps UNSUSED und ENTRIES überprüft.
   *
   * @return isUnused entspricht: UNSUED.length == ENTRIES.length
   */
  public boolean isUnused() {
    return this.mEntries.size() == this.mUnused.size();
  }

  /**
   * @param hasError hasError
   */
  public void setHasError(final boolean hasError) {
    this.mHasError = hasError;
  }

  /**
   * Liefert PropertyEntries für den aktuellen Sectionname zurück.
   *
   * @return set
   */
  public Set<Map.Entry<String, String>> getEntries() {
    this.mUnused.clear();
    return this.mEntries.entrySet();
  }

  /**
   * Liefert die Keys dieses Sectionnames zurück.
   *
   * @return keys
   */
  public String[] getKeys() {
    this.mUnused.clear();
    return this.mEntries.keySet().toArray(new String[0]);
  }

  /**
   * Liefert alle nicht von ${#getKeys()}, ${#getEntries()}
   * oder ${#getValue(String)} verwendete Keys der Section.
   *
   * @return Map with unused Keys
   */
  public Map<String, String> getUnused() {
    return Collections.unmodifiableMap(this.mUnused);
  }

  /**
   * Gleichheit der Sections mit ihren Entries überprüfen.
   *
   * @param other ${#Section}
   * @return <code>true</code> gleich, ansonsten <code>false</code>.
   */
  public boolean equalsEntries(final Section other) {
    return this.mEntries.equals(other.mEntries);
  }

  /**
   * Liest den im File persistenten Parametereintag des Sections mit dem Key
   * und liefert den Wert als String zurück.
   * Falls Wert nicht vorhanden ist, so wird defaultValue zurückgegeben.
   *
   * @param key Name des Schlüssels
   * @param defaultValue Defaultwert, falls Schlüssel nicht existiert
   * @return den aus der Datei gelesene Parameterwert des Schlüssels als String
   *    oder defaultValue, falls Schlüssel nicht existiert
   */
  public String getValue(final String key, final String defaultValue) {
    final String value = this.mEntries.get(key);
    if (value == null) {
      return defaultValue;
    }

    this.mUnused.remove(key);
    return value;
  }

  /**
   * Liest den im File persistenten Parametereintag des Sections mit dem Key
   * und liefert den Wert als String zurück.
   * Falls Wert nicht vorhanden ist, so wird null zurückgegeben.
   *
   * @param key Name des Schlüssels
   * @return den aus der Datei gelesene Parameterwert des Schlüssels als String
   *    oder null, falls Schlüssel nicht existiert
   */
  public String getValue(final String key) {
    return getValue(key, null);
  }

  /**
   * Setzt einen Parameter mit dem Key key und dem Wert value.
   * Ist value null, so wird Eintrag key gelöscht.
   *
   * @param key Name des Schlüssels
   * @param value Wert des Schlüssels
   */
  public void set(final String key, final String value) {
    assert key != null;

    if (value == null) {
      this.mEntries.remove(key);
      this.mUnused.remove(key);
      return;
    }

    this.mEntries.put(key, value);
    this.mUnused.put(key, value);
  }

  /**
   * Löscht den Eintrag key aus dem Section.
   *
   * @param key Key
   */
  public void remove(final String key) {
    this.mEntries.remove(key);
    this.mUnused.remove(key);
  }

  /**
   * Liefert die Anzahl der aufgelisteten Einträge des aktuellen Sections.
   *
   * @return Anzahl Einträge
   */
  public int getEntryCount() {
    return this.mEntries.size();
  }

  /**
   * Übernimmt alle Einträge des übergebenen Sections in die eigenen Einträge.
   *
   * @param section Section, aus dem die Einträge übernommen werden
   */
  public void merge(final Section section) {
    for (final Map.Entry<String, String> entry : section.mEntries.entrySet()) {
      set(entry.getKey(), entry.getValue());
    }
  }

  /**
   * Entfernt aus der mUnused-Liste dieser Section alle Keys,
   * die in der übergebenen Section verwendet wurden.
   *
   * @param other mit dieser Section werden mUnused-Keys abgeglichen
   */
  public void mergeUsedParameters(final Section other) {
    for (final String key : other.mEntries.keySet()) {
      if (!other.mUnused.containsKey(key)) {
        this.mUnused.remove(key);
      }
    }
  }

  /**
   * Substituiert die Werte aller Einträge dieser Section
   * entsprechend der Property-Liste properties.
   *
   * @param properties Property-Liste
   */
  public void applyProperties(final Map<String, Object>  properties) {
    for (final Map.Entry<String, String> entry : this.mEntries.entrySet()) {
      final String key = entry.getKey();
      final String value = SysTool.substituteVariables(entry.getValue(), properties);
      set(key, value);

    }
  }

  /* (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(final Object obj) {
    return obj instanceof Section && this.mName.equals(((Section) obj).mName);
  }

  /* (non-Javadoc)
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    return this.mName.hashCode();
  }

  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    final StringBuilder result = new StringBuilder();
    if (!Profile.DEFAULT_SECTION.equals(this.mName)) {
      result.append("[").append(this.mName).append("]\n");

    }

    for (final Map.Entry<String, String> entry : this.mEntries.entrySet()) {
      result.append(entry.getKey()).append(" = ").append(entry.getValue()).append("\n");

    }

    return result.toString();
  }
}
