package com.elsatra.common;

/**
 * Hilfsklasse zum Erstellen oder ausgeben der Speichergröße.
 */
public class MemorySize {
	/**
	 * Aufzählung der verschiedenen Speicherformaten für die Berechnung.
	 */
	public enum Unit {
		BYTE("bytes", 1L), KB("KB",1L * 1024), MB("MB",1L * 1024 * 1024), GB("GB",1L * 1024 * 1024 * 1024);

		private final String mName;
		private final long mSize;

		/**
		 * Definiert den Namen und die Speichergröße des Enum-Eintrags.
		 * @param name der Name des Enum-Eintrags
		 * @param size der Wert des Enum-Eintrags
		 */
		Unit(String name, long size) { mName = name; mSize =size; }
		/**
		 * Konvertiert eine Anzahl dieser Einheit in Byte.
		 * @param numUnits die Anzahl der Einheiten
		 * @return der Wert in Byte
		 */
		public long toBytes(long numUnits) { return numUnits * mSize; }
		/**
		 * Rechnet einen Wert in Bytes in diese Einheit um.
		 * @param bytes der Wert in Bytes
		 * @return der Wert in dieser Einheit
		 */
		public double fromBytes(long bytes) { return bytes * 1d / mSize; }
		/**
		 * Liefert den Namen des Enum-Eintrags zurück.
		 * @return der Name des Enum-Eintrags
		 */
		public String toString() { return mName;  }
	}

	/**
	 * Standartkonstruktor.
	 */
	private MemorySize() { }

	/**
	 * Rechnet einen Strings der einen Speicherwert angibt um in ein
	 * Byte long Wrt um.<br>
	 * Der String kann optional ein Einheiten-suffix enhalten:<br>
	 * BYTE - Bytes<br>
	 * KB  - Kilobytes (1024 Bytes)<br>
	 * MB  - Megabytes (1024 Kilobytes)<br>
	 * GB  - Gigabytes (1024 Megabytes)<br>
	 * Wenn kein Suffix enhalten ist wird der Speicherwert als Bytewert interpretiert.
	 * @param memSize String der den Speicherwert angibt
	 * @return Byte-Wert des Speicherwertes
	 * @throws IllegalArgumentException bei falschen Eingabewerten
	 */
	public static long toBytes(String memSize) throws IllegalArgumentException	{
		memSize = SysTool.trim2Null(memSize);
		if (memSize == null)
			return 0;

		//bestimmt den Anteil im String der die Zahl enthält
		final int len = memSize.length();
		int numEnd;
		for (numEnd = 0; numEnd < len && Character.isDigit(memSize.charAt(numEnd)); numEnd++) { }
		//bestimmt den Speicherwert
		Unit unit = ( numEnd == len ) ? Unit.BYTE : Unit.valueOf( memSize.substring(numEnd).trim().toUpperCase() );
		return unit.toBytes( Long.parseLong( memSize.substring( 0, numEnd ) ) );
	}

	/**
	 * Liefert die passende Einheit zur Darstellung eines Speicherwertes zurück.
	 * @param memSize der Speicherwert in Bytes
	 * @return die passende Einheit
	 */
	public static Unit getAdaptedUnit(long memSize)
	{
		return memSize > Unit.GB.mSize ? Unit.GB : memSize > Unit.MB.mSize
			? Unit.MB : memSize > Unit.KB.mSize ? Unit.KB : Unit.BYTE;
	}

}
