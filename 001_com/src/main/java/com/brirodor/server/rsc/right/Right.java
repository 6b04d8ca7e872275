/*
 * Models a single permission as an enum value paired with a one-bit id, so sets of rights can be
 * stored and tested as long bitmasks. Names come from the enum and are localized through the
 * Rights text module, with the plain name passed as the fallback.
 */
package com.brirodor.server.rsc.right;

import com.brirodor.server.rsc.language.Language;

public class Right {

  public static enum Value {
    
    VIEW("View"),
    EDIT("Edit"),
    DELETE("Delete"),
    
    OPEN("Open"),
    ARCHIVE("Archive"),
    UPLOAD("Upload"),
    RFP("RfP"),
    CONFIRM("Confirm"),
    SIMULATE("Simulate"),

    PRJ_MAN("Project Management"),
    
    LOG("Logging"),
    CUC("Cucs"),
    SRV("Services"),
    PERF("Performance");
    
    private final String mName;
    
    private Value(String name) {
      mName = name;
    }

    public String getName() {
      return mName;
    }
    
  }
  
  private static final String MODULE = "Rights";
  
  /**
   * Each right gets its own bit of a long, so the ids of all rights
   * together are limited to 64.
   */
  private static long sLastId = 0;
  
  private final long mId;
  private final Value mValue;
  
  public Right(Value value) {
    super();
    mId = nextId();
    mValue = value;
  }

  public long getId() {
    return mId;
  }

  public Value getValue() {
    return mValue;
  }
  
  public String getName() {
    return mValue.getName();
  }
  
  public String getLocalizedName(Language language) {
    return Language.getText(language, MODULE, getName(), getName());
  }
  
  /**
   * Ids double on each call: the first Right gets 1, the next 2, then 4, 8 and so on. Two Rights
   * with the same Value in different groups therefore get different bits. The lock keeps two
   * threads from receiving the same bit.
   */
  private static synchronized long nextId() {
    sLastId = (sLastId == 0) ? 1 : (sLastId << 1);
    return sLastId;
  }
}
